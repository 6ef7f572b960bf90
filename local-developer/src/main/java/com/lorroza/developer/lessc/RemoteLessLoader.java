/*
 * Resolves LESS imports against the remote site by mapping a local styles path to URLs under each
 * configured remote style endpoint. exists probes candidate URLs with HEAD requests and records
 * the first success in a bounded cache keyed by the original path. load tries that recorded URI
 * first, then tries each endpoint in order with GET. Only exists fills the cache, so a load with
 * no prior exists call goes straight to the endpoint loop.
 */
package com.lorroza.developer.lessc;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.lorroza.developer.client.CachingHttpClient;
import com.lorroza.developer.configuration.DevelopmentServerConfiguration;
import com.lorroza.developer.constants.HttpConstants;
import com.lorroza.developer.util.PathUtils;
import com.lorroza.less.JailedFilesystemLessLoader;
import com.lorroza.less.LessException;
import com.lorroza.less.core.SyntaxErrorMaker;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteLessLoader extends JailedFilesystemLessLoader {
  private static final Logger LOG = LoggerFactory.getLogger(RemoteLessLoader.class);

  /**
   * Absolute base URIs built once in the constructor from the site URL. The order of this list is
   * the probe order in both exists and load.
   */
  private final List<URI> remoteStylesLocations = new ArrayList<>();
  private final Path stylesPath;
  private final CachingHttpClient httpClient;
  /**
   * Path-to-URI memo shared between exists and load, capped at 1000 entries with size-based
   * eviction. An evicted entry only means load falls back to the endpoint loop.
   */
  private Cache<Path, URI> remoteLocationMap;

  @Inject
  public RemoteLessLoader(
    final DevelopmentServerConfiguration configuration,
    final CachingHttpClient httpClient) {

    super(configuration.getFilesystemConfiguration().getStylesPath());
    this.stylesPath = configuration.getFilesystemConfiguration().getStylesPath();

    this.httpClient = httpClient;
    URI siteUrl = configuration.getSiteUrl();

    for (String path : HttpConstants.REMOTE_STYLE_ENDPOINTS) {
      // URI.resolve follows RFC 3986. An endpoint starting with "/" replaces the site URL's whole
      // path, while a relative one replaces only its last segment.
      remoteStylesLocations.add(siteUrl.resolve(path));
    }

    // Remap Paths to Resolved URIs so we don't keep re-trying to resolve paths
    remoteLocationMap = CacheBuilder
        .newBuilder()
        .maximumSize(1000)
        .build();
  }

  @Override
  public boolean exists(Path path) {
    // Flatten the path by 1 to strip off the initial `styles/` folder which
    // is unnecessary in remote URLs!
    String relativePath = PathUtils.stripFolder(stylesPath.relativize(path), "styles").toString();

    // Correct Windows path separator to forward slash
    if (FileSystems.getDefault().getSeparator().equals("\\")) {
      relativePath = relativePath.replace("\\", "/");
    }

    try {
      for (URI remoteRoot : remoteStylesLocations) {
        // The relative path stays under the root only if the root's path ends in "/"; otherwise
        // the root's last segment is replaced. For example, a root ending in "/styles/" plus
        // "a/b.less" gives ".../styles/a/b.less".
        URI remoteUri = remoteRoot.resolve(relativePath);

        // The path check runs first and && short-circuits, so a URI outside /api/ or /universal/
        // is rejected without any network call.
        if (isValidRemoteUrl(remoteUri) && httpClient.validHeadResponse(remoteUri)) {
          // Only successes are memoised, so a later exists call for a path that was not found
          // probes the network again.
          remoteLocationMap.put(path, remoteUri);
          return true;
        }
      }

      return false;
    } catch (IOException e) {
      // An IOException from any HEAD request ends the whole probe: the remaining endpoints are not
      // tried and the path is reported as missing.
      LOG.warn("caught IOException", e);
      return false;
    }
  }

  /**
   * Accepts a resolved URI only when its path begins with /api/ or /universal/. For example,
   * "/universal/styles/a.less" passes and "/other/a.less" fails.
   */
  private boolean isValidRemoteUrl(URI uri) {
    String path = uri.getPath();

    if (path.startsWith("/api/")) return true;
    if (path.startsWith("/universal/")) return true;

    return false;
  }

  public String load(Path path) throws LessException {
    // Flatten the path by 1 to strip off the initial `styles/` folder which
    // is unnecessary in remote URLs!
    Path relativePath = PathUtils.stripFolder(stylesPath.relativize(path), "styles");

    URI remoteLessFileLocation = remoteLocationMap.getIfPresent(path);


    // The URI remembered by exists is tried first. If fetching it fails, the error is logged and
    // the method carries on to the endpoint loop instead of failing.
    if (remoteLessFileLocation != null) {
      try {
        return httpClient.getString(remoteLessFileLocation);
      } catch (IOException e) {
        // Unable to load previously resolved URI
        LOG.error("Failed to load previously valid URI: " + path.toString());
      }
    }

    // This loop does not apply isValidRemoteUrl and does not record successes in
    // remoteLocationMap. The first endpoint whose GET succeeds wins, and platform separators are
    // converted to "/" inline.
    for (URI remoteRoot : remoteStylesLocations) {
      try {
        return httpClient.getString(remoteRoot.resolve(relativePath.toString().replace(FileSystems.getDefault().getSeparator(), "/")));
      } catch (IOException e) {
        LOG.warn("Failed to load URI: " + path.toString());
      }
    }

    // Reached only after the memoised URI, if there was one, and every endpoint have failed.
    throw new LessException(
      SyntaxErrorMaker.importError(path, "Could not find file remotely."));
  }
}
