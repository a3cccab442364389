/*
 * Immutable: all three fields are final and set once in the constructor, which does not clamp the
 * percentage, so a published instance can be read from any thread as is.
 */
package com.ralvavan.tasks;

/**
 * A step of a task: a title (null keeps the previous one), a text and a percentage.
 */
public class SimpleProgress {

    private final String _title;
    private final String _text;
    private final int _progress;

    public SimpleProgress(String title, String text, int progress) {
        _title = title;
        _text = text;
        _progress = progress;
    }

    public String getTitle() {
        return _title;
    }

    public String getText() {
        return _text;
    }

    /**
     * @return 0 to 100
     */
    public int getProgress() {
        return _progress;
    }
}
