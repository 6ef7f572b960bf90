/*
 * Starts two servers once per class, each on its own copy of the sample template, and checks every
 * route end to end: page rendering, style compiling, local files, proxying, cache admin, reload
 * signals, health check and request logging. All tests share both servers and their caches, so
 * what one test leaves behind can reach another. The stylesheet test puts back the file it breaks,
 * and the reload test writes only to server B's copy.
 */
package com.lorroza.developer;

import static com.lorroza.developer.TestSite.get;
import static com.lorroza.developer.TestSite.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.lorroza.developer.TestSite.Reply;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * The program's routes, run against the site stand-in: server A with -T, server B with -A and
 * --faster-less.
 */
public class DevelopmentServerTest {

    /**
     * Separate copies mean file edits made for one server reach only that server.
     */
    private static Path templateA;
    private static Path templateB;
    /**
     * Base URLs returned by startProgram, used as prefixes for every request path.
     */
    private static String serverA;
    private static String serverB;

    @BeforeClass
    public static void startServers() throws Exception {
        templateA = TestSite.templateCopy();
        templateB = TestSite.templateCopy();
        // -T injects the reload script and waits for the trigger endpoint, with no file watcher.
        serverA = TestSite.startProgram(TestSite.SITE_URL, "-d", templateA.toString(), "-T");
        // -A adds the file watcher the reload test relies on; --faster-less changes which
        // stylesheet links a page gets.
        serverB = TestSite.startProgram(TestSite.SITE_URL, "-d", templateB.toString(), "-A", "--faster-less");
    }

    @Test
    public void fullPageRendersRegionsTagsAndEachCollectionType() throws Exception {
        Reply home = get(serverA + "/");
        assertEquals(200, home.status);
        assertTrue(home.body.contains("<title>Sample Site</title>"));
        assertTrue(home.body.contains("<nav><a href=\"/\">Home</a><a href=\"/blog\">Blog</a>"));
        assertTrue(home.body.contains("<div class=\"block-field\">Editable area</div>"));
        assertTrue(home.body.contains("<p>Welcome home.</p>"));
        assertTrue(home.body.contains("<a class=\"share\">Share</a>"));
        assertTrue(home.body.contains("<div class=\"raw\"><b>{kept}</b></div>"));
        assertTrue(home.body.contains("<script type='text/javascript' src='/scripts/site.js'></script>"));
        // With limit -1, split keeps trailing empty pieces, so pieces minus one counts occurrences
        // exactly, e.g. "aXb".split("X", -1) has 2 pieces, one link.
        assertEquals(1, home.body.split("href=\"/local-assets/site.css\"", -1).length - 1);
        // No link to the remote site.css is left in the page.
        assertFalse(home.body.contains("static.lorroza.com/site.css"));
        // Present because -T injects the reload script.
        assertTrue(home.body.contains("/local-api/reload/wait"));

        String blog = get(serverA + "/blog").body;
        assertTrue(blog.contains("<main class=\"wide\">"));
        assertTrue(blog.contains("<h2><a href=\"/blog/first-post\">First post</a></h2><p>The first one.</p>"));
        assertTrue(blog.contains("<ul class=\"recent\"><li>First post</li><li>Second post</li></ul>"));
        assertTrue(blog.contains("<div class=\"folder\"><a>First post</a><a>Second post</a></div>"));
        assertTrue(get(serverA + "/blog/first-post").body.contains("<article class=\"blog-item\">\n<h1>First post</h1>"));
        assertTrue(get(serverA + "/about").body.contains("<section class=\"about\">\n<h1>About</h1>"));
        assertTrue(get(serverA + "/gallery").body.contains("<div class=\"gallery\">Pictures</div>"));
        assertTrue(get(serverA + "/shop").body.contains("<p>Things for sale.</p>"));

        // With --faster-less the page links the system and template stylesheets apart instead of
        // the combined site stylesheet.
        String fasterLess = get(serverB + "/").body;
        assertTrue(fasterLess.contains("href=\"/local-assets/system.css\""));
        assertTrue(fasterLess.contains("href=\"/local-assets/template.css\""));
        assertFalse(fasterLess.contains("/local-assets/site.css"));
    }

