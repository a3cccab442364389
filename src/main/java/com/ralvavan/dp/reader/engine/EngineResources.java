/*
 * Copies the generated R ids that the reader engine and its layout elements use into nested
 * holders, one per resource type, so engine code can name an EngineResources field where it would
 * otherwise name R. The holders come in two naming styles: capitalised ones such as DrawableIds
 * and StringResources, and lower-case drawable, id, layout and string, which read at a call site
 * like R's own nested classes. Strings, drawables and view ids are each split across two holders,
 * with no name in both. A call site must therefore name the right holder, and moving a field
 * between holders breaks its users at compile time.
 */
package com.ralvavan.dp.reader.engine;

import net.grupovox.cbo.R;

/**
 * The application resources the reader engine and its elements use, by kind.
 */
public final class EngineResources {

    /**
     * Animations.
     */
    public static final class AnimIds {
        /**
         * Both come from res/anim, the view-animation kind, so they suit calls such as
         * overridePendingTransition rather than property animators.
         */
        public static final int afdpreader_none = R.anim.afdpreader_none;
        public static final int afdpreader_slide_bottom_to_top = R.anim.afdpreader_slide_bottom_to_top;
    }

    /**
     * Colours.
     */
    public static final class Colors {
        /**
         * A colour resource id, not a colour value: it has to be resolved through the resources
         * before it is set on a view or paint.
         */
        public static final int afdpreaderengine_cameracapture_button_panel_color = R.color.afdpreaderengine_cameracapture_button_panel_color;
    }

    /**
     * Drawables.
     */
    public static final class DrawableIds {
        /**
         * Drawable ids used by the camera capture, image comparator, map, simple draw and other
         * elements; deleting any of these drawables from the application fails the build here, not
         * at run time.
         */
        public static final int afau_cameracapture_capture_button = R.drawable.afau_cameracapture_capture_button;
        public static final int afau_cameracapture_gallery_button = R.drawable.afau_cameracapture_gallery_button;
        public static final int afau_cameracapture_switch_button = R.drawable.afau_cameracapture_switch_button;
        public static final int afdpreader_default_cover = R.drawable.afdpreader_default_cover;
        public static final int afdpreaderengine_background_waiting = R.drawable.afdpreaderengine_background_waiting;
        public static final int afdpreaderengine_down_arrow = R.drawable.afdpreaderengine_down_arrow;
        public static final int afdpreaderengine_ic_fullscreen = R.drawable.afdpreaderengine_ic_fullscreen;
        public static final int afdpreaderengine_imagecomparator_after = R.drawable.afdpreaderengine_imagecomparator_after;
        public static final int afdpreaderengine_imagecomparator_before = R.drawable.afdpreaderengine_imagecomparator_before;
        public static final int afdpreaderengine_imagecomparator_listbg = R.drawable.afdpreaderengine_imagecomparator_listbg;
        public static final int afdpreaderengine_info_window_bubble = R.drawable.afdpreaderengine_info_window_bubble;
        public static final int afdpreaderengine_left_arrow = R.drawable.afdpreaderengine_left_arrow;
        public static final int afdpreaderengine_map_error = R.drawable.afdpreaderengine_map_error;
        public static final int afdpreaderengine_map_fullscreen_btn = R.drawable.afdpreaderengine_map_fullscreen_btn;
        public static final int afdpreaderengine_marker_green = R.drawable.afdpreaderengine_marker_green;
        public static final int afdpreaderengine_marker_purple = R.drawable.afdpreaderengine_marker_purple;
        public static final int afdpreaderengine_marker_red = R.drawable.afdpreaderengine_marker_red;
        public static final int afdpreaderengine_no_connection = R.drawable.afdpreaderengine_no_connection;
        public static final int afdpreaderengine_right_arrow = R.drawable.afdpreaderengine_right_arrow;
        public static final int afdpreaderengine_simpledraw_brush = R.drawable.afdpreaderengine_simpledraw_brush;
        public static final int afdpreaderengine_simpledraw_cellshadow = R.drawable.afdpreaderengine_simpledraw_cellshadow;
        public static final int afdpreaderengine_simpledraw_showmodel = R.drawable.afdpreaderengine_simpledraw_showmodel;
        public static final int afdpreaderengine_up_arrow = R.drawable.afdpreaderengine_up_arrow;
        public static final int afdpreaderengine_video_problem = R.drawable.afdpreaderengine_video_problem;
    }

    /**
     * View ids.
     */
    public static final class Ids {
        /**
         * A single view id; a lookup with it returns null on a view tree that does not contain it.
         */
        public static final int afdpreaderengine_cameracapture_gallerycamera_button = R.id.afdpreaderengine_cameracapture_gallerycamera_button;
    }

