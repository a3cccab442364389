/*
 * Keeps device pages in insertion order and navigates by page id: lookups compare ids ignoring
 * case, and next or previous return the neighbour by position, or null at either end or for an
 * unknown id.
 */
package com.ralvavan.comics;

import java.util.Vector;

public class PageList {

    private Vector<DevicePage> pages = new Vector<DevicePage>();

    public void addPage(DevicePage devicePage) {
        pages.add(devicePage);
    }

    public DevicePage findPageByName(String pageId) {
        DevicePage devicePage = null;

        // The loop does not stop at a match, so the last page with an equal id wins; a stored page
        // with a null id makes equalsIgnoreCase throw.
        for (DevicePage page : pages) {
            if (page.getPageId().equalsIgnoreCase(pageId)) {
                devicePage = page;
            }
        }
        return devicePage;
    }

    public DevicePage getFirstPage() {
        if (pages.size() > 0) {
            return pages.firstElement();
        } else {
            return null;
        }
    }

    public DevicePage getNextPage(String pageId) {
        DevicePage devicePage = null;
        DevicePage currentDevicePage = findPageByName(pageId);
        if (currentDevicePage != null) {
            // With pages A, B, C, asking for "b" finds B at index 1 and returns C; asking for "c"
            // gives index 3, which is not below the size 3, so null is returned.
            int nextPageIndex = pages.indexOf(currentDevicePage) + 1;
            if (nextPageIndex < pages.size()) {
                devicePage = pages.elementAt(nextPageIndex);
            }
        }
        return devicePage;
    }

    public DevicePage getPreviousPage(String pageId) {
        DevicePage devicePage = null;
        DevicePage currentDevicePage = findPageByName(pageId);
        if (currentDevicePage != null) {
            int nextPageIndex = pages.indexOf(currentDevicePage) - 1;
            if (nextPageIndex >= 0) {
                devicePage = pages.elementAt(nextPageIndex);
            }
        }
        return devicePage;
    }

}
