package com.lorroza.developer.exception;

import javax.ws.rs.WebApplicationException;

/**
 * The site answered with a redirect. A WebApplicationException, so CachingHttpClient passes it on
 * as it is.
 */
public class RemoteRedirectRequest extends WebApplicationException {

  private final String url;

  public RemoteRedirectRequest(String url) {
    super("Redirected to " + url);
    this.url = url;
  }

  public String getUrl() {
    return url;
  }
}
