/*
 * Describes a template's layout on disk: the root folder, the folder names for styles, scripts,
 * blocks, collections and pages, several file extensions, and the template config and global
 * settings file names. Values arrive from YAML through Jackson, and the root can then be replaced
 * by --directory. Each path getter joins its folder name under the root and returns an absolute,
 * normalized Path. A relative root is therefore resolved against the process working directory at
 * the moment of the call.
 */
package com.lorroza.developer.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;

public class FilesystemConfiguration {
    /**
     * Root for every path getter; a relative value such as "." depends on the working directory.
     */
    @JsonProperty
    private String templateFolder;
    @JsonProperty
    private String stylesFolder;
    @JsonProperty
    private String blocksFolder;
    @JsonProperty
    private String scriptsFolder;
    @JsonProperty
    private String collectionsFolder;
    @JsonProperty
    private String pagesFolder;
    /**
     * The extension fields are only stored and returned here, since no method in this class
     * applies them.
     */
    @JsonProperty
    private String blockExt;
    @JsonProperty
    private String regionExt;
    @JsonProperty
    private String collectionExt;
    @JsonProperty
    private String itemExt;
    @JsonProperty
    private String pageExt;
    /**
     * File name under the template root whose existence the provider requires at startup.
     */
    @JsonProperty
    private String templateConfFile;
    /**
     * Resolved under the user.home directory rather than the template root, by both
     * UserConfigurationProvider and UserConfigurationPersister.
     */
    @JsonProperty
    private String globalSettingsFile;

    public String getStylesFolder() {
        return stylesFolder;
    }

    public void setStylesFolder(String stylesFolder) {
        this.stylesFolder = stylesFolder;
    }

    public String getTemplateFolder() {
        return templateFolder;
    }

    public void setTemplateFolder(String templateFolder) {
        this.templateFolder = templateFolder;
    }

    public String getBlocksFolder() {
        return blocksFolder;
    }

    public void setBlocksFolder(String blocksFolder) {
        this.blocksFolder = blocksFolder;
    }

    public String getScriptsFolder() {
        return scriptsFolder;
    }

    public void setScriptsFolder(String scriptsFolder) {
        this.scriptsFolder = scriptsFolder;
    }

    public String getCollectionsFolder() {
        return collectionsFolder;
    }

    public void setCollectionsFolder(String collectionsFolder) {
        this.collectionsFolder = collectionsFolder;
    }

    public String getPagesFolder() {
        return pagesFolder;
    }

    public void setPagesFolder(String pagesFolder) {
        this.pagesFolder = pagesFolder;
    }

    public String getBlockExt() {
        return blockExt;
    }

    public void setBlockExt(String blockExt) {
        this.blockExt = blockExt;
    }

    public String getRegionExt() {
        return regionExt;
    }

    public void setRegionExt(String regionExt) {
        this.regionExt = regionExt;
    }

    public String getCollectionExt() {
        return collectionExt;
    }

    public void setCollectionExt(String collectionExt) {
        this.collectionExt = collectionExt;
    }

    public String getItemExt() {
        return itemExt;
    }

    public void setItemExt(String itemExt) {
        this.itemExt = itemExt;
    }

    public String getPageExt() {
        return pageExt;
    }

    public void setPageExt(String pageExt) {
        this.pageExt = pageExt;
    }

    public String getTemplateConfFile() {
        return templateConfFile;
    }

    public void setTemplateConfFile(String templateConfFile) {
        this.templateConfFile = templateConfFile;
    }

    public Path getTemplatePath() {
        // Passes an empty child so the result is the absolute, normalized template root itself.
        return getTemplatePath("");
    }

    public Path getTemplatePath(String childPath) {
        // Joins childPath under templateFolder, makes the result absolute and drops "." and ".."
        // segments. For example, templateFolder "." and childPath "styles" with working directory
        // /work give /work/styles.
        return Paths.get(templateFolder, childPath).toAbsolutePath().normalize();
    }

    public Path getStylesPath() {
        return getTemplatePath(stylesFolder);
    }

    public Path getScriptsPath() {
        return getTemplatePath(scriptsFolder);
    }

    public Path getBlocksPath() {
        return getTemplatePath(blocksFolder);
    }

    public Path getCollectionsPath() {
        return getTemplatePath(collectionsFolder);
    }

    public Path getPagesPath() {
        return getTemplatePath(pagesFolder);
    }

    public Path getTemplateConfPath() {
        return getTemplatePath(templateConfFile);
    }

    public String getGlobalSettingsFile() {
        return globalSettingsFile;
    }

    public void setGlobalSettingsFile(String globalSettingsFile) {
        this.globalSettingsFile = globalSettingsFile;
    }
}
