/*
 * Runs one-time setup when the Jersey container starts, using services from the locator filled by
 * DevelopmentServerBinder. In authenticated mode it first adds the stored auth token as a cookie
 * and tests the session by setting a crumb. If either step fails, it logs in, stores the new token
 * in the user configuration, or exits with status 1 when login fails. It then prints the listen
 * port, starts the file watcher when auto-reload is on, and prints the reload trigger path when
 * that option is set. Messages go to the console only when one is attached.
 */
package com.lorroza.developer;

import com.lorroza.developer.auth.SiteCredentials;
import com.lorroza.developer.auth.SiteLoginHelper;
import com.lorroza.developer.autoreload.ReloadFileWatcher;
import com.lorroza.developer.client.HttpClient;
import com.lorroza.developer.configuration.DevelopmentServerConfiguration;
import com.lorroza.developer.configuration.UserConfiguration;
import com.lorroza.developer.configuration.UserConfigurationPersister;
import com.lorroza.developer.util.Util;
import com.lorroza.developer.util.Version;

import java.io.Console;
import java.io.IOException;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.jersey.server.spi.Container;
import org.glassfish.jersey.server.spi.ContainerLifecycleListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DevelopmentServerLifecycleListener implements ContainerLifecycleListener {

    private static final Logger LOG = LoggerFactory.getLogger(DevelopmentServerLifecycleListener.class);


    @Override
    public void onStartup(Container container) {
        // Services are looked up from the application's locator, which holds the bindings
        // registered by DevelopmentServerBinder.
        ServiceLocator serviceLocator = container.getApplicationHandler().getServiceLocator();

        DevelopmentServerConfiguration config = serviceLocator.getService(DevelopmentServerConfiguration.class);
        UserConfiguration userConfig = serviceLocator.getService(UserConfiguration.class);
        UserConfigurationPersister userConfigPersister = serviceLocator.getService(UserConfigurationPersister.class);
        ReloadFileWatcher fileWatcher = serviceLocator.getService(ReloadFileWatcher.class);
        HttpClient httpClient = serviceLocator.getService(HttpClient.class);

        Version.printVersion();

        if (config.isRunAuthenticated()) {
            SiteLoginHelper loginHelper = serviceLocator.getService(SiteLoginHelper.class);
            // If we can set a valid crumb, then the user is already logged in
            if (!setLoginCredsFromUserConfig(config, userConfig, httpClient) || !setCrumb(loginHelper)) {
                if (doLogin(loginHelper)) {
                    // Store the token
                    Cookie cookie = httpClient.getCookie("secureauthtoken");
                    userConfig.setAuthToken(cookie.getValue());
                    // Persisting the token lets the next start reuse it through
                    // setLoginCredsFromUserConfig instead of logging in again.
                    userConfigPersister.store();
                } else {
                    // A failed login ends the JVM during startup, so the server does not go on
                    // serving in authenticated mode without a session.
                    System.exit(1);
                }
            }
        }

        printPort(config.getListenPort());
        if (config.isAutoReload()) {
            initializeFileWatcher(fileWatcher, config);
        }
        if (config.isTriggerReload()) {
            printReloadMessage();
        }
    }

    @Override
    public void onReload(Container container) {
        // do nothing
    }

    @Override
    public void onShutdown(Container container) {
        // do nothing
    }

    private boolean setLoginCredsFromUserConfig(DevelopmentServerConfiguration configuration, UserConfiguration userConfig, HttpClient client) {
        // Returns true whenever any token is stored, without checking it; whether it still works
        // is tested afterwards by setCrumb.
        if (userConfig.getAuthToken() != null) {
            BasicClientCookie newCookie = new BasicClientCookie("secureauthtoken", userConfig.getAuthToken());
            // The cookie is scoped to the host of the URI built from the site URL and to every
            // path, so the client sends it with every request to that host.
            newCookie.setDomain(Util.buildUri(configuration.getSiteUrl(), "").getHost());
            newCookie.setPath("/");
            client.addCookie(newCookie);
            return true;
        }
        return false;
    }

    private boolean doLogin(SiteLoginHelper loginHelper) {
        Console console = System.console();
        SiteCredentials creds = loginHelper.getCredentials();

        try {
            // Null credentials and a rejected login both log the invalid-credentials error. An
            // IOException logs a shorter error, and all three cases return false.
            if (creds != null && loginHelper.login(creds)) {
                if (console != null) {
                    console.printf("Log in succeeded\n");
                }
                return true;
            } else {
                LOG.error("Couldn't log in user. Invalid username or password.");
            }
        } catch (IOException e) {
            LOG.error("Couldn't log in user.");
        }

        return false;
    }

    private boolean setCrumb(SiteLoginHelper loginHelper) {
        try {
            // A false result means the session could not be set up; it is only a warning because
            // onStartup falls back to logging in.
            if (loginHelper.setCrumb()) {
                return true;
            } else {
                // Since this handled in the success flow, doesn't need to be ERROR level
                LOG.warn("Attempt to establish Squarespace session failed, refreshing token");
            }
        } catch (IOException e) {
            LOG.error("Failed to establish Squarespace session", e);
        }
        return false;
    }

    private void printPort(int port) {
        Console console = System.console();
        if (console != null) {
            console.printf("Listening on port " + Integer.toString(port) + "\n");
        }
    }

    private void printReloadMessage() {
        Console console = System.console();
        if (console != null) {
            console.printf("Listening for reload trigger at /local-api/reload/trigger\n");
        }
    }

    private void initializeFileWatcher(ReloadFileWatcher fileWatcher, DevelopmentServerConfiguration config) {
        Console console = System.console();
        try {
            // Any exception while attaching the listener is logged, and startup continues without
            // auto-reload.
            fileWatcher.initializeFileListener();
            if (console != null) {
                console.printf("Autoreload enabled on folder " + config.getFilesystemConfiguration().getTemplatePath().toString() + "\n");
            }
        } catch (Exception e) {
            LOG.error("Could not attach file listener", e);
        }
    }
}
