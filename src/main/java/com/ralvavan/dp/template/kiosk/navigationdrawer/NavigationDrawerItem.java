/*
 * Immutable value object for one drawer entry. equals and hashCode use the same three fields, so
 * items can be looked up by value in hashed collections.
 */
package com.ralvavan.dp.template.kiosk.navigationdrawer;

/**
 * An item of the navigation drawer: its title, its icon and the type of the section it opens
 * (70 store, 71 library, 72 web, 76 clippings). Two items with the same values are equal.
 */
public class NavigationDrawerItem {

    private final String title;
    private final int iconResId;
    private final int type;

    public NavigationDrawerItem(String title, int iconResId, int type) {
        this.title = title;
        this.iconResId = iconResId;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NavigationDrawerItem)) {
            return false;
        }
        NavigationDrawerItem other = (NavigationDrawerItem) o;
        // A null title equals only another null title; instanceof also makes a null argument
        // return false.
        return type == other.type && iconResId == other.iconResId
                && (title == null ? other.title == null : title.equals(other.title));
    }

    @Override
    public int hashCode() {
        // Combines the fields with the usual 31 multiplier and uses 0 for a null title. For
        // example, type 71, icon 2 and a null title give 31 * (31 * 71 + 2) = 31 * 2203 = 68293.
        return 31 * (31 * type + iconResId) + (title == null ? 0 : title.hashCode());
    }
}
