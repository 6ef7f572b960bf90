/*
 * Checks two TemplateProcessor steps. The first rewrites header HTML so remote site stylesheets
 * are served from local assets. The second is the round trip in which tag bodies are lifted out of
 * a template before rendering and put back afterwards. That round trip runs preProcessTemplate,
 * then renderWithPartials on the prepared text, then postProcessTemplate, all with the same data
 * node. preProcessTemplate writes each tag body into that node, so the three calls must share it
 * and keep this order.
 */
package com.lorroza.developer.templates;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lorroza.developer.TestSite;
import com.lorroza.developer.configuration.DevelopmentServerConfiguration;
import com.lorroza.developer.configuration.DevelopmentServerConfigurationProvider;

import org.apache.commons.lang3.StringUtils;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TemplateProcessorTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Mixes the cases the rewrite must treat differently. A meta tag and a link to another
     * stylesheet must survive. A remote site.css link, and a site.css link inside an IE
     * conditional comment, must go.
     */
    private static final String HEADERS = "<meta name=\"generator\" content=\"site\">"
            + "<link rel=\"stylesheet\" type=\"text/css\" href=\"//static.example.com/site.css?v=1\"/>"
            + "<!--[if lt IE 9]><link rel=\"stylesheet\" href=\"/ie/site.css\"/><![endif]-->"
            + "<link rel=\"stylesheet\" href=\"/other.css\"/>";

    /**
     * Runs replaceHeadersSiteCss on an object holding only the squarespace-headers field, which
     * the method edits in place, then reads the rewritten field back.
     */
    private static String headersAfter(boolean fasterLess) {
        ObjectNode node = MAPPER.createObjectNode();
        node.put("squarespace-headers", HEADERS);
        TemplateProcessor.replaceHeadersSiteCss(node, fasterLess);
        return node.get("squarespace-headers").asText();
    }

    @Test
    public void siteCssLinksAreReplacedByLocalSheets() {
        // Without the faster-LESS flag, both site.css links are removed and the conditional
        // comment is kept but emptied. Exactly one local site.css link is added, and no system.css
        // link.
        String plain = headersAfter(false);
        assertFalse(plain.contains("static.example.com"));
        assertFalse(plain.contains("/ie/site.css"));
        assertTrue(plain.contains("<!--[if lt IE 9]><![endif]-->"));
        assertTrue(plain.contains("<meta name=\"generator\" content=\"site\">"));
        assertTrue(plain.contains("href=\"/other.css\""));
        assertEquals(1, StringUtils.countMatches(plain, "site.css"));
        assertEquals(1, StringUtils.countMatches(plain, "href=\"/local-assets/site.css\""));
        assertFalse(plain.contains("/local-assets/system.css"));

        // With the flag, site.css disappears entirely, and one system.css and one template.css
        // link take its place.
        String faster = headersAfter(true);
        assertEquals(0, StringUtils.countMatches(faster, "site.css"));
        assertEquals(1, StringUtils.countMatches(faster, "href=\"/local-assets/system.css\""));
        assertEquals(1, StringUtils.countMatches(faster, "href=\"/local-assets/template.css\""));
        assertTrue(faster.contains("href=\"/other.css\""));
    }

    @Test
    public void tagBodiesMoveToDataAndComeBackAfterRendering() throws Exception {
        DevelopmentServerConfiguration configuration = new DevelopmentServerConfigurationProvider(
                new String[] {"http://www.lorroza.com", "-d", TestSite.templateCopy().toString()}).get();
        TemplateRepository repository = new TemplateRepository(configuration);
        RecordingSiteData siteData = new RecordingSiteData(MAPPER.readTree("{\"items\":[{\"title\":\"A\"}]}"));
        TemplateProcessor processor = new TemplateProcessor(new TagProcessor(siteData, repository, configuration));

        // The same body sits in two query tags, so the test can see that each tag gets its own
        // numbered key rather than sharing one.
        String body = "{.repeated section items}<li>{title}</li>{.end}";
        String template = "<h1>{title}</h1><ul><squarespace:query collection=\"blog\">" + body
                + "</squarespace:query></ul><ol><squarespace:query collection=\"news\">" + body
                + "</squarespace:query></ol>";
        ObjectNode data = MAPPER.createObjectNode();
        data.put("title", "Page");
        TemplatePartials partials = repository.loadPartials();

        // Each tag body becomes a placeholder {queryN}, with N counting tags from 0 in document
        // order, and the body text is stored in data under that key. Rendering then puts the
        // stored body back in place of the placeholder, still unexpanded, for postProcessTemplate
        // to run against the query result.
        String prepared = processor.preProcessTemplate(template, partials, data);
        assertEquals("<h1>{title}</h1><ul><squarespace:query collection=\"blog\">{query0}</squarespace:query></ul>"
                + "<ol><squarespace:query collection=\"news\">{query1}</squarespace:query></ol>", prepared);
        assertEquals(body, data.path("query0").asText());
        assertEquals(body, data.path("query1").asText());

        String rendered = TemplateProcessor.renderWithPartials(prepared, data, partials);
        String output = processor.postProcessTemplate(rendered, partials, data);
        // The page-level {title} is rendered from data as Page. Each query body yields the site
        // data's single item, giving one li in each list.
        assertEquals("<h1>Page</h1><ul><li>A</li></ul><ol><li>A</li></ol>", output);
    }
}
