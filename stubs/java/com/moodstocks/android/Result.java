// Stand-in for the Moodstocks SDK (com.moodstocks.android, which no registry serves): a
// recognition result, the value registered with the image that matched.
package com.moodstocks.android;

public class Result {

    private final String _value;

    Result(String value) {
        _value = value;
    }

    public String getValue() {
        return _value;
    }
}
