/*
 * Catch-all JAX-RS GET handler that renders site pages locally. It fetches the page context JSON
 * from the remote site, rewrites its headers, renders the main content with local templates and,
 * for full pages, wraps that content in the region template. Requests with a format other than
 * main-content, and splash pages, are proxied to the remote site through RemoteResourceHelper
 * instead. Remote redirects become temporary redirects to the browser, and I/O failures become
 * WebApplicationException. Partials are loaded once per request and shared by every rendering
 * step.
 */
package com.lorroza.developer.resource;

import com.fasterxml.jackson.databind.JsonNode;
import com.lorroza.developer.configuration.DevelopmentServerConfiguration;
import com.lorroza.developer.data.SiteData;
import com.lorroza.developer.exception.RemoteRedirectRequest;
import com.lorroza.developer.resource.helpers.RemoteResourceHelper;
import com.lorroza.developer.server.TemplateRenderHandler;
import com.lorroza.developer.templates.TemplatePartials;
import com.lorroza.developer.templates.TemplateProcessor;
import com.lorroza.developer.templates.TemplateRepository;
import com.lorroza.template.plugins.platform.enums.CollectionType;

import java.io.IOException;
import java.net.URI;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/")
public class AtlasResource {
  private static final Logger LOG = LoggerFactory.getLogger(AtlasResource.class);

  public static final String FORMAT_MAIN_CONTENT = "main-content";
  private static final String DEFAULT_REGION = "default";
  private final TemplateProcessor templateProcessor;
  private final TemplateRepository templateRepository;
  private final SiteData siteData;
  private final TemplateRenderHandler renderHandler;
  private final RemoteResourceHelper remoteResourceHelper;
  private final DevelopmentServerConfiguration config;

  @Inject
  public AtlasResource(
    final TemplateProcessor templateProcessor,
    final TemplateRepository templateRepository,
    final SiteData siteData,
    final TemplateRenderHandler renderHandler,
    final RemoteResourceHelper remoteResourceHelper,
    final DevelopmentServerConfiguration config) {
    this.templateProcessor = templateProcessor;
    this.templateRepository = templateRepository;
    this.siteData = siteData;
    this.renderHandler = renderHandler;
    this.remoteResourceHelper = remoteResourceHelper;
    this.config = config;
  }

  /**
   * True only for exactly "main-content". Null, empty and differently cased values are all false.
   */
  public static boolean isMainContent(String format) {
    return !StringUtils.isEmpty(format) && format.equals(FORMAT_MAIN_CONTENT);
  }

  /**
   * The {path:.*} template matches any path, including the empty one. JAX-RS prefers templates
   * with more literal characters, such as assets/ or api/ on the same root, so this method gets
   * what they do not match.
   */
  @GET
  @Path("{path:.*}")
  public Response handle(
    @PathParam("path") String path,
    @Context HttpServletRequest httpRequest,
    @Context UriInfo uriInfo,
    @QueryParam("format") String format) {

    boolean isMainContent = isMainContent(format);

    // This gives three cases: no format renders the full page, main-content renders only the body,
    // and any other value (for example format=json) is proxied unchanged.
    if (!isMainContent && !StringUtils.isEmpty(format)) {
      // Short circuit for requests with formats other than the ones we render locally.
      return remoteResourceHelper.handleRemoteResourceRequestWithResponse(uriInfo);
    }

    String renderedSite = null;
    TemplatePartials partials = templateRepository.loadPartials();
    JsonNode siteDataNode = null;

    try {
      // The context is fetched for the sanitized remote equivalent of this local request URI.
      siteDataNode = siteData
        .getPageContext(
          remoteResourceHelper.getSanitizedRemoteUriForLocalRequest(uriInfo));

      // Replace the site CSS referenced in the page headers.
      TemplateProcessor.replaceHeadersSiteCss(siteDataNode, config.isFasterLess());

      // Append the local Reload listener in headers when using auto-reload or trigger-reload
      if (config.isAutoReload() || config.isTriggerReload()) {
        TemplateProcessor.appendReloadListenerToHeaders(siteDataNode);
      }
    } catch (RemoteRedirectRequest redirect) {
      // Pass redirects from the remote site along to the requester
      return Response.temporaryRedirect(URI.create(redirect.getUrl())).build();
    } catch (IOException exception) {
      // An IOException while fetching the context, such as a lost connection or missing
      // authentication, is logged and surfaced as a WebApplicationException carrying this message,
      // which is a 500 response by default.
      final String errorMsg = "Unable to access this website. " +
        "Please ensure you have an internet connection, and if necessary, use the --auth flag.";
      LOG.error(errorMsg);
      throw new WebApplicationException(errorMsg);
    }

    // Splash pages are never rendered locally. The request is handed to the remote site even
    // though the context has already been fetched.
    if (siteData.getCollectionType(siteDataNode) == CollectionType.SPLASH_PAGE){
      return remoteResourceHelper.handleRemoteResourceRequestWithResponse(uriInfo);
    }

    try {
      // at() returns a missing node for an absent path, and its asText() is empty. So a collection
      // without a regionName uses the "default" region templates.
      String regionName = siteDataNode.at("/collection/regionName").asText();
      if (regionName.isEmpty()) {
        regionName = DEFAULT_REGION;
      }
      String regionTemplates = templateRepository.loadRegionTemplates(regionName);

      // Main content is rendered first in both modes. For a full page it is then injected back
      // into the context so the region template can place it.
      String mainContent = renderHandler.renderMainContent(siteDataNode, partials);

      if(isMainContent) {
        renderedSite = mainContent;
      } else {
        siteDataNode = TemplateProcessor.replaceMainContent(siteDataNode, mainContent);

        // The steps run in a fixed order: preprocess the region template, render it with partials
        // against the updated context, then postprocess the output.
        String siteTemplate = templateProcessor.preProcessTemplate(regionTemplates, partials, siteDataNode);
        mainContent = TemplateProcessor.renderWithPartials(siteTemplate, siteDataNode, partials);
        mainContent = templateProcessor.postProcessTemplate(mainContent, partials, siteDataNode);
        renderedSite = mainContent;
      }

    } catch (IOException e) {
      // Failures while loading templates or rendering are wrapped with their cause and produce a
      // server error.
      throw new WebApplicationException(e);
    }

    // Both modes return the rendered HTML as text/html with status 200.
    return Response.ok(renderedSite, MediaType.TEXT_HTML).build();
  }
}