    /**
     * Texts.
     */
    public static final class StringResources {
        /**
         * Resolved with Context.getString when shown; the ints themselves carry no text.
         */
        public static final int afau_device_compatibility_error = R.string.afau_device_compatibility_error;
        public static final int afdpreaderengine_dialog_btn_close = R.string.afdpreaderengine_dialog_btn_close;
        public static final int afdpreaderengine_dialog_title_error = R.string.afdpreaderengine_dialog_title_error;
        public static final int afdpreaderengine_error_mailapp_notfound = R.string.afdpreaderengine_error_mailapp_notfound;
        public static final int afdpreaderengine_fatal_error_cant_find_reader = R.string.afdpreaderengine_fatal_error_cant_find_reader;
        public static final int afdpreaderengine_ledraw_error = R.string.afdpreaderengine_ledraw_error;
        public static final int afdpreaderengine_ledraw_saving = R.string.afdpreaderengine_ledraw_saving;
        public static final int afdpreaderengine_ledraw_wait = R.string.afdpreaderengine_ledraw_wait;
        public static final int afdpreaderengine_lekaraoke_error = R.string.afdpreaderengine_lekaraoke_error;
        /**
         * Like every field here it holds only a resource id; the string it names is read through
         * the resources at run time.
         */
        public static final int afdpreaderengine_lemap_amazon_map_api_key = R.string.afdpreaderengine_lemap_amazon_map_api_key;
        public static final int afdpreaderengine_lemap_btn_geolocalisation_waiting = R.string.afdpreaderengine_lemap_btn_geolocalisation_waiting;
        /**
         * Field names copy the resource names letter for letter, spelling included, because R's
         * fields are generated from them.
         */
        public static final int afdpreaderengine_lemap_btn_geolocalitaion_ok = R.string.afdpreaderengine_lemap_btn_geolocalitaion_ok;
        public static final int afdpreaderengine_lemap_btn_go_to_origine = R.string.afdpreaderengine_lemap_btn_go_to_origine;
        public static final int afdpreaderengine_lemap_btn_maptype_hybrid = R.string.afdpreaderengine_lemap_btn_maptype_hybrid;
        public static final int afdpreaderengine_lemap_btn_maptype_satellite = R.string.afdpreaderengine_lemap_btn_maptype_satellite;
        public static final int afdpreaderengine_lemap_btn_maptype_standard = R.string.afdpreaderengine_lemap_btn_maptype_standard;
        public static final int afdpreaderengine_lemap_btn_maptype_terrain = R.string.afdpreaderengine_lemap_btn_maptype_terrain;
        public static final int afdpreaderengine_lemap_map_error_text_view = R.string.afdpreaderengine_lemap_map_error_text_view;
        public static final int afdpreaderengine_lemap_text_view_full_screen = R.string.afdpreaderengine_lemap_text_view_full_screen;
        public static final int afdpreaderengine_name_request = R.string.afdpreaderengine_name_request;
        public static final int afdpreaderengine_scores = R.string.afdpreaderengine_scores;
        public static final int afdpreaderengine_send_email = R.string.afdpreaderengine_send_email;
    }

    /**
     * Drawables of the popups.
     */
    public static final class drawable {
        /**
         * The one popup drawable sits in this lower-case holder, apart from DrawableIds, and code
         * reaches it only as EngineResources.drawable.
         */
        public static final int afdpreaderengine_popup_background = R.drawable.afdpreaderengine_popup_background;
    }

    /**
     * View ids of the search row.
     */
    public static final class id {
        /**
         * View ids of the search row; findViewById with them returns null on a view that does not
         * contain them.
         */
        public static final int afdpreaderengine_search_item_view_preview = R.id.afdpreaderengine_search_item_view_preview;
        public static final int afdpreaderengine_search_item_view_text = R.id.afdpreaderengine_search_item_view_text;
        public static final int afdpreaderengine_search_item_view_title_text = R.id.afdpreaderengine_search_item_view_title_text;
    }

    /**
     * Layouts.
     */
    public static final class layout {
        /**
         * Layout ids, each passed as is to a LayoutInflater.
         */
        public static final int afdpreaderengine_quizzelement_popup_item = R.layout.afdpreaderengine_quizzelement_popup_item;
        public static final int afdpreaderengine_search_item_view = R.layout.afdpreaderengine_search_item_view;
        public static final int afdpreaderengine_webview = R.layout.afdpreaderengine_webview;
    }

    /**
     * Texts of the sound and quiz elements.
     */
    public static final class string {
        /**
         * More string ids, kept apart from StringResources but resolved the same way with
         * getString; no name here repeats one there.
         */
        public static final int afdpreaderengine_cant_read_file = R.string.afdpreaderengine_cant_read_file;
        public static final int afdpreaderengine_lequizz_check_correctanswers = R.string.afdpreaderengine_lequizz_check_correctanswers;
        public static final int afdpreaderengine_lequizz_check_incorrectanswers = R.string.afdpreaderengine_lequizz_check_incorrectanswers;
        public static final int afdpreaderengine_lequizz_check_percentresult = R.string.afdpreaderengine_lequizz_check_percentresult;
    }
}
