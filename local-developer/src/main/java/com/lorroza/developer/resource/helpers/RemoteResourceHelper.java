/*
 * Maps a request made to the local server onto the configured remote site and fetches it through
 * the HTTP client, as a stream, as a full Response, or as a POST that forwards headers and body.
 * The path and query of the local request are kept, and only the scheme, host and port are
 * replaced. The static variant then swaps the host once more for a fixed static-content host.
 */
package com.lorroza.developer.resource.helpers;

import com.lorroza.developer.client.HttpClient;
import com.lorroza.developer.configuration.DevelopmentServerConfiguration;

import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Inject;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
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
    public RemoteResourceHelper(DevelopmentServerConfiguration configuration,
            HttpClient httpClient) {
        this.configuration = configuration;
        this.httpClient = httpClient;
    }

    public StreamingOutput handleRemoteResourceRequest(UriInfo uriInfo) {
        return streamingOutput(getSanitizedRemoteUriForLocalRequest(uriInfo));
    }

    public Response handleRemoteResourceRequestWithResponse(UriInfo uriInfo) {
        return httpClient.getResponse(getSanitizedRemoteUriForLocalRequest(uriInfo));
    }

    public Response handleRemoteResourcePostWithResponse(UriInfo uriInfo, HttpHeaders httpHeaders, String bodyString) {
        return httpClient.postResponse(getSanitizedRemoteUriForLocalRequest(uriInfo), httpHeaders, bodyString);
    }

    public StreamingOutput handleRemoteViaStaticResourceRequest(UriInfo uriInfo) {
        return streamingOutput(getStaticifiedURI(getSanitizedRemoteUriForLocalRequest(uriInfo)));
    }

    private StreamingOutput streamingOutput(URI uri) {
        return httpClient.getStreamingOutput(uri);
    }

    public URI getSanitizedRemoteUriForLocalRequest(UriInfo info) {
        try {
            URIBuilder builder = new URIBuilder(info.getRequestUri());
            builder.setHost(configuration.getSiteUrl().getHost());
            String scheme = configuration.getSiteUrl().getScheme();
            builder.setScheme(scheme);
            // Any scheme other than https, compared without case, gets port 80.
            if (scheme.equalsIgnoreCase("https")) {
                builder.setPort(443);
            } else {
                builder.setPort(80);
            }
            return builder.build();
        } catch (URISyntaxException e) {
            // A URI that cannot be rebuilt is reported to the container as a
            // WebApplicationException.
            throw new WebApplicationException(e);
        }
    }

    private URI getStaticifiedURI(URI uri) {
        URIBuilder builder = new URIBuilder(uri);
        // Only the host changes here; the scheme, port, path and query carry over from the already
        // sanitized URI.
        builder.setHost("static.lorroza.com");
        try {
            return builder.build();
        } catch (URISyntaxException e) {
            throw new WebApplicationException(e.toString());
        }
    }
}
