/*
 * Lists the kinds of statistics events and gives each one a fixed label through toString. The
 * operations send these labels, not the constant names, as actions, names or parts of stats
 * strings. Renaming a label therefore changes the reported data, while renaming a constant does
 * not.
 */
package com.ralvavan.stats;

public enum StatEventType
{
    /**
     * All eight kiosk types have their own branches in the Google Analytics operation and five
     * have branches in the ATXiti one; most other types reach those operations only through the
     * stats-info fallback.
     */
    KIOSKBUYCOMPLETED, KIOSKBUYCANCELED, 
    KIOSKREADISSUE, KIOSKLAUNCHAPP, KIOSKDOWNLOADISSUE, KIOSKREMOVEISSUE, 
    KIOSKUSERLOGIN, KIOSKUSERLOGOUT,

    /** Value for generic page reading event */
    READ, 
    /** Value for video read event */
    VIDEO, 
    /** Value for view link event */
    LINK, 
    /** Value for view audio event */
    PODCAST, 
    /** Value for journal read start event */
    STARTSESSION, 
    /** Value for journal read stop event */
    STOPSESSION, 
    ACTION,
    
    IMAGEFULLSCREEN,
    
    SLIDESHOWFULLSCREEN,
    
    SLIDESHOWSCROLL, 
    
    /**
     * READ and SUBLAYOUT are the two types that the Google, Flurry and ATXiti operations report by
     * page name.
     */
    KARAOKE, COMIC, GUIDEDREADING, SUBLAYOUT, DRAGACTION,

    /** Value for Note creation */
    ADDNOTE, 
    /** Value for Note removal */
    REMOVENOTE,

    /** Value for Bookmarks adding */
    ADDBOOKMARK,
    /** Value for Bookmarks removal */
    REMOVEBOOKMARK,
    /** Show notes and bookmark list */
    SHOWNOTESANDBOOKMARKS,
    /** Show Help */
    SHOWHELP,
    /** Show Settings */
    SHOWSETTIGNS,
    /** Search in content */
    SEARCHINCONTENT,
    /** Summary access */
    GOTOSUMMARY,
    /** All page access */
    SHOWALLPAGES,
    /** Show TOC */
    SHOWTOC,

    /** Page view */
    CONTENT_VIEW;
    
    
    /**
     * Every constant has a case, so "unknownEvent" is returned only for a constant added without
     * one; valueOf works on constant names, so a label such as "readPage" cannot be turned back
     * into READ with it.
     */
    @Override
    public String toString()
    {
        String result = "unknownEvent";

        switch (this)
        {
            case READ:
                result = "readPage";
                break;
            case VIDEO:
                result = "watchVideo";
                break;
            case LINK:
                result = "openLink";
                break;
            case PODCAST:
                result = "listenAudio";
                break;
            case STARTSESSION:
                result = "startReading";
                break;
            case STOPSESSION:
                result = "stopReading";
                break;
            case ACTION:
                result = "action";
                break;
            case IMAGEFULLSCREEN:
                result = "imageFullscreen";
                break;
            case SLIDESHOWFULLSCREEN:
                result = "slideshowFullscreen";
                break;
            case SLIDESHOWSCROLL:
                result = "slideshowScroll";
                break;
            case KARAOKE:
                result = "playReadAloud";
                break;
            case COMIC:
                result = "readComic";
                break;
            case GUIDEDREADING:
                result = "launchGuidedReading";
                break;
            case SUBLAYOUT:
                result = "displaySubLayout";
                break;
            case DRAGACTION:
                result = "dragObject";
                break;
            case ADDNOTE:
                result = "addNote";
                break;
            case REMOVENOTE:
                result = "removeNote";
                break;
                
                
            case ADDBOOKMARK:
                result = "addBookmark";
                break;
            case REMOVEBOOKMARK:
                result = "removeBookmark";
                break;
            case SHOWHELP:
                result = "showHelp";
                break;
            case SHOWSETTIGNS:
                result = "showSettings";
                break;
            case SHOWNOTESANDBOOKMARKS:
                result = "showNotesAndBookmarks";
                break;
            case SEARCHINCONTENT:
                result = "searchInContent";
                break;
            case GOTOSUMMARY:
                result = "goToSummary";
                break;
            case SHOWALLPAGES:
                result = "showAllPages";
                break;
            case SHOWTOC:
                result = "showTOC";
                break;
            case KIOSKUSERLOGIN:
                result = "login";
                break;
            case KIOSKUSERLOGOUT:
                result = "logout";
                break;

            // Kiosk labels are short words such as "buy" and "read"; they become the MAT event
            // name when no page name exists and the second value of the Google kiosk events.
            case KIOSKBUYCOMPLETED:
                result = "buy";
                break;
            case KIOSKBUYCANCELED:
                result = "cancelBuy";
                break;
            case KIOSKREADISSUE:
                result = "read";
                break;
            case KIOSKDOWNLOADISSUE:
                result = "download";
                break;
            case KIOSKREMOVEISSUE:
                result = "remove";
                break;
            case KIOSKLAUNCHAPP:
                result = "launchApp";
                break;
            // This label keeps an underscore, unlike the camelCase labels above.
            case CONTENT_VIEW:
                result = "content_view";
                break;
            default:
                break;

        }
        
        return result;
    }
    
}
