/*
 * Reads the version string from the classpath resource version.txt as UTF-8, returning "UNKNOWN"
 * when reading throws an IOException, and prints it only if a console is attached.
 */
package com.lorroza.developer.util;

import com.google.common.base.Charsets;
import com.google.common.io.Resources;

import java.io.Console;
import java.io.IOException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Version {

    private static final Logger LOG = LoggerFactory.getLogger(Version.class);

    public static String getVersion() {
        ClassLoader loader = Version.class.getClassLoader();
        URL url = loader.getResource("version.txt");
        try {
            return Resources.toString(url, Charsets.UTF_8);
        } catch (IOException e) {
            LOG.error("Failed to read version string.");
            return "UNKNOWN";
        }
    }

    public static void printVersion() {
        Console console = System.console();
        // System.console() is null when the JVM has no interactive console, such as when output is
        // redirected, so nothing is printed then.
        if (console != null) {
            console.printf("Version " + getVersion() + "\n");
        }
    }
}
