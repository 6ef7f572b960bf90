package com.lorroza.developer.templates;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lorroza.developer.resource.SiteCascadingStyleSheetResource;
import com.lorroza.template.CodeException;
import com.lorroza.template.CompiledTemplate;
import com.lorroza.template.Context;
import com.lorroza.template.FormatterTable;
import com.lorroza.template.Instruction;
import com.lorroza.template.PredicateTable;
import com.lorroza.template.plugins.CoreFormatters;
import com.lorroza.template.plugins.CorePredicates;
import com.lorroza.template.plugins.platform.CommerceFormatters;
import com.lorroza.template.plugins.platform.CommercePredicates;
import com.lorroza.template.plugins.platform.ContentFormatters;
import com.lorroza.template.plugins.platform.ContentPredicates;
import com.lorroza.template.plugins.platform.SocialFormatters;
import com.lorroza.template.plugins.platform.SocialPredicates;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import net.htmlparser.jericho.Attribute;
import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.OutputDocument;
import net.htmlparser.jericho.Segment;
import net.htmlparser.jericho.Source;
import net.htmlparser.jericho.StartTagType;
import net.htmlparser.jericho.Tag;

import org.jvnet.hk2.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rendering has two passes. preProcessTemplate hides squarespace tag bodies from the template
 * engine, the engine renders, then postProcessTemplate replaces the tags themselves.
 */
