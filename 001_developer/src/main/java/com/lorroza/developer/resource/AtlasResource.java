package com.lorroza.developer.resource;

import com.fasterxml.jackson.databind.JsonNode;
import com.lorroza.developer.data.SiteData;
import com.lorroza.developer.resource.helper.RemoteResourceHelper;
import com.lorroza.developer.server.TemplateRenderHandler;
import com.lorroza.developer.templates.TemplatePartials;
import com.lorroza.developer.templates.TemplateProcessor;
import com.lorroza.developer.templates.TemplateRepository;
import com.lorroza.template.CodeException;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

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

import org.apache.commons.lang3.StringUtils;

@Path("/")
public class AtlasResource {

	private static final String FORMAT_MAIN_CONTENT = "main-content";

	private final TemplateProcessor templateProcessor;
	private final TemplateRepository templateRepository;
	private final SiteData siteData;
	private final TemplateRenderHandler renderHandler;
	private final RemoteResourceHelper remoteResourceHelper;

	@Inject
	public AtlasResource(
		TemplateProcessor templateProcessor,
		TemplateRepository templateRepository,
		SiteData siteData,
        TemplateRenderHandler renderHandler,
		RemoteResourceHelper remoteResourceHelper) {
		this.templateProcessor = templateProcessor;
		this.templateRepository = templateRepository;
		this.siteData = siteData;
		this.renderHandler = renderHandler;
		this.remoteResourceHelper = remoteResourceHelper;
	}


	@GET
	@Path("{path:.*}")
	public Response handle(@PathParam("path") String path, @Context HttpServletRequest httpRequest, @QueryParam("format") String format) {

		boolean isMainContent = false;

		// Any format other than main-content is proxied to the remote site unchanged. main-content
		// renders locally but returns only the inner content. An empty or absent format renders
		// the full page.
		if (!StringUtils.isEmpty(format)) {
			if (!format.equals(FORMAT_MAIN_CONTENT)) {
				// proxy to site
				Map<String, String> params = new HashMap<String, String>();
				params.put("format", format);
				return remoteResourceHelper.handleRemoteResourceRequestWithResponse("/" + path, params);

			} else {
				isMainContent = true;
			}
		}

		String renderedSite = null;
		try {
			TemplatePartials partials = templateRepository.loadPartials();
			JsonNode siteDataNode = siteData.getPageContext(URI.create(path));

			TemplateProcessor.replaceHeadersSiteCss(siteDataNode);

			// A missing region path makes at() return a missing node rather than null, so this
			// line does not throw.
			String regionName = siteDataNode.at("/collection/regionName").asText();
			String regionTemplates = templateRepository.loadRegionTemplates(regionName);

			// Main content is always rendered first. The full-page branch embeds it into the site
			// data before the region templates run.
			String mainContent = renderHandler.renderMainContent(siteDataNode, partials);

			if (isMainContent) {
				renderedSite = mainContent;

			} else {
                JsonNode finalSiteData = TemplateProcessor.replaceMainContent(siteDataNode, mainContent);
				// The order is pre-process, render with partials, then post-process, all against
				// the data that already holds the main content.
				String siteTemplate = templateProcessor.preProcessTemplate(regionTemplates, partials, finalSiteData);

				String compiledTemplate = TemplateProcessor.renderWithPartials(siteTemplate, finalSiteData, partials);
				renderedSite = templateProcessor.postProcessTemplate(compiledTemplate, partials, finalSiteData);
			}

		} catch (IOException | CodeException e) {
			// I/O and template errors surface as a WebApplicationException, which JAX-RS answers
			// with status 500.
			throw new WebApplicationException(e);
		}

		return Response.ok(renderedSite, MediaType.TEXT_HTML).build();
	}

}
