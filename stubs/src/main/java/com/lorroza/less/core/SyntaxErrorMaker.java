// Stand-in for the maker's LESS compiler: builds error information for failed imports.
package com.lorroza.less.core;

import java.nio.file.Path;

public class SyntaxErrorMaker {

    public static ErrorInfo importError(Path path, String reason) {
        return new ErrorInfo("Import error for " + path + ": " + reason);
    }
}
