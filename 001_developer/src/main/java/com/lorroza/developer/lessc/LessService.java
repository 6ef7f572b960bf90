package com.lorroza.developer.lessc;

import com.lorroza.developer.DevelopmentServerConfiguration;
import com.lorroza.less.LessCompiler;
import com.lorroza.less.LessContext;
import com.lorroza.less.LessException;
import com.lorroza.less.LessLoader;
import com.lorroza.less.LessOptions;
import com.lorroza.less.exec.LessRenderer;
import com.lorroza.less.model.Stylesheet;

import java.nio.file.Path;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jvnet.hk2.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance compiles every stylesheet. The compiler and options are shared, while each call
 * builds its own LessContext.
 */
@Singleton
@Service
public class LessService {

    private static final Logger LOG = LoggerFactory.getLogger(LessService.class);

    private static final String SQUARESPACE_LESS_COMPILER = "Squarespace LESS Compiler  (less.js language v1.3.3) ";

    private static final String SQUARESPACE_LESS_HEADER =
            "\n/*! " + SQUARESPACE_LESS_COMPILER + " */\n";

    private static final LessCompiler LESS_COMPILER = new LessCompiler(LessCompiler.defaultFunctionTable());

    private final LessLoader lessLoader;
    private final LessOptions lessOptions;

    @Inject
    public LessService(DevelopmentServerConfiguration configuration, RemoteJailedFilesystemLessLoader lessLoader) {
        this.lessLoader = lessLoader;
        this.lessOptions = configuration.getLesscConfiguration().asLessOptions();
    }

    public String compile(final Path path, final String source) throws LessException {
        LOG.debug("compiling {}", path);
        LessContext lessContext = new LessContext(lessOptions, lessLoader);
        lessContext.setCompiler(LESS_COMPILER);
        Stylesheet sheet = null;
        // With a path, parsing gets the file's folder and name so relative imports resolve from
        // there. Without one, the source has no base location.
        if(path != null) {
            sheet = LESS_COMPILER.parse(source, lessContext, path.getParent(), path.getFileName());
        } else {
            sheet = LESS_COMPILER.parse(source, lessContext);
        }
        // Parsing alone is not enough: the sheet must be expanded before it can be rendered.
        sheet = LESS_COMPILER.expand(sheet, lessContext);
        String renderedSheet = LessRenderer.render(lessContext, sheet);
        return SQUARESPACE_LESS_HEADER + renderedSheet;
    }
}
