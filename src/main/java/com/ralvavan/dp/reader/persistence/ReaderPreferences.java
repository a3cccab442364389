/*
 * Keeps the reader's display settings in one ReaderPersistenceStore bound to the app's files
 * directory, inside the section "AFPDFSettings_". Each value is stored as its string form and read
 * back through getValue, which parses it into the type of the given default. applySettings copies
 * stored values onto a ReaderSettings, and storeSettings copies them back and saves. The setters
 * on their own only change the in-memory section.
 */
package com.ralvavan.dp.reader.persistence;

import android.content.Context;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.ReaderSettings;

import java.util.HashMap;
import java.util.Map;

public class ReaderPreferences {

    public final static Constants.PageDisplay defaultPageDisplay = Constants.PageDisplay.PageDisplayDefault;

    /**
     * Created once from the first Context passed in; later contexts are ignored.
     */
    private static ReaderPreferences instance;
    private ReaderPersistenceStore persistence;

    public static ReaderPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new ReaderPreferences(context);
        }
        return instance;
    }

    private ReaderPreferences(Context context) {
        persistence = new ReaderPersistenceStore(context);
        // Loads any settings file already in the files directory.
        persistence.setPath(context.getFilesDir().getAbsolutePath());
    }


    public boolean isGuidedNavigationActivated() {
        return getSetting("GuidedNavigationActivated", true);
    }

    public void setGuidedNavigationActivated(boolean activated) {
        putSetting("GuidedNavigationActivated", activated);
    }

    public boolean isSnapActivated() {
        return getSetting("SnapActivated", true);
    }

    private void setSnapActivated(boolean activated) {
        putSetting("SnapActivated", activated);
    }

    public Constants.PageDisplay getPageDisplay() {
        // The default applies when nothing is stored or the stored text does not parse into the
        // type of defaultPageDisplay.getValue().
        return Constants.PageDisplay.getPageDisplay(getSetting("ContentMode", defaultPageDisplay.getValue()));
    }

    public void setPageDisplay(Constants.PageDisplay pageDisplay) {
        putSetting("ContentMode", pageDisplay.getValue());
    }

    public float getZoomMax() {
        // For example, a stored "2.0" reads back as 2.0f, while "x" gives 1f.
        return getSetting("ZoomMax", 1f);
    }

    private void setZoomMax(float zoomMax) {
        putSetting("ZoomMax", zoomMax);
    }

    public boolean isRMDetectorActivated() {
        return getSetting("ShowRMBarAuto", true);
    }

    private void setRMDetectorActivated(boolean activated) {
        putSetting("ShowRMBarAuto", activated);
    }

    private void putSetting(String key, Object value) {
        Map<String, String> settings = persistence.getSection("AFPDFSettings_");
        if (settings == null) {
            settings = new HashMap<String, String>();
            // Registering the new map before filling it is enough, because the store keeps the map
            // itself.
            persistence.putSection("AFPDFSettings_", settings);
        }
        // For example, true is stored as "true" and 1.5f as "1.5".
        settings.put(key, String.valueOf(value));
    }

    private <T> T getSetting(String key, T defaultValue) {
        return persistence.getValue("AFPDFSettings_", key, defaultValue);
    }

    public void applySettings(ReaderSettings settings) {
        // Zoom, snap, guided navigation and the RM detector always overwrite the settings, using
        // their defaults when nothing is stored.
        settings.setZoomMax(getZoomMax());

        // The page display is only applied when it is not the default one
        Constants.PageDisplay pageDisplay = getPageDisplay();
        if ((pageDisplay != null) &&
                (pageDisplay != Constants.PageDisplay.PageDisplayDefault)) {
            settings.setPageDisplay(getPageDisplay());
        }
        settings.setSnapActivated(isSnapActivated());
        settings.setGuidedNavigationActivated(isGuidedNavigationActivated());
        settings.setRMDetectorActivated(isRMDetectorActivated());
    }

    /**
     * Writes every setting each time, including the default page display, and saves the store.
     */
    public void storeSettings(ReaderSettings settings) {
        setZoomMax(settings.getZoomMax());
        setPageDisplay(settings.getPageDisplay());
        setSnapActivated(settings.isSnapActivated());
        setGuidedNavigationActivated(settings.isGuidedNavigationActivated());
        setRMDetectorActivated(settings.isRMDetectorActivated());
        persistence.save();
    }

}
