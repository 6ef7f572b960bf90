// Stand-in for the maker's JSON template compiler (small local interpreter).
package com.lorroza.template;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.ArrayList;
import java.util.List;

public class Context {

    private static final int MAX_DEPTH = 32;

    private final StringBuilder buffer = new StringBuilder();
    private final Compiler compiler;
    private final ObjectNode partials;
    private final int depth;
    private final List<JsonNode> scopes;
    final boolean safe;

    Context(Compiler compiler, ObjectNode partials, boolean safe, int depth, List<JsonNode> scopes) {
        this.compiler = compiler;
        this.partials = partials;
        this.safe = safe;
        this.depth = depth;
        this.scopes = scopes;
    }

    public StringBuilder buffer() {
        return buffer;
    }

    // Renders the partial with the given name, with value as the innermost scope.
    public String applyPartial(String name, JsonNode value) {
        JsonNode text = partials == null || name == null ? null : partials.get(name);
        if (text == null || !text.isTextual()) {
            throw new CodeException("Missing partial: " + name);
        }
        if (depth >= MAX_DEPTH) {
            throw new CodeException("Partials nested too deeply at: " + name);
        }
        List<JsonNode> inner = new ArrayList<>(scopes);
        inner.add(value);
        Context ctx = new Context(compiler, partials, safe, depth + 1, inner);
        compiler.compile(text.asText()).code().execute(ctx);
        return ctx.buffer.toString();
    }

    JsonNode lookup(String name) {
        if (name.equals("@")) {
            return scopes.get(scopes.size() - 1);
        }
        String[] parts = name.split("\\.");
        JsonNode node = null;
        for (int i = scopes.size() - 1; i >= 0 && node == null; i--) {
            node = scopes.get(i).get(parts[0]);
            if (node != null && node.isNull()) {
                node = null;
            }
        }
        for (int i = 1; i < parts.length && node != null; i++) {
            boolean index = node.isArray() && parts[i].matches("\\d+");
            node = index ? node.get(Integer.parseInt(parts[i])) : node.get(parts[i]);
        }
        return node;
    }

    void push(JsonNode scope) {
        scopes.add(scope);
    }

    void pop() {
        scopes.remove(scopes.size() - 1);
    }
}
