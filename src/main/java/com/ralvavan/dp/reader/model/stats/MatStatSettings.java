/*
 * Fixed MAT settings: the constructor sets the type through StatSettings and stores the advertiser
 * id and the conversion key as given, nulls included; only the inherited page pattern stays
 * settable.
 */
package com.ralvavan.dp.reader.model.stats;

/**
 * Mobile App Tracking settings: the advertiser and its conversion key.
 */
public class MatStatSettings extends StatSettings {
    private static final long serialVersionUID = 1L;

    private String advertizerID;
    private String conversionKey;

    public MatStatSettings(String advertizerID, String conversionKey) {
        super(StatsType.MAT);
        this.advertizerID = advertizerID;
        this.conversionKey = conversionKey;
    }

    public String getAdvertizerID() {
        return advertizerID;
    }

    public String getConversionKey() {
        return conversionKey;
    }
}
