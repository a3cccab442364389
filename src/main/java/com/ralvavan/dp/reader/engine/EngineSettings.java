package com.ralvavan.dp.reader.engine;

/**
 * The settings for the DPReadr engine.
 *
 */
public class EngineSettings {

    /**
     * If <code>true</code>, debug output is enabled.
     */
    public static boolean debugEnabled = false;;

    /**
     * If <code>true</code>, the state of the reader is saved.
     */
    public static boolean saveEnabled = true;

    /**
     * If <code>true</code>, remote resources are cached.
     */
    public static boolean cacheEnabled = false;

    /**
     * The zave file extension used to declare "part"s.
     */
    public static String partSaveSuffix = ".zavepart";

    /**
     * The legacy zave file extension used to declare "part"s.
     */
    public static String partSaveSuffixLegacy = ".zavePart";

    /**
     * If true, the application runs in offline mode.
     */
    public static boolean offlineMode = false;

    /**
     * If <code>true</code>, enables test mode.
     */
    public static boolean testMode = false;

    /**
     * If <code>true</code>, enable/disable logs for network traffic.
     */
    public static boolean logNetworkTraffic = testMode;

    /**
     * If <code>true</code>, enable/disable logs for page manipulation.
     */
    public static boolean logPageEvents = testMode;

    /**
     * If <code>true</code>, enable/disable logs for element layout.
     */
    public static boolean logLayoutEvents = testMode;

    /**
     * If <code>true</code>, enable/disable logs for actions on a media on a
     * reader.
     */
    public static boolean logMediaEvents = testMode;

    /**
     * If <code>true</code>, skip the application splash screen.
     */
    public static boolean skipSplash = false;

    /**
     * If <code>true</code>, animations for transitions between pages will be enabled.
     */
    public static boolean animationsEnabled = true;
	
}