@Service
public class TemplateProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(TemplateProcessor.class);

    private static final String CSS_LINK = "<link rel=\"stylesheet\" type=\"text/css\" href=\"%s\"/>";

    private static final String RELOAD_LISTENER = "<script type=\"text/javascript\">"
            + "(function waitForReload() {"
            + " var xhr = new XMLHttpRequest();"
            + " xhr.open('GET', '/local-api/reload/wait');"
            + " xhr.onload = function () {"
            + " if (xhr.status === 200) { window.location.reload(); }"
            + " else if (xhr.status === 202) { waitForReload(); }"
            + " else { setTimeout(waitForReload, 5000); } };"
            + " xhr.onerror = function () { setTimeout(waitForReload, 5000); };"
            + " xhr.send(); })();"
            + "</script>";

    private final TagProcessor tagProcessor;

    /**
     * Initialise TemplateProcessor
     */
    @Inject
    public TemplateProcessor(TagProcessor tagProcessor) {
        this.tagProcessor = tagProcessor;
    }

    /**
     * Parses the raw template with jericho and, for every non-empty Squarespace tag:
     *
     * * the content is extracted and made available in finalSiteData as a context value
     * * an expression that refinery can render is inserted in its place
     *
     * See {@link TemplateProcessor#moveTagsToContext(Source, OutputDocument, TemplatePartials, JsonNode)}
     */
    public String preProcessTemplate(String rawTemplate, final TemplatePartials partials, final JsonNode finalSiteData) throws IOException {

        // Parsing the document
        Source source = new Source(rawTemplate);

        // Move the tag contents to context
        OutputDocument output = new OutputDocument(source);
        // finalSiteData is mutated here and must be the same node later handed to the renderer, or
        // the placeholders have no values.
        moveTagsToContext(source, output, partials, finalSiteData);

        // the patched template is returned for rendering
        return output.toString();
    }

    /**
     * After the template blob has been rendered by the template engine, we should
     * then parse the output and re-iterate over any returned Squarespace tags and generate
     * the output based on that.
     */
    public String postProcessTemplate(String compiledTemplate, TemplatePartials partials, JsonNode finalSiteData) throws IOException {
        // Do anotherrrr pass
        Source source = new Source(compiledTemplate);

        OutputDocument output = new OutputDocument(source);
        // Every element reaches processTag; only those it returns non-null output for are
        // replaced.
        iterateAndHandleTags(source, output, partials, finalSiteData);

        return output.toString();
    }


    /**
     * Creates a copy of the siteData node replacing main-content with
     * passed in mainContent.
     */
    public static JsonNode replaceMainContent(JsonNode siteDataNode, String mainContent) {
        // Both nodes are deep copies, so the caller's siteDataNode is left untouched. siteDataNode
        // and its "squarespace" member must both be objects, or taking the copies as ObjectNode
        // throws.
        ObjectNode mutableSiteNode = siteDataNode.deepCopy();
        ObjectNode squarespaceNode = siteDataNode.path("squarespace").deepCopy();
        squarespaceNode.remove("main-content");
        squarespaceNode.put("main-content", mainContent);
        mutableSiteNode.remove("squarespace");
        mutableSiteNode.set("squarespace", squarespaceNode);
        return mutableSiteNode;
    }

    public static void replaceHeadersSiteCss(JsonNode siteDataNode, boolean fasterLess) {
        // Unlike replaceMainContent, this mutates the passed node in place; it must be an
        // ObjectNode with a "squarespace-headers" member.
        ObjectNode mutableSiteNode = (ObjectNode) siteDataNode;
        String headers;
        try {
            headers = removeSiteCss(siteDataNode.get("squarespace-headers").asText());
        } catch (IOException e) {
            // The original headers are discarded in this case; only this marker and the link below
            // remain.
            headers = "<!-- IOException while removing site.css from headers -->";
        }

        // Every existing site.css link was stripped above, so the page ends up with a single link
        // to the local site sheet, or with fasterLess the cached system sheet and the template sheet.
        if (fasterLess) {
            headers += String.format(CSS_LINK, SiteCascadingStyleSheetResource.LOCAL_SYSTEM_CSS);
            headers += String.format(CSS_LINK, SiteCascadingStyleSheetResource.LOCAL_TEMPLATE_CSS);
        } else {
            headers += String.format(CSS_LINK, SiteCascadingStyleSheetResource.LOCAL_SITE_CSS);
        }

        mutableSiteNode.remove("squarespace-headers");
        mutableSiteNode.put("squarespace-headers", headers);
    }

    /**
     * Appends the script that waits on /local-api/reload/wait: it reloads the page on 200, waits
     * again on 202, and waits again after a pause on any other answer or an error.
     */
    public static void appendReloadListenerToHeaders(JsonNode siteDataNode) {
        ObjectNode mutableSiteNode = (ObjectNode) siteDataNode;
        String headers = siteDataNode.path("squarespace-headers").asText();
        mutableSiteNode.put("squarespace-headers", headers + RELOAD_LISTENER);
    }

    private static void filterSiteCssTag(Tag tag, StringWriter writer) {
        Element el = tag.getElement();
        boolean foundCssTag = false;
        if ("link".equalsIgnoreCase(el.getName())) {
            for (Attribute attr : el.getAttributes()) {
                if ("href".equalsIgnoreCase(attr.getName())) {
                    String url = attr.getValue();
                    // This is a substring match, so an href such as "/a/mysite.css?v=2" is dropped
                    // too. Only link tags are ever removed.
                    if (url.contains("site.css")) {
                        foundCssTag = true;
                        break;
                    }
                }
            }
        }
        if (!foundCssTag) {
            // Writes the tag alone; end tags arrive as their own segments.
            writer.write(tag.toString());
        }
    }

    private static void filterSiteCssComment(Segment segment, StringWriter writer) {
        // Without DOTALL, "." stops at line breaks, so a conditional whose body spans lines does
        // not match and is written unchanged. Only the first conditional in a comment is filtered.
        Pattern r = Pattern.compile("(<!--\\[if .*?]>)(.*?)(<!\\[endif]-->)");
        Matcher m = r.matcher(segment.toString());

        // if there were any ie conditionals then unwrap, filter & reattach the stuff inside of those comments
        if (m.find()) {
            writer.write(m.group(1));
            filterSiteCssHtml(m.group(2), writer);
            writer.write(m.group(3));
        } else {
            writer.write(segment.toString());
        }
    }

    private static void filterSiteCssHtml(String html, StringWriter writer) {
        Source source = new Source(html);
        int lastSegmentEnd = 0;
        for (Segment segment : source) {
            // skip segments already covered by a previously written segment
            if (segment.getEnd() <= lastSegmentEnd) {
                continue;
            }
            lastSegmentEnd = segment.getEnd();

            // html comments may contain ie conditionals with site.css references, which
            // are removed; other tags go through the normal tag filter
            if (segment instanceof Tag && ((Tag) segment).getTagType() == StartTagType.COMMENT) {
                filterSiteCssComment(segment, writer);
            } else if (segment instanceof Tag) {
                filterSiteCssTag((Tag) segment, writer);
            } else {
                writer.write(segment.toString());
            }
        }
    }

    private static String removeSiteCss(String input) throws IOException {
        StringWriter writer = new StringWriter();
        filterSiteCssHtml(input, writer);
        writer.close();
        return writer.toString();
    }


    /**
     * Move the content of any non-empty Squarespace tags into finalSiteData.
     *
     * It will generate placeholders which look like
     *     {escape5} // -- type: escape, # = index of the tag
     *
     * and store the content under the same key in finalSiteData
     *
     */
    private void moveTagsToContext(Source source, OutputDocument output, TemplatePartials partials, JsonNode finalSiteData) {
        // A name ending in a colon makes jericho return every element in that namespace, nested
        // ones included.
        List<Element> squarespaceTags = source.getAllElements(TagProcessor.TAG_PREFIX);
        // j also counts empty tags, so keys can skip numbers, but each key is unique within one
        // template.
        for (int j = 0; j < squarespaceTags.size(); j++) {
            Element element = squarespaceTags.get(j);
            if (!element.isEmpty()) {
                String type = element.getName().replaceFirst(TagProcessor.TAG_PREFIX, "");

                // {escape4: "...some stuff..."}
                String value = new StringBuilder()
                        .append("{").append(type).append(j).append("}").toString();

                // The engine substitutes the stored text for the placeholder rather than compiling
                // the body, so postProcessTemplate finds the original body inside the tag again.
                // finalSiteData must be an ObjectNode or the cast below throws.
                Segment content = element.getContent();
                ((ObjectNode) finalSiteData).put(type + j, content.toString());
                output.replace(content, value);
            }
        }
    }

    /**
     * Parse the template for any relevant tags that require additional parsing and external data.
     *
     * This also scans through tags which were migrated to context in {@link TemplateProcessor#moveTagsToContext(Source, OutputDocument, TemplatePartials, JsonNode)} and
     * parses the data along with the content portions.
     */
    private void iterateAndHandleTags(Source source, OutputDocument output, TemplatePartials partials, JsonNode finalSiteData) throws IOException {
        for (Element element : source.getAllElements()) {
            try {
                String processedTag;
                if ((processedTag = tagProcessor.processTag(element, partials, finalSiteData)) != null) {
                    output.replace(element, processedTag);
                }
            } catch (IllegalStateException e) {
                // there's some nested exception handling going on here to avoid clogging up
                // everything below with unsightly checked exceptions
                if (e.getCause() instanceof IOException) {
                    // Unwrapped so callers see the checked IOException; a CodeException cause
                    // stays wrapped in IllegalStateException.
                    throw (IOException)e.getCause();
                }
                throw e;
            }
        }
    }

    public static String renderWithoutPartials(String template, JsonNode siteData) throws CodeException {
        return renderWithPartials(template, siteData, null);
    }


    public static String renderWithPartials(String template, JsonNode siteData, TemplatePartials partials) throws CodeException {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Rendering template [{}] using siteData [{}]", template.replace('\n', ' '), siteData.asText());
        }

        // compile template
        com.lorroza.template.Compiler compiler = compiler();
        // A fresh compiler with all formatter and predicate tables is built on every call; compile
        // errors surface as CodeException.
        CompiledTemplate compiled = compiler.compile(template);
        Instruction code = compiled.code();

        // execute template
        JsonNode partialsNode = null;
        // partials may be null; the executor then gets a null partials map.
        if (partials != null) {
            partialsNode = partials.toJson();
        }
		Context context = compiler.newExecutor()
	            .code(code).json(siteData).partialsMap((ObjectNode) partialsNode)
	            .safeExecution(true)
	            .execute();

        return context.buffer().toString();
    }

    /**
     * Create an instance of the refinery compiler {@link com.lorroza.template.Compiler}
     * which will be used to parse template instructions
     */
    private static com.lorroza.template.Compiler compiler(){
        FormatterTable formatterTable = new FormatterTable();
        formatterTable.register(new CoreFormatters());
		formatterTable.register(new CommerceFormatters());
		formatterTable.register(new ContentFormatters());
		formatterTable.register(new SocialFormatters());

        PredicateTable predicateTable = new PredicateTable();
        predicateTable.register(new CorePredicates());
		predicateTable.register(new CommercePredicates());
		predicateTable.register(new ContentPredicates());
		predicateTable.register(new SocialPredicates());

        return new com.lorroza.template.Compiler(formatterTable, predicateTable);
    }
}
