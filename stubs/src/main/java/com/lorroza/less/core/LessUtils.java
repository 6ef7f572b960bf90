// Stand-in for the maker's LESS compiler: small helpers.
package com.lorroza.less.core;

import java.io.IOException;
import java.io.Reader;

public class LessUtils {

    public static String readToString(Reader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[8192];
        int n;
        while ((n = reader.read(buf)) != -1) {
            sb.append(buf, 0, n);
        }
        return sb.toString();
    }
}
