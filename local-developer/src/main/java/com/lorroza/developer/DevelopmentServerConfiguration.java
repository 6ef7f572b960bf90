/*
 * Holds the development server's settings as a Jackson-bound bean. The provider fills it from a
 * YAML defaults file and then overwrites single fields from the command line through the setters.
 * Two nested sections carry the file layout and the LESS compiler options, and the HK2 annotations
 * register it as one shared instance for injection.
 */
package com.lorroza.developer;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import org.jvnet.hk2.annotations.Service;

@Singleton
@Service
public class DevelopmentServerConfiguration {

    /**
     * Both nested sections start as empty objects, so command-line overrides can call their
     * setters even when the YAML leaves a section out.
     */
    @JsonProperty
    private FilesystemConfiguration filesystemConfiguration = new FilesystemConfiguration();

    @JsonProperty
    private LesscConfiguration lesscConfiguration = new LesscConfiguration();

    /**
     * Parsed from the --site-url text by URI.create, so it can hold a relative URI if that text
     * has no scheme.
     */
    @JsonProperty
    private URI siteUrl;

    @JsonProperty
    private String listenHost;

    /**
     * Stays 0 if neither the YAML nor the command line sets it.
     */
    @JsonProperty
    private int listenPort;

    /**
     * A bare count that only has meaning together with remoteServerTimeoutUnits, e.g. 60 with
     * SECONDS.
     */
    @JsonProperty
    private long remoteServerTimeout;

    @JsonProperty
    private TimeUnit remoteServerTimeoutUnits;

    @JsonProperty
    private boolean runAuthenticated;

    public FilesystemConfiguration getFilesystemConfiguration() {
        return filesystemConfiguration;
    }

    public void setFilesystemConfiguration(FilesystemConfiguration filesystemConfiguration) {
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
}
