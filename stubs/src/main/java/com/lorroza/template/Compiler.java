// Stand-in for the maker's JSON template compiler (small local interpreter).
package com.lorroza.template;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Compiler {

    private static final String NAME = "@|[A-Za-z_][A-Za-z0-9_-]*(?:\\.[A-Za-z0-9_-]+)*";
    private static final Pattern VARIABLE = Pattern.compile("(" + NAME + ")((?:\\|[^|]*)*)");
    private static final Pattern FORMATTER = Pattern.compile("\\s*([A-Za-z][A-Za-z0-9_-]*)(?:\\s+(\\S.*?))?\\s*");
    private static final Pattern SECTION = Pattern.compile("\\.(repeated\\s+)?section\\s+(" + NAME + ")\\s*");

    private final FormatterTable formatters;

    /**
     * This stub ignores the predicate table and recognises only the section, repeated section, or,
     * alternates with and end directives. A predicate directive such as an if test therefore
     * matches no pattern and is kept as literal text. The compiler it imitates evaluates
     * predicates from that table.
     */
    public Compiler(FormatterTable formatterTable, PredicateTable predicateTable) {
        this.formatters = formatterTable;
    }

    public CompiledTemplate compile(String template) {
        Instruction root = new Instruction(Instruction.Kind.BLOCK, null);
        Deque<Instruction> open = new ArrayDeque<>();
        StringBuilder text = new StringBuilder();
        int line = 1;
        int i = 0;
        while (i < template.length()) {
            char c = template.charAt(i);
            int end = c == '{' ? tagEnd(template, i) : -1;
            Instruction tag = end < 0 ? null : parseTag(template.substring(i + 1, end), line);
            if (tag == null) {
                line += c == '\n' ? 1 : 0;
                text.append(c);
                i++;
                continue;
            }
            List<Instruction> target = open.isEmpty() ? root.body : open.peek().current();
            if (text.length() > 0) {
                target.add(new Instruction(Instruction.Kind.TEXT, text.toString()));
                text.setLength(0);
            }
            String name = tag.kind == Instruction.Kind.TEXT ? tag.text : "";
            Instruction section = open.peek();
            if (name.equals(".end")) {
                if (open.isEmpty()) {
                    throw error("{.end} without a section", line);
                }
                open.pop();
            } else if (name.equals(".or")) {
                if (section == null || section.orElse != null) {
                    throw error("misplaced {.or}", line);
                }
                section.orElse = new ArrayList<>();
            } else if (name.startsWith(".alternates")) {
                if (section == null || section.kind != Instruction.Kind.REPEATED
                        || section.alternates != null || section.orElse != null) {
                    throw error("misplaced {.alternates with}", line);
                }
                section.alternates = new ArrayList<>();
            } else {
                target.add(tag);
                if (tag.kind != Instruction.Kind.VARIABLE) {
                    open.push(tag);
                }
            }
            i = end + 1;
        }
        List<Instruction> target = open.isEmpty() ? root.body : open.peek().current();
        if (text.length() > 0) {
            target.add(new Instruction(Instruction.Kind.TEXT, text.toString()));
        }
        if (!open.isEmpty()) {
            throw error("section '" + open.peek().text + "' is missing {.end}", line);
        }
        return new CompiledTemplate(root);
    }

    // Index of the '}' closing the tag opened at start, or -1 if this brace is plain text.
    private static int tagEnd(String s, int start) {
        for (int i = start + 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '}') {
                return i;
            }
            if (c == '{' || c == '\n') {
                return -1;
            }
        }
        return -1;
    }

    // Returns null for plain text; a TEXT instruction carries a structural directive name.
    private Instruction parseTag(String tag, int line) {
        Matcher m = SECTION.matcher(tag);
        if (m.matches()) {
            Instruction.Kind kind = m.group(1) != null ? Instruction.Kind.REPEATED : Instruction.Kind.SECTION;
            return new Instruction(kind, m.group(2));
        }
        if (tag.equals(".end") || tag.equals(".or") || tag.matches("\\.alternates\\s+with")) {
            return new Instruction(Instruction.Kind.TEXT, tag);
        }
        m = VARIABLE.matcher(tag);
        if (!m.matches()) {
            return null;
        }
        Instruction var = new Instruction(Instruction.Kind.VARIABLE, m.group(1));
        String chain = m.group(2);
        if (chain.isEmpty()) {
            return var;
        }
        for (String part : chain.substring(1).split("\\|", -1)) {
            Matcher f = FORMATTER.matcher(part);
            if (!f.matches()) {
                return null;
            }
            FormatterTable.Formatter formatter = formatters.get(f.group(1));
            if (formatter == null) {
                throw error("unknown formatter '" + f.group(1) + "'", line);
            }
            var.formatters.add(formatter);
            var.args.add(f.group(2));
        }
        return var;
    }

    private static CodeException error(String message, int line) {
        return new CodeException("Template error at line " + line + ": " + message);
    }

    public Executor newExecutor() {
        return new Executor();
    }

    public class Executor {

        private Instruction code;
        private JsonNode json;
        private ObjectNode partials;
        private boolean safe;

        public Executor code(Instruction code) {
            this.code = code;
            return this;
        }

        public Executor json(JsonNode json) {
            this.json = json;
            return this;
        }

        public Executor partialsMap(ObjectNode partials) {
            this.partials = partials;
            return this;
        }

        public Executor safeExecution(boolean safe) {
            this.safe = safe;
            return this;
        }

        public Context execute() {
            if (code == null) {
                throw new CodeException("No code to execute");
            }
            List<JsonNode> scopes = new ArrayList<>();
            scopes.add(json == null ? NullNode.getInstance() : json);
            Context ctx = new Context(Compiler.this, partials, safe, 0, scopes);
            code.execute(ctx);
            return ctx;
        }
    }
}
