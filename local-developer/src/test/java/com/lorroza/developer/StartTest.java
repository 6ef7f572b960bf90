/*
 * Runs the program's main class in a fresh JVM and checks that --version, --help and invalid
 * arguments make it exit on its own. run joins the exit status and the trimmed output into one
 * string such as "0 1.0.0", so a single assertion checks both.
 */
package com.lorroza.developer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The start of the program as a user runs it: a new JVM each time.
 */
public class StartTest {

    @Test
    public void versionHelpAndBadArgumentsEndTheProcess() throws Exception {
        Path template = TestSite.STUBS.resolve("template");
        Path home = Files.createTempDirectory("home");
        assertEquals("0 1.0.0", run(home, "--version"));
        assertTrue(run(home, "--help").contains("Usage:"));

        Path empty = Files.createTempDirectory("empty");
        // An empty folder holds no template: status 1 and the invalid directory message.
        String badFolder = run(home, TestSite.SITE_URL, "-d", empty.toString());
        assertTrue(badFolder, badFolder.startsWith("1 ") && badFolder.contains("Invalid directory path!"));
        // A URL containing a space fails with status 1, and an ftp URL gives the invalid url
        // message.
        assertTrue(run(home, "ht tp://www.lorroza.com", "-d", template.toString()).startsWith("1 "));
        assertTrue(run(home, "ftp://www.lorroza.com", "-d", template.toString()).contains("Invalid url!"));
    }

    /** The exit status and the trimmed output of a run. */
    private static String run(Path home, String... args) throws IOException, InterruptedException {
        Process process = TestSite.startProcess(home, Collections.emptyList(), args);
        // Reading all output before waitFor lets the child finish even when it writes more than
        // the pipe buffer holds.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return process.exitValue() + " " + output.trim();
    }
}
