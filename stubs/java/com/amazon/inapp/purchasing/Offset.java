// Stand-in for the Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing, not served by
// Maven Central); see PurchasingManager for how the stand-in store answers.
package com.amazon.inapp.purchasing;

/**
 * Where a purchase updates request starts.
 */
public final class Offset {

    public static final Offset BEGINNING = new Offset("BEGINNING");

    private final String _value;

    private Offset(String value) {
        _value = value;
    }

    @Override
    public String toString() {
        return _value;
    }
}
