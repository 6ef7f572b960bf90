/*
 * Serves the site's stylesheets by joining LESS and CSS source strings from site data and the
 * template repository, compiling them through the LESS service, and returning them as text/css; it
 * also returns the joined source uncompiled as text/less. The three CSS endpoints share one build
 * path and differ only in which sources they include and whether the result is cached. Only the
 * system stylesheet goes through the pooled "css" cache, keyed by its path as a URI, so it is
 * built once and reused until that entry is invalidated in the pool. The other endpoints rebuild
 * on every request, so template and tweak edits show up at once.
 */
package com.lorroza.developer.resource;

import com.google.common.cache.Cache;
import com.lorroza.developer.cache.UriCacheFactory;
import com.lorroza.developer.cache.UriCachePool;
import com.lorroza.developer.constants.HttpConstants;
import com.lorroza.developer.data.SiteData;
import com.lorroza.developer.exception.LessCompilerException;
import com.lorroza.developer.lessc.LessService;
import com.lorroza.developer.templates.TemplateRepository;
import com.lorroza.less.LessException;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Paths;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * CSS response resources that the site uses, and combines them together.
 */
@Path("/")
public class SiteCascadingStyleSheetResource {

    public static final String LOCAL_SYSTEM_CSS = "/local-assets/system.css";
    public static final String LOCAL_TEMPLATE_CSS = "/local-assets/template.css";
    public static final String LOCAL_SITE_CSS = "/local-assets/site.css";

    private final TemplateRepository templateRepository;
    private final LessService lessService;
    private final SiteData siteData;

    /**
     * Entries stored here are the compiled CSS strings, which is why the lookup result is cast to
     * String.
     */
    private final Cache<URI, Object> cssCache;

    @Inject
    public SiteCascadingStyleSheetResource(TemplateRepository templateRepository,
            LessService lessService,
            SiteData siteData,
            UriCachePool cachePool)
    {
        this.templateRepository = templateRepository;
        this.lessService = lessService;
        this.siteData = siteData;

        // The cache comes from the shared pool by name, so any instance asking for "css" gets the
        // same cache and its keys are listed and invalidated with the rest of the pool.
        UriCacheFactory factory = new UriCacheFactory(cachePool);
        cssCache = factory.getOrCreateCache("css");
    }

    @GET
    @Path(LOCAL_SYSTEM_CSS)
    public Response systemCssResponse() {
        // System CSS holds system CSS, system LESS, tweak LESS and custom CSS but not the
        // template's own stylesheet.
        return cssResponse(LOCAL_SYSTEM_CSS, false, true, true);
    }

    @GET
    @Path(LOCAL_TEMPLATE_CSS)
    public Response templateCssResponse() {
        // Template CSS is built only from the template stylesheet plus tweak LESS.
        return cssResponse(LOCAL_TEMPLATE_CSS, true, false, false);
    }

    @GET
    @Path(LOCAL_SITE_CSS)
    public Response siteCssResponse() {
        return cssResponse(LOCAL_SITE_CSS, true, true, false);
    }

    @GET
    @Path("site.less")
    public Response lessResponse() {
        try {
            // Returns the full joined source, template included, without compiling it, so LESS
            // errors can be checked against the exact input.
            return Response.ok(getSystemLess(true), "text/less").build();
        } catch (IOException e) {
            return Response.serverError().entity(e.toString()).build();
        }
    }

    private Response cssResponse(String path, boolean includeTemplate,
            boolean includeSystem, boolean cached)
    {
        String result;
        try {
            if (cached) {
                // On a miss the loader builds and stores the CSS; an IOException from the loader
                // reaches the catch below wrapped in an ExecutionException.
                result = (String) cssCache.get(URI.create(path), () -> buildCss(path, includeTemplate, includeSystem));
            } else {
                result = buildCss(path, includeTemplate, includeSystem);
            }
        } catch (ExecutionException | IOException e) {
            return Response.serverError().entity(e.toString()).build();
        }
        return Response.ok(result, "text/css").build();
    }

    private String buildCss(String path, boolean includeTemplate, boolean includeSystem) throws IOException {
        final String outLess;

        if (includeSystem) {
            // Surrounding whitespace is trimmed and a null becomes an empty string before
            // compiling.
            outLess = StringUtils.trimToEmpty(getSystemLess(includeTemplate));
        } else {
            outLess = StringUtils.trimToEmpty(getTemplateLess());
        }

        try {
            final String compiledCss;
            if (includeSystem) {
                compiledCss = StringUtils.trimToEmpty(lessService.compile(Paths.get(path), outLess, includeTemplate, true));
            } else {
                // The template-only branch passes the flags (true, false) rather than forwarding
                // includeTemplate.
                compiledCss = StringUtils.trimToEmpty(lessService.compile(Paths.get(path), outLess, true, false));
            }

            return compiledCss;
        } catch (LessException e) {
            // The LESS error is rethrown wrapped, so it is not turned into the 500 response that
            // cssResponse gives for I/O failures.
            throw new LessCompilerException(e);
        }
    }

    private String getTemplateLess() throws IOException {
        String templateLess = templateRepository.resolveSiteCss();
        String tweakLess = siteData.getSiteString(HttpConstants.TWEAK_LESS_ENDPOINT);
        // Tweak LESS follows the template LESS, so its rules come later in the source.
        return templateLess + tweakLess;
    }

    private String getSystemLess(boolean includeTemplate) throws IOException {
        String systemCss = siteData.getSiteString(HttpConstants.SYSTEM_CSS_ENDPOINT);
        String systemLess = siteData.getSiteString(HttpConstants.SYSTEM_LESS_ENDPOINT);
        String customCss = siteData.getSiteString(HttpConstants.CUSTOM_CSS_ENDPOINT);
        if (includeTemplate) {
            // Custom CSS is always appended last, so at equal specificity its rules win over
            // everything before it.
            return systemCss + systemLess + getTemplateLess() + customCss;
        } else {
            String tweakLess = siteData.getSiteString(HttpConstants.TWEAK_LESS_ENDPOINT);
            return systemCss + systemLess + tweakLess + customCss;
        }
    }

}
