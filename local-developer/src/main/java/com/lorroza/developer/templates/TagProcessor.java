package com.lorroza.developer.templates;

import com.fasterxml.jackson.databind.JsonNode;
import com.lorroza.developer.configuration.DevelopmentServerConfiguration;
import com.lorroza.developer.configuration.FilesystemConfiguration;
import com.lorroza.developer.data.SiteData;
import com.lorroza.template.CodeException;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import net.htmlparser.jericho.Attribute;
import net.htmlparser.jericho.Attributes;
import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.StartTag;
import net.htmlparser.jericho.Tag;

import org.apache.commons.lang3.StringUtils;
import org.jvnet.hk2.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles parsing and injecting JSON Data and HTML Fragments into the template
 * for handling Squarespace-specific tags, or other tags that are not handled
 * by the normal Context's data injection.
 */
@Service
public class TagProcessor {

    /**
     * Tag names are compared after lower-casing, so this prefix must stay lower case. Tag types
     * are derived by cutting this many characters off the front, e.g. "squarespace:query" gives
     * "query".
     */
    public static final String TAG_PREFIX = "squarespace:";

    private static final Logger LOG = LoggerFactory.getLogger(TagProcessor.class);

    private final SiteData siteData;
    private final TemplateRepository templateRepository;
    private final FilesystemConfiguration filesysConf;

    @Inject
    public TagProcessor(SiteData siteData, TemplateRepository templateRepository, DevelopmentServerConfiguration config) {
        this.siteData = siteData;
        this.templateRepository = templateRepository;
        this.filesysConf = config.getFilesystemConfiguration();
    }

    /**
     * Accepts a jericho {@link Element} representing a squarespace tag and
     * returns the output that replaces it, or null if the tag is not relevant
     * to this process.
     */
    public String processTag(Element tag, TemplatePartials partials, JsonNode finalSiteData) {
        String tagName = tag.getName();
        StartTag startTag = tag.getStartTag();

        // Only tags with this prefix are logged; ordinary HTML elements reach processTag too and
        // would flood the log.
        if (LOG.isDebugEnabled() && tagName.toLowerCase().startsWith(TAG_PREFIX)) {
            Attributes attributes = startTag.getAttributes();
            String attrStr = (attributes != null) ? attributes.toString() : "null";
            String nameStr = tagName.substring(TAG_PREFIX.length());
            LOG.debug("processTag() called for {} -- args: {}", nameStr, attrStr);
        }

        // Matching is case-insensitive. Every other element, including unknown squarespace tags,
        // returns null and stays unchanged in the output.
        switch (tagName.toLowerCase()) {
            case "squarespace:escape":
                return processEscapeTag(startTag);
            case "squarespace:script":
                return processScriptTag(startTag);
            case "squarespace:index":
            case "squarespace:navigation":
            case "squarespace:folder-navigation":
            case "squarespace:query":
            case "squarespace:related":
            case "squarespace:comments":
            case "squarespace:social-share":
            case "squarespace:category":
                // The tag body is the template rendered against the tag context; an empty body
                // falls back to the template attribute.
                String content = tag.getContent().toString();
                return processExternalTag(startTag, content, partials, finalSiteData);
            case "squarespace:block":
            case "squarespace:block-field":
                return processExternalBlockField(startTag);
            default:
                return null;
        }
    }

    /**
     * Renders tags whose data comes from the tag context: index, navigation,
     * folder-navigation, query, related, comments, social-share and category.
     * If the tag has no content, the template named by its "template" attribute
     * is used instead.
     */
    protected String processExternalTag(StartTag tag, String template, TemplatePartials partials, JsonNode finalSiteData) {

        if (template == null || template.isEmpty()) {
            template = getTagTemplate(tag);
        }

        String collection = tag.getAttributeValue("collection");
        // Only folder-navigation defaults to the current page's collection; other tags keep a null
        // collection when the attribute is absent.
        if (StringUtils.isEmpty(collection) && tag.getName().equals("squarespace:folder-navigation")) {
            collection = siteData.getCollectionId(finalSiteData);
        }

        try {
            String tagType = tag.getName().substring(TAG_PREFIX.length());

            // getAttributes drops template and collection, so the collection is passed back under
            // its own key; the value may be null.
            Map<String, String> attributes = getAttributes(tag);
            attributes.put("contextCollectionId", collection);
            JsonNode tagContext = siteData.getTagContext(tagType, attributes);

            return TemplateProcessor.renderWithPartials(template, tagContext, partials);
        } catch (IOException | CodeException e) {
            // Wrapped unchecked so processTag stays free of checked exceptions;
            // iterateAndHandleTags rethrows the IOException cause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Handle block and block-field tags separately from generic tags. Their
     * output is the text of the tag context data.
     */
    protected String processExternalBlockField(StartTag tag) {
        try {
            String tagType = tag.getName().substring(TAG_PREFIX.length());
            JsonNode tagContext = siteData.getTagContext(tagType, getAttributes(tag));
            // asText yields "" for object or array nodes, so only a scalar context value produces
            // output.
            return tagContext.asText();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Return the raw markup of the child elements of the tag following the escape tag.
     */
    protected String processEscapeTag(StartTag tag) {
        if (tag != null) {
            Tag nextTag = tag.getNextTag();
            if (nextTag != null) {
                List<Element> childElements = nextTag.getChildElements();
                return (childElements != null) ? dumpElements(childElements) : "";
            }
        }
        return "";
    }

    /**
     * Emit a script element pointing at the source inside the scripts folder
     */
    protected String processScriptTag(StartTag tag) {
        String src = tag.getAttributeValue("src");
        LOG.debug("processScriptTag() called for {}", src);
        // With a scripts folder of "scripts" and src "site.js" this emits src='/scripts/site.js'.
        return String.format(
                "<script type='text/javascript' src='/%s/%s'></script>",
                filesysConf.getScriptsFolder(), src);
    }

    private String getTagTemplate(StartTag tag) {
        String templateName = tag.getAttributeValue("template");
        if (templateName != null && !templateName.isEmpty()) {
            try {
                return templateRepository.loadBlock(templateName);
            } catch (IOException e) {
                // The message is used as the template itself, so it renders into the page instead
                // of failing the request.
                return String.format("ERROR: Invalid block template, (%s)", templateName);
            }
        }
        // With neither a body nor a template attribute, the tag renders the main-content value of
        // its context.
        return "{main-content}";
    }

    /** Fetch all attributes for a tag *except* for template, which specifies an
     * alternate rendering, and collection
     */
    private Map<String, String> getAttributes(StartTag tag) {
        Map<String, String> result = new HashMap<>();
        for (Attribute attr : tag.getAttributes()) {
            String name = attr.getName();
            // Names are matched case-insensitively. The remaining attributes go to getTagContext
            // as a fresh map the caller may extend; a repeated attribute name keeps the last
            // value.
            if (!name.equalsIgnoreCase("template") &&
                    !name.equalsIgnoreCase("collection")) {
                result.put(name, attr.getValue());
            }
        }
        return result;
    }

    /**
     * Output the objects in the passed collection to string
     */
    private static String dumpElements(Collection<?> c) {
        StringBuilder sb = new StringBuilder();
        c.forEach(e -> {
            sb.append(e.toString());
        });
        return sb.toString();
    }
}
