/*
 * Static helpers for building site URLs from a base URI, reading and merging Jackson JSON trees,
 * and reading files as UTF-8 text.
 */
package com.lorroza.developer.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;

public class Util {

    /**
     * One mapper, created once, parses the input of every decode call.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Same as the full overload with no query and no fragment.
     */
    public static URI buildUri(URI site, String path) {
        return buildUri(site, path, null, null);
    }

    public static URI buildUri(URI site, String path, Map<String, String> query) {
        return buildUri(site, path, query, null);
    }

    /**
     * Replaces the site URL's path with the given one, then adds the query parameters and the
     * fragment when they are not null.
     */
    public static URI buildUri(URI site, String path, Map<String, String> query, String fragment) {
        URIBuilder builder = new URIBuilder(site).setPath(path);
        if (query != null) {
            // addParameter appends, so a key already in the site URI's query appears twice rather
            // than being replaced.
            query.forEach(builder::addParameter);
        }
        if (fragment != null) {
            builder.setFragment(fragment);
        }
        try {
            return builder.build();
        } catch (URISyntaxException e) {
            // Turns the checked URISyntaxException into an unchecked one, so callers need no
            // throws clause.
            throw new IllegalArgumentException(e);
        }
    }

    public static JsonNode decode(InputStream inputStream) throws IOException {
        return MAPPER.readTree(inputStream);
    }

    public static ObjectNode createObjectNode() {
        return JsonNodeFactory.instance.objectNode();
    }

    /**
     * Copies every field of source into target; objects present in both are merged field by field.
     */
    public static ObjectNode merge(ObjectNode target, JsonNode source) {
        // A null source leaves target untouched.
        if (source == null) {
            return target;
        }
        Iterator<Map.Entry<String, JsonNode>> fields = source.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            JsonNode existing = target.get(field.getKey());
            // Merging recurses only when both values are objects; arrays and scalars from source
            // replace the target value whole, e.g. target {a:{x:1},b:[1]} with source
            // {a:{y:2},b:[2]} gives {a:{x:1,y:2},b:[2]}.
            if (existing != null && existing.isObject() && field.getValue().isObject()) {
                // The nested object is changed in place, and so is target, which is also the
                // returned value.
                merge((ObjectNode) existing, field.getValue());
            } else {
                // The deep copy keeps later changes to target from reaching source's nodes.
                target.set(field.getKey(), field.getValue().deepCopy());
            }
        }
        return target;
    }

    public static String readFile(Path path) throws IOException {
        // Decodes as UTF-8 whatever the platform's default charset is.
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }
}
