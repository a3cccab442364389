/*
 * A plain holder for one entry of the master page list, filled field by field through setters. Its
 * size, name, file name and thumbnail can be read back. The background colour and the censored
 * value are kept as the strings given, and there is no getter for them here.
 */
package com.ralvavan.comics;

/**
 * A page of the comic's master list: its image, thumbnail and size in pixels.
 */
public class ComicPage {

    private String pageId;
    private String name;
    private String fileName;
    private String thumbnail;
    /**
     * Width and height are in pixels, kept as floats.
     */
    private float width;
    private float height;
    private String backgroundColor;
    private String censored;
    private int number;

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setCensored(String censored) {
        this.censored = censored;
    }

    /** Position in the master list, from 1. */
    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        // The number is 0 until set, which is outside the from-1 numbering; the caller must assign
        // it.
        this.number = number;
    }
}
