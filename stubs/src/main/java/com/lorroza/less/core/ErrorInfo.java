// Stand-in for the maker's LESS compiler: error information carried by a LessException.
package com.lorroza.less.core;

public class ErrorInfo {

    private final String message;

    public ErrorInfo(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
