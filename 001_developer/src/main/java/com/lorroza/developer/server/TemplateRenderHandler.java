package com.lorroza.developer.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.lorroza.developer.data.SiteData;
import com.lorroza.developer.templates.TemplatePartials;
import com.lorroza.developer.templates.TemplateProcessor;
import com.lorroza.developer.templates.TemplateRepository;
import com.lorroza.template.CodeException;
import com.lorroza.template.plugins.platform.enums.CollectionType;

import java.io.IOException;

import javax.inject.Inject;

import org.jvnet.hk2.annotations.Service;

@Service
public class TemplateRenderHandler {

    private final TemplateProcessor templateProcessor;

    private final TemplateRepository templateRepository;
    private final SiteData siteData;

    @Inject
    public TemplateRenderHandler(TemplateProcessor templateProcessor, TemplateRepository templateRepository, SiteData siteData) {
        this.templateProcessor = templateProcessor;
        this.templateRepository = templateRepository;
        this.siteData = siteData;
    }

    /**
     * The content template is chosen by precedence. Regular pages and system collections use the
     * main-content placeholder. Template pages load their page template. Otherwise an item
     * template or a collection template is used.
     */
    public String renderMainContent(JsonNode siteDataNode, TemplatePartials partials) throws IOException, CodeException {
        String collection = siteData.getCollectionTypeName(siteDataNode);
        JsonNode item = siteData.getItem(siteDataNode);

        CollectionType type = siteData.getCollectionType(siteDataNode);

        String contentTemplate;

        if (type == CollectionType.COLLECTION_TYPE_PAGE) {
            contentTemplate = "{squarespace.main-content}";

        } else if (templateRepository.getTemplateConf().getSystemCollections().contains(collection)) {
            contentTemplate = "{squarespace.main-content}";

        } else if (type == CollectionType.TEMPLATE_PAGE) {
            contentTemplate = templateRepository.loadPageTemplate(collection);

        } else if (item.isObject()) {
            contentTemplate = templateRepository.loadItem(collection);

        } else {
            contentTemplate = templateRepository.loadCollection(collection);
        }

        // The template renders against the whole page context, not just the item.
        return TemplateProcessor.renderWithPartials(contentTemplate, siteDataNode, partials);

    }

}
