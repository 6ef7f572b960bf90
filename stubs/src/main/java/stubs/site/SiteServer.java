// Stand-in for the live website the program talks to: serves a sample site from local files.
package stubs.site;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.*;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;

public class SiteServer {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path site;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final List<JsonNode> cart = new ArrayList<>();
    private final ExecutorService executor = Executors.newFixedThreadPool(8);
    private HttpServer http;
    private HttpsServer https;

    private SiteServer(Path site) {
        this.site = site.toAbsolutePath().normalize();
    }

    public static SiteServer start(Path siteFolder, Path keystore) throws Exception {
        SiteServer server = new SiteServer(siteFolder);
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        server.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.https.setHttpsConfigurator(new HttpsConfigurator(SiteKeystore.sslContext(keystore)));
        for (HttpServer s : new HttpServer[] {server.http, server.https}) {
            s.createContext("/", server::handle);
            s.setExecutor(server.executor);
            s.start();
        }
        return server;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        String folder = args.length > 0 ? args[0] : "stubs/site";
        start(Paths.get(folder), Paths.get(args.length > 1 ? args[1] : "stubs/site.p12"));
        System.out.println("Site stand-in for " + folder
            + " listening on http://127.0.0.1:80 and https://127.0.0.1:443");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (JsonProcessingException e) {
            sendJson(ex, 400, JSON.createObjectNode().put("error", "Bad JSON: " + e.getOriginalMessage()));
        } catch (Exception e) {
            send(ex, 500, "text/plain", ("Server error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String format = Forms.parse(ex.getRequestURI().getRawQuery()).getOrDefault("format", "");
        if (method.equals("POST") && path.startsWith("/api/template/tags/")) {
            tag(ex, path.substring("/api/template/tags/".length()));
        } else if (method.equals("POST") && path.equals("/api/auth/Login")) {
            login(ex);
        } else if (method.equals("GET") && path.equals("/api/account/GetManagedWebsites")) {
            websites(ex);
        } else if (method.equals("POST") && path.equals("/api/commerce/shopping-cart/entries")) {
            addToCart(ex);
        } else if (method.equals("GET") && !format.isEmpty()) {
            page(ex, path);
        } else if (method.equals("GET") || method.equals("HEAD")) {
            file(ex, path);
        } else {
            notFound(ex);
        }
    }

    private void page(HttpExchange ex, String path) throws IOException {
        String name = path.replaceAll("/+$", "");
        name = name.isEmpty() ? "index" : name.substring(1);
        Path file = inside(site.resolve("pages"), name + ".json");
        JsonNode page = file != null && Files.isRegularFile(file) ? JSON.readTree(file.toFile()) : null;
        if (page == null) {
            notFound(ex);
        } else if (page.has("movedTo")) {
            ex.getResponseHeaders().set("Location", page.get("movedTo").asText());
            send(ex, 302, "text/plain", new byte[0]);
        } else {
            sendJson(ex, 200, page);
        }
    }

    private void tag(HttpExchange ex, String type) throws IOException {
        Path file = type.matches("[A-Za-z0-9_-]+") ? site.resolve("tags/" + type + ".json") : null;
        if (file == null || !Files.isRegularFile(file)) {
            notFound(ex);
            return;
        }
        Map<String, String> form = Forms.parse(body(ex));
        JsonNode result = JSON.readTree(file.toFile());
        if (result.has("byCollection")) {
            result = result.get("byCollection").path(form.getOrDefault("contextCollectionId", ""));
            result = result.isMissingNode() ? NullNode.getInstance() : result;
        }
        String attributes = form.getOrDefault("attributes", "");
        String limit = attributes.isBlank() ? "" : JSON.readTree(attributes).path("limit").asText();
        JsonNode items = result.isArray() ? result : result.path("items");
        while (limit.matches("\\d+") && items.isArray() && items.size() > Integer.parseInt(limit)) {
            ((ArrayNode) items).remove(items.size() - 1);
        }
        sendJson(ex, 200, JSON.createObjectNode().set("result", result));
    }

    private void login(HttpExchange ex) throws IOException {
        Map<String, String> form = Forms.parse(body(ex));
        JsonNode account = account(form.get("email"));
        if (account != null && account.path("password").asText().equals(form.get("password"))) {
            String token = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
            tokens.put(token, account.get("email").asText());
            ex.getResponseHeaders().add("Set-Cookie", "secureauthtoken=" + token + "; Path=/");
            sendJson(ex, 200, JSON.createObjectNode());
        } else {
            sendJson(ex, 401, JSON.createObjectNode().put("error", "Invalid email or password"));
        }
    }

    private void websites(HttpExchange ex) throws IOException {
        String token = Forms.cookie(ex.getRequestHeaders().get("Cookie"), "secureauthtoken");
        JsonNode account = token == null || !tokens.containsKey(token) ? null : account(tokens.get(token));
        ObjectNode answer = JSON.createObjectNode();
        sendJson(ex, 200, account == null ? answer.put("error", "Not signed in")
            : answer.set("websites", account.path("websites")));
    }

    private JsonNode account(String email) throws IOException {
        for (JsonNode account : JSON.readTree(site.resolve("accounts.json").toFile())) {
            if (account.path("email").asText().equals(email)) {
                return account;
            }
        }
        return null;
    }

    private void addToCart(HttpExchange ex) throws IOException {
        JsonNode entry = JSON.readTree(body(ex));
        ObjectNode answer = JSON.createObjectNode();
        synchronized (cart) {
            cart.add(entry == null ? NullNode.getInstance() : entry);
            answer.set("entries", JSON.valueToTree(cart));
        }
        sendJson(ex, 200, answer);
    }

    private void file(HttpExchange ex, String path) throws IOException {
        Path file = inside(site.resolve("files"), path.equals("/") ? "index.html" : path.substring(1));
        if (file == null || !Files.isRegularFile(file)) {
            notFound(ex);
            return;
        }
        send(ex, 200, Forms.contentType(file.getFileName().toString()), Files.readAllBytes(file));
    }

    private static Path inside(Path root, String relative) {
        Path resolved = root.resolve(relative).normalize();
        return resolved.startsWith(root) ? resolved : null;
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void sendJson(HttpExchange ex, int status, JsonNode value) throws IOException {
        send(ex, status, "application/json", JSON.writeValueAsBytes(value));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean empty = bytes.length == 0 || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, empty ? -1 : bytes.length);
        if (!empty) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
