// Stand-in for the live website the program talks to: small request-parsing helpers.
package stubs.site;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Forms {
    private static final Map<String, String> TYPES = Map.of("", "text/html; charset=utf-8",
        "html", "text/html; charset=utf-8", "css", "text/css; charset=utf-8",
        "less", "text/plain; charset=utf-8", "js", "application/javascript; charset=utf-8",
        "json", "application/json", "svg", "image/svg+xml", "png", "image/png",
        "ico", "image/x-icon", "txt", "text/plain; charset=utf-8");

    /** Parses "a=1&b=2" (query strings and form-urlencoded bodies). */
    static Map<String, String> parse(String raw) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    /** Finds a cookie value in the request's Cookie headers, or null. */
    static String cookie(List<String> headers, String name) {
        for (String part : String.join(";", headers == null ? List.of() : headers).split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) {
                return kv[1];
            }
        }
        return null;
    }

    /** Guesses a Content-Type from a file name; no extension means HTML. */
    static String contentType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return TYPES.getOrDefault(dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(),
            "application/octet-stream");
    }
}
