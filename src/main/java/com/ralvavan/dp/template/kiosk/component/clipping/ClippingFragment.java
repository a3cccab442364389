/*
 * Shows the user's clippings folder in a browser layout, with grid sizing and item styling set
 * here, and an action-bar item for creating folders that appears only on the main directory.
 * Tapping a clipping opens a detail activity with request code 2. When that activity returns
 * result code 2 with a clip in "GoToReader", the fragment looks up the clip's issue and opens the
 * reader at the clip's location, using the issue's best content source. The issue controller is
 * set up in onCreate and the browser controller and layout in onCreateView, and the browser
 * controller is destroyed in onStop. Moving between folders invalidates the options menu so
 * onPrepareOptionsMenu checks again whether the create-folder item should show.
 */
package com.ralvavan.dp.template.kiosk.component.clipping;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskwidgets.clippings.ClipDetailActivity;
import com.ralvavan.dp.kioskwidgets.clippings.ClippingAdapter;
import com.ralvavan.dp.kioskwidgets.clippings.ClippingBrowserController;
import com.ralvavan.dp.kioskwidgets.clippings.ClippingBrowserLayout;
import com.ralvavan.dp.kioskwidgets.clippings.ClippingClip;
import com.ralvavan.dp.kioskwidgets.clippings.ClippingDirectory;
import com.ralvavan.dp.kioskwidgets.clippings.ClippingFileItem;
import com.ralvavan.dp.kioskwidgets.clippings.ClippingGridLayout;
import com.ralvavan.dp.kioskwidgets.issues.IssueController;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.reader.engine.clipping.ClippingToolActivity;
import com.ralvavan.dp.template.kiosk.controller.AllIssuesController;
import com.ralvavan.dp.template.kiosk.manager.IssueGridClickHandler;
import com.ralvavan.dp.template.kiosk.manager.KioskSessionController;
import com.ralvavan.dp.template.kiosk.support.FeatureFlags;
import com.ralvavan.dp.template.kiosk.support.KioskStatsTracker;
import com.ralvavan.dp.template.kiosk.support.StateDrawables;

import net.grupovox.cbo.R;

/**
 * Clipping fragment lists the user's clippings and folders. Clippings can be opened from it, and folders can be
 * created to organize them.
 */
public class ClippingFragment extends Fragment implements ClippingGridLayout.OnClippingGridLayoutListener {

    /** Controller to interact with clippings folder **/
    protected ClippingBrowserController browserController;

    /** Layout that shows clippings and folders **/
    protected ClippingBrowserLayout browserLayout;

    /**
     * Used by readClipping to turn a clip's issue id into an issue that can be opened in the
     * reader.
     */
    private IssueController issueController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Records a page view named "clipping" each time the fragment is created.
        KioskStatsTracker.getInstance(getActivity()).pageViewed(getActivity(), "clipping");

        // Without this, the fragment's options-menu callbacks below are not called, and the
        // create-folder item never appears.
        setHasOptionsMenu(true);

