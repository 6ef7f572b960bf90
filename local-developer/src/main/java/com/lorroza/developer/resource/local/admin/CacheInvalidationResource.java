package com.lorroza.developer.resource.local.admin;

import com.google.common.net.UrlEscapers;
import com.lorroza.developer.cache.UriCachePool;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringEscapeUtils;

@Path("/local-admin/cache")
public class CacheInvalidationResource {

    private final UriCachePool cachePool;

    @Inject
    public CacheInvalidationResource(UriCachePool cachePool) {
        this.cachePool = cachePool;
    }

    @GET
    @Produces("text/html")
    public Response getEntries() {
        String response = "<html><body><h1>Cached Keys</h1><ul>";
        List<URI> keys = new ArrayList<>(cachePool.allCacheKeys());
        // Sorting gives a stable listing; the copy avoids sorting the pool's own key collection.
        keys.sort(Comparator.naturalOrder());
        for (URI key : keys) {
            String entry = "<li><a href=\"%s\">%s</a> <a href=\"%s/invalidate/?key=%s\">(invalidate)</a></li>";
            // Keys come from request URIs, so they are HTML-escaped before going into both the
            // link text and the attributes; as the invalidate link's query value the key is
            // URL-encoded, so its own query and fragment stay part of it.
            String escapedKey = StringEscapeUtils.escapeHtml4(key.toString());
            String encodedKey = UrlEscapers.urlFormParameterEscaper().escape(key.toString());
            response += String.format(entry, escapedKey, escapedKey, "/local-admin/cache", encodedKey);
        }

        response += "</ul></body></html>";

        return Response.ok(response).build();
    }

    @GET
    @Path("/invalidate")
    @Produces("application/json")
    public Response invalidate(@QueryParam("key") URI uri) {
        cachePool.invalidateCaches(uri);

        // Redirects back to the listing so the page reloads without the invalidated key.
        return Response.temporaryRedirect(URI.create("/local-admin/cache")).build();
    }

}
