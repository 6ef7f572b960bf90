// Stand-in for the maker's LESS compiler: a sheet's source, location and compiled CSS.
package com.lorroza.less.model;

import java.nio.file.Path;

public class Stylesheet {

    private final String source;
    private final Path rootPath;
    private final Path fileName;
    private String css;

    public Stylesheet(String source, Path rootPath, Path fileName) {
        this.source = source;
        this.rootPath = rootPath;
        this.fileName = fileName;
    }

    public String getSource() {
        return source;
    }

    public Path getRootPath() {
        return rootPath;
    }

    public Path getFileName() {
        return fileName;
    }

    public String getCss() {
        return css;
    }

    public void setCss(String css) {
        this.css = css;
    }
}
