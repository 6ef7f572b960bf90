/*
 * Builds the server configuration in a fixed order. It reads defaults from a classpath YAML
 * resource, writes docopt-parsed command-line options over them, and adds the styles folder to the
 * LESS import paths. It then checks that the template config file exists and that the site URL
 * uses http or https. The derivation and the checks come after the overrides so they see a
 * template folder that --directory may have replaced. A missing resource, a read error or a failed
 * check is logged, and get() then returns null instead of a configuration.
 */
package com.lorroza.developer.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.google.common.base.Charsets;
import com.google.common.io.Resources;
import com.lorroza.developer.DevelopmentServer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.util.Map;

import javax.inject.Provider;

import org.apache.commons.validator.routines.UrlValidator;
import org.docopt.Docopt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DevelopmentServerConfigurationProvider implements Provider<DevelopmentServerConfiguration> {
	private static final Logger LOG = LoggerFactory.getLogger(DevelopmentServerConfigurationProvider.class);

	/**
	 * The leading slash makes the lookup through DevelopmentServer.class start at the classpath
	 * root rather than at that class's package.
	 */
	private static final String CONFIG_DEFAULTS = "/development-server-config.yml";

	private final String[] args;

	/**
	 * Docopt parses the arguments against this usage text and returns a map keyed by the long
	 * option names and URL. overrideFromCommandline switches on those keys, so renaming an option
	 * here means changing its case label too.
	 */
	private static final String DOC_STRING = "Squarespace Local Development Server."
			+ "\n\nUsage:"
			+ "\n  squarespace-server URL [options]"
			+ "\n\nOptions:"
			+ "\n  -h --help                           Show this screen."
			+ "\n  -d --directory=PATH                 Path to template root [default .]."
			+ "\n  -p --port=PORT                      Port that server listens on [default 9000]."
			+ "\n  -A --auto-reload                    Injects autoreload script into all pages, and runs file watcher."
			+ "\n  -T --trigger-reload                 Injects autoreload script into all pages, and waits for trigger."
			+ "\n  --host=HOST                         Host that server listens on [default localhost]."
			+ "\n  --auth                              Sign in to squarespace when starting server."
			+ "\n  --faster-less                       Speed up less processing by caching system less."
			+ "\n  --verbose                           Verbose logging. See --log-level."
			+ "\n  --log-level=LEVEL                   Control how verbose log messages are if --verbose is true. [default INFO]"
			+ "\n  --version                           Show version."
			+ "\n\n";

	public DevelopmentServerConfigurationProvider(String[] args) {
		this.args = args;
	}

	@Override
	public DevelopmentServerConfiguration get() {
		try {
			DevelopmentServerConfiguration configuration = initializeFromDefaults();
			overrideFromCommandline(configuration, args);
			// Must follow the overrides so that the styles path is built from the template folder
			// given by --directory, not from the YAML default.
			assembleDerivedConfigs(configuration);

			checkTemplateFolderValidity(configuration);
			checkSiteUrlValidity(configuration);
			return configuration;
		} catch (IOException | IllegalStateException e) {
			LOG.error(e.getMessage());
			return null;
		}
	}

	/**
	 * Resolves templateConfFile under the template root, so --directory=site looks for
	 * <cwd>/site/<templateConfFile>. If nothing exists there it throws IllegalStateException,
	 * which get() turns into a null result.
	 */
	private static void checkTemplateFolderValidity(DevelopmentServerConfiguration configuration) {
		Path templateConfPath = configuration.getFilesystemConfiguration().getTemplateConfPath();

		if (!templateConfPath.toFile().exists()) {
			throw new IllegalStateException("Invalid directory path! (value: " + templateConfPath.toString() + ")");
		}
	}

	private static void checkSiteUrlValidity(DevelopmentServerConfiguration configuration) {
		URI uri = configuration.getSiteUrl();
		String[] schemes = { "http", "https" };
		UrlValidator urlValidator = new UrlValidator(schemes);
				
		if (!urlValidator.isValid(uri.toString())) {
			throw new IllegalStateException("Invalid url! (value: " + uri.toString() + ")");
		}
	}

	private DevelopmentServerConfiguration initializeFromDefaults() throws IOException {
		// Jackson maps YAML keys onto the @JsonProperty fields by name. The try-with-resources
		// closes the stream even when parsing fails.
		try (InputStream inputStream = DevelopmentServer.class.getResourceAsStream(CONFIG_DEFAULTS)) {
			if (inputStream == null) {
				// Raised as an IOException subtype so get() logs it like any other read failure.
				throw new FileNotFoundException("unable to locate config file [" + CONFIG_DEFAULTS + "] on classpath.");
			}
			ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
			return mapper.readValue(inputStream, DevelopmentServerConfiguration.class);
		}
	}

	/**
	 * Reads version.txt from the classpath for docopt's --version output. A missing file, or a
	 * read error (which is logged), falls through to the fallback return.
	 */
	private static String getVersion() {
		ClassLoader classLoader = DevelopmentServerConfigurationProvider.class.getClassLoader();
		URL url = classLoader.getResource("version.txt");
		if (url != null) {
			try {
				return Resources.toString(url, Charsets.UTF_8);
			} catch (IOException e) {
				LOG.error("Failed to read version file.", e);
			}
		}
		return "";
	}

	/**
	 * Replace leading tilde with the real user home path
	 * 
	 * @param path
	 *            to accomodate
	 */
	private static String getUserHomeAccomodatedFor(String path) {
		// Only a leading tilde is replaced, so ~/site becomes the user.home value followed by
		// /site, while a/~/b passes through unchanged.
		if (!path.startsWith("~")) {
			return path;
		}
		return System.getProperty("user.home") + path.substring(1);
	}

	private static void overrideFromCommandline(DevelopmentServerConfiguration configuration, String[] args) {
		Map<String, Object> opts = new Docopt(DOC_STRING).withVersion(getVersion()).parse(args);

		for (Map.Entry<String, Object> entry : opts.entrySet()) {
			// Null entries are skipped so the value loaded from YAML stays in place.
			if (entry.getValue() == null) {
				continue;
			}
			String field = entry.getKey();
			String value = entry.getValue().toString();
			if (value == null) {
				continue;
			}
			switch (field) {
				case "URL":
					configuration.setSiteUrl(URI.create(value));
					break;
				case "--directory":
					// The tilde is expanded here because the value later goes to Paths.get, which
					// treats ~ as an ordinary name, not as the home directory.
					configuration.getFilesystemConfiguration().setTemplateFolder(getUserHomeAccomodatedFor(value));
					break;
				case "--port":
					configuration.setListenPort(Integer.parseInt(value));
					break;
				case "--host":
					configuration.setListenHost(value);
					break;
				case "--auth":
					// Boolean.valueOf gives true only for the text "true", ignoring case, and
					// false for anything else.
					configuration.setRunAuthenticated(Boolean.valueOf(value));
					break;
				case "--auto-reload":
					configuration.setAutoReload(Boolean.valueOf(value));
					break;
				case "--trigger-reload":
					configuration.setTriggerReload(Boolean.valueOf(value));
					break;
				case "--verbose":
					configuration.setVerbose(Boolean.valueOf(value));
					break;
				case "--log-level":
					configuration.setLogLevel(value);
					break;
				case "--faster-less":
					configuration.setFasterLess(Boolean.valueOf(value));
					break;
				// Keys with no case of their own, such as --help and --version, are ignored here.
				default:
					break;
			}
		}
	}

	private static void assembleDerivedConfigs(DevelopmentServerConfiguration configuration) {
		Path stylesPath = configuration.getFilesystemConfiguration().getStylesPath();
		// Appends instead of replacing, so import paths listed in YAML come first and the
		// template's styles folder comes after them.
		configuration.getLesscConfiguration().addImportPaths(stylesPath.toString());
	}
}
