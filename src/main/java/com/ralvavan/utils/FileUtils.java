/*
 * Static file-system helpers for recursive deletion, extension lookup, filtered listing and
 * writing text to a file. Deletion and listing both recurse through listFiles, which returns null
 * for plain files and unreadable directories; that null ends the recursion.
 */
package com.ralvavan.utils;

import android.content.Context;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers.
 */
public class FileUtils {

    /**
     * Deletes the directory and everything under it (or the file at that path).
     *
     * @return true when nothing is left at the path
     */
    public static boolean deleteDirectory(String path) {
        File file = new File(path);
        // Individual delete failures are ignored. The result only checks whether the path is still
        // there.
        deleteRecursively(file);
        return !file.exists();
    }

    private static void deleteRecursively(File file) {
        // Children go first because a directory can only be deleted once it is empty. A plain file
        // has no children and is deleted directly.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * @return the extension with its dot (".xml"), or "" when the name has none
     */
    public static String getExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // For example, "data.tar.gz" gives ".gz", "notes" gives "", and ".hidden" gives ".hidden"
        // because its only dot is at index 0.
        return dot == -1 ? "" : name.substring(dot);
    }

    /**
     * The files (not directories) of dir accepted by fileFilter (all when null). With recursive,
     * the subdirectories accepted by dirFilter (all when null) are searched too.
     */
    public static List<File> listFiles(File dir, FileFilter fileFilter, FileFilter dirFilter, boolean recursive) {
        List<File> result = new ArrayList<File>();
        File[] children = dir.listFiles();
        // A non-directory or unreadable dir gives an empty list, not null.
        if (children == null) {
            return result;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                // Directories are never in the result. dirFilter only decides where to descend,
                // and fileFilter is never asked about directories.
                if (recursive && (dirFilter == null || dirFilter.accept(child))) {
                    result.addAll(listFiles(child, fileFilter, dirFilter, true));
                }
            } else if (fileFilter == null || fileFilter.accept(child)) {
                result.add(child);
            }
        }
        return result;
    }

    /**
     * Writes text into the file at path, replacing what it held.
     */
    public static boolean createSimpleLogFile(Context context, String path, String text) {
        FileWriter writer = null;
        try {
            // false means truncate, so earlier content is replaced rather than appended to.
            writer = new FileWriter(path, false);
            writer.write(text);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // The writer is closed on every path, including after a write error. An error from
            // close is only printed.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
