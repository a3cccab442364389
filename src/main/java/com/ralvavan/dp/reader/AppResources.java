/*
 * Gives each resource the reader's classes need a constant of the same name, copied from the
 * generated R class of net.grupovox.cbo and grouped into nested holders by resource type. Callers
 * write a form such as AppResources.IdResources.note_title in place of the R field. Each field
 * copies the R value, so renaming or deleting one of these resources in the application breaks the
 * build here. A new resource the reader needs is added as one more field in the holder of its
 * type, named exactly as the resource.
 */
package com.ralvavan.dp.reader;

import net.grupovox.cbo.R;

/**
 * The reader's resource ids, grouped by kind, under the names the reader's classes use.
 */
public class AppResources {

	/**
	 * View and menu ids from the reader's layouts and menus; findViewById with one of them on a
	 * view tree that lacks it returns null instead of failing.
	 */
	public static class IdResources {
		public static final int annotations_fragment_container = R.id.annotations_fragment_container;
		public static final int note_title = R.id.note_title;
		public static final int note_text = R.id.note_text;
		public static final int action_create = R.id.action_create;
		public static final int action_delete = R.id.action_delete;
		public static final int afdpreaderengine_annotations_item_view_preview = R.id.afdpreaderengine_annotations_item_view_preview;
		public static final int afdpreaderengine_annotations_item_view_preview_left = R.id.afdpreaderengine_annotations_item_view_preview_left;
		public static final int afdpreaderengine_annotations_item_view_text = R.id.afdpreaderengine_annotations_item_view_text;
		public static final int afdpreaderengine_annotations_item_view_note = R.id.afdpreaderengine_annotations_item_view_note;
		public static final int afdpreaderengine_annotations_item_view_page_text = R.id.afdpreaderengine_annotations_item_view_page_text;
		/**
		 * The capital L belongs to the resource name itself; R's field is generated from the id as
		 * declared, so the reference must match it letter for letter.
		 */
		public static final int afdpreaderengine_annotations_item_view_note_Layout = R.id.afdpreaderengine_annotations_item_view_note_Layout;
		public static final int afdpreaderengine_annotations_item_view_delete = R.id.afdpreaderengine_annotations_item_view_delete;
		public static final int button_create_note = R.id.button_create_note;
		public static final int button_show_notes = R.id.button_show_notes;
		public static final int button_show_notes_container = R.id.button_show_notes_container;
		public static final int button_bookmark = R.id.button_bookmark;
		public static final int notes_counter = R.id.notes_counter;
		public static final int rlayout = R.id.rlayout;
		public static final int afdpreaderContentModeDefaultButton = R.id.afdpreaderContentModeDefaultButton;
		public static final int afdpreaderFillButton = R.id.afdpreaderFillButton;
		public static final int afdpreaderFitButton = R.id.afdpreaderFitButton;
		public static final int afdpreaderSmartFitCenterButton = R.id.afdpreaderSmartFitCenterButton;
		public static final int afdpreaderSmartFitButton = R.id.afdpreaderSmartFitButton;
		public static final int afdpreaderSnapTextView = R.id.afdpreaderSnapTextView;
		public static final int afdpreaderSnapOnOff = R.id.afdpreaderSnapOnOff;
		public static final int afdpreaderZoomMaxSeek = R.id.afdpreaderZoomMaxSeek;
		public static final int afdpreaderShowReadMenuOnOff = R.id.afdpreaderShowReadMenuOnOff;
	}

	/**
	 * Layout ids, each passed as is to a LayoutInflater or to setContentView.
	 */
	public static class LayoutResources {
		public static final int afdpreader_activity_notes = R.layout.afdpreader_activity_notes;
		public static final int afdpreader_fragment_annotation_details = R.layout.afdpreader_fragment_annotation_details;
		public static final int fragment_annotation = R.layout.fragment_annotation;
		public static final int afdpreader_layout_notes_item = R.layout.afdpreader_layout_notes_item;
		public static final int afdpreader_annotations_item_view = R.layout.afdpreader_annotations_item_view;
		public static final int afdpreader_bookmarks_item_view = R.layout.afdpreader_bookmarks_item_view;
		public static final int afdpreader_highlight_menu = R.layout.afdpreader_highlight_menu;
		public static final int afdpreader_settings_layout = R.layout.afdpreader_settings_layout;
	}

