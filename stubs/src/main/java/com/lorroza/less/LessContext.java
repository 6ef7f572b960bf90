// Stand-in for the maker's LESS compiler: options, loader and compiler used for one compile.
package com.lorroza.less;

public class LessContext {

    private final LessOptions options;
    private final LessLoader loader;
    private LessCompiler compiler;

    public LessContext(LessOptions options, LessLoader loader) {
        this.options = options;
        this.loader = loader;
    }

    public void setCompiler(LessCompiler compiler) {
        this.compiler = compiler;
    }

    public LessOptions getOptions() {
        return options;
    }

    public LessLoader getLoader() {
        return loader;
    }
}
