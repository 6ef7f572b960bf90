// Stand-in for the maker's JSON template compiler (small local interpreter).
package com.lorroza.template;

public class CodeException extends RuntimeException {

    public CodeException(String message) {
        super(message);
    }

    public CodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
