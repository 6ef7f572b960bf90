// Stand-in for the maker's LESS compiler: checked error for import and compile failures.
package com.lorroza.less;

import com.lorroza.less.core.ErrorInfo;

public class LessException extends Exception {

    private static final long serialVersionUID = 1L;

    public LessException(ErrorInfo info) {
        super(info.getMessage());
    }

    public LessException(String message) {
        super(message);
    }
}
