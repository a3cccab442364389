// Stand-in for the AWS SDK for Android's Region (not served by Maven Central).
package com.amazonaws.regions;

public class Region {

    private final String name;

    private Region(String name) {
        this.name = name;
    }

    /**
     * A new object on each call; the SDK returns one shared Region per name.
     */
    public static Region getRegion(Regions region) {
        return new Region(region.getName());
    }

    public String getName() {
        return name;
    }
}
