/*
 * Forwards GET requests for /commerce/show-cart to the remote site through RemoteResourceHelper,
 * so that this path is never rendered by the local catch-all page handler.
 */
package com.lorroza.developer.resource;

import com.lorroza.developer.resource.helpers.RemoteResourceHelper;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("/")
public class CommerceResource {
    private final RemoteResourceHelper remoteResourceHelper;

    @Inject
    public CommerceResource(RemoteResourceHelper remoteResourceHelper) {
        this.remoteResourceHelper = remoteResourceHelper;
    }

    /**
     * The literal path outranks the catch-all template on the same root, so this method, not the
     * page renderer, gets cart requests.
     */
    @GET
    @Path("/commerce/show-cart")
    public Response handle(
            @Context HttpServletRequest httpRequest,
            @Context UriInfo uriInfo,
            @QueryParam("format") String format
    ) {
        // Only the request URI is passed on, and the helper builds the full response from it.
        return remoteResourceHelper.handleRemoteResourceRequestWithResponse(uriInfo);
    }
}
