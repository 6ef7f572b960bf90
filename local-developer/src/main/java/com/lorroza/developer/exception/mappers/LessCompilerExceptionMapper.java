/*
 * Found through @Provider, so the JAX-RS runtime uses it for any LessCompilerException a resource
 * throws, such as buildCss in the stylesheet resource.
 */
package com.lorroza.developer.exception.mappers;

import com.lorroza.developer.exception.LessCompilerException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Answers a failed LESS compile with 500 and the compiler's message.
 */
@Provider
public class LessCompilerExceptionMapper implements ExceptionMapper<LessCompilerException> {

  @Override
  public Response toResponse(LessCompilerException exception) {
    // Plain text keeps the compiler message readable in the browser as it stands.
    return Response.serverError().type(MediaType.TEXT_PLAIN).entity(exception.getMessage()).build();
  }
}
