/*
 * Manages clips stored as image files, each with a location file, under a main directory and its
 * folders. A static registry maps each path to one shared controller: getControlerFormPath creates
 * or returns it, and destroyController drops it. The listing methods read the disk on every call
 * and return fresh sorted lists; the folder list scans only the main directory, while clips are
 * listed for whichever directory is given. The changing methods act directly on the file system,
 * and only createDirectory returns a result.
 */
package com.ralvavan.dp.kioskwidgets.clippings;

import android.content.Context;

import com.ralvavan.utils.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * The clips of a main directory and of its folders (one level: folders hold clips only): lists
 * them, makes folders, moves and deletes clips and folders. One controller is kept per main
 * directory until it is destroyed.
 */
public class ClippingBrowserController {

    /**
     * Keyed by the path string as given, so two spellings of one folder, such as with and without
     * a trailing slash, get separate controllers.
     */
    private static final HashMap<String, ClippingBrowserController> controllers = new HashMap<String, ClippingBrowserController>();

    private final String path;
    private final ClippingDirectory mainDirectory;

    private ClippingBrowserController(String path) {
        this.path = path;
        this.mainDirectory = new ClippingDirectory(new File(path));
    }

    /**
     * @return the controller of the main directory at the path
     */
    public static ClippingBrowserController getControlerFormPath(Context context, String path) {
        // Lookup and insert happen under one lock, so concurrent callers with the same path get
        // the same instance.
        synchronized (controllers) {
            ClippingBrowserController controller = controllers.get(path);
            if (controller == null) {
                controller = new ClippingBrowserController(path);
                controllers.put(path, controller);
            }
            return controller;
        }
    }

    /**
     * Forgets the controller: the next getControlerFormPath of its path makes a new one.
     */
    public void destroyController() {
        synchronized (controllers) {
            // Removes the entry only if this instance is still the registered one, so destroying a
            // stale controller cannot evict a newer one for the same path.
            if (controllers.get(path) == this) {
                controllers.remove(path);
            }
        }
    }

    public ClippingDirectory getMainDirectory() {
        return mainDirectory;
    }

    public boolean isMainDirectory(ClippingDirectory directory) {
        return mainDirectory.equals(directory);
    }

    /**
     * @return the folders of the main directory, by name
     */
    public List<ClippingDirectory> getDirectories() {
        List<ClippingDirectory> directories = new ArrayList<ClippingDirectory>();
        // Only visible subdirectories count; listFiles returns null when the path is not a
        // readable directory, which leaves the list empty.
        File[] files = mainDirectory.getFile().listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory() && !file.isHidden();
            }
        });
        if (files != null) {
            for (File file : files) {
                directories.add(new ClippingDirectory(file));
            }
        }
        Collections.sort(directories, new Comparator<ClippingDirectory>() {
            @Override
            public int compare(ClippingDirectory lhs, ClippingDirectory rhs) {
                // Case-insensitive, so "alpha", "Beta", "gamma" keep that order.
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });
        return directories;
    }

    /**
     * @return the clips of the directory, the latest first
     */
    public List<ClippingClip> getClippings(ClippingDirectory directory) {
        List<ClippingClip> clippings = new ArrayList<ClippingClip>();
        File[] files = directory.getFile().listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && !file.isHidden() && file.getName().endsWith(ClippingClip.IMAGE_EXTENSION);
            }
        });
        if (files != null) {
            for (File file : files) {
                clippings.add(new ClippingClip(file));
            }
        }
        Collections.sort(clippings, new Comparator<ClippingClip>() {
            @Override
            public int compare(ClippingClip lhs, ClippingClip rhs) {
                // Newest first: dates 200 and 100 put the 200 clip first; on equal dates names
                // sort in reverse, so "b" comes before "a".
                if (lhs.getDate() != rhs.getDate()) {
                    return lhs.getDate() > rhs.getDate() ? -1 : 1;
                }
                return rhs.getName().compareTo(lhs.getName());
            }
        });
        return clippings;
    }

    /**
     * Makes a folder in the main directory.
     *
     * @return the folder, or null when the name is empty or the folder could not be made (one of
     *         that name exists, or the name is not a file name)
     */
    public ClippingDirectory createDirectory(String name) {
        // Null, empty or blank names are refused; others are trimmed, so " News " makes a folder
        // named "News".
        if (name == null || name.trim().length() == 0) {
            return null;
        }
        File file = new File(mainDirectory.getFile(), name.trim());
        return file.mkdir() ? new ClippingDirectory(file) : null;
    }

    /**
     * Moves the clips, with their location files, into the directory.
     */
    public void moveClippings(List<ClippingClip> clippings, ClippingDirectory directory) {
        for (ClippingClip clipping : clippings) {
            File image = clipping.getFile();
            // The location file is found from the image before either one moves, and both keep
            // their names in the target directory.
            File location = ClippingClip.getLocationFile(image);
            image.renameTo(new File(directory.getFile(), image.getName()));
            location.renameTo(new File(directory.getFile(), location.getName()));
        }
    }

    public void deleteClipping(ClippingClip clipping) {
        ClippingClip.getLocationFile(clipping.getFile()).delete();
        clipping.getFile().delete();
    }

    /**
     * Deletes the folder and the clips in it.
     */
    public void deleteDirectory(ClippingDirectory directory) {
        // Recursive removal is left to FileUtils.deleteDirectory, which is given the folder's
        // absolute path.
        FileUtils.deleteDirectory(directory.getFile().getAbsolutePath());
    }
}
