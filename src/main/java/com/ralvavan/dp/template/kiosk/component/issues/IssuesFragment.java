/*
 * Shows one kiosk section, the store or the library, as an IssuesLayout inside a FrameLayout, and
 * swaps a loading spinner for that content once issues arrive. The section, selected issue,
 * display mode and spinner flag come from the fragment arguments through restoreState. The
 * AllIssuesController from getInstance supplies the issue lists and carries out read, download,
 * buy, cancel and delete, and calls back into onIssuesUpdated, onLockUserInterface and
 * showInfoDialog. Taps on an issue reach onIssueClicked, which picks an action from the state of
 * the preview and content sources, while a static cache hands out state-tinted drawables keyed by
 * resource id.
 */
package com.ralvavan.dp.template.kiosk.component.issues;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskwidgets.issues.IssueController;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;
import com.ralvavan.dp.kioskwidgets.utils.TouchLocker;
import com.ralvavan.dp.template.kiosk.controller.AllIssuesController;
import com.ralvavan.dp.template.kiosk.manager.IssueGridClickHandler;
import com.ralvavan.dp.template.kiosk.activities.KioskMainTabActivity;
import com.ralvavan.dp.template.kiosk.support.KioskStatsTracker;
import com.ralvavan.dp.template.kiosk.support.StateDrawables;
import com.ralvavan.dp.template.kiosk.ui.IssueView;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.ColorUtils;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.ViewUtils;

import java.util.HashMap;
import java.util.List;

import net.grupovox.cbo.R;

/**
 * Custom fragment to display a list of issues
 */
public class IssuesFragment extends Fragment implements IssueController.IssueControllerListener, KioskDialogListener, IssueView.IssueViewListener {

    /**
     * Argument keys read by restoreState and the read helpers; values stored under other keys are
     * ignored and the defaults apply.
     */
    private static final String SELECTED_ISSUE_ARG = "issue_id";
    private static final String DISPLAY_MODE_ARG = "display_mode";
    private static final String SECTION_TYPE_ARG = "section_type";
    private static final String FORCE_SPINNER = "force_spinner";

    /**
     * DrawablesCache
     */
    public static HashMap<String, Drawable> cachedDrawables = new HashMap<>();

    /**
     * Assigned in onCreateView; the section listener and onIssuesUpdated show one of these two
     * views and hide the other.
     */
    FrameLayout contentLayout;

    ProgressBar loadingSpinner;

    IssuesLayout issuesLayout;

    /**
     * Set from the arguments in onCreate; it chooses between the acquired and available issue
     * lists in getIssues, and also picks the empty message.
     */
    IssueGridClickHandler.IssueViewMode sectionType;

    /**
     * Obtained through AllIssuesController.getInstance in onCreate; every issue list and issue
     * action in this fragment goes through it.
     */
    AllIssuesController kioskManager;

    /**
     * Registered with DispatchListenersManager under the SectionChangeListener class in onCreate
     * and removed in onDestroy.
     */
    private KioskMainTabActivity.SectionChangeListener sectionListener = new KioskMainTabActivity.SectionChangeListener() {
        @Override
        public void onSectionChanged(IssueGridClickHandler.IssueViewMode issueViewMode) {
            // if curent issue view section correspond to received issue view mode section AND content is already loaded
            if (sectionType == issueViewMode && contentLayout.getVisibility() == View.VISIBLE) {
                // Passes the spinner first and the content second, the reverse of the order
                // onIssuesUpdated uses.
                ViewUtils.crossfade(getActivity(), loadingSpinner, contentLayout);
            }
        }
    };

    protected int selectedIndex = -1;
    /**
     * Resolved from the issue id argument through the controller; it stays null when the arguments
     * carry no id.
     */
    protected IssueKiosk selectedIssue = null;
    /**
     * Stays -1 until restoreState runs; readDisplayMode then yields 20 without arguments, or 0
     * when arguments exist but lack the key.
     */
    protected int displayMode = -1;
    /**
     * When true, onCreateView shows the spinner even if issues are already loaded, until
     * onIssuesUpdated switches to the content.
     */
    protected boolean forceSpinner = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called and the display-mode
        // toggle appears.
        setHasOptionsMenu(true);
        // kioskManager is assigned before the arguments are read: restoreState looks the selected
        // issue up through it.
        kioskManager = AllIssuesController.getInstance(getActivity());
        kioskManager.initialize(getActivity(), null, this);

