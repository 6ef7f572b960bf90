package com.lorroza.developer.templates;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The parts of the template folder's template.conf that the server reads.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TemplateConf {

    @JsonProperty
    private List<String> systemCollections = new ArrayList<>();
    @JsonProperty
    private Map<String, Layout> layouts = new LinkedHashMap<>();

    public List<String> getSystemCollections() {
        return systemCollections;
    }

    public Map<String, Layout> getLayouts() {
        return layouts;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Layout {
        /**
         * Region names without their extension, in the order they are joined.
         */
        @JsonProperty
        private List<String> regions = new ArrayList<>();

        public List<String> getRegions() {
            return regions;
        }
    }
}