	/**
	 * Menu resource ids, inflated through a MenuInflater into an options menu or an action mode
	 * menu.
	 */
	public static class MenuResources {
		public static final int menu_annotation_details = R.menu.menu_annotation_details;
		public static final int menu_annotations = R.menu.menu_annotations;
		public static final int context_menu_annotations_multiselection = R.menu.context_menu_annotations_multiselection;
	}

	/**
	 * String ids only; the text is read through a Context's getString when it is shown, in the
	 * user's language.
	 */
	public static class StringResources {
		public static final int afdpreader_bookmark_this_page = R.string.afdpreader_bookmark_this_page;
		public static final int afdpreader_unbookmark_this_page = R.string.afdpreader_unbookmark_this_page;
		public static final int afdpreader_list_of_notes = R.string.afdpreader_list_of_notes;
		public static final int afdpreader_reader = R.string.afdpreader_reader;
		public static final int afdpreadermodel_menubar_label_page = R.string.afdpreadermodel_menubar_label_page;
		public static final int note_added = R.string.note_added;
		public static final int note_deleted = R.string.note_deleted;
		public static final int afdpreaderengine_annotation_note = R.string.afdpreaderengine_annotation_note;
	}

	/**
	 * Animators for the platform's FragmentTransaction.
	 */
	public static class AnimResources {
		/**
		 * These come from res/animator, the property-animator kind, unlike AnimationResources'
		 * entries from res/anim; the two kinds are not interchangeable when loaded.
		 */
		public static final int fragment_slide_left_enter = R.animator.fragment_slide_left_enter;
		public static final int fragment_slide_left_exit = R.animator.fragment_slide_left_exit;
		public static final int fragment_slide_right_enter = R.animator.fragment_slide_right_enter;
		public static final int fragment_slide_right_exit = R.animator.fragment_slide_right_exit;
	}

	/**
	 * Drawable ids, resolved through the resources when a view's image or background is set; the
	 * popup arrows and edges form one group, the stack bar and reflow images others.
	 */
	public static class DrawableResources {
		public static final int afdpreader_background_progress_bar = R.drawable.afdpreader_background_progress_bar;
		public static final int afdpreader_progressbar = R.drawable.afdpreader_progressbar;
		public static final int afdpreader_paged_indicator = R.drawable.afdpreader_paged_indicator;
		public static final int afdpreader_reflow_button = R.drawable.afdpreader_reflow_button;
		public static final int afdpreader_reflow_open_browser_bar = R.drawable.afdpreader_reflow_open_browser_bar;
		public static final int afdpreader_reflow_close_browser_bar = R.drawable.afdpreader_reflow_close_browser_bar;
		public static final int afdpreader_simple_help = R.drawable.afdpreader_simple_help;
		public static final int afdpreader_stackbar_indicator = R.drawable.afdpreader_stackbar_indicator;
		public static final int afdpreader_stackbar_indicator_arrow = R.drawable.afdpreader_stackbar_indicator_arrow;
		public static final int afdpreader_stackbar_indicator_arrow_line = R.drawable.afdpreader_stackbar_indicator_arrow_line;
		public static final int afdpreader_stackbar_increase_size = R.drawable.afdpreader_stackbar_increase_size;
		public static final int afdpreader_stackbar_decrease_size = R.drawable.afdpreader_stackbar_decrease_size;
		public static final int popup_arrow_top = R.drawable.popup_arrow_top;
		public static final int popup_arrow_bottom = R.drawable.popup_arrow_bottom;
		public static final int popup_arrow_left = R.drawable.popup_arrow_left;
		public static final int popup_arrow_right = R.drawable.popup_arrow_right;
		public static final int popup_edges = R.drawable.popup_edges;
	}

	/**
	 * View animations.
	 */
	public static class AnimationResources {
		/**
		 * From res/anim, loaded with AnimationUtils.loadAnimation and run on a View, not on a
		 * fragment transaction.
		 */
		public static final int afdpof_text_enter = R.anim.afdpof_text_enter;
		public static final int afdpof_text_exit = R.anim.afdpof_text_exit;
	}
}
