/*
 * Builds the reader's top bar as a horizontal row. It first collects views in one list: a back
 * button, the article label, then either the described items or a single More button. It then lays
 * them out with weights that depend on the layout mode. Each item code goes to the given view
 * provider first and then to the static createItemView, which SideToolbarBarOld also calls; codes
 * that neither knows are dropped. The bar's own buttons send requests as DispatchListenersManager
 * events or open popups. The drop-down popup exists only in the PHONE_DROPDOWN layout and is
 * dismissed when the bar is removed from its parent.
 */
package com.ralvavan.dp.reader.gui.menubar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralvavan.dp.reader.ReaderFlags;
import com.ralvavan.dp.reader.ReaderOptions;
import com.ralvavan.dp.reader.engine.ReaderQuitListener;
import com.ralvavan.dp.reader.glasspane.OnDebugRequest;
import com.ralvavan.dp.reader.glasspane.OnSearchRequest;
import com.ralvavan.dp.reader.glasspane.OnTocRequest;
import com.ralvavan.dp.reader.gui.BarView;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.model.ReaderSettings;
import com.ralvavan.dp.reader.widget.HelpPopup;
import com.ralvavan.dp.reader.widget.SettingsPopup;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.Pixels;

import net.grupovox.cbo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader's menu bar, at the top: a button back to the library, the current article's number, and the
 * items the document's description lists, by code. The view provider makes the views of the codes
 * it knows (bookmark, notes, reader settings …); the bar makes the table of contents, search, help
 * and debug buttons itself. On a phone the items share the width, or go to a drop-down list when there
 * are many.
 */
public class MenuBar extends BarView {

    /** Codes of the items the bar makes itself. */
    public static final int ITEM_TOC = 1;
    /**
     * These are matched against the same codes as the description's items, so a document lists a
     * code to get its button.
     */
    public static final int ITEM_SEARCH = 3;
    public static final int ITEM_HELP = 4;
    public static final int ITEM_DEBUG = 5;

    /**
     * PHONE_LAYOUT gives every button an equal share of the width. PHONE_DROPDOWN folds the items
     * behind one More button, and DEFAULT_LAYOUT gives each button its natural width.
     */
    public enum MenuLayout {
        DEFAULT_LAYOUT,
        PHONE_LAYOUT,
        PHONE_DROPDOWN
    }

    /**
     * Asked first for every code, so it can replace the bar's own button for the same code.
     */
    public interface MenuViewProvider {
        /**
         * @return the view of the item with that code, or null for a code it doesn't know
         */
        View createView(int id);
    }

    /**
     * Kept for its colour and height, which the drop-down list and createLayoutParams read after
     * construction.
     */
    private final MenuBarDescription description;
    private final TextView articleLabel;
    private View.OnTouchListener activityListener;
    /**
     * Null unless the layout is PHONE_DROPDOWN.
     */
    private PopupWindow dropDown;

