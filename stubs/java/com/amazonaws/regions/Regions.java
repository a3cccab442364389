// Stand-in for the AWS SDK for Android's region names (not served by Maven Central).
package com.amazonaws.regions;

public enum Regions {
    /**
     * Only one region; the SDK lists many.
     */
    US_EAST_1("us-east-1");

    private final String name;

    Regions(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
