package com.lorroza.developer.resource;

import com.lorroza.developer.data.SiteData;
import com.lorroza.developer.lessc.LessService;
import com.lorroza.developer.templates.TemplateRepository;
import com.lorroza.less.LessException;

import java.io.IOException;
import java.nio.file.Paths;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

@Path("/")
public class SiteCascadingStyleSheetResource {

	private final TemplateRepository templateRepository;
	private final LessService lessService;
	private final SiteData siteData;

	@Inject
	public SiteCascadingStyleSheetResource(TemplateRepository templateRepository, LessService lessService, SiteData siteData) {
		this.templateRepository = templateRepository;
		this.lessService = lessService;
		this.siteData = siteData;
	}

	@GET
	@Path("site.css")
	public Response cssResponse() {
		String siteLess = null;
		String compiledCss = null;
		try {
			// trimToEmpty turns a null result into an empty string. A read failure becomes a 500
			// with the exception text as the body.
			siteLess = StringUtils.trimToEmpty(getConcatenatedLess());
		} catch (IOException e) {
			return Response.serverError().entity(e.toString()).build();
		}

		try {
			// The compiled output is trimmed, so a null result is sent as an empty body.
			compiledCss = StringUtils.trimToEmpty(lessService.compile(Paths.get("site.css"), siteLess));
		} catch (LessException e) {
			return Response.serverError().entity(e.toString()).build();
		}
		return Response.ok(compiledCss, "text/css").build();
	}

	/**
	 * The order sets the cascade: later sources override earlier ones, so tweaks and custom CSS
	 * win over system and template styles.
	 */
	private String getConcatenatedLess() throws IOException {
		String systemCss = siteData.getSiteString("/api/localdev/styles/system.css");
		String systemLess = siteData.getSiteString("/api/localdev/styles/template/system.less");
		String templateLess = templateRepository.resolveSiteCss();
		String tweakLess = siteData.getSiteString("/api/localdev/styles/template/tweak.less");
		String customCss = siteData.getSiteString("/api/localdev/styles/custom.css");


		String siteLess = systemCss +
							systemLess +
							templateLess +
							tweakLess +
							customCss;
		return siteLess;
	}

	/**
	 * This returns the raw concatenation, untrimmed and uncompiled.
	 */
	@GET
	@Path("site.less")
	public Response lessResponse() {
		try {
			return Response.ok(getConcatenatedLess(), "text/less").build();
		} catch (IOException e) {
			return Response.serverError().entity(e.toString()).build();
		}

	}


}
