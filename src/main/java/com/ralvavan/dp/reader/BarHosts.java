/*
 * Two empty sub-interfaces that add nothing to GuidedNavigationController's host types;
 * ReaderActivity passes one ReaderBarsController as both.
 */
package com.ralvavan.dp.reader;

/**
 * The hosts of the guided navigation bars, as ReaderBarsController offers them to
 * GuidedNavigationController.
 */
public interface BarHosts {

    interface DetectorBarHost extends GuidedNavigationController.DetectorBarHost {
    }

    interface NavigationBarHost extends GuidedNavigationController.NavigationBarHost {
    }
}
