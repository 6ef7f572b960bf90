/*
 * Holds the development server's settings as one mutable bean, marked for hk2 as a singleton
 * service. DevelopmentServerConfigurationProvider fills it from a YAML classpath resource through
 * Jackson, writes command-line options over those fields, and appends a derived LESS import path.
 * The nested filesystem and lessc settings come back from their getters as the live objects, so
 * callers change them in place rather than replacing them.
 */
package com.lorroza.developer.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import org.jvnet.hk2.annotations.Service;

@Singleton
@Service
public class DevelopmentServerConfiguration {
    /**
     * Starts as an empty instance so a YAML file without this section still gives a non-null
     * object, because the provider's --directory override and path checks call into it directly.
     */
    @JsonProperty
    private FilesystemConfiguration filesystemConfiguration = new FilesystemConfiguration();
    @JsonProperty
    private LesscConfiguration lesscConfiguration = new LesscConfiguration();
    /**
     * Set from the required URL argument, and the provider rejects the configuration unless this
     * is a valid http or https URL.
     */
    @JsonProperty
    private URI siteUrl;
    @JsonProperty
    private String listenHost;
    /**
     * Set by --port, whose text value is parsed with Integer.parseInt.
     */
    @JsonProperty
    private int listenPort;
    /**
     * Read only from YAML, because no command-line option changes it. It is read together with
     * remoteServerTimeoutUnits as a single duration.
     */
    @JsonProperty
    private long remoteServerTimeout;
    @JsonProperty
    private TimeUnit remoteServerTimeoutUnits;
    @JsonProperty
    private boolean runAuthenticated;
    /**
     * From -A; per the usage text it injects the autoreload script and runs a file watcher, while
     * triggerReload injects the script and waits for a trigger instead.
     */
    @JsonProperty
    private boolean autoReload;
    @JsonProperty
    private boolean triggerReload;
    @JsonProperty
    private boolean verbose;
    @JsonProperty
    private boolean fasterLess;
    /**
     * Kept as the raw --log-level string; the usage text says it only matters when verbose is set.
     */
    @JsonProperty
    private String logLevel;

    /**
     * @return filesystemConfiguration
     */
    public FilesystemConfiguration getFilesystemConfiguration() {
        return filesystemConfiguration;
    }

    public void setFilesystemConfiguration(
            FilesystemConfiguration filesystemConfiguration) {
        this.filesystemConfiguration = filesystemConfiguration;
    }

    public URI getSiteUrl() {
        return siteUrl;
    }

    public void setSiteUrl(URI siteUrl) {
        this.siteUrl = siteUrl;
    }

    public int getListenPort() {
        return listenPort;
    }

    public void setListenPort(int listenPort) {
        this.listenPort = listenPort;
    }

    public String getListenHost() {
        return listenHost;
    }

    public void setListenHost(String listenHost) {
        this.listenHost = listenHost;
    }

    public long getRemoteServerTimeout() {
        return remoteServerTimeout;
    }

    public void setRemoteServerTimeout(long remoteServerTimeout) {
        this.remoteServerTimeout = remoteServerTimeout;
    }

    public TimeUnit getRemoteServerTimeoutUnits() {
        return remoteServerTimeoutUnits;
    }

    public void setRemoteServerTimeoutUnits(TimeUnit remoteServerTimeoutUnits) {
        this.remoteServerTimeoutUnits = remoteServerTimeoutUnits;
    }

    public LesscConfiguration getLesscConfiguration() {
        return lesscConfiguration;
    }

    public void setLesscConfiguration(LesscConfiguration lesscConfiguration) {
        this.lesscConfiguration = lesscConfiguration;
    }

    public boolean isRunAuthenticated() {
        return runAuthenticated;
    }

    public void setRunAuthenticated(boolean runAuthenticated) {
        this.runAuthenticated = runAuthenticated;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    public boolean isAutoReload() {
        return autoReload;
    }

    public void setAutoReload(boolean autoReload) {
        this.autoReload = autoReload;
    }

    public boolean isTriggerReload() {
        return triggerReload;
    }

    public void setTriggerReload(boolean triggerReload) {
        this.triggerReload = triggerReload;
    }

    /**
     * Use a faster version of LESS system css
     */
    public boolean isFasterLess() {
        return fasterLess;
    }

    public void setFasterLess(boolean fasterLess) {
        this.fasterLess = fasterLess;
    }
}
