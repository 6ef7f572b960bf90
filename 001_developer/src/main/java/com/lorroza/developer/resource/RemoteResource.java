package com.lorroza.developer.resource;

import com.lorroza.developer.resource.helper.RemoteResourceHelper;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

@Path("/")
public class RemoteResource {

    private final RemoteResourceHelper helper;

    @Inject
    public RemoteResource(RemoteResourceHelper helper) {
        this.helper = helper;
    }

    /**
     * The full request URI, including its query string, is forwarded. The other handlers rebuild
     * the URI from the path alone.
     */
    @GET
    @Path("api/{path:.*}")
    public StreamingOutput handleApi(@Context UriInfo uriInfo) {
        return helper.handleRemoteResourceRequest(uriInfo);
    }

    /**
     * Universal and static paths are fetched from the static host, not from the configured site.
     */
    @GET
    @Path("universal/{path:.*}")
    public StreamingOutput handleUniversal(@PathParam("path") String path) {
        return helper.handleRemoteViaStaticResourceRequest("/universal/" + path);
    }

    @GET
    @Path("static/{path:.*}")
    public StreamingOutput handleStatic(@PathParam("path") String path) {
        return helper.handleRemoteViaStaticResourceRequest("/static/" + path);
    }

    @GET
    @Path("/favicon.ico")
    public StreamingOutput handleFavicon() {
        return helper.handleRemoteResourceRequest("/favicon.ico");
    }

    /**
     * Storage paths return the client's Response instead of a stream.
     */
    @GET
    @Path("/s/{path:.*}")
    public Response handleStorage(@PathParam("path") String path) {
        return helper.handleRemoteResourceRequestWithResponse("/s/" + path);
    }


}
