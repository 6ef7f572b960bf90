/*
 * Wraps a LessException as a RuntimeException, keeping its message and cause.
 */
package com.lorroza.developer.exception;

import com.lorroza.less.LessException;

public class LessCompilerException extends RuntimeException {

  public LessCompilerException(LessException cause) {
    super(cause.getMessage(), cause);
  }
}
