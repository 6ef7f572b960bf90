// Stand-in for the maker's JSON template compiler (small local interpreter).
package com.lorroza.template;

public interface FormatterRegistry {

    void registerTo(FormatterTable table);
}
