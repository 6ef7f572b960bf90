/*
 * Forwards requests to the configured remote site through the injected HTTP client, returning a
 * streamed body or a full Response. Target URIs come from the configured site URL plus a path,
 * from the incoming request URI with its host swapped, or from the site URL with its host replaced
 * by a fixed static host. The helper holds only its two injected dependencies.
 */
package com.lorroza.developer.resource.helper;

import com.lorroza.developer.DevelopmentServerConfiguration;
import com.lorroza.developer.client.HttpClient;
import com.lorroza.developer.util.Util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.apache.http.client.utils.URIBuilder;
import org.jvnet.hk2.annotations.Service;

@Service
public class RemoteResourceHelper {

    private final DevelopmentServerConfiguration configuration;
    private final HttpClient httpClient;

    @Inject
    public RemoteResourceHelper(DevelopmentServerConfiguration configuration, HttpClient httpClient) {
        this.configuration = configuration;
        this.httpClient = httpClient;
    }

    public StreamingOutput handleRemoteResourceRequest(String path) {
        return streamingOutput(Util.buildUri(configuration.getSiteUrl(), path));
    }

    public StreamingOutput handleRemoteResourceRequest(UriInfo uriInfo) {
        try {
            URIBuilder uriBuilder = new URIBuilder(uriInfo.getRequestUri());
            uriBuilder.setHost(configuration.getSiteUrl().getHost());
            uriBuilder.setPort(80);
            return streamingOutput(uriBuilder.build());
        } catch (URISyntaxException e) {
            throw new WebApplicationException(e);
        }

    }

    public Response handleRemoteResourceRequestWithResponse(String path) {
        return httpClient.getResponse(Util.buildUri(configuration.getSiteUrl(), path));
    }

    /**
     * Same as the one-argument form, but params also go to Util.buildUri.
     */
    public Response handleRemoteResourceRequestWithResponse(String path, Map<String, String> params) {
        return httpClient.getResponse(Util.buildUri(configuration.getSiteUrl(), path, params));
    }

    /**
     * Builds the URI from the site URL and path first, then swaps only the host, so the path and
     * any scheme or port from the site URL carry over.
     */
    public StreamingOutput handleRemoteViaStaticResourceRequest(String path) {
        URIBuilder builder = new URIBuilder(Util.buildUri(configuration.getSiteUrl(), path));
        builder.setHost("static.lorroza.com");
        URI uri;
        try {
            uri = builder.build();
        } catch (URISyntaxException e) {
            throw new WebApplicationException(e.toString());
        }

        return streamingOutput(uri);
    }

    private StreamingOutput streamingOutput(URI uri) {
        return httpClient.getStreamingOutput(uri);
    }

}
