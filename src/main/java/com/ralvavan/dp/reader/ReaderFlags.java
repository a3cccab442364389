package com.ralvavan.dp.reader;

import com.ralvavan.dp.reader.engine.EngineSettings;

/**
 * Holds public static final flags that control particular behaviours of the Reader.
 * The flags are linked to the equivalent fields of the EngineSettings class.
 */
public class ReaderFlags {

    /**
     * Read once at class initialisation, so later changes to EngineSettings.testMode are not
     * reflected.
     */
    public static final boolean debugEnabled = EngineSettings.testMode;

}
