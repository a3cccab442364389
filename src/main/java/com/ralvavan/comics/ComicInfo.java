package com.ralvavan.comics;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * Parsed comic metadata, pages keyed by id, and per-device page lists.
 */
public class ComicInfo {

    private String title;
    private String comicId;
    private String author;
    private String publishingYear;
    private String collection;
    private String advisedOrientation;
    private String cover;

    /**
     * Kept in insertion order, so iteration follows document order; a repeated page id replaces
     * the earlier page but keeps its original position.
     */
    private LinkedHashMap<String, ComicPage> pagesById = new LinkedHashMap<String, ComicPage>();

    /**
     * Keyed by the device's type. A Hashtable rejects null keys and values, so putDevice fails on
     * a device without a type.
     */
    private Dictionary<String, PageList> devicesByName = new Hashtable<String, PageList>();
    /**
     * Holds every device added, including ones whose type repeats; devicesByName keeps only the
     * last list per type.
     */
    private Vector<ComicDevice> devices = new Vector<ComicDevice>();

    public ComicInfo() {
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the live map, so callers' changes alter this comic.
     */
    public LinkedHashMap<String, ComicPage> getPagesById() {
        return pagesById;
    }

    /**
     * Setter for the comic id of the comic.
     *
     * @param comicId The comic Id of the comic.
     */
    public void setComicId(String comicId) {
        this.comicId = comicId;
    }

    /**
     * Setter for the title of the comic.
     *
     * @param title the title of the comic.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Setter for the author of the comic.
     *
     * @param author The author of the comic.
     */
    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * Setter for the publishing year of the comic
     *
     * @param publishingYear the publishing year of the comic.
     */
    public void setPublishingYear(String publishingYear) {
        this.publishingYear = publishingYear;
    }

    /**
     * Setter for the collection of the comic
     *
     * @param collection of the comic
     */
    public void setCollection(String collection) {
        this.collection = collection;
    }

    public void setAdvisedOrientation(String advisedOrientation) {
        this.advisedOrientation = advisedOrientation;
    }

    /**
     * Setter for the cover of the comic.
     *
     * @param cover The cover name of the comic.
     */
    public void setCover(String cover) {
        this.cover = cover;

    }

    public void addPage(ComicPage page) {
        pagesById.put(page.getPageId(), page);
    }

    public ComicPage getPage(String pageId) {
        return pagesById.get(pageId);
    }

    public void addDevice(ComicDevice device) {
        devices.add(device);
    }

    public void putDevice(String deviceName, PageList pageList) {
        devicesByName.put(deviceName, pageList);
    }

    public PageList getDevice(String deviceName) {
        return devicesByName.get(deviceName);
    }
}
