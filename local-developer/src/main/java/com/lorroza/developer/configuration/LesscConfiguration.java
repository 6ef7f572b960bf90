/*
 * Holds LESS compiler settings loaded from YAML and turns them into a LessOptions for the
 * compiler. After loading, the provider appends the template styles path to importPaths.
 * asLessOptions builds a new LessOptions on each call, adds every import path first and then
 * copies each flag and number onto it.
 */
package com.lorroza.developer.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.lorroza.less.LessOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LesscConfiguration {

    @JsonProperty
    private boolean compress;
    @JsonProperty
    private boolean debug;
    @JsonProperty
    private boolean hideWarnings;
    @JsonProperty
    private int indent;
    /**
     * Starts as an empty list so addImportPaths works even when YAML lists no import paths.
     */
    @JsonProperty
    private List<String> importPaths = new ArrayList<>();
    @JsonProperty
    private boolean importOnce;
    @JsonProperty
    private boolean lineNumbers;
    @JsonProperty
    private int recursionLimit;
    @JsonProperty
    private boolean strict;
    @JsonProperty
    private boolean tabs;
    @JsonProperty
    private boolean tracing;

    public boolean isCompress() {
        return compress;
    }

    public void setCompress(boolean compress) {
        this.compress = compress;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isHideWarnings() {
        return hideWarnings;
    }

    public void setHideWarnings(boolean hideWarnings) {
        this.hideWarnings = hideWarnings;
    }

    public int getIndent() {
        return indent;
    }

    public void setIndent(int indent) {
        this.indent = indent;
    }

    public List<String> getImportPaths() {
        // Returns the live list, so changes a caller makes here show up in later asLessOptions
        // results.
        return importPaths;
    }

    public void addImportPaths(String... importPaths) {
        // Adds the paths in argument order and keeps duplicates, so adding the same path twice
        // lists it twice.
        Collections.addAll(this.importPaths, importPaths);
    }

    public boolean isImportOnce() {
        return importOnce;
    }

    public void setImportOnce(boolean importOnce) {
        this.importOnce = importOnce;
    }

    public boolean isLineNumbers() {
        return lineNumbers;
    }

    public void setLineNumbers(boolean lineNumbers) {
        this.lineNumbers = lineNumbers;
    }

    public int getRecursionLimit() {
        return recursionLimit;
    }

    public void setRecursionLimit(int recursionLimit) {
        this.recursionLimit = recursionLimit;
    }

    public boolean isStrict() {
        return strict;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public boolean isTabs() {
        return tabs;
    }

    public void setTabs(boolean tabs) {
        this.tabs = tabs;
    }

    public boolean isTracing() {
        return tracing;
    }

    public void setTracing(boolean tracing) {
        this.tracing = tracing;
    }

    public LessOptions asLessOptions() {
        LessOptions lessOptions = new LessOptions();
        // Guards against YAML setting importPaths to null explicitly, which the field initializer
        // does not cover.
        if (importPaths != null) {
            importPaths.forEach(lessOptions::addImportPath);
        }
        lessOptions.compress(compress);
        lessOptions.debug(debug);
        lessOptions.hideWarnings(hideWarnings);
        lessOptions.indent(indent);
        lessOptions.importOnce(importOnce);
        lessOptions.lineNumbers(lineNumbers);
        lessOptions.recursionLimit(recursionLimit);
        lessOptions.strict(strict);
        lessOptions.tabs(tabs);
        lessOptions.tracing(tracing);
        return lessOptions;
    }
}
