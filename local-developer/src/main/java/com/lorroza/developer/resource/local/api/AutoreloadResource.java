/*
 * Lets a page ask to be reloaded, or long-poll until a reload happens. A trigger gets 200 when the
 * synchronizer accepts it and 429 when it does not. A wait answers 200 once a reload happens, or
 * 202 with "No changes." when the timeout passes first.
 */
package com.lorroza.developer.resource.local.api;

import com.lorroza.developer.autoreload.ReloadSynchronizer;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.container.Suspended;
import javax.ws.rs.core.Response;

@Path("/local-api/reload")
public class AutoreloadResource {

    /**
     * Passed to waitForReload as the timeout for each waiting request.
     */
    private static long WAIT_TIMEOUT = 60;

    private final ReloadSynchronizer reloader;

    @Inject
    AutoreloadResource(ReloadSynchronizer reloader) {
        this.reloader = reloader;
    }

    @GET
    @Path("/trigger")
    public Response reload() {
        if (reloader.reload()) {
            return Response.ok().build();
        } else {
            return Response.status(429).build();
        }
    }

    @GET
    @Path("/wait")
    public void asyncWait(@Suspended final AsyncResponse asyncResponse) {
        // Each wait blocks on its own new thread, so the container thread is freed while the
        // response stays suspended.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (reloader.waitForReload(WAIT_TIMEOUT)) {
                    asyncResponse.resume(Response.ok().build());
                } else {
                    asyncResponse.resume(Response.status(Response.Status.ACCEPTED)
                            .entity("No changes.").build());
                }
            }
        }).start();
    }

}