    @Test
    public void mainContentFormatRendersAloneAndOtherFormatsAreProxied() throws Exception {
        // format=main-content returns only the collection section, without the page wrapper.
        Reply main = get(serverA + "/blog?format=main-content");
        assertTrue(main.body.startsWith("<section class=\"blog\">"));
        assertFalse(main.body.contains("<html>"));
        // Other formats, such as json, come back from the site as they are.
        assertTrue(get(serverA + "/blog?format=json").body.contains("\"typeName\":\"blog\""));
    }

    @Test
    public void splashPagesAreProxiedAndRedirectsPassedOn() throws Exception {
        Reply splash = get(serverA + "/launch");
        assertTrue(splash.body.contains("Launching soon"));
        // A splash page is passed through without the template's layout.
        assertFalse(splash.body.contains("<main"));
        Reply moved = get(serverA + "/old-page");
        // A redirect from the site reaches the client as 307 with its target.
        assertEquals(307, moved.status);
        assertTrue(moved.location.endsWith("/about"));
        assertEquals(404, get(serverA + "/no-such-page").status);
    }

    @Test
    public void stylesCompileWithLocalAndRemoteImports() throws Exception {
        // The site stylesheet holds system rules before template rules, matching the concatenation
        // order in getSystemLess.
        String site = get(serverA + "/local-assets/site.css").body;
        assertTrue(site.contains(".sys-row"));
        assertTrue(site.contains("color: #336699;"));
        assertTrue(site.contains("font-family: sans-serif;"));
        assertTrue(site.indexOf(".sys-row") < site.indexOf("font-family"));
        String template = get(serverA + "/local-assets/template.css").body;
        assertTrue(template.contains("font-family: sans-serif;"));
        // The template stylesheet leaves system rules out, and the system stylesheet below leaves
        // template rules out.
        assertFalse(template.contains(".sys-row"));
        String system = get(serverA + "/local-assets/system.css").body;
        assertTrue(system.contains(".sys-row"));
        assertFalse(system.contains("font-family"));
        // site.less is served uncompiled, so the template's import is still there as text.
        assertTrue(get(serverA + "/site.less").body.contains("@import \"base.less\";"));

        Path siteLess = templateA.resolve("styles/site.less");
        String original = new String(Files.readAllBytes(siteLess), StandardCharsets.UTF_8);
        // template.css is not cached, so the next request compiles the broken file; the mapper
        // answers 500 with the compiler's message, which names the variable.
        Files.write(siteLess, ".broken { color: @undefined; }".getBytes(StandardCharsets.UTF_8));
        try {
            Reply error = get(serverA + "/local-assets/template.css");
            assertEquals(500, error.status);
            assertTrue(error.body.contains("@undefined"));
        } finally {
            // Runs even when an assertion fails, because serverA is shared with the other tests.
            Files.write(siteLess, original.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void localFilesAreServedFromTheTemplateFolder() throws Exception {
        Reply logo = get(serverA + "/assets/logo.svg");
        // The content type comes from the file's extension.
        assertEquals("image/svg+xml", logo.contentType);
        assertTrue(logo.body.startsWith("<svg"));
        String script = new String(Files.readAllBytes(templateA.resolve("scripts/site.js")), StandardCharsets.UTF_8);
        // A path under /scripts/lib/ is answered with the template's scripts/site.js.
        assertEquals(script, get(serverA + "/scripts/lib/site.js").body);
        assertTrue(get(serverA + "/service-worker.js").body.contains("addEventListener"));
        // A file missing from the template folder gives 404, not a proxied reply.
        assertEquals(404, get(serverA + "/assets/missing.png").status);
    }

    @Test
    public void siteResourcesAreProxied() throws Exception {
        assertEquals("{\"ok\": true}\n", get(serverA + "/api/ping.json").body);
        assertEquals(200, get(serverA + "/favicon.ico").status);
        assertTrue(get(serverA + "/s/logo.svg").body.contains("<circle"));
        assertTrue(get(serverA + "/universal/images/icon.svg").body.contains("fill=\"#999\""));
        assertEquals("window.siteStatic = true;\n", get(serverA + "/static/ta/site.js").body);
        assertTrue(get(serverA + "/commerce/show-cart").body.contains("<h1>Your cart</h1>"));
        String entries = serverA + "/api/commerce/shopping-cart/entries";
        // The second reply holds both entries, so cart state lasts between proxied posts; the euro
        // sign checks that non-ASCII request bodies pass through intact.
        send("POST", entries, "application/json", "{\"itemId\":\"mug\"}");
        String cart = send("POST", entries, "application/json", "{\"itemId\":\"cap \u20ac\"}").body;
        assertTrue(cart.contains("{\"itemId\":\"mug\"}") && cart.contains("{\"itemId\":\"cap \u20ac\"}"));
    }

    @Test
    public void eventAndCensusPostsAreAnsweredLocally() throws Exception {
        // Both posts get 200 without reaching the site.
        assertEquals(200, send("POST", serverA + "/api/events/view", "application/json", "{}").status);
        assertEquals(200, send("POST", serverA + "/api/census/hit", "application/json", "{}").status);
    }

    @Test
    public void configRedirectsToTheSite() throws Exception {
        Reply framed = get(serverA + "/config?frameUrl=/blog");
        assertEquals(307, framed.status);
        // The frameUrl value is re-encoded, / becoming %2F, and the redirect points at the site
        // host rather than the local server.
        assertEquals("http://www.lorroza.com/config?frameUrl=%2Fblog", framed.location);
        assertEquals("http://www.lorroza.com/config", get(serverA + "/config").location);
    }

    @Test
    public void cachesAreListedAndInvalidated() throws Exception {
        // Page requests are cached under the site URL with format=page-context, so this is the key
        // the /blog request below creates.
        String blogKey = "http://www.lorroza.com/blog?format=page-context";
        get(serverA + "/blog");
        assertTrue(get(serverA + "/local-admin/cache").body.contains(blogKey));
        // The key is URL-encoded because it holds :, /, ? and =.
        Reply invalidate = get(serverA + "/local-admin/cache/invalidate?key=" + URLEncoder.encode(blogKey, "UTF-8"));
        assertEquals(307, invalidate.status);
        assertFalse(get(serverA + "/local-admin/cache").body.contains(blogKey));
        get(serverA + "/blog");
        get(serverA + "/about?nocache=true");
        String listing = get(serverA + "/local-admin/cache").body;
        assertFalse(listing.contains(blogKey));
        assertTrue(listing.contains("http://www.lorroza.com/about?format=page-context"));
    }

    @Test
    public void reloadIsSignalledByTriggerAndByFileChanges() throws Exception {
        // The waiter runs on another thread; the sleep lets it reach the server before the trigger
        // fires.
        CompletableFuture<Reply> waiting = CompletableFuture.supplyAsync(() -> waitForReload(serverA));
        Thread.sleep(1100);
        assertEquals(200, get(serverA + "/local-api/reload/trigger").status);
        // A second trigger straight after the first is refused with 429.
        assertEquals(429, get(serverA + "/local-api/reload/trigger").status);
        // The timeout keeps a missed signal from hanging the test run.
        assertEquals(200, waiting.get(10, TimeUnit.SECONDS).status);

        waiting = CompletableFuture.supplyAsync(() -> waitForReload(serverB));
        Thread.sleep(1100);
        // Writing to serverB's template copy makes the watcher started by -A release the waiter.
        Files.write(templateB.resolve("scripts/site.js"), "// changed\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, waiting.get(10, TimeUnit.SECONDS).status);
        assertTrue(get(serverB + "/").body.contains("/local-api/reload/wait"));
    }

    @Test
    public void healthCheckReportsInternetConnectivity() throws Exception {
        // lastIndexOf(':') keeps the colon with the port, e.g. a base ending in :4567 gives
        // ":4567".
        String port = serverA.substring(serverA.lastIndexOf(':'));
        assertTrue(get("http://localhost" + port + "/admin/healthcheck").body.contains("\"InternetConnectivity\":{\"healthy\":true}"));
    }

    @Test
    public void eachRequestIsLoggedOnOneLine() throws Exception {
        // Casting to logback's Logger lets the test attach an in-memory appender to the request
        // log.
        Logger requestLogger = (Logger) LoggerFactory.getLogger("__RequestLogger");
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        requestLogger.addAppender(appender);
        try {
            get(serverA + "/about");
            // Gives the log line time to be written if it arrives after the reply.
            Thread.sleep(200);
            // The whole line is method, path, two dashes and status.
            assertTrue(appender.list.stream().anyMatch(e -> e.getFormattedMessage().equals("GET /about -- 200")));
        } finally {
            // Detaching keeps later requests from filling this appender.
            requestLogger.detachAppender(appender);
        }
    }

    /**
     * Wraps checked exceptions so the call can run inside supplyAsync's Supplier, which cannot
     * throw them.
     */
    private static Reply waitForReload(String server) {
        try {
            return get(server + "/local-api/reload/wait");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
