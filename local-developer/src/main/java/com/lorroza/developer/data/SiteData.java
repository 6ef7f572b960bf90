package com.lorroza.developer.data;

import com.fasterxml.jackson.databind.JsonNode;
import com.lorroza.template.plugins.platform.enums.CollectionType;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

/**
 * Source of site data for local rendering. The accessors taking a JsonNode read fields out of
 * page-context data returned by getPageContext.
 */
public interface SiteData {

    /**
     * Provide the page-context data for the relative path passed in here.
     */
    public JsonNode getPageContext(URI path) throws IOException;

    /**
     * Provides the typename of the collection this data loaded from.
     */
    public String getCollectionTypeName(JsonNode data);

    /**
     * Accessor for the collection type.
     */
    public CollectionType getCollectionType(JsonNode data);

    /**
     * Get item field from the json response
     */
    public JsonNode getItem(JsonNode data);

    /**
     * Get tag context data from the server.
     * @param tagName "name of tag e.g. 'site-title'"
     * @param attributes Map<String,String>
     */
    JsonNode getTagContext(final String tagName, Map<String, String> attributes) throws IOException;

    /**
     * Get tag context data from the server, providing an explicit collection ID.
     */
    JsonNode getTagContext(final String tagName, Map<String, String> attributes, String collectionId) throws IOException;

    /**
     * Fetch string content from the site, using the provided url without api or hostname.
     * e.g. "/api/template/tags/site-title"
     * or "/custom-page/path"
     */
    String getSiteString(String url) throws IOException;

    /**
     * Id of the collection the page data came from. The HTTP implementation returns an empty
     * string when the field is absent.
     */
    String getCollectionId(JsonNode data);
}
