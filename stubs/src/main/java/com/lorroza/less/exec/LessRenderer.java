// Stand-in for the maker's LESS compiler: gives the CSS of an expanded sheet.
package com.lorroza.less.exec;

import com.lorroza.less.LessCompiler;
import com.lorroza.less.LessContext;
import com.lorroza.less.LessException;
import com.lorroza.less.model.Stylesheet;

public class LessRenderer {

    public static String render(LessContext ctx, Stylesheet sheet) throws LessException {
        if (sheet.getCss() == null) {
            LessCompiler compiler = ctx.getCompiler();
            if (compiler == null) {
                compiler = new LessCompiler(LessCompiler.defaultFunctionTable());
            }
            compiler.expand(sheet, ctx);
        }
        return sheet.getCss();
    }
}
