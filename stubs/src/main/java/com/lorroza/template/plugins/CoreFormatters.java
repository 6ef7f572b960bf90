// Stand-in for the maker's JSON template compiler (small local interpreter).
package com.lorroza.template.plugins;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.lorroza.template.FormatterRegistry;
import com.lorroza.template.FormatterTable;

public class CoreFormatters implements FormatterRegistry {

    @Override
    public void registerTo(FormatterTable table) {
        // Only these four formatters are registered in this stub, whereas the core formatter set
        // of the library it imitates registers many more.
        table.add("html", (ctx, arg, value) -> new TextNode(escape(text(value), false)));
        table.add("htmlattr", (ctx, arg, value) -> new TextNode(escape(text(value), true)));
        table.add("json", (ctx, arg, value) -> new TextNode(value.toString()));
        table.add("apply", (ctx, arg, value) -> new TextNode(ctx.applyPartial(arg, value)));
    }

    private static String text(JsonNode value) {
        return value.isValueNode() ? value.asText() : value.toString();
    }

    private static String escape(String s, boolean attr) {
        StringBuilder out = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append(attr ? "&#39;" : "'"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
