/*
 * Overrides the Dropwizard HTTP connector's port and bind host with the listen port and host from
 * the development server configuration, once the YAML configuration has loaded and the bundle
 * runs.
 */
package com.lorroza.developer;

import com.lorroza.developer.configuration.DevelopmentServerConfiguration;

import io.dropwizard.Configuration;
import io.dropwizard.ConfiguredBundle;
import io.dropwizard.jetty.HttpConnectorFactory;
import io.dropwizard.server.SimpleServerFactory;
import io.dropwizard.setup.Bootstrap;
import io.dropwizard.setup.Environment;

public class ConfigurationBundle implements ConfiguredBundle<Configuration> {

    private DevelopmentServerConfiguration serverConfiguration;

    public ConfigurationBundle(DevelopmentServerConfiguration serverConfiguration) {
        this.serverConfiguration = serverConfiguration;
    }

    @Override
    public void initialize(Bootstrap<?> bootstrap) {
    }


    @Override
    public void run(Configuration configuration, Environment environment) throws Exception {
        // Both casts assume the YAML selects the simple server with an HTTP connector; any other
        // server or connector type throws ClassCastException at startup.
        SimpleServerFactory serverFactory = (SimpleServerFactory) configuration.getServerFactory();
        HttpConnectorFactory httpConnectorFactory = (HttpConnectorFactory) serverFactory.getConnector();
        httpConnectorFactory.setPort(serverConfiguration.getListenPort());
        httpConnectorFactory.setBindHost(serverConfiguration.getListenHost());
    }
}