        issueController = AllIssuesController.getInstance(getActivity());
        // Initialized here, before any view exists, so that it is ready when a clip is later
        // opened from onActivityResult.
        issueController.initialize(getActivity(), null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // We need the folder that contains clippings
        browserController = ClippingBrowserController.getControlerFormPath(getActivity(),
                ClippingToolActivity.getOutputClippingMediaFile(getActivity()).getParent());

        // Set up the browse layout
        browserLayout = new ClippingBrowserLayout(getActivity(), browserController, this);
        // The browser layout fills its parent, and onCreateView returns it directly as the
        // fragment's whole view.
        browserLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        // Grid item height is the issue cover height reduced by a fixed ratio
        final float ratio = 1.7f;
        // The base height follows the cover orientation and uses the same dimensions as the issue
        // grid, so clipping cells match issue cells in proportion.
        int layoutHeight;
        if (FeatureFlags.isCoverOrientationVertical(getActivity())) {
            layoutHeight = getResources().getDimensionPixelSize(R.dimen.grid_issue_layout_height_vertical_cover);
        } else {
            layoutHeight = getResources().getDimensionPixelSize(R.dimen.grid_issue_layout_height_default_cover);
        }
        // Division by 1.7 is truncated by the int cast. For example, a 340px layout gives 200px,
        // and a 300px layout gives 176.47, which becomes 176px.
        int gridItemHeight = (int) (layoutHeight / ratio);
        browserLayout.setGridItemHeight(gridItemHeight);

        // Preferred width of a grid item
        int gridItemWidth = getResources().getDimensionPixelSize(R.dimen.grid_issue_layout_width);
        // Clipping cells take their preferred width from the issue grid width dimension.
        browserLayout.setBestGridItemWidth(gridItemWidth);

        // Tweaks the appearance of clipping in the browse layout
        browserLayout.setOnInitClippingItemListener(new ClippingAdapter.OnInitClippingItemListener() {
            @Override
            public void onInitClippingItem(ClippingFileItem item) {
                // Text colors
                item.setFileNameTextColor(getResources().getColor(R.color.afdptek_public_clipping_item_text_color));
                // The file name and the file date use the same text color.
                item.setFileDateTextColor(getResources().getColor(R.color.afdptek_public_clipping_item_text_color));

                // Checked and background drawables
                item.setCheckedViewDrawable(FeatureFlags.getClippingCheckedDrawable(getActivity()));
                // The checked and background drawables come from FeatureFlags for the current
                // activity and are set on each item as it is initialized.
                item.setBackgroundItemDrawable(FeatureFlags.getClippingBackgroundDrawable(getActivity()));
            }
        });

        // Font colors of the browse layout
        browserLayout.setHeaderTextColor(getResources().getColor(R.color.afdptek_public_clipping_item_text_color));
        browserLayout.setMainDirectoryTextHelperResource(R.string.afdptek_clipping_had_not_created_clip);
        browserLayout.setDirectoryTextHelperResource(R.string.afdptek_clipping_had_no_clip);
        // The main directory and the subfolders show different empty-state messages, but both use
        // the same helper text color.
        browserLayout.setMainDirectoryTextHelperColor(getResources().getColor(R.color.afdptek_public_clipping_main_directory_helper_text_color));
        browserLayout.setDirectoryTextHelperColor(getResources().getColor(R.color.afdptek_public_clipping_main_directory_helper_text_color));

        // A new click handler bound to the current activity is set as the session controller's
        // callback each time the view is created.
        IssueGridClickHandler clickHandler = new IssueGridClickHandler(getActivity());
        KioskSessionController.getInstance(getActivity()).setCallback(clickHandler);

        // Background drawable
        browserLayout.setBackgroundResource(R.drawable.afdptek_app_background_repeat);

        return browserLayout;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 matches the one used in onShowClipping. Result code 2 with a "GoToReader"
        // clip means the detail screen asked to open the reader, and any other result is ignored.
        if (requestCode == 2 && resultCode == 2) {
            ClippingClip clip = (ClippingClip) data.getSerializableExtra("GoToReader");
            readClipping(clip);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem addFolderItem = menu.findItem(R.id.actionbar_item_clipping_fragment_actionbar_add_folder);
        // The item is added only when the menu does not already contain it, which prevents a
        // duplicate entry when the menu is built again.
        if (addFolderItem == null) {
            Drawable image = StateDrawables.tintedDrawable(getActivity(), R.drawable.afdpkw_actionbar_ic_clipping_addfolder_normal);

            // The item goes in group 0 with order Menu.CATEGORY_CONTAINER and is always shown in
            // the action bar, using a tinted add-folder icon.
            menu.add(0,
                    R.id.actionbar_item_clipping_fragment_actionbar_add_folder,
                    Menu.CATEGORY_CONTAINER,
                    R.string.afdpkw_clipping_menu_longclick_create_directory)
                    .setIcon(image)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem addFolderItem = menu.findItem(R.id.actionbar_item_clipping_fragment_actionbar_add_folder);

        boolean showMenu = addFolderItem.isVisible();
        // Before onCreateView has run there is no layout yet, and that case is treated as the main
        // directory.
        boolean mainDirectoryShown = browserLayout == null ? true : browserLayout.isMainDirectoryShown();

        // The item stays visible only if it was already visible and the main directory is showing,
        // so inside a subfolder it is hidden.
        addFolderItem.setVisible(showMenu && mainDirectoryShown);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean response = false;

        if (item.getItemId() == R.id.actionbar_item_clipping_fragment_actionbar_add_folder) {
            // Folder creation is handled entirely by the browser layout. Returning true marks the
            // menu event as consumed.
            browserLayout.createFolder();

            response = true;
        } else {
            response = super.onOptionsItemSelected(item);
        }

        return response;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Destroys the browse controller
        browserController.destroyController();
    }

    @Override
    public void onShowFolder(ClippingDirectory directory) {
        // After the layout switches to the folder, the invalidated menu will hide the
        // create-folder item, because the main directory is no longer shown.
        browserLayout.showDirectory(directory);

        // Invalidate option (hide the create folder item)
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onShowClipping(ClippingClip clipping) {
        // The clip is passed under "ExClippingClip", and request code 2 links the result back to
        // onActivityResult.
        Intent intent = new Intent(getActivity(), ClipDetailActivity.class);
        intent.putExtra("ExClippingClip", clipping);
        startActivityForResult(intent, 2);
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreateClippingMenu(ActionMode mode) {
        // Redefines menu items image
        MenuItem item = mode.getMenu().findItem(R.id.clipping_item_delete);
        // Each of the four contextual action-mode items has its icon replaced with a tinted
        // drawable.
        item.setIcon(StateDrawables.tintedDrawable(getActivity(), R.drawable.afdpkw_actionbar_ic_clipping_trash_normal));

        item = mode.getMenu().findItem(R.id.clipping_item_select);
        item.setIcon(StateDrawables.tintedDrawable(getActivity(), R.drawable.afdpkw_actionbar_ic_clipping_selectall_normal));

        item = mode.getMenu().findItem(R.id.clipping_item_move_to_folder);
        item.setIcon(StateDrawables.tintedDrawable(getActivity(), R.drawable.afdptek_actionbar_ic_clipping_moveto_normal));

        item = mode.getMenu().findItem(R.id.clipping_item_create_folder);
        item.setIcon(StateDrawables.tintedDrawable(getActivity(), R.drawable.afdpkw_actionbar_ic_clipping_addfolder_normal));
    }

    private void readClipping(ClippingClip clip) {
        // If the issue cannot be found, or if it has no content source, nothing opens and no
        // message is shown.
        final IssueKiosk issue = issueController.getIssueKiosk(clip.getIssueId());
        if (issue != null) {
            // Only a CONTENT source is considered. Its id tells read which source to open, and the
            // clip's location map places the reader at the clipped spot.
            SourceInfo bestSource = IssueController.getBestSource(getActivity(), issue, SourceInfo.SourceType.CONTENT);
            if (bestSource != null) {
                String fromSourceId = bestSource.getId();
                issueController.read(getActivity(), issue, fromSourceId, clip.getLocationMap());
            }
        }
    }

    /**
     * Shows the main directory of clippings.
     *
     * @return true if the main directory was not shown before and has been shown now
     */
    public boolean navigateToMainDirectory() {
        boolean response = false;
        // When the main directory is already showing, nothing changes and the method returns
        // false.
        if (!browserLayout.isMainDirectoryShown()) {
            browserLayout.showMainDirectory();

            // Invalidate option (show the create folder item)
            getActivity().supportInvalidateOptionsMenu();

            response = true;
        }

        return response;
    }
}