        // On a fresh instance issuesLayout is still null here, so applyState does nothing;
        // onCreateView applies displayMode and selectedIssue itself.
        restoreState(getArguments());
        // Any section other than STORE, including a null one, is reported as "library".
        KioskStatsTracker.getInstance(getActivity()).pageViewed(getActivity(),
                (sectionType == IssueGridClickHandler.IssueViewMode.STORE ? "store" : "library"));

        // Paired with removeListener in onDestroy, so the listener lives exactly as long as the
        // fragment instance.
        DispatchListenersManager.getInstance().addListener(KioskMainTabActivity.SectionChangeListener.class, sectionListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DispatchListenersManager.getInstance().removeListener(KioskMainTabActivity.SectionChangeListener.class, sectionListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.issue_fragment, container, false);

        // With a retained instance the previous issuesLayout survives; if no saved bundle was
        // given, its state is copied into a new Bundle before the layout is replaced, so the new
        // layout restores what the old one showed.
        if (getRetainInstance()) {
            if (savedInstanceState == null && issuesLayout != null) {
                savedInstanceState = new Bundle();
                issuesLayout.saveState(savedInstanceState);
            }
        }

        // A new layout is built on every view creation, with this fragment as its
        // IssueViewListener.
        issuesLayout = new IssuesLayout(getActivity(), sectionType, this);
        issuesLayout.setEmptyMessage(
                getString(sectionType == IssueGridClickHandler.IssueViewMode.LIBRARY ?
                        R.string.use_the_store_tab_to_purchase_issues__they_will_then_appear_in_your_library_ :
                        R.string.afdptek_issues_empty));
        // The display mode from the arguments is set first, then the saved state is applied on top
        // of it.
        issuesLayout.setDisplayMode(displayMode);
        issuesLayout.restoreState(savedInstanceState);
        // Both listeners are set again each time the view is created, so the controller's
        // callbacks point at this fragment.
        kioskManager.setIssuesControllerListener(this);
        kioskManager.setKioskDialogListener(this);
        issuesLayout.updateIssues(getIssues());
        issuesLayout.updateIssue(selectedIssue);

        loadingSpinner = (ProgressBar) v.findViewById(R.id.issue_fragment_loading_spinner);
        contentLayout = (FrameLayout) v.findViewById(R.id.issue_fragment_main_content_linearlayout);

        contentLayout.addView(issuesLayout);

        // Uses the controller's full issue list, not the section list: with a non-empty full list
        // and no acquired issues, the library shows its content with the empty message. With an
        // empty full list and forceSpinner false, the content is GONE and the spinner VISIBLE.
        boolean isLoading = kioskManager.getIssueKioskList().isEmpty() || forceSpinner;
        contentLayout.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        loadingSpinner.setVisibility(isLoading ? View.VISIBLE : View.GONE);

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem item = menu.findItem(R.id.actionbar_item_issue_fragment_display_mode);

        // The toggle is added only when the menu does not already contain its id, so repeated
        // calls add no duplicates.
        if (item == null) {
            // Layer 0 is the grid icon and layer 1 the page icon; the transition moves from layer
            // 0 to layer 1.
            final Drawable[] drawables = new Drawable[] {
                    StateDrawables.tintedDrawable(getActivity(), R.drawable.issue_fragment_grid),
                    StateDrawables.tintedDrawable(getActivity(), R.drawable.issue_fragment_page) };

            TransitionDrawable transitionDrawable = new TransitionDrawable(drawables);
            // With cross-fade on, the first layer fades out while the second fades in, instead of
            // the second being drawn over the first.
            transitionDrawable.setCrossFadeEnabled(true);
            menu.add(Menu.NONE, R.id.actionbar_item_issue_fragment_display_mode, Menu.CATEGORY_CONTAINER, R.string.store).setIcon(transitionDrawable)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(R.id.actionbar_item_issue_fragment_display_mode);
        // startTransition(0) jumps straight to the page icon; this happens when there is no layout
        // yet or the mode is 20, otherwise the icon is left unchanged.
        if (issuesLayout == null || issuesLayout.getDisplayMode() == 20) {
            ((TransitionDrawable)item.getIcon()).startTransition(0);
        }

        // The toggle is hidden in the library; the section is read again from the arguments rather
        // than from the sectionType field.
        item.setVisible(item.isVisible() && getSectionType() == IssueGridClickHandler.IssueViewMode.STORE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (item.getItemId() == R.id.actionbar_item_issue_fragment_display_mode) {
            // Mode 20 becomes 21; any other value, including 21 or -1, becomes 20.
            int previousDisplayMode = issuesLayout.getDisplayMode();
            // toggle between display modes 20 and 21
            issuesLayout.setDisplayMode(previousDisplayMode == 20 ? 21 : 20);
            // Rebuilds the menu so onPrepareOptionsMenu updates the icon for the new mode.
            getActivity().supportInvalidateOptionsMenu();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each lifecycle step is forwarded to the controller after the superclass call.
        kioskManager.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        kioskManager.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        kioskManager.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        kioskManager.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The layout's state saved here returns as savedInstanceState in onCreateView and is
        // handed to issuesLayout.restoreState.
        issuesLayout.saveState(outState);
    }

    /**
     * Public, so it can be called again with new arguments; applyState then pushes the display
     * mode and selection to a layout that already exists.
     */
    public void restoreState(Bundle args) {
        sectionType = readSectionType(args);
        selectedIssue = readSelectedIssue(args);
        displayMode = readDisplayMode(args);

        // Null arguments or a missing key both give false.
        forceSpinner = args != null && args.getBoolean(FORCE_SPINNER, false);
        applyState();
    }

    protected void applyState() {
        if (issuesLayout != null) {
            issuesLayout.setDisplayMode(displayMode);
            issuesLayout.updateIssue(selectedIssue);
        }
    }

    private IssueGridClickHandler.IssueViewMode getSectionType() {
        // Reads the arguments on every call, so it can differ from the sectionType field after
        // restoreState was given another bundle.
        return readSectionType(getArguments());
    }

    private IssueGridClickHandler.IssueViewMode readSectionType(Bundle args) {
        IssueGridClickHandler.IssueViewMode sectionType = IssueGridClickHandler.IssueViewMode.STORE;
        if (args != null) {
            // Without the key, getSerializable returns null; getIssues then treats the section as
            // not LIBRARY and lists available issues.
            sectionType = (IssueGridClickHandler.IssueViewMode) args.getSerializable(SECTION_TYPE_ARG);
        }

        return sectionType;
    }

    private int readDisplayMode(Bundle args) {
        int displayMode = 20;
        if(args != null) {
            displayMode = args.getInt(DISPLAY_MODE_ARG);
        }

        return displayMode;
    }

    private IssueKiosk readSelectedIssue(Bundle args) {
        String selectedIssueId = null;
        IssueKiosk selectedIssue = null;

        if (args != null) {
            selectedIssueId = args.getString(SELECTED_ISSUE_ARG);
        }

        // The id is resolved through the controller, so kioskManager must be set before this runs.
        if (selectedIssueId != null) {
            selectedIssue = kioskManager.getIssueKiosk(selectedIssueId);
        }

        return selectedIssue;
    }

    /**
     * Answering yes cancels the download of the given source; answering no or dismissing the
     * dialog changes nothing.
     */
    private void showCancelDownloadDialog(final IssueKiosk issue, final String sourceId) {
        DialogUtils.showSimpleQuestionDial(getActivity(),
                android.R.drawable.ic_dialog_alert,
                getString(R.string.afdptek_dialog_title_warning),
                getString(R.string.afdptek_dialog_text_cancel_download),
                getString(android.R.string.yes), getString(android.R.string.no), new DialogUtils.SimpleQuestionListener() {
            @Override
            public void dialogResponse(boolean iResponse, Object handler) {
                if (iResponse) {
                    kioskManager.cancelDownload(getActivity(), issue, sourceId);
                }
            }

            @Override
            public void dialogCancelled(Object o) {
                // nothing to do
            }
        });
    }

    private List<IssueKiosk> getIssues() {
        List<IssueKiosk> issues = null;
        // LIBRARY lists acquired issues; STORE or a null section lists available ones.
        if (sectionType == IssueGridClickHandler.IssueViewMode.LIBRARY) {
            issues = kioskManager.getAcquiredIssues();
        } else {
            issues = kioskManager.getAvailableIssues();
        }

        return issues;
    }

    @Override
    public void onIssuesUpdated(List<IssueKiosk> kiosks) {
        // Controller callbacks can arrive while the fragment is detached; those are ignored.
        if (isAdded()) {
            boolean allIssuesUpdated = kioskManager.areAllIssuesUpdated();
            // Example: with updates still running, 3 issues in this section show the content, but
            // 0 issues keep the spinner; once all issues are updated, 0 issues show the content
            // with its empty message.
            boolean canDisplay = (allIssuesUpdated || !getIssues().isEmpty());

            // The switch happens only once, when the content is not yet visible; later updates
            // just refresh the list.
            if (canDisplay && contentLayout.getVisibility() != View.VISIBLE) {
                ViewUtils.crossfade(getActivity(), contentLayout, loadingSpinner);
            }

            issuesLayout.updateIssues(getIssues());
        }
    }

    @Override
    public void onIssuesErrorOccurred(ConnectionError connectionError) {
        // nothing to do
    }

    @Override
    public void onLockUserInterface(boolean lock) {
        if (lock) {
            // Locking and unlocking go through the TouchLocker instance, following the
            // controller's requests.
            TouchLocker.getInstance().lock();
        } else {
            TouchLocker.getInstance().unlock();
        }
    }

    /**
     * Create a stateListDrawable to colorize a drawable according to its state
     *
     * @param context the context of calling activity
     * @param color   the drawable resource to colorize
     * @return the StateListDrwable
     */

    private static Drawable createStateDrawable(Context context, int color) {
        // The three text colours for the standard, pressed and disabled button states.
        int standardColor = context.getResources().getColor(R.color.afdptek_public_issue_panel_button_text_color);
        int pressedColor = context.getResources().getColor(R.color.afdptek_public_issue_panel_button_text_color_pressed);
        int disabledColor = context.getResources().getColor(R.color.afdptek_public_issue_panel_button_text_color_disabled);

        Drawable enabledDrawable = ColorUtils.forceColorFilter(context, standardColor, color);
        Drawable pressedDrawable = ColorUtils.forceColorFilter(context, pressedColor, color);
        Drawable disabledDrawable = ColorUtils.forceColorFilter(context, disabledColor, color);

        StateListDrawable sld = new StateListDrawable();
        // StateListDrawable uses the first entry that matches, so pressed wins over enabled, and
        // WILD_CARD catches every other state, such as disabled; putting WILD_CARD first would
        // make it match always.
        sld.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        sld.addState(new int[]{android.R.attr.state_enabled}, enabledDrawable);
        sld.addState(StateSet.WILD_CARD, disabledDrawable);

        return sld;
    }

    /**
     * Get a stateDrawable for a drawable resource; Try to read it from a cache
     *
     * @param context the context of calling activity
     * @param color   the drawable resource to colorize
     * @return the StateListDrawable
     */

    public static Drawable getCachedDrawable(Context context, int color) {
        // Returns null for a non-positive resource id or a null context.
        Drawable drawable = null;
        if(color > 0 && context != null) {
            // The key is the resource id as a decimal string; the drawable is built once with the
            // first caller's context, and the same instance is returned to every later caller with
            // that id.
            if (!cachedDrawables.containsKey(String.valueOf(color))) {
                cachedDrawables.put(String.valueOf(color), createStateDrawable(context, color));
            }

            drawable = cachedDrawables.get(String.valueOf(color));
        }

        return drawable;
    }


    @Override
    public void onReadRequested(IssueKiosk issue) {
        // Reading is tracked and started only when a content source exists; otherwise the request
        // does nothing.
        SourceKiosk source = IssueController.getBestSource(getActivity(), issue, SourceInfo.SourceType.CONTENT);
        if (source != null) {
            // Track read issue
            KioskStatsTracker.getInstance(getActivity()).readIssue(getActivity(), issue);
            kioskManager.read(getActivity(), issue, source.getId(), null);
        }
    }

    @Override
    public void onDownloadRequested(IssueKiosk issue) {
        SourceKiosk source = IssueController.getBestSource(getActivity(), issue, SourceInfo.SourceType.CONTENT);
        if (source != null) {
            // Track download issue
            KioskStatsTracker.getInstance(getActivity()).downloadIssue(getActivity(), issue);
            kioskManager.download(getActivity(), issue, source.getId());
        }
    }

    @Override
    public void onCancelDownloadRequested(IssueKiosk issue) {
        // If both are downloading, the content download is the one offered for cancelling.
        SourceKiosk source = IssueController.getBestSource(getActivity(), issue, SourceInfo.SourceType.CONTENT);
        SourceKiosk preview = IssueController.getBestSource(getActivity(), issue, SourceInfo.SourceType.PREVIEW);
        if (source != null && source.isDownloading()) {
            showCancelDownloadDialog(issue, source.getId());
        } else if (preview != null && preview.isDownloading()) {
            showCancelDownloadDialog(issue, preview.getId());
        }
    }

    @Override
    public void onIssueClicked(IssueKiosk issue) {
        // Connectivity and storage are sampled once per click and decide which action follows.
        boolean connected = Internet.checkInternetConnection(getActivity());
        String state = Environment.getExternalStorageState();
        boolean externalStorageIsMounted = state.equals(Environment.MEDIA_MOUNTED);

        SourceKiosk readableSource = IssueController.getBestSource(getActivity(), issue, SourceInfo.SourceType.CONTENT);
        SourceKiosk previewSource = IssueController.getBestSource(getActivity(), issue, SourceInfo.SourceType.PREVIEW);
        // A preview download is checked first, before storage or connectivity: a readable preview
        // opens, otherwise the click offers to cancel.
        if (previewSource != null && previewSource.isDownloading()) {
            if (previewSource.isReadable()) {
                // Click during preview downloading
                onPreviewRequested(issue);
            } else {
                // cancel download
                onCancelDownloadRequested(issue);
            }
        } else if (readableSource != null && externalStorageIsMounted) { // Storage is writable and issue is not downloading
            if (readableSource.isReadable()) { // Issue is downloaded
                onReadRequested(issue);
            } else {  // Issue is not downloaded
                if (readableSource.isDownloading()) { // if download in progress, cancel the download
                    onCancelDownloadRequested(issue);
                } else {
                    // Example: an acquired issue while online downloads, an unacquired one while
                    // online goes to buying, and while offline nothing happens.
                    if (issue.isAcquired() && connected) { // if issue had been already purchased, download it
                        onDownloadRequested(issue);
                    } else { // otherwise buy it if possible
                        if (connected) {
                            onBuyRequested(issue);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBuyRequested(final IssueKiosk issue) {
        // Purchasing is left entirely to the controller.
        kioskManager.buy(getActivity(), issue);
    }

    @Override
    public void onPreviewRequested(IssueKiosk issue) {
        // A readable preview opens; a preview that is neither readable nor downloading starts
        // downloading; one already downloading is left alone.
        SourceKiosk previewSource = IssueController.getBestSource(getActivity(), issue, SourceInfo.SourceType.PREVIEW);
        // Preview source exists
        if (previewSource != null) {
            // Preview source exists and readable
            if (previewSource.isReadable()) {
                KioskStatsTracker.getInstance(getActivity()).trackReadPreview(getActivity(), issue);
                kioskManager.read(getActivity(), issue, previewSource.getId(), null);
            } else {
                if (!previewSource.isDownloading()) {
                    KioskStatsTracker.getInstance(getActivity()).trackDownloadPreview(getActivity(), issue);
                    kioskManager.download(getActivity(), issue, previewSource.getId());
                }
            }
        }
    }

    @Override
    public void onDeleteRequested(final IssueKiosk issue) {
        // The removal is tracked before the controller deletes the issue's data.
        KioskStatsTracker.getInstance(getActivity()).removeIssue(getActivity(), issue);
        kioskManager.deleteZaves(issue);
    }

    @Override
    public void showInfoDialog(int iconRes, String title, String message, DialogUtils.SimpleQuestionListener listener) {
        // getString needs an attached fragment, so the dialog is skipped after detachment.
        if(isAdded()){
            DialogUtils.showSimpleQuestionDial(
                    getActivity(),
                    iconRes,
                    title,
                    message,
                    getString(android.R.string.yes),
                    getString(android.R.string.no),
                    listener,
                    null);
        }
    }
}
