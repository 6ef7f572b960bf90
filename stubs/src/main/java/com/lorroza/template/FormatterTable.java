// Stand-in for the maker's JSON template compiler (small local interpreter).
package com.lorroza.template;

import com.fasterxml.jackson.databind.JsonNode;
import java.util.HashMap;
import java.util.Map;

public class FormatterTable {

    // A formatter turns a value into a new value; arg is the text after the formatter name, or null.
    public interface Formatter {
        JsonNode apply(Context ctx, String arg, JsonNode value);
    }

    private final Map<String, Formatter> formatters = new HashMap<>();

    public void register(FormatterRegistry registry) {
        registry.registerTo(this);
    }

    public void add(String name, Formatter formatter) {
        formatters.put(name, formatter);
    }

    public Formatter get(String name) {
        return formatters.get(name);
    }
}
