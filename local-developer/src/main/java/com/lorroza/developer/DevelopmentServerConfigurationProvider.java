/*
 * Builds a DevelopmentServerConfiguration in four fixed steps. It reads YAML defaults from the
 * classpath, overlays options that docopt parses from the command line, derives the LESS import
 * path from the final file layout, and checks that the template config file exists. All steps
 * mutate one shared object, so the order matters: the derivation and the check must see
 * command-line values. I/O failures surface as IllegalStateException, and the log-level option
 * changes the root logger as a side effect instead of being stored.
 */
package com.lorroza.developer;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Provider;

import org.docopt.Docopt;
import org.slf4j.LoggerFactory;

public class DevelopmentServerConfigurationProvider implements Provider<DevelopmentServerConfiguration> {

    private static final String APP_STRING = "Squarespace Local Development Server 1.0-alpha";

    private static final String CONFIG_DEFAULTS = "/development-server-config.yml";

    private final String[] args;

    public DevelopmentServerConfigurationProvider(String[] args) {
        this.args = args;
    }

    /**
     * Each call builds a new configuration from scratch. A missing defaults file or another
     * IOException is rethrown as IllegalStateException, while parse errors from the overrides
     * propagate unchanged.
     */
    @Override
    public DevelopmentServerConfiguration get() {
        DevelopmentServerConfiguration configuration;
        try {
            configuration = initializeFromDefaults();
            overrideFromCommandline(configuration, args);
            // Runs after the overrides, so a --template-directory or --lessc-styles-path given on
            // the command line decides which styles path is added.
            assembleDerivedConfigs(configuration);
            checkTemplateFolderValidity(configuration);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }

        return configuration;
    }

    /**
     * Resolves the template config file name against the template folder and fails if nothing
     * exists at that path. For example, folder '../site' and file 'a.conf', run from /home/dev,
     * give /home/site/a.conf.
     */
    private static void checkTemplateFolderValidity(DevelopmentServerConfiguration configuration) {
        Path templateConfPath = configuration.getFilesystemConfiguration().getTemplateConfPath();
        if (!templateConfPath.toFile().exists()) {
            throw new IllegalStateException("Invalid directory path! (value: " + templateConfPath.toString() + ")");
        }
    }

    private DevelopmentServerConfiguration initializeFromDefaults() throws IOException {
        // The leading slash makes the lookup start at the classpath root rather than at the
        // package of DevelopmentServer. A null stream means the resource is absent.
        try (InputStream inputStream = DevelopmentServer.class.getResourceAsStream(CONFIG_DEFAULTS)) {
            if (inputStream != null) {
                ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
                return mapper.readValue(inputStream, DevelopmentServerConfiguration.class);
            } else {
                // FileNotFoundException is an IOException, so get() turns it into an
                // IllegalStateException.
                throw new FileNotFoundException("unable to locate config file [" + CONFIG_DEFAULTS +
                        "] on classpath.");
            }
        }
    }

    /**
     * Docopt parses the arguments against this usage text, so each option name here must match a
     * case label below once its leading dashes are removed.
     */
    private static final String DOC_STRING = "Squarespace Local Development Server.\n" +
            "\n" +
            "Usage:\n" +
            "  local-developer --template-directory=PATH --site-url=URL [--listen-port=PORT] [--listen-host=HOST] " +
            "[--remote-server-timeout=TIMEOUT] [--remote-server-timeout-units=TIMEOUT_UNITS] [--run-authenticated]" +
            " [--log-level=LEVEL] [options]\n" +
            "\n" +
            "Options:\n" +
            "  -h --help     Show this screen.\n" +
            "  --version     Show version.\n" +
            "  --site-url=URL                      Fully qualified URL to your site (e.g. https://your-site" +
            ".lorroza.com).\n" +
            "  --template-directory=PATH           Path to cloned template repository [default .].\n" +
            "  --listen-port=PORT                  Port that server listens on [default 9000].\n" +
            "  --listen-host=HOST                  Host that server listens on [default localhost].\n" +
            "  --remote-server-timeout=TIMEOUT     Timeout when contacting remote server [default 60].\n" +
            "  --remote-server-timeout-units=TIMEOUT_UNITS   Timeout units [default SECONDS].\n" +
            "  --log-level=LEVEL                   Control how verbose log messages are [default INFO].\n" +
            "  --run-authenticated                 Login to squarespace when starting server.\n" +
            "  --lessc-hide-warnings=WARNINGS      Hide warning messages [default false].\n" +
            "  --lessc-line-numbers=LINENOS        Show line numbers [default true].\n" +
            "  --lessc-strict-mode=STRICT          Enable strict mode [default true].\n" +
            "  --lessc-show-tabs=TABS              Use tabs for indenting rather than spaces [default false].\n" +
            "  --lessc-indent-level=INDENT         Number of spaces to use for indenting [default 2].\n" +
            "  --lessc-tracing=TRACING             Show compiler traces [default true].\n" +
            "  --lessc-styles-path=STYLES          Path to less style sheets [default ./styles].\n" +
            "\n";

