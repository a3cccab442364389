/*
 * Builds a ComicInfo from a comic XML document as a SAX handler: startElement matches each
 * element's local name ignoring case, mostly with a long and a short alias, and boolean flags
 * record which section is open so the same element name can mean different things. Top-level pages
 * become ComicPage entries, while pages inside a device become DevicePage copies that look up an
 * already parsed ComicPage; scenes and shots nest beneath them. endElement clears the flags and
 * attaches finished device pages, scenes, shots and devices to their parents. The result is read
 * through getComicInfo once parsing ends.
 */
package com.ralvavan.comics;

import android.graphics.RectF;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ComicXmlHandler extends DefaultHandler {

    /**
     * Stays null until the aveComicsXML root element starts, so comic or page elements met before
     * it throw a NullPointerException.
     */
    private ComicInfo comicInfo;
    private PageList currentDevicePages;
    private ComicDevice currentDevice;
    private DevicePage currentPage;
    private SceneInfo currentScene;
    private ShotInfo currentShot;

    private boolean inCinematics;
    private boolean inDevices;
    private boolean inDevice;
    private boolean inPages;
    private boolean inPage;
    private boolean inScenes;
    private boolean inScene;
    private boolean inShot;
    private boolean inLocalizations;

    /**
     * Each counter is reset when its container element starts and is incremented per child, so
     * numbers are 1-based within that container.
     */
    private int pageCounter = 0;
    private int sceneCounter = 0;
    private int shotCounter = 0;

    public ComicXmlHandler() {
    }

    public ComicInfo getComicInfo() {
        return comicInfo;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {

        if (localName.equalsIgnoreCase("aveComicsXML")) {

            comicInfo = new ComicInfo();

        }

        // Attributes that are absent come back as null from getValue and are stored as null.
        if (localName.equalsIgnoreCase("comic") || localName.equalsIgnoreCase("c")) {

            comicInfo.setComicId(atts.getValue("id"));
            comicInfo.setTitle(atts.getValue("title"));
            comicInfo.setAuthor(atts.getValue("author"));
            comicInfo.setCover(atts.getValue("cover"));
            comicInfo.setAdvisedOrientation(atts.getValue("advicedOrientation"));
            comicInfo.setPublishingYear(atts.getValue("publishingYear"));
            comicInfo.setCollection(atts.getValue("collection"));

        }

        if (localName.equalsIgnoreCase("cinematics") || localName.equalsIgnoreCase("cs")) {

            inCinematics = true;

        }

        if (localName.equalsIgnoreCase("devices")) {

            inDevices = true;

        }

        // A device counts only inside devices, and resetting pageCounter restarts page numbering
        // at 1 for each device; a missing width, height or scaleText makes Float.parseFloat throw.
        if (inDevices && (localName.equalsIgnoreCase("device") || localName.equalsIgnoreCase("d"))) {

            inDevice = true;
            currentDevicePages = new PageList();
            currentDevice = new ComicDevice();
            currentDevice.setName(atts.getValue("name"));
            currentDevice.setType(atts.getValue("type"));
            currentDevice.setWidth(Float.parseFloat(atts.getValue("width")));
            currentDevice.setHeight(Float.parseFloat(atts.getValue("height")));
            currentDevice.setScaleText(Float.parseFloat(atts.getValue("scaleText")));
            currentDevice.setVersion(atts.getValue("version"));

            pageCounter = 0;
        }

        // Resetting here as well means a pages list inside a device also restarts numbering.
        if (localName.equalsIgnoreCase("pages") || localName.equalsIgnoreCase("ps")) {
            inPages = true;
            pageCounter = 0;
        }

        if (localName.equalsIgnoreCase("page") || localName.equalsIgnoreCase("p")) {

            inPage = true;

            // A page outside any device or localizations section is a comic page: for example, the
            // third p element in ps gets number 3 and is keyed by its pageId, and a repeated
            // pageId replaces the earlier entry while keeping its original map position.
            if (!(inDevice || inLocalizations)) {
                pageCounter++;

                ComicPage comicPage = new ComicPage();
                comicPage.setPageId(atts.getValue("pageId"));
                comicPage.setName(atts.getValue("name"));
                comicPage.setFileName(atts.getValue("fileName"));
                comicPage.setThumbnail(atts.getValue("thumbnail"));
                comicPage.setWidth(Float.parseFloat(atts.getValue("width")));
                comicPage.setHeight(Float.parseFloat(atts.getValue("height")));
                comicPage.setBackgroundColor(atts.getValue("backgroundColor"));
                comicPage.setCensored(atts.getValue("censored"));
                comicPage.setNumber(pageCounter);

                comicInfo.addPage(comicPage);
            }

            // The comic page must already be parsed under this pageId; otherwise getPage returns
            // null and reading its name throws, so comic pages have to come before the devices
            // section.
            if (inDevice) {
                pageCounter++;

                String pageId = atts.getValue("pageId");

                ComicPage comicPage = comicInfo.getPage(pageId);

                currentPage = new DevicePage();
                currentPage.setPageId(pageId);
                currentPage.setName(comicPage.getName());
                currentPage.setWidth(comicPage.getWidth());
                currentPage.setHeight(comicPage.getHeight());
                currentPage.setNumber(pageCounter);
            }
        }

        if (localName.equalsIgnoreCase("scenes") || localName.equalsIgnoreCase("ss")) {

            inScenes = true;
            sceneCounter = 0;
        }

        // Outside a device only the flag is set; inside one, the scene takes its page id from
        // currentPage, so it must sit within a device page.
        if (localName.equalsIgnoreCase("scene") || localName.equalsIgnoreCase("s")) {

            inScene = true;
            if (inDevice) {
                sceneCounter++;
                currentScene = new SceneInfo();
                currentScene.setId(atts.getValue("id"));
                currentScene.setType(atts.getValue("type"));
                currentScene.setBackgroundColor(atts.getValue("backgroundColor"));
                currentScene.setBackgroundColorActive(atts.getValue("backgroundColorActive"));
                currentScene.setPageId(currentPage.getPageId());
                currentScene.setNumber(sceneCounter);

                float x = Float.parseFloat(atts.getValue("x"));
                float y = Float.parseFloat(atts.getValue("y"));
                float width = Float.parseFloat(atts.getValue("width"));
                float height = Float.parseFloat(atts.getValue("height"));

                // Converts origin and size into edges: x=10, y=20, width=100, height=50 give left
                // 10, top 20, right 110, bottom 70.
                RectF rectf = new RectF(x, y, x + width, y + height);
                currentScene.setFrame(rectf);
            }
        }


        if (localName.equalsIgnoreCase("shots") || localName.equalsIgnoreCase("shs")) {

            shotCounter = 0;

        }

        // Shots are built only inside a scene; the type attribute is kept as text and also parsed
        // as an int, so a missing or non-integer type throws NumberFormatException.
        if (localName.equalsIgnoreCase("shot") || localName.equalsIgnoreCase("sh")) {

            if (inScene) {
                shotCounter++;

                currentShot = new ShotInfo();

                currentShot.setId(atts.getValue("id"));
                currentShot.setType(atts.getValue("type"));
                currentShot.setTypeId(Integer.parseInt(atts.getValue("type")));
                currentShot.setNumber(shotCounter);

                float x = Float.parseFloat(atts.getValue("x"));
                float y = Float.parseFloat(atts.getValue("y"));
                float width = Float.parseFloat(atts.getValue("width"));
                float height = Float.parseFloat(atts.getValue("height"));

                RectF rectf = new RectF(x, y, x + width, y + height);
                currentShot.setFrame(rectf);
            }
        }

        // While this flag is set, page elements only set inPage and are not added as comic pages.
        if (localName.equalsIgnoreCase("localizations") || localName.equalsIgnoreCase("l")) {
            inLocalizations = true;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {

        if (localName.equalsIgnoreCase("cinematics") || localName.equalsIgnoreCase("cs")) {

            inCinematics = false;
        }

        if (inDevices && localName.equalsIgnoreCase("devices")) {

            inDevices = false;
        }

        // The device is added to the full list and its pages are stored under its type, so two
        // devices sharing a type leave only the later page list reachable through getDevice.
        if (inDevices && (localName.equalsIgnoreCase("device") || localName.equalsIgnoreCase("d"))) {

            inDevice = false;
            comicInfo.addDevice(currentDevice);
            comicInfo.putDevice(currentDevice.getType(), currentDevicePages);
        }

        if (localName.equalsIgnoreCase("pages") || localName.equalsIgnoreCase("ps")) {
            inPages = false;
        }


        if (localName.equalsIgnoreCase("page") || localName.equalsIgnoreCase("p")) {
            inPage = false;
            // Appending at the end tag keeps device pages in document order, which PageList relies
            // on for next and previous navigation.
            if (inDevice) {
                currentDevicePages.addPage(currentPage);
            }
        }

        if (localName.equalsIgnoreCase("scenes") || localName.equalsIgnoreCase("ss")) {
            inScenes = false;
        }

        if (localName.equalsIgnoreCase("scene") || localName.equalsIgnoreCase("s")) {
            inScene = false;
            // Only scenes inside a device are attached to the current page.
            if (inDevice) {
                currentPage.addScene(currentScene);
            }
        }

        if (localName.equalsIgnoreCase("shot") || localName.equalsIgnoreCase("sh")) {
            inShot = false;
            // Only shots inside a scene within a device are attached to the current scene.
            if (inDevice && inScene) {
                currentScene.addShot(currentShot);
            }
        }

        if (localName.equalsIgnoreCase("localizations") || localName.equalsIgnoreCase("l")) {
            inLocalizations = false;
        }
    }
}
