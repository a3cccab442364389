/*
 * Scene place whose text form is the scene id itself: setLocation stores the text as given, null
 * included, and getLocation and getSceneId both return it unchanged.
 */
package com.ralvavan.dp.reader.model.locations;

/**
 * A scene of the document, by id.
 */
public class SceneLocation extends ReaderLocation {
    private static final long serialVersionUID = 1L;

    private String sceneId;

    @Override
    public int getLocationType() {
        return LOCATION_TYPE_SCENE;
    }

    public String getSceneId() {
        return sceneId;
    }

    @Override
    public String getLocation() {
        return sceneId;
    }

    @Override
    public void setLocation(String location) {
        this.sceneId = location;
    }
}
