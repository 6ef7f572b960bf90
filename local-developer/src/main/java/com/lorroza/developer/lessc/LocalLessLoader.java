/*
 * Reads LESS import files from the local disk as UTF-8 text, jailed by the superclass to the
 * configured styles path. Filesystem failures are turned into LessException import errors, so the
 * compiler reports them like other syntax errors and the combined loader can catch them to try the
 * remote site.
 */
package com.lorroza.developer.lessc;

import com.lorroza.developer.configuration.DevelopmentServerConfiguration;
import com.lorroza.less.JailedFilesystemLessLoader;
import com.lorroza.less.LessException;
import com.lorroza.less.core.LessUtils;
import com.lorroza.less.core.SyntaxErrorMaker;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalLessLoader extends JailedFilesystemLessLoader {
    private static final Logger LOG = LoggerFactory.getLogger(LocalLessLoader.class);

    @Inject
    public LocalLessLoader(DevelopmentServerConfiguration configuration) {
        super(configuration.getFilesystemConfiguration().getStylesPath());
    }

    /**
     * Both the stream and the reader are closed by try-with-resources, even when reading fails.
     */
    public String load(Path path) throws LessException {
        try (InputStream input = Files.newInputStream(path)) {
            try (Reader reader = new InputStreamReader(input, "UTF-8")) {
                return LessUtils.readToString(reader);
            }
        } catch (NoSuchFileException e) {
            throw new LessException(
                SyntaxErrorMaker.importError(path, "Could not find file locally."));

        } catch (IOException e) {
            throw new LessException(
                SyntaxErrorMaker.importError(path, e.getMessage()));
        }
    }
}
