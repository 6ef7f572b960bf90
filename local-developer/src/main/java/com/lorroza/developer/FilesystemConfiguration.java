/*
 * Describes where the template's parts live on disk: a template folder plus folder names, file
 * extensions and a config file name, all bound from YAML. The path getters join one of those names
 * onto the template folder and return an absolute, normalized Path. The provider uses these paths
 * to find the styles folder and to check that the config file exists.
 */
package com.lorroza.developer;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;

public class FilesystemConfiguration {

    /**
     * May be relative; getTemplatePath resolves it against the process working directory.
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
     * Extensions are stored as given; nothing in this class joins them to file names.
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

    @JsonProperty
    private String templateConfFile;

    public FilesystemConfiguration() {

    }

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

    /**
     * The empty child yields the template folder itself, in absolute form.
     */
    public Path getTemplatePath() {
        return getTemplatePath("");
    }

    /**
     * Joins the names, makes the result absolute, then normalizes it. With working directory
     * /home/dev, templateFolder '../site' and child 'styles' give /home/dev/../site/styles, then
     * /home/site/styles. Paths.get throws NullPointerException if templateFolder or the child name
     * is null, so every name passed here must be set.
     */
    public Path getTemplatePath(String childPath) {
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

    /**
     * Resolved the same way as the folders, though it names a file; the provider checks at startup
     * that this path exists.
     */
    public Path getTemplateConfPath() {
        return getTemplatePath(templateConfFile);
    }
}
