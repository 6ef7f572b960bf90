/*
 * Accepts POST requests anywhere under api/events/ and api/census/ and answers each with an empty
 * 200 OK, so these calls succeed without doing anything.
 */
package com.lorroza.developer.resource;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/")
public class IgnoreResource {

    /**
     * The {path:.*} template matches any remainder, slashes included.
     */
    @POST
    @Path("api/events/{path:.*}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response ignoreEventsPost() {
        return Response.ok().build();
    }

    @POST
    @Path("api/census/{path:.*}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response ignoreCensusPost() {
        return Response.ok().build();
    }

}
