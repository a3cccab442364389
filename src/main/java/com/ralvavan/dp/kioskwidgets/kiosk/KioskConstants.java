/*
 * Builds the kiosk's file paths as strings under the application's external files directory, with
 * one subfolder for covers and one for issues.
 */
package com.ralvavan.dp.kioskwidgets.kiosk;

import android.content.Context;

import java.io.File;

/**
 * Where the kiosk keeps its files: the covers' images and the unzipped issues, in the
 * application's folder of the external storage.
 */
public class KioskConstants {

    private static final String COVERS_FOLDER = "covers";
    private static final String ISSUES_FOLDER = "issues";

    /**
     * @param fileName the name of a cover's file; an empty name gives the covers' folder
     */
    public static String buildCoverFilePath(Context context, String fileName) {
        // Only joins paths: no folder is created and nothing is checked to exist.
        return new File(new File(context.getExternalFilesDir(null), COVERS_FOLDER), fileName).getPath();
    }

    /**
     * @return the folder the zave of the id is unzipped into
     */
    public static String buildIssueFilePath(Context context, String zaveId) {
        // Each zave id gets its own folder under the issues folder.
        return new File(new File(context.getExternalFilesDir(null), ISSUES_FOLDER), zaveId).getPath();
    }
}
