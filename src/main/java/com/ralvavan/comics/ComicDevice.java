/*
 * A plain holder filled through setters while a device entry is read. Only its name and type can
 * be read back; the width, height, text scale and version are kept as given.
 */
package com.ralvavan.comics;

/**
 * A device the comic is laid out for ("Screen" for the screen player), with its screen size.
 */
public class ComicDevice {

    private String name;
    private String type;
    private float width;
    private float height;
    private float scaleText;
    private String version;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setScaleText(float scaleText) {
        this.scaleText = scaleText;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
