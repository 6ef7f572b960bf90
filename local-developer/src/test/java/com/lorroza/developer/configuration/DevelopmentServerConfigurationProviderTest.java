/*
 * Tests DevelopmentServerConfigurationProvider, which turns command-line arguments into a
 * DevelopmentServerConfiguration and returns null for an invalid template folder or site URL. Each
 * test works on its own template copy. Expected folders go through toRealPath so that they compare
 * equal to the paths the provider produces.
 */
package com.lorroza.developer.configuration;

import com.lorroza.developer.TestSite;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DevelopmentServerConfigurationProviderTest {

    private static DevelopmentServerConfiguration configure(String... args) {
        return new DevelopmentServerConfigurationProvider(args).get();
    }

    @Test
    public void commandLineOverridesDefaultsAndStylesFolderIsImportPath() throws Exception {
        Path folder = TestSite.templateCopy().toRealPath();

        DevelopmentServerConfiguration defaults = configure("http://www.lorroza.com", "-d", folder.toString());
        assertNotNull(defaults);
        // Without options: port 9000, host localhost, every flag off and log level INFO.
        assertEquals(9000, defaults.getListenPort());
        assertEquals("localhost", defaults.getListenHost());
        assertFalse(defaults.isRunAuthenticated());
        assertFalse(defaults.isAutoReload());
        assertFalse(defaults.isTriggerReload());
        assertFalse(defaults.isVerbose());
        assertFalse(defaults.isFasterLess());
        assertEquals("INFO", defaults.getLogLevel());
        assertEquals(folder, defaults.getFilesystemConfiguration().getTemplatePath());
        assertEquals("http://www.lorroza.com", defaults.getSiteUrl().toString());
        // The template's styles folder is the only LESS import path.
        assertEquals(Collections.singletonList(folder.resolve("styles").toString()),
                defaults.getLesscConfiguration().getImportPaths());

        // -A and -T are the short options that turn on auto reload and trigger reload, as the
        // assertions below show.
        DevelopmentServerConfiguration custom = configure("http://www.lorroza.com", "-d", folder.toString(),
                "-p", "9123", "--host=0.0.0.0", "--auth", "-A", "-T", "--verbose", "--log-level=DEBUG",
                "--faster-less");
        assertNotNull(custom);
        assertEquals(9123, custom.getListenPort());
        assertEquals("0.0.0.0", custom.getListenHost());
        assertTrue(custom.isRunAuthenticated());
        assertTrue(custom.isAutoReload());
        assertTrue(custom.isTriggerReload());
        assertTrue(custom.isVerbose());
        assertTrue(custom.isFasterLess());
        assertEquals("DEBUG", custom.getLogLevel());
        // Settings not given on the command line keep their defaults even when other options are
        // set: a remote timeout of 60 and template.conf as the template configuration file.
        assertEquals(60, custom.getRemoteServerTimeout());
        assertEquals("template.conf", custom.getFilesystemConfiguration().getTemplateConfFile());
    }

    @Test
    public void tildeInDirectoryExpandsToUserHome() throws Exception {
        Path home = Files.createTempDirectory("home").toRealPath();
        Files.move(TestSite.templateCopy(), home.resolve("site"));
        String oldHome = System.getProperty("user.home");
        // The provider expands ~ from the user.home property, so the test swaps that property and
        // restores it in finally for the other tests in this JVM.
        System.setProperty("user.home", home.toString());
        try {
            DevelopmentServerConfiguration configuration = configure("http://www.lorroza.com", "-d", "~/site");
            assertNotNull(configuration);
            assertEquals(home.resolve("site").toAbsolutePath().normalize(),
                    configuration.getFilesystemConfiguration().getTemplatePath());
        } finally {
            System.setProperty("user.home", oldHome);
        }
    }

    @Test
    public void invalidFolderOrUrlGivesNull() throws Exception {
        Path empty = Files.createTempDirectory("no-template");
        // A folder without template content gives null, as does an ftp URL with a valid folder.
        assertNull(configure("http://www.lorroza.com", "-d", empty.toString()));

        Path folder = TestSite.templateCopy();
        assertNull(configure("ftp://www.lorroza.com", "-d", folder.toString()));
    }
}
