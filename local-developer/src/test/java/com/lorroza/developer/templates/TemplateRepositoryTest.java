/*
 * Exercises TemplateRepository on a fresh copy of the test site. It checks how request paths map
 * to files, including refusing paths that leave the template folder, and how regions, partials,
 * stylesheets and collections are loaded. setUp keeps the real path of the copy as folder. It also
 * adds blocks/sub/x.block so partial loading can be seen to reach into subfolders.
 */
package com.lorroza.developer.templates;

import com.fasterxml.jackson.databind.JsonNode;
import com.lorroza.developer.TestSite;
import com.lorroza.developer.configuration.DevelopmentServerConfiguration;
import com.lorroza.developer.configuration.DevelopmentServerConfigurationProvider;
import com.lorroza.developer.util.Util;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class TemplateRepositoryTest {

    private Path folder;
    private TemplateRepository repository;

    @Before
    public void setUp() throws Exception {
        folder = TestSite.templateCopy().toRealPath();
        Files.createDirectories(folder.resolve("blocks/sub"));
        Files.write(folder.resolve("blocks/sub/x.block"), "<i>x</i>".getBytes("UTF-8"));
        repository = new TemplateRepository(new DevelopmentServerConfigurationProvider(
                new String[] {"http://www.lorroza.com", "-d", folder.toString()}).get());
    }

    private String read(String name) throws Exception {
        return Util.readFile(folder.resolve(name));
    }

    @Test
    public void noPathLeavesTheTemplateFolder() {
        try {
            // A relative path climbing out of the folder is expected to throw
            // IllegalArgumentException. isPresent answers false for such a path instead of
            // throwing.
            repository.resolveFile("../x");
            fail("a path outside the template folder must be refused");
        } catch (IllegalArgumentException expected) {
            // expected
        }
        assertTrue(repository.isPresent("/template.conf"));
        assertFalse(repository.isPresent("/../template.conf"));
    }

    @Test
    public void scriptPathsMapIntoTheScriptsFolder() {
        Path scripts = folder.resolve("scripts");
        // Any request path ending in a .js file name maps into the scripts folder by file name
        // alone, whatever folders come before it.
        assertEquals(scripts.resolve("service-worker.js"),
                repository.resolveFile("/assets/scripts/service-worker.js").normalize());
        assertEquals(scripts.resolve("site.js"), repository.resolveFile("/any/where/site.js").normalize());
        assertTrue(repository.isPresent("/assets/scripts/service-worker.js"));
        // isPresent ignores a query string, so a cache-busting ?v= suffix still finds the file.
        assertTrue(repository.isPresent("/scripts/service-worker.js?v=2"));
        assertTrue(repository.isPresent("/other/site.js?v=3"));
        assertFalse(repository.isPresent("/scripts/missing.js"));
    }

    @Test
    public void regionsJoinInLayoutOrder() throws Exception {
        // The wide layout joins the header, wide and footer regions in that order. An unknown
        // layout gives an empty string, not an error.
        assertEquals(read("header.region") + read("wide.region") + read("footer.region"),
                repository.loadRegionTemplates("wide"));
        assertEquals("", repository.loadRegionTemplates("unknown"));
    }

    @Test
    public void partialKeysAreRelativeToTheBlocksFolder() throws Exception {
        // Partial keys are paths relative to blocks, with the .block suffix kept. The size of 3
        // counts navigation.block, sub/x.block and exactly one other block in the copy.
        JsonNode partials = repository.loadPartials().toJson();
        assertEquals(read("blocks/navigation.block"), partials.path("navigation.block").asText());
        assertEquals("<i>x</i>", partials.path("sub/x.block").asText());
        assertEquals(3, partials.size());
    }

    @Test
    public void stylesheetsComeAfterReset() throws Exception {
        // Site CSS is reset.css followed by site.less. Renaming the folder and calling
        // setStylesFolder shows that both files are read from the configured styles folder, not
        // from a fixed name.
        assertEquals(read("styles/reset.css") + read("styles/site.less"), repository.resolveSiteCss());

        Files.move(folder.resolve("styles"), folder.resolve("css"));
        DevelopmentServerConfiguration configuration = TestSite.configure("http://www.lorroza.com", "-d", folder.toString());
        configuration.getFilesystemConfiguration().setStylesFolder("css");
        assertEquals(read("css/reset.css") + read("css/site.less"),
                new TemplateRepository(configuration).resolveSiteCss());
    }

    @Test
    public void collectionsAndSystemCollections() throws Exception {
        // gallery is expected to be a system collection and blog not. loadCollection gives null,
        // not an exception, for a collection the site lacks.
        assertTrue(repository.isSystemCollection("gallery"));
        assertFalse(repository.isSystemCollection("blog"));
        assertNotNull(repository.loadCollection("blog"));
        assertNull(repository.loadCollection("unknown"));
    }
}
