/*
 * Test double for SiteData. getTagContext with a tag name and attributes records both and returns
 * the node given to the constructor. getCollectionId records its argument and always returns
 * "page-collection". Every other method throws UnsupportedOperationException, so a test fails if
 * the code under test calls it.
 */
package com.lorroza.developer.templates;

import com.fasterxml.jackson.databind.JsonNode;
import com.lorroza.developer.data.SiteData;
import com.lorroza.template.plugins.platform.enums.CollectionType;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Test double of SiteData: answers every tag context with a canned node and records the calls.
 */
class RecordingSiteData implements SiteData {

    /**
     * Package-visible so tests can read them after rendering; entry i of tagNames and of
     * tagAttributes come from the same call.
     */
    final List<String> tagNames = new ArrayList<>();
    final List<Map<String, String>> tagAttributes = new ArrayList<>();
    final List<JsonNode> collectionIdRequests = new ArrayList<>();
    private final JsonNode tagContext;

    RecordingSiteData(JsonNode tagContext) {
        this.tagContext = tagContext;
    }

    @Override
    public JsonNode getTagContext(String tagName, Map<String, String> attributes) {
        tagNames.add(tagName);
        tagAttributes.add(attributes);
        return tagContext;
    }

    @Override
    public JsonNode getTagContext(String tagName, Map<String, String> attributes, String collectionId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getCollectionId(JsonNode data) {
        collectionIdRequests.add(data);
        return "page-collection";
    }

    @Override
    public JsonNode getPageContext(URI path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getCollectionTypeName(JsonNode data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CollectionType getCollectionType(JsonNode data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public JsonNode getItem(JsonNode data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getSiteString(String url) {
        throw new UnsupportedOperationException();
    }
}
