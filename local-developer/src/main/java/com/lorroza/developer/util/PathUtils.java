package com.lorroza.developer.util;

import com.google.common.collect.Lists;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class PathUtils {
    /**
     * Remove the specified foldername from the path if the target path starts with the foldername
     */
    public static Path stripFolder(Path target, String folderToStrip) {
        // Path.startsWith compares whole name elements, so "site" matches "site/a.css" but not
        // "sitemap/a.css".
        if (target.startsWith(folderToStrip)) {
            // For target "site/a/b.css" and folder "site" this yields "a/b.css".
            return Paths.get(folderToStrip).relativize(target);
        }
        return target;
    }

    public static String resolveUserHome(String path) {
        // Only a leading "~/" is expanded; "~" alone or "~user/..." is returned unchanged.
        if (path.startsWith("~/")) {
            // substring(1) keeps the slash, so "~/x" becomes the home directory plus "/x".
            return System.getProperty("user.home") + path.substring(1);
        }
        return path;
    }

    /**
     * Lists all the files in the given directory
     */
    public static List<String> listFiles(Path directory) {
        return listFilesWithExtension(directory, null, false);
    }

    /**
     * Lists all the files in the given directory and subdirectories when 'explore' is set to true.
     */
    public static List<String> listFiles(Path directory, boolean explore) {
        return listFilesWithExtension(directory, null, explore);
    }

    /**
     * Lists all the files in the given directory that match an extension pattern.
     */
    public static List<String> listFilesWithExtension(Path directory, String extension) {
        return listFilesWithExtension(directory, extension, false /* explore */);
    }

    /**
     * Lists all the files in the given directory and subdirectories that match an extension pattern.
     */
    public static List<String> listFilesWithExtension(Path directory, String extension, boolean explore) {
        File exploreDir = directory.toFile();
        List<String> filesWithExtension = new ArrayList<String>();
        // A path that does not exist, is no directory or cannot be read gives an empty list.
        if (exploreDir != null && exploreDir.isDirectory() && exploreDir.canRead()) {
            for (String filename: Lists.newArrayList(exploreDir.list())) {
                Path exploration = directory.resolve(filename);
                File fileToCheck = exploration.toFile();
                // Without explore, subdirectories are skipped entirely rather than listed.
                if (fileToCheck.isDirectory() && explore) {
                    filesWithExtension.addAll(listFilesWithExtension(exploration, extension, true /* explore */));
                } else if (fileToCheck.isFile() && (extension == null || fileToCheck.getName().endsWith(extension))) {
                    filesWithExtension.add(exploration.toString());
                }
            }
        }
        return filesWithExtension;
    }
}
