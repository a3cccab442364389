/*
 * Stores a page location as three ints plus a flag. getLocation writes them as "a/b/c", and
 * setLocation parses that form back, putting 0 for any part that is missing or not a number. The
 * sectionEnabled flag isn't part of that string, so it doesn't survive a round-trip through
 * getLocation/setLocation. compareTo orders page locations by section, then spread, then page, and
 * passes any other kind of location to the superclass.
 */
package com.ralvavan.dp.reader.model.locations;

/**
 * A page of the document as "section/spread/page": the article (or, while sections are enabled,
 * the section of the document's section list), the page in it, and the page inside that spread.
 */
public class PagePositionLocation extends ReaderLocation {
    private static final long serialVersionUID = 1L;

    private int numSection;
    private int numSpread;
    private int numPage;
    private boolean sectionEnabled = true;

    /**
     * Leaves all three numbers at 0 and sectionEnabled true; setLocation can fill the numbers
     * afterwards.
     */
    public PagePositionLocation() {
    }

    /**
     * Doesn't touch sectionEnabled, which stays true until changed.
     */
    public PagePositionLocation(int numSection, int numSpread, int numPage) {
        this.numSection = numSection;
        this.numSpread = numSpread;
        this.numPage = numPage;
    }

    @Override
    public int getLocationType() {
        return LOCATION_TYPE_PAGE;
    }

    public int getNumSection() {
        return numSection;
    }

    public int getNumSpread() {
        return numSpread;
    }

    public int getNumPage() {
        return numPage;
    }

    public void setNumPage(int numPage) {
        this.numPage = numPage;
    }

    /**
     * Sets whether the first number is a section of the section list (true, the default) or
     * already an article index.
     */
    public void isSectionEnabled(boolean sectionEnabled) {
        this.sectionEnabled = sectionEnabled;
    }

    public boolean isSectionEnabled() {
        return sectionEnabled;
    }

    public String getPath() {
        return numSection + "/" + numSpread + "/" + numPage;
    }

    @Override
    public String getLocation() {
        return getPath();
    }

    /**
     * Reads "section/spread/page"; missing or non-numeric parts are 0.
     */
    @Override
    public void setLocation(String location) {
        // Examples: "2/5" gives 2, 5, 0; "a/3/x" gives 0, 3, 0; "" splits to one empty part, which
        // fails to parse and gives 0. Parts after the third are ignored.
        String[] parts = location == null ? new String[0] : location.split("/");
        numSection = parsePart(parts, 0);
        numSpread = parsePart(parts, 1);
        numPage = parsePart(parts, 2);
    }

    private static int parsePart(String[] parts, int index) {
        if (index < parts.length) {
            try {
                // trim lets " 4 " parse as 4; a part that still isn't an int, including one too
                // large for int, falls to 0.
                return Integer.parseInt(parts[index].trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Compares with < instead of subtracting, so extreme values such as Integer.MIN_VALUE can't
     * overflow the sign. Example: 1/2/0 sorts before 1/3/0, and both sort before 2/0/0.
     */
    @Override
    public int compareTo(ReaderLocation another) {
        if (another instanceof PagePositionLocation) {
            PagePositionLocation other = (PagePositionLocation) another;
            if (numSection != other.numSection) {
                return numSection < other.numSection ? -1 : 1;
            }
            if (numSpread != other.numSpread) {
                return numSpread < other.numSpread ? -1 : 1;
            }
            if (numPage != other.numPage) {
                return numPage < other.numPage ? -1 : 1;
            }
            return 0;
        }
        return super.compareTo(another);
    }
}
