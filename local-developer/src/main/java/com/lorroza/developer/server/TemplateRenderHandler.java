/*
 * Picks the content template for the page being shown, based on the collection in the site data.
 * It then runs that template through three steps in order: pre-processing, rendering with the
 * partials, and post-processing. Each step gets the same partials and site data node.
 */
package com.lorroza.developer.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.lorroza.developer.data.SiteData;
import com.lorroza.developer.templates.TemplatePartials;
import com.lorroza.developer.templates.TemplateProcessor;
import com.lorroza.developer.templates.TemplateRepository;
import com.lorroza.template.plugins.platform.enums.CollectionType;

import java.io.IOException;

import javax.inject.Inject;

import org.jvnet.hk2.annotations.Service;

@Service
public class TemplateRenderHandler {

    private final TemplateRepository templateRepository;
    private final SiteData siteData;
    private final TemplateProcessor templateProcessor;

    @Inject
    public TemplateRenderHandler(TemplateRepository templateRepository,
            SiteData siteData,
            TemplateProcessor templateProcessor) {
        this.templateRepository = templateRepository;
        this.siteData = siteData;
        this.templateProcessor = templateProcessor;
    }

    public String renderMainContent(JsonNode siteDataNode, TemplatePartials partials) throws IOException {
        String collection = siteData.getCollectionTypeName(siteDataNode);

        String contentTemplate;
        JsonNode item = siteData.getItem(siteDataNode);
        CollectionType type = siteData.getCollectionType(siteDataNode);

        // Checks run in order. Page collections and system collections both use the built-in
        // main-content placeholder, even when an item is present. Template pages load their page
        // template. A single item, such as one post in a blog collection, loads that collection's
        // item template. Anything else loads the collection's list template.
        if (type == CollectionType.COLLECTION_TYPE_PAGE) {
            contentTemplate = "{squarespace.main-content}";
        } else if (templateRepository.isSystemCollection(collection)) {
            contentTemplate = "{squarespace.main-content}";
        } else if (type == CollectionType.TEMPLATE_PAGE) {
            contentTemplate = templateRepository.loadPageTemplate(collection);
        } else if (item.isObject()) {
            contentTemplate = templateRepository.loadItem(collection);
        } else {
            contentTemplate = templateRepository.loadCollection(collection);
        }

        // Products without their own template fall back to the main content
        if (contentTemplate == null && type == CollectionType.PRODUCTS) {
            contentTemplate = "{squarespace.main-content}";
        }

        // The pre-processed template is the input to rendering, and the rendered text is the input
        // to post-processing, so the three calls must stay in this order.
        String siteTemplate = templateProcessor.preProcessTemplate(contentTemplate, partials, siteDataNode);
        String compiledTemplate = TemplateProcessor.renderWithPartials(siteTemplate, siteDataNode, partials);
        return templateProcessor.postProcessTemplate(compiledTemplate, partials, siteDataNode);
    }

}
