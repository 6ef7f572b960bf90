/*
 * Tests how LESS files are found on the remote site. A local HttpServer answers 200 only for the
 * paths in PRESENT and 404 for all others, and records every request so tests can assert the exact
 * HEAD and GET sequence. RemoteLessLoader maps a path under the styles folder to remote URIs,
 * trying /universal/styles-v6/ before /api/localdev/styles/template/import/.
 * LocalAndRemoteLessLoader prefers the local file and asks the remote side only when that file is
 * missing.
 */
package com.lorroza.developer.lessc;

import com.lorroza.developer.TestSite;
import com.lorroza.developer.cache.UriCacheFactory;
import com.lorroza.developer.cache.UriCachePool;
import com.lorroza.developer.client.CachingHttpClient;
import com.lorroza.developer.configuration.DevelopmentServerConfiguration;
import com.lorroza.developer.configuration.DevelopmentServerConfigurationProvider;
import com.lorroza.developer.util.Util;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RemoteLessLoaderTest {

    private static final List<String> PRESENT = Arrays.asList(
            "/universal/styles-v6/a.less", "/api/localdev/styles/template/import/b.less",
            "/universal/styles-v6/remote.less");

    /**
     * Copy-on-write list, because server threads append to it while the test thread reads and
     * clears it.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private Path stylesPath;
    private DevelopmentServerConfiguration config;
    private RemoteLessLoader remote;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestMethod() + " " + path);
            byte[] body = ("/* " + path + " */").getBytes(StandardCharsets.UTF_8);
            int status = PRESENT.contains(path) ? 200 : 404;
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(status, head ? -1 : body.length);
            if (!head) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        // Deep enough that five ".." segments stay below the file system root.
        Path folder = Files.createTempDirectory("less").resolve("a/b/c/d/template");
        // Only the parent chain is created; the template copy is then moved into place as the last
        // folder.
        Files.createDirectories(folder.getParent());
        Files.move(TestSite.templateCopy(), folder);
        config = new DevelopmentServerConfigurationProvider(new String[] {
            "http://127.0.0.1:" + server.getAddress().getPort(), "-d", folder.toString()}).get();
        // Taken from the parsed configuration, so tests build paths the same way the program does.
        stylesPath = config.getFilesystemConfiguration().getStylesPath();
        remote = new RemoteLessLoader(config, new CachingHttpClient(new UriCacheFactory(new UriCachePool())));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void rootsAreTriedInOrderAfterStrippingTheStylesFolder() throws Exception {
        Path a = stylesPath.resolve("styles").resolve("a.less");
        assertTrue(remote.exists(a));
        // The first root answers, so the second is never asked.
        assertEquals(Collections.singletonList("HEAD /universal/styles-v6/a.less"), requests);
        assertEquals("/* /universal/styles-v6/a.less */", remote.load(a));

        requests.clear();
        Path b = stylesPath.resolve("b.less");
        assertTrue(remote.exists(b));
        // b.less is missing under the first root, so the second root is asked next and its copy is
        // loaded.
        assertEquals(Arrays.asList("HEAD /universal/styles-v6/b.less",
                "HEAD /api/localdev/styles/template/import/b.less"), requests);
        assertEquals("/* /api/localdev/styles/template/import/b.less */", remote.load(b));
    }

    @Test
    public void onlyApiAndUniversalUrisAreAsked() {
        // Two levels above the styles folder, the path maps to /api/localdev/styles/x.less, which
        // answers 404.
        assertFalse(remote.exists(stylesPath.resolve("../../x.less")));
        assertEquals(Collections.singletonList("HEAD /api/localdev/styles/x.less"), requests);

        requests.clear();
        // Five levels up leaves every mapped area, so no request is sent at all.
        assertFalse(remote.exists(stylesPath.resolve("../../../../../x.less")));
        assertTrue(requests.isEmpty());
    }

    @Test
    public void localFileWinsAndMissingFileFallsBackToRemote() throws Exception {
        LocalAndRemoteLessLoader loader = new LocalAndRemoteLessLoader(new LocalLessLoader(config), remote, config);
        Path local = stylesPath.resolve("site.less");
        assertTrue(loader.exists(local));
        // The local file is read from disk, and no request reaches the server.
        assertEquals(Util.readFile(local), loader.load(local));
        assertTrue(requests.isEmpty());

        Path missing = stylesPath.resolve("remote.less");
        assertTrue(loader.exists(missing));
        assertEquals("/* /universal/styles-v6/remote.less */", loader.load(missing));
        // For a missing local file, exists sends one HEAD and load sends one GET, both to the
        // first root.
        assertEquals(Arrays.asList("HEAD /universal/styles-v6/remote.less", "GET /universal/styles-v6/remote.less"),
                requests);
    }
}
