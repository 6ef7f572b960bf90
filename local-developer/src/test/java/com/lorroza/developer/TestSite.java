/*
 * Shared helpers for the tests. start launches the local site server once per JVM and points this
 * JVM's TLS trust at its certificate store. startProgram runs the development server inside this
 * JVM on a free port, and startProcess runs its main class in a child JVM with its own user home,
 * hosts file and trust store. get and send form a small HTTP client that returns status, body,
 * Location and content type without following redirects. templateCopy gives each test its own
 * writable copy of the sample template from the stubs folder.
 */
package com.lorroza.developer;

import com.lorroza.developer.configuration.DevelopmentServerConfiguration;
import com.lorroza.developer.configuration.DevelopmentServerConfigurationProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import stubs.site.SiteServer;

/**
 * Test support: starts the site stand-in once per JVM and runs the program against it as its main
 * method does.
 */
public final class TestSite {

    /**
     * Resolved against the working directory, so the stubs folder must be a sibling of the folder
     * the tests run in.
     */
    public static final Path STUBS = Paths.get("..", "stubs").toAbsolutePath().normalize();
    public static final String SITE_URL = "http://www.lorroza.com";

    /**
     * Read and written only inside the synchronized start, so the server is created at most once
     * per JVM.
     */
    private static SiteServer site;

    private TestSite() {
    }

    public static synchronized void start() throws Exception {
        if (site == null) {
            site = SiteServer.start(STUBS.resolve("site"), STUBS.resolve("site.p12"));
            // Set once the stand-in has made its certificate, before anything opens a connection.
            System.setProperty("javax.net.ssl.trustStore", STUBS.resolve("site.p12").toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        }
    }

    /** A copy of the sample template that a test may change. */
    public static Path templateCopy() throws IOException {
        Path source = STUBS.resolve("template");
        Path target = Files.createTempDirectory("template");
        try (Stream<Path> paths = Files.walk(source)) {
            // Files.walk yields a directory before its contents, so each folder exists before the
            // files copied into it.
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path copy = target.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(path, copy);
                }
            }
        }
        return target;
    }

    public static int freePort() throws IOException {
        // Port 0 lets the operating system pick an unused port; the socket is closed on return and
        // only the number is handed back.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static DevelopmentServerConfiguration configure(String... args) {
        return new DevelopmentServerConfigurationProvider(args).get();
    }

    /** Starts the program in this JVM on a free port and returns its base URL. */
    public static String startProgram(String... args) throws Exception {
        start();
        int port = freePort();
        List<String> all = new ArrayList<>(Arrays.asList(args));
        // Adds the free port as --port=<n>, so callers need not choose one.
        all.add("--port=" + port);
        DevelopmentServer server = new DevelopmentServer(configure(all.toArray(new String[0])));
        // Runs the server command with the local-developer.yml resource from the class path.
        server.run("server", DevelopmentServer.class.getResource("/local-developer.yml").toExternalForm());
        return "http://localhost:" + port;
    }

    /** Runs the program's main class in a new JVM, with the given user home. */
    public static Process startProcess(Path home, List<String> properties, String... args) throws IOException {
        // The child uses this JVM's java binary and class path, so it runs the same compiled code;
        // user.home isolates its settings file, jdk.net.hosts.file resolves site host names
        // through the stubs hosts file, and the trust store lets it accept the site's certificate.
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + home,
                "-Djdk.net.hosts.file=" + STUBS.resolve("hosts"),
                "-Djavax.net.ssl.trustStore=" + STUBS.resolve("site.p12"),
                "-Djavax.net.ssl.trustStorePassword=changeit"));
        // Extra -D properties must come before the main class name, or Java would hand them to the
        // program as arguments.
        command.addAll(properties);
        command.add(DevelopmentServer.class.getName());
        command.addAll(Arrays.asList(args));
        // Standard error is merged into standard output, so callers read one stream and the child
        // cannot block on an unread error pipe.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    public static Reply get(String url) throws IOException {
        return send("GET", url, null, null);
    }

    public static Reply send(String method, String url, String contentType, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are returned as they are, so tests can check the status and Location.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream for 4xx and 5xx statuses, so error bodies
        // come from getErrorStream, which may be null; the body then stays empty.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String text = "";
        if (in != null) {
            try (InputStream stream = in) {
                text = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        return new Reply(status, text, connection.getHeaderField("Location"), connection.getContentType());
    }

    /** One answer of the program. */
    public static final class Reply {
        public final int status;
        public final String body;
        public final String location;
        public final String contentType;

        Reply(int status, String body, String location, String contentType) {
            this.status = status;
            this.body = body;
            this.location = location;
            this.contentType = contentType;
        }
    }
}
