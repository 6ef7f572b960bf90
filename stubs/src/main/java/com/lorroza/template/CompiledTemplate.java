// Stand-in for the maker's JSON template compiler (small local interpreter).
package com.lorroza.template;

public class CompiledTemplate {

    private final Instruction code;

    CompiledTemplate(Instruction code) {
        this.code = code;
    }

    public Instruction code() {
        return code;
    }
}
