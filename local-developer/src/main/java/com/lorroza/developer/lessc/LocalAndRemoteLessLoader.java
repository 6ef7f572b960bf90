/*
 * Combines the local and remote LESS loaders so that imports are resolved from the local styles
 * folder first and from the remote site only as a fallback. Both exists and load ask the local
 * loader before the remote one. The jail root given to the superclass is the configured styles
 * path.
 */
package com.lorroza.developer.lessc;

import com.lorroza.developer.configuration.DevelopmentServerConfiguration;
import com.lorroza.less.JailedFilesystemLessLoader;
import com.lorroza.less.LessException;

import java.nio.file.Path;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalAndRemoteLessLoader extends JailedFilesystemLessLoader {
  private static final Logger LOG = LoggerFactory.getLogger(LocalAndRemoteLessLoader.class);

  private final LocalLessLoader localLoader;
  private final RemoteLessLoader remoteLoader;

  @Inject
  public LocalAndRemoteLessLoader(
          final LocalLessLoader localLoader,
          final RemoteLessLoader remoteLoader,
          final DevelopmentServerConfiguration configuration) {
    super(configuration.getFilesystemConfiguration().getStylesPath());
    this.localLoader = localLoader;
    this.remoteLoader = remoteLoader;
  }

  @Override
  public boolean exists(Path path) {
    if (localLoader.exists(path)) {
      return true;
    } else {
      return remoteLoader.exists(path);
    }
  }

  /**
   * Any LessException from the local read, including a missing file, triggers the remote attempt.
   * If that also fails, the remote loader's exception is the one that propagates and the local
   * error is discarded.
   */
  public String load(Path path) throws LessException {
    try {
      return localLoader.load(path);
    } catch (LessException e) {
      return remoteLoader.load(path);
    }
  }
}
