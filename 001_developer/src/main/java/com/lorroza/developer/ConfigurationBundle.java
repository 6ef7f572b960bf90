package com.lorroza.developer;

import io.dropwizard.Configuration;
import io.dropwizard.ConfiguredBundle;
import io.dropwizard.jetty.HttpConnectorFactory;
import io.dropwizard.server.SimpleServerFactory;
import io.dropwizard.setup.Bootstrap;
import io.dropwizard.setup.Environment;

/**
 * Copies the command-line listen host and port onto the Dropwizard HTTP connector, so these values
 * win over the YAML server section.
 */
public class ConfigurationBundle implements ConfiguredBundle<Configuration> {
    private DevelopmentServerConfiguration serverConfiguration;

    public ConfigurationBundle(DevelopmentServerConfiguration serverConfiguration) {
        this.serverConfiguration = serverConfiguration;
    }

    @Override
    public void initialize(Bootstrap<?> bootstrap) {
        // nothing to do here!
    }

    @Override
    public void run(Configuration configuration, Environment environment) throws Exception {
        // The YAML must use the simple server with an HTTP connector, or these casts throw
        // ClassCastException.
        SimpleServerFactory serverFactory = (SimpleServerFactory) configuration.getServerFactory();
        HttpConnectorFactory httpConnectorFactory = (HttpConnectorFactory) serverFactory.getConnector();
        httpConnectorFactory.setPort(serverConfiguration.getListenPort());
        httpConnectorFactory.setBindHost(serverConfiguration.getListenHost());
    }
}
