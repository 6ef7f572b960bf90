/*
 * Reads template assets from the folders named by the filesystem configuration and returns their
 * text. The parsed template.conf is loaded once in the constructor and kept in templateConf, which
 * layout region lookups and system-collection checks consult, while stylesheet resolution reads
 * that file again on every call. Files are found either by resolving a name plus extension against
 * a fixed folder, or by a recursive scan through rListFileWithExtension that loadCollection,
 * loadPageTemplate and loadPartials share. Request URIs pass through resolveScriptFile and then a
 * containment check against the template directory before a path is returned or tested.
 */
package com.lorroza.developer.templates;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.lorroza.developer.configuration.DevelopmentServerConfiguration;
import com.lorroza.developer.configuration.FilesystemConfiguration;
import com.lorroza.developer.util.CrashNotificationUtils;
import com.lorroza.developer.util.Util;
import com.lorroza.template.JsonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.jvnet.hk2.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles reading assets from disk
 */
@Service
public class TemplateRepository {

    private static final Logger LOG = LoggerFactory.getLogger(TemplateRepository.class);

    private final FilesystemConfiguration filesysConf;
    private TemplateConf templateConf;

    @Inject
    TemplateRepository(DevelopmentServerConfiguration configuration) {
        this.filesysConf = configuration.getFilesystemConfiguration();
        // Runs only at construction, so template.conf is read once and later edits to layouts or
        // system collections are not seen by this instance.
        this.templateConf = loadTemplateConf();
    }

    private TemplateConf loadTemplateConf() {
        Path templateConfPath = filesysConf.getTemplatePath(filesysConf.getTemplateConfFile());
        try (FileInputStream inputStream = new FileInputStream(templateConfPath.toFile())) {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.readValue(inputStream, TemplateConf.class);
        } catch (FileNotFoundException e) {
            CrashNotificationUtils.bugOut("unable to locate template.conf file in template folder (" + templateConfPath.toString() + ").");
        } catch (IOException e) {
            LOG.error("error while parsing template.conf: ", e);
        }

        // Reached after either catch; a parse failure is logged and leaves templateConf null.
        return null;
    }

    public TemplateConf getTemplateConf() {
        return templateConf;
    }

    public boolean isSystemCollection(String collection) {
        return templateConf.getSystemCollections().contains(collection);
    }

    /**
     * Load all of the template regions of the given layout and return as a string
     */
    public String loadRegionTemplates(String key) throws IOException {
        // Regions are concatenated in the order the layout lists them; a key with no layout gives
        // an empty list and so an empty string.
        List<Path> regionFilePaths = getRegionFilePaths(key);
        String templateString = "";
        for (Path path : regionFilePaths) {
            String fileContent = Util.readFile(path);
            templateString = templateString.concat(fileContent);
        }
        return templateString;
    }

    public String resolveSiteCss() throws IOException {
        final Path stylesFolder = filesysConf.getTemplatePath(filesysConf.getStylesFolder());
        final StringBuilder css = new StringBuilder();

        // When present, reset.css leads the output; when it cannot be read a warning is logged and
        // the listed sheets are still appended.
        try {
            Path resetCss = stylesFolder.resolve("reset.css");
            String resetCssContent = Util.readFile(resetCss);
            css.append(resetCssContent);
        } catch (IOException e) {
            LOG.warn("No reset.css in template's style folder");
        }

        List<Path> stylesheets = resolveStylesheets();
        stylesheets.forEach(f -> {
            try {
                css.append(Util.readFile(f));
            } catch (IOException e) {
                LOG.error("Issue reading file: " + f.toString(), e.getMessage());
                css.append("/* IOException: " + e.getMessage() + " */");
            }
        });

        return css.toString();
    }

    public Path resolveFile(String uri) {
        // Script URIs are rewritten first, and a leading slash becomes "./", so resolve treats the
        // URI as relative instead of replacing the template directory.
        uri = resolveScriptFile(uri);
        final Path templateDir = filesysConf.getTemplatePath();
        Path resolved = templateDir.resolve(uri);
        // Resolution can still climb out through "..", e.g. "../notes.txt" normalizes to a sibling
        // of the template directory, which is rejected here.
        if (!isInsideDirectory(templateDir, resolved)) {
            throw new IllegalArgumentException("Path outside of template directory: " + uri);
        }
        return resolved;
    }

    public boolean isPresent(String uri) {
        final Path templateDir = filesysConf.getTemplatePath();
        // Drops the query string after the last "?", e.g. "scripts/app.js?v=3" becomes
        // "scripts/app.js", before the lookup.
        if (uri.contains("?")) {
            uri = uri.substring(0, uri.lastIndexOf("?"));
        }
        uri = resolveScriptFile(uri);
        Path assetPath = templateDir.resolve(uri);
        // Unlike resolveFile, a path outside the template directory yields false rather than an
        // exception.
        if (!isInsideDirectory(templateDir, assetPath)) {
            return false;
        }
        File assetFilePath = assetPath.toFile();
        return assetFilePath.exists() && assetFilePath.isFile() && assetFilePath.canRead();
    }

    /**
     * Load collection and return as String, return null if not found.
     */
    public String loadCollection(String collection) throws IOException {
        return loadFileWithNameAndExtension(filesysConf.getCollectionsPath(), collection, filesysConf.getCollectionExt());
    }

    /**
     * Load item and return as String
     */
    public String loadItem(String item) throws IOException {
        Path itemPath = filesysConf.getCollectionsPath().resolve(item + filesysConf.getItemExt());
        return Util.readFile(itemPath);
    }

