package com.lorroza.developer;

import com.lorroza.developer.healthchecks.InternetConnectivity;

import io.dropwizard.Application;
import io.dropwizard.Configuration;
import io.dropwizard.configuration.UrlConfigurationSourceProvider;
import io.dropwizard.setup.Bootstrap;
import io.dropwizard.setup.Environment;

public class DevelopmentServer extends Application<Configuration> {

    private static String DROPWIZARD_CONFIG = "/local-developer.yml";

    private final DevelopmentServerConfiguration configuration;

    public DevelopmentServer(DevelopmentServerConfiguration configuration) {
        this.configuration = configuration;
    }

    public static void main(String[] args) throws Exception {

        DevelopmentServerConfigurationProvider configurationProvider =
                new DevelopmentServerConfigurationProvider(args);

        DevelopmentServer server = new DevelopmentServer(configurationProvider.get());
        // The YAML must be on the classpath. It is passed on as a URL string, which can point
        // inside a jar.
        String path = DevelopmentServer.class.getResource(DROPWIZARD_CONFIG).toExternalForm();
        server.run("server", path);
    }

    @Override
    public void initialize(Bootstrap<Configuration> bootstrap) {
        // Reads the config path as a URL rather than a file path, matching the string built in
        // main.
        bootstrap.setConfigurationSourceProvider(new UrlConfigurationSourceProvider());
        bootstrap.addBundle(new ConfigurationBundle(configuration));
    }

    @Override
    public void run(Configuration dropwizardConfiguration, Environment environment) throws Exception {
        // Binds the command-line configuration and services so Jersey resources and the lifecycle
        // listener can have them injected.
        environment.jersey().register(new DevelopmentServerBinder(configuration));
        environment.jersey().register(new DevelopmentServerLifecycleListener());
        environment.jersey().packages("com.lorroza.developer.resource");
        environment.healthChecks().register("InternetConnectivity", new InternetConnectivity());
    }
}
