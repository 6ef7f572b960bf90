// Stand-in for the maker's JSON template compiler (small local interpreter).
package com.lorroza.template;

import com.fasterxml.jackson.databind.JsonNode;
import java.util.ArrayList;
import java.util.List;

// One node of a compiled template: a block, text, a variable or a (repeated) section.
public class Instruction {

    enum Kind { BLOCK, TEXT, VARIABLE, SECTION, REPEATED }

    final Kind kind;
    final String text;
    final List<FormatterTable.Formatter> formatters = new ArrayList<>();
    final List<String> args = new ArrayList<>();
    final List<Instruction> body = new ArrayList<>();
    List<Instruction> alternates;
    List<Instruction> orElse;

    Instruction(Kind kind, String text) {
        this.kind = kind;
        this.text = text;
    }

    // The list that new instructions go into while this section is being compiled.
    List<Instruction> current() {
        return orElse != null ? orElse : alternates != null ? alternates : body;
    }

    void execute(Context ctx) {
        switch (kind) {
            case TEXT:
                ctx.buffer().append(text);
                break;
            case BLOCK:
                run(body, ctx);
                break;
            case VARIABLE:
                variable(ctx);
                break;
            default:
                section(ctx);
        }
    }

    private void variable(Context ctx) {
        try {
            JsonNode value = ctx.lookup(text);
            for (int i = 0; i < formatters.size() && present(value); i++) {
                value = formatters.get(i).apply(ctx, args.get(i), value);
            }
            if (present(value)) {
                ctx.buffer().append(value.isValueNode() ? value.asText() : value.toString());
            }
        } catch (CodeException e) {
            if (!ctx.safe) {
                throw e;
            }
        }
    }

    private void section(Context ctx) {
        JsonNode value = ctx.lookup(text);
        if (kind == Kind.SECTION && truthy(value)) {
            ctx.push(value);
            run(body, ctx);
            ctx.pop();
        } else if (kind == Kind.REPEATED && value != null && value.isArray() && value.size() > 0) {
            for (int i = 0; i < value.size(); i++) {
                if (i > 0 && alternates != null) {
                    run(alternates, ctx);
                }
                ctx.push(value.get(i));
                run(body, ctx);
                ctx.pop();
            }
        } else if (orElse != null) {
            run(orElse, ctx);
        }
    }

    private static void run(List<Instruction> list, Context ctx) {
        for (Instruction inst : list) {
            inst.execute(ctx);
        }
    }

    private static boolean present(JsonNode value) {
        return value != null && !value.isNull() && !value.isMissingNode();
    }

    private static boolean truthy(JsonNode value) {
        return present(value)
                && !(value.isBoolean() && !value.asBoolean())
                && !(value.isTextual() && value.asText().isEmpty())
                && !(value.isArray() && value.size() == 0);
    }
}
