/*
 * Models one saved clip as its image file plus the location read once from a side file next to it.
 * The constructor derives the side file through getLocationFile, parses it as JSON and keeps the
 * issue id and three indexes; getLocationMap later gives the indexes back under the same keys.
 * Name and date come from the image file each time they are asked.
 */
package com.ralvavan.dp.kioskwidgets.clippings;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A clip the reader's clipping tool saved: its image, and beside it a location file of the same
 * name ending with ".json" that holds the issue's id and the page the clip was taken from.
 */
public class ClippingClip implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Extension of a clip's image, as the clipping tool writes it. */
    public static final String IMAGE_EXTENSION = ".jpg";
    private static final String LOCATION_EXTENSION = ".json";

    /** Keys of the location file and of the location map: the ones ReaderLauncher reads. */
    private static final String KEY_ISSUE_ID = "issueId";
    private static final String KEY_ARTICLE_INDEX = "clippingArticleIndex";
    private static final String KEY_PAGE_INDEX = "clippingPageInex";
    private static final String KEY_SPREAD_INDEX = "clippingSpreadIndex";

    private final File file;
    private String issueId;
    private int articleIndex;
    private int pageIndex;
    private int spreadIndex;

    /**
     * Reads the clip of the image file. Without a readable location file the clip has no issue and
     * points at the first page.
     */
    public ClippingClip(File file) {
        this.file = file;
        try {
            // Reads the whole side file as UTF-8; a missing file or bad JSON lands in the catches
            // below, leaving issueId null and every index 0.
            JSONObject location = new JSONObject(FileUtils.readFileToString(getLocationFile(file), "UTF-8"));
            // An absent issueId key gives null rather than an empty string.
            issueId = location.optString(KEY_ISSUE_ID, null);
            // Absent or non-numeric index keys give 0.
            articleIndex = location.optInt(KEY_ARTICLE_INDEX);
            pageIndex = location.optInt(KEY_PAGE_INDEX);
            spreadIndex = location.optInt(KEY_SPREAD_INDEX);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return the location file of a clip's image
     */
    public static File getLocationFile(File imageFile) {
        String name = imageFile.getName();
        // Cuts as many characters as IMAGE_EXTENSION has off the end, without checking what they
        // are, and appends LOCATION_EXTENSION: clip1.jpg gives clip1.json in the same folder. The
        // name must be at least as long as the extension, else substring throws.
        return new File(imageFile.getParentFile(), name.substring(0, name.length() - IMAGE_EXTENSION.length()) + LOCATION_EXTENSION);
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        // Same cut as getLocationFile: clip1.jpg gives clip1.
        return file.getName().substring(0, file.getName().length() - IMAGE_EXTENSION.length());
    }

    public long getDate() {
        // The image's last-modified time in milliseconds, read from the file system on each call.
        return file.lastModified();
    }

    public String getIssueId() {
        return issueId;
    }

    /**
     * @return the page of the clip, as the extras of a reader's start (see ReaderLauncher.readLocation)
     */
    public Map<String, Object> getLocationMap() {
        // The issue id stays out of the map; only the three indexes go in, boxed, under the
        // location file's keys.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(KEY_ARTICLE_INDEX, Integer.valueOf(articleIndex));
        map.put(KEY_PAGE_INDEX, Integer.valueOf(pageIndex));
        map.put(KEY_SPREAD_INDEX, Integer.valueOf(spreadIndex));
        return map;
    }
}
