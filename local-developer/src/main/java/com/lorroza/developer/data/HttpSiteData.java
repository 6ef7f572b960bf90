/*
 * Fetches page-context and tag-context JSON from the configured site over HTTP, and reads
 * collection and item fields out of the returned JSON. Page context is fetched with a GET whose
 * query carries format=page-context. Tag context is fetched with a form POST to the tag endpoint.
 * Every request URI is built against configuration.getSiteUrl() and sent through the shared
 * CachingHttpClient. The accessor methods only walk dotted field paths and make no requests.
 */
package com.lorroza.developer.data;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lorroza.developer.client.CachingHttpClient;
import com.lorroza.developer.configuration.DevelopmentServerConfiguration;
import com.lorroza.developer.constants.HttpConstants;
import com.lorroza.developer.util.Util;
import com.lorroza.template.plugins.platform.enums.CollectionType;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.jvnet.hk2.annotations.Service;

@Service
public class HttpSiteData implements SiteData {

    private final DevelopmentServerConfiguration configuration;
    /**
     * Dotted paths handed to findDotPath, each segment being one JSON field name:
     * "collection.type" reads data.collection.type.
     */
    private static final String ITEM_PATH = "item";
    private static final String COLLECTION_TYPENAME_PATH = "collection.typeName";
    private static final String COLLECTION_TYPE_PATH = "collection.type";
    private static final String COLLECTION_ID_PATH = "collection.id";

    private final CachingHttpClient httpClient;

    @Inject
    public HttpSiteData(DevelopmentServerConfiguration configuration, CachingHttpClient httpClient) {
        this.configuration = configuration;
        this.httpClient = httpClient;
    }

    @Override
    public JsonNode getPageContext(final URI uri) throws IOException {
        // A null uri requests the empty path. Otherwise the uri is resolved against the site URL
        // and only its path is kept, so any host or query in the argument is dropped.
        String pagePath = "";
        if (uri != null) {
            pagePath = configuration.getSiteUrl().resolve(uri).getPath();
        }
        // The response is merged into a new object node, and that node is what the caller
        // receives.
        ObjectNode root = Util.createObjectNode();
        Map<String, String> params = new HashMap<>();
        params.put("format", "page-context");
        JsonNode data = getSiteAPI(pagePath, params);
        Util.merge(root, data);
        return root;
    }

    @Override
    public JsonNode getTagContext(String tagName, Map<String, String> attributes) throws IOException {
        // The collection id is read from the same map that is also serialized as the attributes
        // parameter, so it reaches the server in both places.
        return getTagContext(tagName, attributes, attributes.get("contextCollectionId"));
    }

    @Override
    public JsonNode getTagContext(String tagType, Map<String, String> attributes, String collectionId) throws IOException {
        // The tag type is appended to the endpoint: "site-title" gives
        // "/api/template/tags/site-title".
        String endpointPath = HttpConstants.TEMPLATE_TAG_ENDPOINT + tagType;
        Map<String, String> params = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper();
        // The whole attribute map is sent as a single form field holding its JSON text, for
        // example {"id":"x"}.
        params.put("attributes", mapper.valueToTree(attributes).toString());
        params.put("contextOnly",  "true");
        if (collectionId != null) {
            params.put("contextCollectionId", collectionId);
        }
        JsonNode result = postSiteAPI(endpointPath, params);
        // Jackson's get returns null when the response has no "result" field.
        return result.get("result");
    }

    @Override
    public JsonNode getItem(JsonNode data) {
        return findDotPath(ITEM_PATH, data);
    }

    @Override
    public String getCollectionTypeName(JsonNode data) {
        // path() yields a missing node instead of null for an absent field, so a missing value
        // comes back as "" here and as 0 from asInt.
        return findDotPath(COLLECTION_TYPENAME_PATH, data).asText();
    }

    @Override
    public CollectionType getCollectionType(JsonNode data) {
        return CollectionType.fromCode(findDotPath(COLLECTION_TYPE_PATH, data).asInt());
    }

    @Override
    public String getCollectionId(JsonNode data) {
        return findDotPath(COLLECTION_ID_PATH, data).asText();
    }

    @Override
    public String getSiteString(String endpointPath) throws IOException {
        URI endpoint = Util.buildUri(
                configuration.getSiteUrl(),
                endpointPath,
                null,
                null
        );
        return httpClient.getString(endpoint);
    }

    private JsonNode getSiteAPI(String endpointPath, Map<String, String> params) throws IOException {
        URI endpoint = Util.buildUri(
                configuration.getSiteUrl(),
                endpointPath,
                params
        );
        return httpClient.getJson(endpoint);
    }

    private JsonNode postSiteAPI(String endpointPath, Map<String, String> params) throws IOException {
        URI endpoint = Util.buildUri(
                configuration.getSiteUrl(),
                endpointPath
        );
        return httpClient.postForm(endpoint, params);
    }

    private static JsonNode findDotPath(final String path, final JsonNode data) {
        // The path is split on literal dots because split takes a regex.
        List<String> pathParts = Arrays.asList(path.split("\\."));
        JsonNode returnVal = data;
        for (final String part: pathParts) {
            returnVal = returnVal.path(part);
        }
        return returnVal;
    }
}
