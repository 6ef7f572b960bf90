package com.lorroza.developer;

import com.lorroza.developer.auth.SiteCredentials;
import com.lorroza.developer.auth.SiteLoginHelper;

import java.io.IOException;

import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.jersey.server.spi.Container;
import org.glassfish.jersey.server.spi.ContainerLifecycleListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * After Jersey starts, logs in to the site if runAuthenticated is set. Failures are only logged
 * and never stop the server.
 */
public class DevelopmentServerLifecycleListener implements ContainerLifecycleListener {

    private static final Logger LOG = LoggerFactory.getLogger(DevelopmentServerLifecycleListener.class);

    @Override
    public void onStartup(Container container) {
        ServiceLocator serviceLocator = container.getApplicationHandler().getServiceLocator();
        DevelopmentServerConfiguration config = serviceLocator.getService(DevelopmentServerConfiguration.class);
        if(config.isRunAuthenticated()) {
            SiteLoginHelper loginHelper = serviceLocator.getService(SiteLoginHelper.class);
            SiteCredentials creds = loginHelper.getCredentials();
            boolean loggedIn = false;
            try {
                if(creds != null) {
                    loggedIn = loginHelper.login(creds);
                    if (!loggedIn) {
                        LOG.error("Couldn't log in. Please check the username and password.");
                    }
                }
            } catch (IOException e) {
                // An I/O error during login is treated like missing credentials and reported by
                // the check below.
                creds = null;
            }
            if(creds == null) {
                LOG.error("Couldn't log in user. Please provide username and password.");
            }
        }
    }

    @Override
    public void onReload(Container container) {

    }

    @Override
    public void onShutdown(Container container) {

    }
}