    private static void overrideFromCommandline(DevelopmentServerConfiguration configuration, String[] args) {

        // Returns the declared options keyed with their dashes, e.g. '--listen-port' mapped to
        // "8080". Options that were not given and have no default map to null, and flags come back
        // as Booleans.
        Map<String, Object> opts = new Docopt(DOC_STRING).withVersion(APP_STRING).parse(args);

        for (Map.Entry<String, Object> entry : opts.entrySet()) {
            // Skips options absent from the command line, so the YAML value for that field is
            // kept.
            if (entry.getValue() == null) {
                continue;
            }
            // Strips the two leading dashes: '--listen-port' becomes 'listen-port'.
            String field = entry.getKey().substring(2);
            String value = entry.getValue().toString();
            LesscConfiguration lesscConfiguration = configuration.getLesscConfiguration();
            if (value == null) {
                continue;
            }

            // Keys without a case, such as help or version, fall through with no effect. Numeric
            // and enum parses throw on bad text: Integer.parseInt("abc") fails, and so does
            // TimeUnit.valueOf("seconds") because enum names are case-sensitive. Boolean.valueOf
            // yields false for anything other than 'true' in any case.
            switch (field) {
                case "template-directory":
                    configuration.getFilesystemConfiguration().setTemplateFolder(value);
                    break;
                case "site-url":
                    configuration.setSiteUrl(URI.create(value));
                    break;
                case "listen-host":
                    configuration.setListenHost(value);
                    break;
                case "listen-port":
                    configuration.setListenPort(Integer.parseInt(value));
                    break;
                case "remote-server-timeout":
                    configuration.setRemoteServerTimeout(Long.parseLong(value));
                    break;
                case "remote-server-timeout-units":
                    configuration.setRemoteServerTimeoutUnits(TimeUnit.valueOf(value));
                    break;
                case "run-authenticated":
                    configuration.setRunAuthenticated(Boolean.valueOf(value));
                    break;
                case "log-level":
                    // Applied to logging at once; the level is not kept in the configuration.
                    configureLogLevel(Level.valueOf(value));
                    break;
                case "lessc-hide-warnings":
                    lesscConfiguration.setHideWarnings(Boolean.valueOf(value));
                    break;
                case "lessc-line-numbers":
                    lesscConfiguration.setLineNumbers(Boolean.valueOf(value));
                    break;
                case "lessc-strict-mode":
                    lesscConfiguration.setStrict(Boolean.valueOf(value));
                    break;
                case "lessc-show-tabs":
                    lesscConfiguration.setTabs(Boolean.valueOf(value));
                    break;
                case "lessc-indent-level":
                    lesscConfiguration.setIndent(Integer.parseInt(value));
                    break;
                case "lessc-tracing":
                    lesscConfiguration.setTracing(Boolean.valueOf(value));
                    break;
                // Stored in the file layout rather than the LESS section; assembleDerivedConfigs
                // later turns it into an import path.
                case "lessc-styles-path":
                    configuration.getFilesystemConfiguration().setStylesFolder(value);
                    break;
            }
        }
    }

    /**
     * Appends the absolute styles folder, resolved under the template folder, after any import
     * paths from the YAML. Calling it twice would add the same path twice.
     */
    private static void assembleDerivedConfigs(DevelopmentServerConfiguration configuration) {
        Path stylesPath = configuration.getFilesystemConfiguration().getStylesPath();
        configuration.getLesscConfiguration().addImportPaths(stylesPath.toString());
    }

    /**
     * The cast only succeeds when SLF4J is bound to Logback, whose root logger is named ROOT.
     * Setting its level changes the threshold for every logger that inherits it.
     */
    private static void configureLogLevel(Level level) {
        Logger rootLogger = (Logger) LoggerFactory.getLogger("ROOT");
        rootLogger.setLevel(level);
    }
}
