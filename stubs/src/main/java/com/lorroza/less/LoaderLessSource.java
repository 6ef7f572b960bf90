// Stand-in for the maker's LESS compiler: a less4j source whose imports go through the LessLoader.
package com.lorroza.less;

import com.github.sommeri.less4j.LessSource;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

class LoaderLessSource extends LessSource {

    private final LessContext ctx;
    private final Path path;
    private final Path dir;
    private final String content;
    private final List<String> importErrors;

    LoaderLessSource(LessContext ctx, Path path, Path dir, String content, List<String> importErrors) {
        this.ctx = ctx;
        this.path = path;
        this.dir = dir;
        this.content = content;
        this.importErrors = importErrors;
    }

    @Override
    public LessSource relativeSource(String filename) throws FileNotFound, CannotReadFile {
        for (Path candidate : candidates(filename)) {
            if (!ctx.getLoader().exists(candidate)) {
                continue;
            }
            try {
                String text = ctx.getLoader().load(candidate);
                return new LoaderLessSource(ctx, candidate, candidate.getParent(), text, importErrors);
            } catch (LessException e) {
                importErrors.add("Could not load import \"" + filename + "\": " + e.getMessage());
                throw new CannotReadFile();
            }
        }
        throw new FileNotFound();
    }

    private List<Path> candidates(String filename) {
        List<String> names = new ArrayList<>();
        names.add(filename);
        String last = filename.substring(filename.lastIndexOf('/') + 1);
        if (!last.contains(".")) {
            names.add(filename + ".less");
        }
        List<Path> result = new ArrayList<>();
        for (String name : names) {
            try {
                if (dir != null) {
                    result.add(dir.resolve(name).normalize());
                }
                for (String importPath : ctx.getOptions().getImportPaths()) {
                    result.add(Paths.get(importPath).resolve(name).normalize());
                }
            } catch (InvalidPathException e) {
                // not a usable path; no candidate
            }
        }
        return result;
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public byte[] getBytes() {
        return content.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public URI getURI() {
        return path == null ? null : path.toAbsolutePath().toUri();
    }

    @Override
    public String getName() {
        return path == null || path.getFileName() == null ? null : path.getFileName().toString();
    }

    @Override
    public boolean equals(Object o) {
        return o == this || (path != null && o instanceof LoaderLessSource
                && path.equals(((LoaderLessSource) o).path));
    }

    @Override
    public int hashCode() {
        return path == null ? System.identityHashCode(this) : Objects.hashCode(path);
    }
}
