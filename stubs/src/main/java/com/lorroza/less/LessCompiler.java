// Stand-in for the maker's LESS compiler: parse keeps the sheet, expand compiles it through less4j.
package com.lorroza.less;

import com.github.sommeri.less4j.Less4jException;
import com.github.sommeri.less4j.core.DefaultLessCompiler;
import com.lorroza.less.model.Stylesheet;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class LessCompiler {

    /**
     * The function table is ignored in this stub, and expand compiles through less4j instead. The
     * compiler it imitates evaluates LESS functions from this table.
     */
    public LessCompiler(Object functionTable) {
    }

    public static Object defaultFunctionTable() {
        return new Object();
    }

    public Stylesheet parse(String source, LessContext ctx) throws LessException {
        return parse(source, ctx, null, null);
    }

    public Stylesheet parse(String source, LessContext ctx, Path rootPath, Path fileName) throws LessException {
        if (source == null) {
            throw new LessException("No LESS source given.");
        }
        return new Stylesheet(source, rootPath, fileName);
    }

    public Stylesheet expand(Stylesheet sheet, LessContext ctx) throws LessException {
        Path path = null;
        if (sheet.getFileName() != null) {
            path = sheet.getRootPath() == null ? sheet.getFileName() : sheet.getRootPath().resolve(sheet.getFileName());
        }
        List<String> importErrors = new ArrayList<>();
        LoaderLessSource source = new LoaderLessSource(ctx, path, sheet.getRootPath(), sheet.getSource(), importErrors);
        com.github.sommeri.less4j.LessCompiler.Configuration config = new com.github.sommeri.less4j.LessCompiler.Configuration();
        config.setCompressing(ctx.getOptions().isCompress());
        config.getSourceMapConfiguration().setLinkSourceMap(false);
        try {
            sheet.setCss(new DefaultLessCompiler().compile(source, config).getCss());
        } catch (Less4jException e) {
            StringBuilder message = new StringBuilder();
            for (String error : importErrors) {
                message.append(error).append('\n');
            }
            message.append(e.getMessage());
            throw new LessException(message.toString().trim());
        }
        return sheet;
    }
}
