/*
 * Loads LESS sources for the compiler from the local styles directory, and falls back to the
 * site's remote style endpoints when a file is not found locally. Each entry in
 * REMOTE_STYLE_ENDPOINTS is resolved against the site URL, in order, to give a remote base.
 * exists() probes these bases with HEAD requests and records the first URI that answers validly in
 * a bounded cache keyed by local path. load() reads the local file first and then tries the cached
 * URI, followed by each base in turn.
 */
package com.lorroza.developer.lessc;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.lorroza.developer.DevelopmentServerConfiguration;
import com.lorroza.developer.client.CachingHttpClient;
import com.lorroza.developer.constants.HttpConstants;
import com.lorroza.developer.util.PathUtils;
import com.lorroza.less.JailedFilesystemLessLoader;
import com.lorroza.less.LessException;
import com.lorroza.less.core.LessUtils;
import com.lorroza.less.core.SyntaxErrorMaker;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper around JailedFilesystemLessLoader _without_ the jailing component.
 */
public class RemoteJailedFilesystemLessLoader extends JailedFilesystemLessLoader {

    private static final Logger LOG = LoggerFactory.getLogger(RemoteJailedFilesystemLessLoader.class);

    /**
     * The order of this list decides which base is tried first. The endpoints begin with "/", so
     * each one resolves from the site host's root.
     */
    private final List<URI> remoteStylesLocations = new ArrayList<>();
    private final Path stylesPath;
    private final CachingHttpClient httpClient;
    /**
     * The cache holds at most 1000 paths, and Guava evicts entries once that limit is exceeded.
     */
    private Cache<Path, URI> remoteLocationMap;

    @Inject
    public RemoteJailedFilesystemLessLoader(DevelopmentServerConfiguration configuration, CachingHttpClient httpClient) {
        super(configuration.getFilesystemConfiguration().getStylesPath());
        this.stylesPath = configuration.getFilesystemConfiguration().getStylesPath();
        this.httpClient = httpClient;
        URI siteUrl = configuration.getSiteUrl();
        for (String path: HttpConstants.REMOTE_STYLE_ENDPOINTS) {
            remoteStylesLocations.add(siteUrl.resolve(path));
        }
        this.remoteLocationMap = CacheBuilder.newBuilder()
                .maximumSize(1000)
                .build();
    }

    @Override
    public boolean exists(Path path) {
        if (super.exists(path)) {
            return true;
        }
        return existsRemotely(path);
    }

    @Override
    public String load(Path path) throws LessException {
        String result = loadFromLocal(path);
        // A local file that exists but is empty also goes to the remote fallback, because isEmpty
        // treats "" and null alike.
        if (StringUtils.isEmpty(result)) {
            result = loadFromRemote(path);
            if (result == null) {
                throw new LessException(SyntaxErrorMaker.importError(path, "Could not find file locally or remotely."));
            }
        }
        return result;
    }

    private String loadFromLocal(Path path) throws LessException {
        try {
            // The file is decoded as UTF-8. Only a missing file yields null; any other read
            // failure becomes a LessException.
            try (InputStream in = Files.newInputStream(path)) {
                try (Reader r = new InputStreamReader(in, "UTF-8")) {
                    return LessUtils.readToString(r);
                }
            }
        } catch (NoSuchFileException e) {
            return null;
        } catch (IOException e) {
            throw new LessException(SyntaxErrorMaker.importError(path, e.getMessage()));
        }
    }

    private boolean existsRemotely(Path path) {
        Path relativePath = stylesPath.relativize(path);
        relativePath = PathUtils.stripFolder(relativePath, "styles");
        // An IOException from any probe ends the loop, so the remaining bases are not tried and
        // false is returned.
        try {
            for (URI location : remoteStylesLocations) {
                URI attemptedUri = location.resolve(relativePath.toString());
                if (httpClient.validHeadResponse(attemptedUri)) {
                    // Only the first matching base is recorded, so load can request it directly.
                    remoteLocationMap.put(path, attemptedUri);
                    return true;
                }
            }
        } catch (IOException e) {
            LOG.warn("caught IOException", e);
        }
        return false;
    }

    private String loadFromRemote(Path path) {
        Path relativePath = stylesPath.relativize(path);
        relativePath = PathUtils.stripFolder(relativePath, "styles");
        final URI existingUri = remoteLocationMap.getIfPresent(path);
        if (existingUri != null) {
            try {
                return httpClient.getString(existingUri);
            } catch (IOException e) {
                // A failed cached URI stays in the cache, and the loop below still tries every
                // base in order.
                LOG.error("Failed to load previously valid URI: " + path.toString());
            }
        }
        for (URI location : remoteStylesLocations) {
            try {
                return httpClient.getString(location.resolve(relativePath.toString()));
            } catch (IOException e) {
                LOG.warn("Failed to load URI: " + path.toString());
            }
        }
        return null;
    }
}
