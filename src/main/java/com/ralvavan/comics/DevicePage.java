/*
 * Holds one master page as a device lays it out: its id, name, size, position, and the scenes
 * added in reading order.
 */
package com.ralvavan.comics;

import java.util.Vector;

/**
 * A master page as one device shows it, with its scenes in reading order.
 */
public class DevicePage {

    /**
     * Starts as "" rather than null, so it can be compared before setPageId is called.
     */
    private String pageId = "";
    private String name;
    private float width;
    private float height;
    private int number;
    private Vector<SceneInfo> scenes = new Vector<SceneInfo>();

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

    /** Position in the device's page list, from 1. */
    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void addScene(SceneInfo scene) {
        scenes.add(scene);
    }

    public Vector<SceneInfo> getScenes() {
        // Returns the live list, so changes made to it change this page's scenes.
        return scenes;
    }
}
