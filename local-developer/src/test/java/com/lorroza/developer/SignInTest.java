/*
 * Runs the program in separate JVMs with --auth against the https site URL and checks sign-in from
 * end to end. A first run with good credentials writes an authToken to .local-developer.json in a
 * temporary user home. A second run reuses that token even without a password. Runs that start
 * from an invalid stored token must end with exit status 1. startAndStop launches a server, polls
 * its /about page until the template renders, then destroys the process, while exitStatus drains
 * the output of runs that are expected to end on their own.
 */
package com.lorroza.developer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Signing in with --auth, each start a new JVM against the site stand-in's https side.
 */
public class SignInTest {

    private static final String SECURE_SITE = "https://www.lorroza.com";
    /**
     * Passed to the child JVM as system properties before the main class; GOOD and BAD differ only
     * in the password.
     */
    private static final List<String> GOOD = Arrays.asList("-Dusername=dev@example.com", "-Dpassword=letmein");
    private static final List<String> BAD = Arrays.asList("-Dusername=dev@example.com", "-Dpassword=wrong");

    @Test
    public void signInStoresTheTokenReusesItAndFailsWithExitOne() throws Exception {
        TestSite.start();
        Path home = Files.createTempDirectory("home");
        Path settings = home.resolve(".local-developer.json");

        String output = startAndStop(home, GOOD);
        // The settings file must hold exactly one JSON object whose token is word characters, e.g.
        // {"authToken":"abc123"}; at the default log level no DEBUG lines appear in the output.
        assertTrue(Files.readAllLines(settings).get(0).matches("\\{\"authToken\":\"\\w+\"}"));
        assertFalse(output.contains(" DEBUG "));

        String stored = Files.readAllLines(settings).get(0);
        // No password is given this time, so an unchanged settings file shows that the stored
        // token was used rather than a new sign-in; --verbose with --log-level=DEBUG must make
        // debug lines appear.
        output = startAndStop(home, Collections.singletonList("-Dusername=nobody"), "--verbose", "--log-level=DEBUG");
        assertEquals(stored, Files.readAllLines(settings).get(0));
        assertTrue(output.contains(" DEBUG "));

        // With a token the site will not accept, a run with the wrong password must exit with 1,
        // and so must a run with good credentials against the plain http site URL.
        Files.write(settings, "{\"authToken\":\"expired\"}".getBytes(StandardCharsets.UTF_8));
        assertEquals(1, exitStatus(TestSite.startProcess(home, BAD, SECURE_SITE, "-d", template(), "--auth")));
        assertEquals(1, exitStatus(TestSite.startProcess(home, GOOD, TestSite.SITE_URL, "-d", template(), "--auth")));
    }

    /** Starts a signed-in server, waits until it serves a page, stops it and returns its output. */
    private static String startAndStop(Path home, List<String> properties, String... options) throws Exception {
        int port = TestSite.freePort();
        String[] args = {SECURE_SITE, "-d", template(), "--auth", "-p", String.valueOf(port)};
        // Appends the extra options after the fixed arguments, e.g. with --verbose and
        // --log-level=DEBUG the array grows from 6 to 8 entries, both placed after -p and the
        // port.
        String[] all = Arrays.copyOf(args, args.length + options.length);
        System.arraycopy(options, 0, all, args.length, options.length);
        Process process = TestSite.startProcess(home, properties, all);
        StringBuffer output = new StringBuffer();
        // Output is drained on its own thread so the child never blocks on a full pipe while this
        // thread polls; StringBuffer is synchronized, so both threads may use it.
        Thread reader = new Thread(() -> copy(process.getInputStream(), output));
        reader.start();
        try {
            long deadline = System.currentTimeMillis() + 60000;
            while (true) {
                // Fails, with the output so far as the message, once the process has died or 60
                // seconds have passed without the page appearing.
                assertTrue(output.toString(), process.isAlive() && System.currentTimeMillis() < deadline);
                try {
                    // Until the server listens, the request throws IOException and the loop sleeps
                    // 250 ms; a reply without the about section loops again at once.
                    if (TestSite.get("http://localhost:" + port + "/about").body.contains("<section class=\"about\">")) {
                        return output.toString();
                    }
                } catch (IOException e) {
                    Thread.sleep(250);
                }
            }
        } finally {
            // Runs on every exit path, including a failed assertion, so the child and its port are
            // freed before the next start.
            process.destroy();
            process.waitFor(10, TimeUnit.SECONDS);
        }
    }

    private static int exitStatus(Process process) throws Exception {
        // Reads the merged output to end of stream before waiting, so the child cannot block on a
        // full pipe; the text itself is discarded.
        copy(process.getInputStream(), new StringBuffer());
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return process.exitValue();
    }

    private static void copy(InputStream in, StringBuffer output) {
        byte[] buffer = new byte[4096];
        try {
            // Copies chunk by chunk until read returns -1 at end of stream; an IOException is
            // appended to the text instead of thrown, so the reader thread ends quietly.
            for (int n; (n = in.read(buffer)) > 0; ) {
                output.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            output.append(e);
        }
    }

    private static String template() {
        return TestSite.STUBS.resolve("template").toString();
    }
}
