// Stand-in for the maker's LESS compiler: compile options (only import paths and compress take effect).
package com.lorroza.less;

import java.util.ArrayList;
import java.util.List;

public class LessOptions {

    private final List<String> importPaths = new ArrayList<>();
    private boolean compress;
    private boolean debug;
    private boolean hideWarnings;
    private int indent = 2;
    private boolean importOnce;
    private boolean lineNumbers;
    private int recursionLimit = 64;
    private boolean strict;
    private boolean tabs;
    private boolean tracing;

    public LessOptions addImportPath(String path) {
        importPaths.add(path);
        return this;
    }

    public LessOptions compress(boolean value) {
        compress = value;
        return this;
    }

    public LessOptions debug(boolean value) {
        debug = value;
        return this;
    }

    public LessOptions hideWarnings(boolean value) {
        hideWarnings = value;
        return this;
    }

    public LessOptions indent(int value) {
        indent = value;
        return this;
    }

    public LessOptions importOnce(boolean value) {
        importOnce = value;
        return this;
    }

    public LessOptions lineNumbers(boolean value) {
        lineNumbers = value;
        return this;
    }

    public LessOptions recursionLimit(int value) {
        recursionLimit = value;
        return this;
    }

    public LessOptions strict(boolean value) {
        strict = value;
        return this;
    }

    public LessOptions tabs(boolean value) {
        tabs = value;
        return this;
    }

    public LessOptions tracing(boolean value) {
        tracing = value;
        return this;
    }

    public List<String> getImportPaths() {
        return importPaths;
    }

    public boolean isCompress() {
        return compress;
    }
}
