/*
 * Drives single squarespace tags through TemplateProcessor.postProcessTemplate against a fresh
 * copy of the test site. Each test checks two things: the HTML that replaces the tag, and what the
 * tag handler passed on to the recording site data. Each call to process builds a new
 * configuration, repository, site data and processor and stores them in the fields, so after any
 * call the fields describe only that call. Tests read siteData.tagNames, tagAttributes and
 * collectionIdRequests right after a call to see the tag name, the attribute map and the page
 * lookups made for that one tag.
 */
package com.lorroza.developer.templates;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.lorroza.developer.TestSite;
import com.lorroza.developer.configuration.DevelopmentServerConfiguration;
import com.lorroza.developer.configuration.DevelopmentServerConfigurationProvider;
import com.lorroza.developer.util.Util;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class TagProcessorTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private RecordingSiteData siteData;
    private TemplatePartials partials;
    private TemplateProcessor processor;
    /**
     * Holds the site copy made by the most recent process call.
     * dataTagsRenderBodyTemplateOrMainContent reads blocks/navigation.block from it to build an
     * expected value, so it is only usable after process has run.
     */
    private Path folder;

    /**
     * Copies the test site afresh on every call, so no test sees files or recordings left by an
     * earlier call. The tagContext goes to RecordingSiteData; the tests expect tags to render from
     * it, whether it holds plain text, items or main-content.
     */
    private String process(JsonNode tagContext, String html, JsonNode pageData) throws Exception {
        folder = TestSite.templateCopy();
        DevelopmentServerConfiguration configuration = new DevelopmentServerConfigurationProvider(
                new String[] {"http://www.lorroza.com", "-d", folder.toString()}).get();
        TemplateRepository repository = new TemplateRepository(configuration);
        siteData = new RecordingSiteData(tagContext);
        partials = repository.loadPartials();
        processor = new TemplateProcessor(new TagProcessor(siteData, repository, configuration));
        return processor.postProcessTemplate(html, partials, pageData);
    }

    /**
     * Uses an empty object as page data, for tags whose output does not depend on the page.
     */
    private String process(JsonNode tagContext, String html) throws Exception {
        return process(tagContext, html, MAPPER.createObjectNode());
    }

    @Test
    public void scriptEscapeAndBlockFieldTags() throws Exception {
        // The script tag is expected to become a plain script element under /scripts/ with the
        // given file name, quoted with single quotes, and without the combo attribute.
        assertEquals("<p><script type='text/javascript' src='/scripts/site.js'></script></p>",
                process(null, "<p><squarespace:script src=\"site.js\" combo=\"false\"/></p>"));

        // Escape content comes back untouched with braces included, so template syntax inside it
        // is not expanded.
        assertEquals("<div class=\"raw\"><b>{kept}</b></div>",
                process(null, "<squarespace:escape><div class=\"raw\"><b>{kept}</b></div></squarespace:escape>"));

        // A TextNode context becomes the tag's output as is. block-field is also expected to hand
        // every attribute, unchanged and unrenamed, to the site data.
        assertEquals("<main>Banner text</main>",
                process(new TextNode("Banner text"), "<main><squarespace:block-field id=\"banner\" columns=\"12\"/></main>"));
        assertEquals("block-field", siteData.tagNames.get(0));
        Map<String, String> attributes = new HashMap<>();
        attributes.put("id", "banner");
        attributes.put("columns", "12");
        assertEquals(attributes, siteData.tagAttributes.get(0));
    }

    @Test
    public void dataTagsRenderBodyTemplateOrMainContent() throws Exception {
        JsonNode context = MAPPER.readTree(
                "{\"items\":[{\"title\":\"A\",\"fullUrl\":\"/a\"}],\"main-content\":\"MAIN\"}");

        // The query body is a template run against the returned context. items holds one entry, so
        // a single li comes out although limit is 2. The collection attribute is expected to reach
        // the site data renamed to contextCollectionId, with limit passed as given.
        assertEquals("<ul><li>A</li></ul>", process(context,
                "<ul><squarespace:query collection=\"blog\" limit=\"2\">"
                + "{.repeated section items}<li>{title}</li>{.end}</squarespace:query></ul>"));
        assertEquals("query", siteData.tagNames.get(0));
        Map<String, String> attributes = new HashMap<>();
        attributes.put("limit", "2");
        attributes.put("contextCollectionId", "blog");
        assertEquals(attributes, siteData.tagAttributes.get(0));

        String html = "<header><squarespace:navigation navigationId=\"mainNav\" template=\"navigation\"/></header>";
        // Building the expected value with renderWithoutPartials from the block file keeps this
        // check independent of the block's markup, while still proving the template attribute
        // selects blocks/navigation.block.
        String expected = "<header>" + TemplateProcessor.renderWithoutPartials(
                Util.readFile(folder.resolve("blocks/navigation.block")), context) + "</header>";
        assertEquals(expected, process(context, html));
        // Guards against a vacuous match: the block must really render the item's fullUrl and
        // title into a link.
        assertTrue(expected.contains("<a href=\"/a\">A</a>"));
        Map<String, String> navigation = new HashMap<>();
        navigation.put("navigationId", "mainNav");
        // navigation was given no collection attribute, so contextCollectionId is present with a
        // null value, and the template attribute is not passed on.
        navigation.put("contextCollectionId", null);
        assertEquals(navigation, siteData.tagAttributes.get(0));

        // A template name with no matching block yields an error string in place of the tag, not
        // an exception.
        String missing = process(context, "<squarespace:navigation template=\"missing\"/>");
        assertEquals("ERROR: Invalid block template, (missing)", missing);

        // social-share has no body and no template, so it falls back to the context's main-content
        // field.
        assertEquals("<div>MAIN</div>", process(context, "<div><squarespace:social-share/></div>"));
        // social-share is the only name recorded, which shows the fresh site data from this call
        // holds nothing from the earlier calls.
        assertEquals(Collections.singletonList("social-share"), siteData.tagNames);
    }

    @Test
    public void folderNavigationDefaultsToPageCollection() throws Exception {
        JsonNode context = MAPPER.readTree("{\"main-content\":\"MAIN\"}");
        ObjectNode page = MAPPER.createObjectNode();
        page.put("collectionId", "page-collection");

        // With no collection attribute, folder-navigation takes its collection id from the page
        // data. Exactly one lookup is made, and it receives the very page object passed to
        // process.
        process(context, "<squarespace:folder-navigation/>", page);
        assertEquals("page-collection", siteData.tagAttributes.get(0).get("contextCollectionId"));
        assertEquals(1, siteData.collectionIdRequests.size());
        assertSame(page, siteData.collectionIdRequests.get(0));

        // An explicit collection attribute wins, and no page lookup is made at all.
        process(context, "<squarespace:folder-navigation collection=\"other\"/>", page);
        assertEquals("other", siteData.tagAttributes.get(0).get("contextCollectionId"));
        assertTrue(siteData.collectionIdRequests.isEmpty());

        // index neither reads a collection nor asks the page, so contextCollectionId is passed as
        // a key with a null value.
        process(context, "<squarespace:index/>", page);
        assertTrue(siteData.tagAttributes.get(0).containsKey("contextCollectionId"));
        assertNull(siteData.tagAttributes.get(0).get("contextCollectionId"));
        assertTrue(siteData.collectionIdRequests.isEmpty());
    }
}
