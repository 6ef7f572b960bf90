/*
 * Sends GET /config to the remote site's /config page with a temporary redirect, and carries the
 * frameUrl query parameter along when one is supplied.
 */
package com.lorroza.developer.resource;

import com.lorroza.developer.configuration.DevelopmentServerConfiguration;

import java.net.URISyntaxException;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;

@Path("/")
public class RedirectResource {
  private DevelopmentServerConfiguration configuration;

  @Inject
  public RedirectResource(final DevelopmentServerConfiguration configuration) {
    this.configuration = configuration;
  }

  @GET
  @Path("config")
  public Response redirectConfig(@QueryParam("frameUrl") String frameUrl) {
    // Scheme, host and port come from the configured site URL. setPath then replaces whatever path
    // it had, so a site URL ending in /blog is redirected to /config.
    URIBuilder builder = new URIBuilder(configuration.getSiteUrl());
    if(!StringUtils.isEmpty(frameUrl)) {
      builder.addParameter("frameUrl", frameUrl);
    }
    builder.setPath("/config");
    try {
      return Response.temporaryRedirect(builder.build()).build();
    } catch (URISyntaxException e) {
      // A URISyntaxException from building the target is surfaced as a WebApplicationException,
      // which yields a server error.
      throw new WebApplicationException(e);
    }
  }
}