    /**
     * Load block
     */
    public String loadBlock(String block) throws IOException {
        Path blockPath = filesysConf.getBlocksPath().resolve(block + filesysConf.getBlockExt());
        return Util.readFile(blockPath);
    }

    /**
     * Load page template
     */
    public String loadPageTemplate(String page) throws IOException {
        return loadFileWithNameAndExtension(filesysConf.getPagesPath(), page, filesysConf.getPageExt());
    }

    /**
     * Scans rootPath recursively and returns the first file whose name equals name plus extension,
     * so a match in any subdirectory counts and with duplicates the winner depends on listing
     * order; null when none matches.
     */
    private String loadFileWithNameAndExtension(Path rootPath, String name, String extension) throws IOException {

        for (String potentialFilePath : rListFileWithExtension(rootPath, extension)) {
            File potentialFile = new File(potentialFilePath);
            if (potentialFile.exists() && potentialFile.getName().equals(name + extension)) {
                return Util.readFile(potentialFile.toPath());
            }
        }
        return null;
    }

    public TemplatePartials loadPartials() {
        final TemplatePartials partials = new TemplatePartials();
        final Path blocksPath = filesysConf.getBlocksPath();
        final List<String> partialPaths = rListFileWithExtension(blocksPath, ".block");
        for (String filepath : partialPaths) {
            String filecontent;
            // Keys are paths relative to the blocks folder with the extension kept, e.g.
            // "nav/menu.block" for a file in the nav subfolder.
            Path filename = filesysConf.getBlocksPath().relativize(Paths.get(filepath));
            try {
                filecontent = Util.readFile(Paths.get(filepath));
            } catch (IOException e) {
                LOG.error(">>> ERROR: couldn't load partial: " + filename.toString(), e);
                // An unreadable partial still gets an entry holding this error text, so loading
                // the rest proceeds.
                filecontent = "Error, couldn't load partial: ".concat(filename.toString());
            }
            partials.put(filename.toString(), filecontent);
        }
        return partials;
    }

    private static boolean isInsideDirectory(Path baseDir, Path path) {
        // Both sides are made absolute and normalized, and Path.startsWith compares whole name
        // elements, so "/x/tpl2" is not counted as inside "/x/tpl".
        Path base = baseDir.toAbsolutePath().normalize();
        return path.toAbsolutePath().normalize().startsWith(base);
    }

    private String resolveScriptFile(String uri) {
        // With scripts folder "scripts", "/assets/scripts/app.js" is cut at the folder name to
        // "scripts/app.js".
        if (uri.contains("/" + filesysConf.getScriptsFolder())) {
            int indexOf = uri.indexOf(filesysConf.getScriptsFolder());
            uri = uri.substring(indexOf);
        }
        // Any URI ending in site.js, whatever folder it names, maps to the site.js in the scripts
        // folder.
        if (uri.endsWith("site.js")) {
            uri = Paths.get(filesysConf.getScriptsFolder(), "site.js").toString();
        }
        if (uri.startsWith("/")) {
            return "." + uri;
        }
        return uri;
    }

    /**
     * Parse the template.conf and resolve the style sheets it lists
     * against the styles folder
     */
    private List<Path> resolveStylesheets() throws IOException {
        // template.conf is re-read on each call rather than taken from templateConf, so edits to
        // the stylesheet list show up on the next resolveSiteCss.
        Path templateConfPath = filesysConf.getTemplateConfPath();
        String json = Util.readFile(templateConfPath);
        JsonNode jsonNode = JsonUtils.decode(json);
        // Sheets resolve against the configured styles folder, as reset.css does.
        String stylesheetsPath = filesysConf.getStylesPath().toString();
        List<Path> stylesheets = new ArrayList<>();

        // A missing "stylesheets" entry gives a missing node whose iterator is empty, so no sheets
        // are added.
        jsonNode.at("/stylesheets").iterator().forEachRemaining(j ->
                stylesheets.add(Paths.get(stylesheetsPath, j.asText()))
        );
        return stylesheets;
    }

    private List<Path> getRegionFilePaths(String key) throws IOException {
        List<String> regionFilenames = getRegionFilenames(key);
        Path templatePath = filesysConf.getTemplatePath();
        List<Path> paths = new ArrayList<>();
        for (String name : regionFilenames) {
            paths.add(templatePath.resolve(name));
        }
        return paths;
    }

    private List<String> getRegionFilenames(String key) throws IOException {
        List<String> regionFiles = new ArrayList<>();
        // An unknown layout key produces no region files rather than an error.
        TemplateConf.Layout layout = templateConf.getLayouts().get(key);
        if (layout != null) {
            for (String name : layout.getRegions()) {
                regionFiles.add(name + filesysConf.getRegionExt());
            }
        }
        return regionFiles;
    }

    private List<String> rListFileWithExtension(Path path, String extension) {
        File dir = path.toFile();
        List<String> filesWithExtension = new ArrayList<>();

        // A missing, unreadable or non-directory path yields an empty list rather than an error.
        // Result order follows File.list, which is unspecified.
        if (dir == null || !dir.isDirectory() || !dir.canRead()) {
            return filesWithExtension;
        }

        // walk through all subdirectories to find files with the given extension
        Lists.newArrayList(dir.list()).stream().forEach(chunk -> {
            Path exploration = path.resolve(chunk);
            File fileToCheck = exploration.toFile();
            // Directories recurse with the same extension, so matches at any depth are returned as
            // full paths built from the starting path.
            if (fileToCheck.isDirectory()) {
                filesWithExtension.addAll(rListFileWithExtension(exploration, extension));
            } else if (fileToCheck.isFile() && fileToCheck.getName().endsWith(extension)) {
                filesWithExtension.add(exploration.toString());
            }
        });

        return filesWithExtension;
    }
}
