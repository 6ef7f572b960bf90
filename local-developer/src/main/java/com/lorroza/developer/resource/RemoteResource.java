/*
 * Proxies a set of URL prefixes to the remote site through RemoteResourceHelper, so API calls,
 * storage files, the favicon, and universal and static assets come from the live site. Three
 * helper entry points are used. A Response-returning one serves API GET and the cart POST, a
 * streaming one serves the favicon and s/, and a static-resource variant serves universal/ and
 * static/.
 */
package com.lorroza.developer.resource;

import com.lorroza.developer.resource.helpers.RemoteResourceHelper;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

@Path("/")
public class RemoteResource {
  private final RemoteResourceHelper helper;

  @Inject
  public RemoteResource(final RemoteResourceHelper helper) {
    this.helper = helper;
  }

  @GET
  @Path("api/{path:.*}")
  public Response handleApi(@Context UriInfo uriInfo) {
    return helper.handleRemoteResourceRequestWithResponse(uriInfo);
  }

  /**
   * This literal path passes the request headers and raw body through to the remote site. It is
   * the only POST handler in this class.
   */
  @POST
  @Path("api/commerce/shopping-cart/entries")
  public Response handleCommerceShoppingCartEntriesPost(
      @Context UriInfo uriInfo,
      @Context HttpHeaders headers,
      String body) {
    return helper.handleRemoteResourcePostWithResponse(uriInfo, headers, body);
  }

  @GET
  @Path("favicon.ico")
  public StreamingOutput handleFavicon(@Context UriInfo uriInfo) {
    return helper.handleRemoteResourceRequest(uriInfo);
  }

  @GET
  @Path("s/{path:.*}")
  public StreamingOutput handleStorage(@Context UriInfo uriInfo) {
    return helper.handleRemoteResourceRequest(uriInfo);
  }

  @GET
  @Path("universal/{path:.*\\.svg}")
  @Produces("image/svg+xml")
  public StreamingOutput handleUniversalSvg(@Context UriInfo uriInfo) {
    return helper.handleRemoteViaStaticResourceRequest(uriInfo);
  }

  @GET
  @Path("universal/{path:.*}")
  public StreamingOutput handleUniversal(@Context UriInfo uriInfo) {
    return helper.handleRemoteViaStaticResourceRequest(uriInfo);
  }

  @GET
  @Path("static/{path:.*}")
  public StreamingOutput handleStatic(@Context UriInfo uriInfo) {
    return helper.handleRemoteViaStaticResourceRequest(uriInfo);
  }
}