    public MenuBar(Context context, MenuLayout menuLayout, MenuBarDescription description, MenuViewProvider viewProvider,
                   final ReaderQuitListener quitListener, boolean rightToLeft) {
        super(context);
        this.description = description;
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(description.getBackgroundColor());

        // Views are collected in reading order first, so the whole row can be reversed for
        // right-to-left before any view is added.
        List<View> views = new ArrayList<View>();

        Button back = createButton(context, R.string.afdpreader_menubar_back);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // quitListener is used without a null check, so it must be given.
                quitListener.onQuitCurrentReaderRequest();
            }
        });
        views.add(back);

        articleLabel = new TextView(context);
        articleLabel.setTextColor(Color.WHITE);
        articleLabel.setGravity(Gravity.CENTER);
        articleLabel.setSingleLine(true);
        views.add(articleLabel);

        List<View> items = new ArrayList<View>();
        for (int id : description.getItems()) {
            // A null provider is allowed; every code then goes straight to createItemView.
            View item = viewProvider != null ? viewProvider.createView(id) : null;
            if (item == null) {
                // Settings are passed as null, so the settings code yields null here and shows
                // only when the provider makes it.
                item = createItemView(context, id, null);
            }
            if (item != null) {
                items.add(item);
            }
        }

        // In the drop-down layout the items go into the popup's list, and only the More button
        // joins the row.
        if (menuLayout == MenuLayout.PHONE_DROPDOWN) {
            views.add(createDropDownButton(context, items));
        } else {
            views.addAll(items);
        }

        // Reversal covers the back button, the label and the items together: back, label, A, B
        // becomes B, A, label, back.
        if (rightToLeft) {
            java.util.Collections.reverse(views);
        }
        for (View view : views) {
            LinearLayout.LayoutParams params;
            if (view == articleLabel) {
                // the label takes the room the buttons leave
                params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            } else if (menuLayout == MenuLayout.PHONE_LAYOUT) {
                // In the phone layout every button and the label have weight 1 and zero width.
                // With back, the label and three items, each of the five views gets a fifth of the
                // width.
                params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            } else {
                // In the default and drop-down layouts the buttons keep their natural width, and
                // the label, with weight 1, takes the rest.
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            addView(view, params);
        }
    }

    /**
     * @return the button of an item the bar makes itself (table of contents, search, help, debug
     * when its panel can open, and the reader settings when they are given), or null for another code
     */
    public static View createItemView(final Context context, int id, final ReaderSettings settings) {
        final Button button;
        switch (id) {
            // This code gives the reader settings button; with no settings it yields null, so the
            // caller drops it.
            case MenuBarDescription.ITEM_GUIDED_NAVIGATION:
                if (settings == null) {
                    return null;
                }
                button = createButton(context, R.string.afdpreader_menubar_settings);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new popup is made on each tap and given the tapped button to show
                        // against.
                        new SettingsPopup(context, settings).show(v);
                    }
                });
                return button;
            case ITEM_TOC:
                button = createButton(context, R.string.afdpreader_menubar_toc);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The bar holds no reference to the contents panel. The tap is handed to
                        // DispatchListenersManager as an OnTocRequest event, whose dispatch calls
                        // toggleToc on each listener it is given.
                        DispatchListenersManager.getInstance().perform(new DispatchEvent<OnTocRequest>(OnTocRequest.class) {
                            @Override
                            public void dispatch(OnTocRequest listener) {
                                listener.toggleToc();
                            }
                        });
                    }
                });
                return button;
            case ITEM_SEARCH:
                button = createButton(context, R.string.afdpreader_menubar_search);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The search tap works the same way, through an OnSearchRequest event that
                        // calls toggleSearch.
                        DispatchListenersManager.getInstance().perform(new DispatchEvent<OnSearchRequest>(OnSearchRequest.class) {
                            @Override
                            public void dispatch(OnSearchRequest listener) {
                                listener.toggleSearch();
                            }
                        });
                    }
                });
                return button;
            case ITEM_HELP:
                button = createButton(context, R.string.afdpreader_menubar_help);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HelpPopup help = new HelpPopup(context);
                        // The help image is read from ReaderOptions at tap time, so a later change
                        // to the option is picked up.
                        help.setHelpImageResource(ReaderOptions.getInstance().getHelpOption());
                        help.show(v);
                    }
                });
                return button;
            case ITEM_DEBUG:
                // the debug panel exists only in the engine's test mode (ReaderBarsController)
                if (!ReaderFlags.debugEnabled) {
                    return null;
                }
                button = createButton(context, R.string.afdpreader_menubar_debug);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The debug tap likewise goes through an OnDebugRequest event that calls
                        // toggleDebug.
                        DispatchListenersManager.getInstance().perform(new DispatchEvent<OnDebugRequest>(OnDebugRequest.class) {
                            @Override
                            public void dispatch(OnDebugRequest listener) {
                                listener.toggleDebug();
                            }
                        });
                    }
                });
                return button;
            default:
                return null;
        }
    }

    /**
     * Every text button shares this look: a white label on a transparent background, so the bar's
     * colour shows through.
     */
    private static Button createButton(Context context, int label) {
        Button button = new Button(context);
        button.setText(label);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.TRANSPARENT);
        return button;
    }

    /**
     * Builds the popup list once, at construction. The item views are added to it and never to the
     * bar itself.
     */
    private View createDropDownButton(final Context context, List<View> items) {
        final LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(description.getBackgroundColor());
        for (View item : items) {
            // Each row is as tall as the bar: the description's height in dips, converted to
            // pixels.
            list.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    Pixels.convertDipsToPixels(context, description.getHeight())));
        }
        // The popup has a fixed width of 200 dips, and its height follows the rows.
        dropDown = new PopupWindow(list, Pixels.convertDipsToPixels(context, 200), ViewGroup.LayoutParams.WRAP_CONTENT);
        // PopupWindow relies on a background drawable to close on an outside touch, which is why a
        // transparent one is set.
        dropDown.setOutsideTouchable(true);
        dropDown.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button more = createButton(context, R.string.afdpreader_menubar_more);
        more.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The More button toggles the list: a second tap closes it.
                if (dropDown.isShowing()) {
                    dropDown.dismiss();
                } else {
                    dropDown.showAsDropDown(v);
                }
            }
        });
        return more;
    }

    /**
     * @return params that put the bar at the top of the reader's frame, at the height of its
     * description
     */
    public FrameLayout.LayoutParams createLayoutParams() {
        // The height converts the description's dips to pixels; for example, 48 dips at density 2
        // gives 96 pixels.
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Pixels.convertDipsToPixels(getContext(), description.getHeight()), Gravity.TOP);
    }

    /**
     * Shows the number of the article the reader is at.
     */
    public void isAtArticle(int index) {
        // index is zero-based and the label shows it plus one, so index 0 reads as article 1.
        articleLabel.setText(getResources().getString(R.string.afdpreader_menubar_article, index + 1));
    }

    /**
     * The listener hears every touch on the bar (the bar's own handling goes on).
     */
    public void setOnActivityListener(View.OnTouchListener listener) {
        activityListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (activityListener != null) {
            // The listener's return value is ignored, so it cannot consume the touch.
            activityListener.onTouch(this, event);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void removeFromParentView() {
        // The open popup is dismissed first, so it does not stay on screen once the bar has left.
        if (dropDown != null && dropDown.isShowing()) {
            dropDown.dismiss();
        }
        super.removeFromParentView();
    }
}
