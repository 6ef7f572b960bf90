package com.lorroza.developer.constants;

public class HttpConstants {

    private HttpConstants() {
        // Not used.
    }

    /**
     * Endpoint where form credentials are sent.
     */
    public static final String LOGIN_ENDPOINT = "/api/auth/Login";

    /**
     * Endpoint sending form data to render a tag
     */
    public static final String TEMPLATE_TAG_ENDPOINT = "/api/template/tags/";

    /**
     * Endpoints that retrieve data CSS data from the API.
     */
    public static final String CUSTOM_CSS_ENDPOINT = "/api/localdev/styles/custom.css";
    public static final String SYSTEM_CSS_ENDPOINT = "/api/localdev/styles/system.css";
    public static final String TWEAK_LESS_ENDPOINT = "/api/localdev/styles/template/tweak.less";
    public static final String SYSTEM_LESS_ENDPOINT = "/api/localdev/styles/template/system.less";
    /**
     * Order matters: the LESS loader tries these in turn and stops at the first that answers. The
     * trailing slash makes URI.resolve append an import path instead of replacing the last
     * segment.
     */
    public static final String[] REMOTE_STYLE_ENDPOINTS = {
        "/universal/styles-v6/", "/api/localdev/styles/template/import/"
    };


}
