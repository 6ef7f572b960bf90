// Stand-in for the maker's JSON template compiler (small local interpreter).
package com.lorroza.template.plugins.platform;

import com.lorroza.template.FormatterRegistry;
import com.lorroza.template.FormatterTable;

public class ContentFormatters implements FormatterRegistry {

    @Override
    public void registerTo(FormatterTable table) {
    }
}
