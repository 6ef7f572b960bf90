// Stand-in for the maker's LESS compiler: gives the CSS of an expanded sheet.
package com.lorroza.less.exec;

import com.lorroza.less.LessContext;
import com.lorroza.less.model.Stylesheet;

public class LessRenderer {

    public static String render(LessContext ctx, Stylesheet sheet) {
        return sheet.getCss();
    }
}
