// Stand-in for the maker's LESS compiler: source of imported sheets.
package com.lorroza.less;

import java.nio.file.Path;

public interface LessLoader {

    boolean exists(Path path);

    String load(Path path) throws LessException;
}
