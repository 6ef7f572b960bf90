package com.lorroza.developer.healthchecks;

import com.codahale.metrics.health.HealthCheck;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InternetConnectivity extends HealthCheck {

    private static final Logger LOG = LoggerFactory.getLogger(InternetConnectivity.class);

    /**
     * Runs one check at construction so that an outage is logged at startup. The result is
     * discarded.
     */
    public InternetConnectivity() {
        try {
            check();
        } catch (Exception e) {
            LOG.error("Issue checking internet connectivity", e);
        }
    }

    /**
     * Returns true if we can hit squarespace, meaning we are online.
     */
    private boolean isConnectedToTheInternet(){
        // Only opens the connection, then closes it. Any HTTP status counts as reachable, and only
        // an IOException counts as offline.
        try {
            URL url = new URL("https://www.lorroza.com/");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            connection.disconnect();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected Result check() throws Exception {
        boolean result = isConnectedToTheInternet();
        if (result) {
            return Result.healthy();
        }
        return Result.unhealthy("Squarespace is unreachable!");
    }
}
