/*
 * Stand-in for MobileAppTracking's com.mobileapptracker.MATEventItem (not served by Maven
 * Central): an item of an event, by name.
 */
package com.mobileapptracker;

public class MATEventItem {

    private final String _item;

    public MATEventItem(String item) {
        _item = item;
    }

    public String getItem() {
        return _item;
    }
}
