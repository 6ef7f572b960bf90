// Stand-in for the maker's LESS compiler: loads sheets from disk, only inside a root folder.
package com.lorroza.less;

import com.lorroza.less.core.SyntaxErrorMaker;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class JailedFilesystemLessLoader implements LessLoader {

    private final Path root;

    public JailedFilesystemLessLoader(Path root) {
        this.root = root.toAbsolutePath().normalize();
    }

    @Override
    public boolean exists(Path path) {
        Path p = path.toAbsolutePath().normalize();
        if (!p.startsWith(root) || !Files.isRegularFile(p) || !Files.isReadable(p)) {
            return false;
        }
        try {
            return p.toRealPath().startsWith(root.toRealPath());
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public String load(Path path) throws LessException {
        if (!exists(path)) {
            throw new LessException(SyntaxErrorMaker.importError(path, "Not a readable file inside " + root + "."));
        }
        try {
            return Files.readString(path.toAbsolutePath().normalize(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new LessException(SyntaxErrorMaker.importError(path, "Could not read file: " + e.getMessage()));
        }
    }
}
