/*
 * Starts the local development server as a Dropwizard application. main parses the CLI arguments
 * into a DevelopmentServerConfiguration and exits with status 1 if none results. It then runs
 * Dropwizard's "server" command against a YAML file on the classpath, and ConfigurationBundle
 * applies the listen port and host. run reloads logging, loads the user configuration, and builds
 * a cache pool and caching HTTP client that Jersey gets through DevelopmentServerBinder. It also
 * scans the resource and exception-mapper packages and adds a cache-invalidation filter on every
 * path.
 */
package com.lorroza.developer;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import com.lorroza.developer.cache.UriCacheFactory;
import com.lorroza.developer.cache.UriCachePool;
import com.lorroza.developer.client.CachingHttpClient;
import com.lorroza.developer.configuration.DevelopmentServerConfiguration;
import com.lorroza.developer.configuration.DevelopmentServerConfigurationProvider;
import com.lorroza.developer.configuration.UserConfiguration;
import com.lorroza.developer.configuration.UserConfigurationProvider;
import com.lorroza.developer.filters.InvalidateCacheFilter;
import com.lorroza.developer.healthchecks.InternetConnectivity;

import io.dropwizard.Application;
import io.dropwizard.Configuration;
import io.dropwizard.configuration.UrlConfigurationSourceProvider;
import io.dropwizard.jetty.RequestLogFactory;
import io.dropwizard.server.SimpleServerFactory;
import io.dropwizard.setup.Bootstrap;
import io.dropwizard.setup.Environment;

import java.net.URL;

import org.eclipse.jetty.server.NCSARequestLog;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.RequestLog;
import org.eclipse.jetty.server.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DevelopmentServer extends Application<Configuration> {
    private static final Logger LOG = LoggerFactory.getLogger(DevelopmentServer.class);
    /**
     * These are classpath resources; the leading "/" makes getResource resolve them from the
     * classpath root instead of this class's package.
     */
    private static final String DROPWIZARD_CONFIG = "/local-developer.yml";
    private static final String LOGGING_CONFIG = "/logback.xml";
    private static final String LOGGING_CONFIG_VERBOSE = "/logback-verbose.xml";

    private final DevelopmentServerConfiguration configuration;

    public DevelopmentServer(DevelopmentServerConfiguration configuration) {
        this.configuration = configuration;
    }

    public static void main(String[] args) throws Exception {
        // The CLI arguments configure the development server itself; Dropwizard
        // is started with its own "server" command and bundled config file.
        DevelopmentServerConfigurationProvider configurationProvider = new DevelopmentServerConfigurationProvider(args);
        DevelopmentServerConfiguration configuration = configurationProvider.get();
        if (configuration == null) {
            System.exit(1);
        }

        DevelopmentServer server = new DevelopmentServer(configuration);

        // getResource returns null if the YAML is missing, which would throw NullPointerException
        // here. toExternalForm gives a URL string, such as a jar: URL, which is why initialize
        // installs a URL-based configuration source provider.
        String path = DevelopmentServer.class.getResource(DROPWIZARD_CONFIG).toExternalForm();
        server.run("server", path);
    }

    @Override
    public void initialize(Bootstrap<Configuration> bootstrap) {
        // The default provider reads plain file paths, so it could not open the URL string built
        // in main.
        bootstrap.setConfigurationSourceProvider(new UrlConfigurationSourceProvider());
        bootstrap.addBundle(new ConfigurationBundle(configuration));
    }

    @Override
    public void run(Configuration dropwizardConfiguration, Environment environment) throws Exception {
        // Logging is reconfigured first, so everything logged later in run uses the chosen logback
        // file.
        configureLogging(dropwizardConfiguration);


        UserConfigurationProvider userConfigProvider = new UserConfigurationProvider(configuration);
        UserConfiguration userConfig = userConfigProvider.get();

        // Create new instances which needs to be injected
        UriCachePool cachePool = new UriCachePool();
        // The same pool goes to the cache factory, the invalidation filter and the binder, so
        // anything the filter clears is also gone for the client and for injected users of the
        // pool.
        UriCacheFactory cacheFactory = new UriCacheFactory(cachePool);
        CachingHttpClient httpClient = new CachingHttpClient(cacheFactory);

        // Create a new filter which will invalidate our cache
        InvalidateCacheFilter cacheInvalidator = new InvalidateCacheFilter(cachePool);

        // Register the instances with the binder so that Jersey Classes can get references injected.
        environment.jersey().register(new DevelopmentServerBinder(configuration, userConfig, httpClient, cachePool));
        // Register our resources
        environment.jersey().register(new DevelopmentServerLifecycleListener());
        // Jersey scans these packages and registers the resource and provider classes it finds
        // there.
        environment.jersey().packages("com.lorroza.developer.resource");
        environment.jersey().packages("com.lorroza.developer.exception.mappers");

        // Health checks
        environment.healthChecks().register("InternetConnectivity", new InternetConnectivity());

        // Add the cache invalidation filter for all paths.
        environment.servlets().addFilter("CacheInvalidator", cacheInvalidator).addMappingForUrlPatterns(null, true, "/*");
    }

    private void configureLogging(Configuration dropwizardConfiguration) {
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        ch.qos.logback.classic.Logger rootLogger = loggerContext.getLogger(Logger.ROOT_LOGGER_NAME);
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(loggerContext);
        // reset drops the appenders and levels set up before, so only the chosen XML applies. If
        // that XML fails to parse, the error is logged and startup carries on with whatever the
        // configurator managed to apply.
        loggerContext.reset();
        try {
            String logConfig = configuration.isVerbose() ? LOGGING_CONFIG_VERBOSE : LOGGING_CONFIG;
            URL config = DevelopmentServer.class.getResource(logConfig);

            configurator.doConfigure(config);
        } catch (JoranException e) {
            LOG.error("bad logback xml file", e);
        }

        if (configuration.isVerbose()) {
            // Only in verbose mode does the configured level override the root level from the XML.
            // Logback's Level.valueOf returns DEBUG for a name it does not recognise.
            rootLogger.setLevel(Level.valueOf(configuration.getLogLevel()));
        }

        // Outside verbose mode, replace the request log with a compact one-line logger.
        if (!configuration.isVerbose()) {
            // The factory is replaced during run, so the custom request log is used when the
            // server command builds Jetty from this server factory.
            SimpleServerFactory serverFactory = (SimpleServerFactory) dropwizardConfiguration.getServerFactory();

            serverFactory.setRequestLogFactory(new RequestLogFactory() {
                @Override
                public RequestLog build(String s) {
                    return new NCSARequestLog() {
                        private final Logger RLOG = LoggerFactory.getLogger("__RequestLogger");
                        @Override
                        public void log(Request request, Response response) {
                            // A GET for /index answered with 200 is logged as "GET /index -- 200".
                            // getPathInfo gives the path without the query string.
                            RLOG.info("{} {} -- {}", request.getMethod(), request.getPathInfo(), response.getStatus());
                        }
                    };
                }
            });
        }
    }
}
