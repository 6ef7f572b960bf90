package com.lorroza.developer.lessc;

import com.lorroza.developer.configuration.DevelopmentServerConfiguration;
import com.lorroza.less.LessCompiler;
import com.lorroza.less.LessContext;
import com.lorroza.less.LessException;
import com.lorroza.less.LessOptions;
import com.lorroza.less.exec.LessRenderer;
import com.lorroza.less.model.Stylesheet;

import java.nio.file.Path;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.jvnet.hk2.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless per call apart from the shared compiler; each compile builds its own LessContext.
 */
@Singleton
@Service
public class LessService {
  private static final Logger LOG = LoggerFactory.getLogger(LessService.class);

  private static final String SQUARESPACE_LESS_COMPILER =
    "Squarespace LESS Compiler" +
    " " +
    " (less.js language v" + "1.3.3" + ") ";

  private static final String SQUARESPACE_LESS_HEADER =
    "\n/*! " + SQUARESPACE_LESS_COMPILER + " */\n";

  /**
   * One compiler instance is shared by every request and is attached to each new context in
   * getLessContext.
   */
  private static final LessCompiler LESS_COMPILER =
    new LessCompiler(LessCompiler.defaultFunctionTable());

  private static final String SQUARESPACE_CDN_REPLACE_TOKEN = "%SQUARESPACE_CDN%";
  private static final String SQUARESPACE_CDN_URL = "//static.lorroza.com";

  private final LocalLessLoader localLessLoader;
  private final RemoteLessLoader remoteLessLoader;
  private final LocalAndRemoteLessLoader localAndRemoteLessLoader;
  private final LessOptions lessOptions;

  @Inject
  public LessService(
    final DevelopmentServerConfiguration configuration,
    final LocalLessLoader localLessLoader,
    final RemoteLessLoader remoteLessLoader,
    final LocalAndRemoteLessLoader localAndRemoteLessLoader) {

    this.localLessLoader = localLessLoader;
    this.remoteLessLoader = remoteLessLoader;
    this.localAndRemoteLessLoader = localAndRemoteLessLoader;

    this.lessOptions = configuration.getLesscConfiguration().asLessOptions();
  }

  /**
   * @param path If non-null, used to resolve @import lookups using its parent directory.
   * @param source Actual buffer of .less source code
   * @param local Resolve imports from the local styles folder
   * @param remote Resolve imports from the remote site; used alone when local is false
   * @throws LessException if the source cannot be parsed or expanded
   */
  public String compile(Path path, final String source, boolean local, boolean remote) throws LessException {
    LOG.debug("compiling {}", path);
    LessContext lessContext = getLessContext(local, remote);

    // If the path is null, we are assuming we got inline content.
    // Skip looking up @import statements using the filesystem since it
    // doesn't relate to the contents we actually received.
    Stylesheet sheet = null;
    // With a path, relative @import lookups start from the file's parent directory; e.g.
    // styles/site.less resolves imports against styles/.
    if (path != null) {
      sheet = LESS_COMPILER.parse(source, lessContext, path.getParent(), path.getFileName());
    } else {
      sheet = LESS_COMPILER.parse(source, lessContext);
    }
    // Imports are pulled in here through the context's loader, so the local/remote choice must be
    // made before expanding.
    sheet = LESS_COMPILER.expand(sheet, lessContext);
    String renderedSheet = LessRenderer.render(lessContext, sheet);
    // The CDN token is swapped after rendering, so it passes through parsing as plain text; e.g.
    // "%SQUARESPACE_CDN%/a.png" becomes "//static.lorroza.com/a.png".
    renderedSheet = swapCdnUrls(renderedSheet);

    return SQUARESPACE_LESS_HEADER + renderedSheet;
  }

  private String swapCdnUrls(String rendered) {
    return StringUtils.replace(rendered, SQUARESPACE_CDN_REPLACE_TOKEN, SQUARESPACE_CDN_URL);
  }

  /**
   * Both flags pick the combined loader and local alone picks the local loader. Every other case,
   * including both false, resolves imports remotely only.
   */
  private LessContext getLessContext(boolean local, boolean remote) {
    LessContext lessContext;
    if (local && remote) {
      lessContext = new LessContext(lessOptions, localAndRemoteLessLoader);
    } else if (local) {
      lessContext = new LessContext(lessOptions, localLessLoader);
    } else {
      lessContext = new LessContext(lessOptions, remoteLessLoader);
    }

    lessContext.setCompiler(LESS_COMPILER);
    return lessContext;
  }
}
