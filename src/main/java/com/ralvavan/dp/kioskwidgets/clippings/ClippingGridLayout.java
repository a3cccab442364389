/*
 * Shows one directory's folders and clips through a ClippingAdapter and handles taps, multiple
 * choice and the folder dialogs. showDirectory stores the directory and refresh refills the
 * adapter from the controller, listing folders only in the main directory; every action that
 * changes files ends in finish, which closes the action mode when there is one and refreshes. Taps
 * go to the listener as a folder or a clip; a long press enters the modal choice mode, and the
 * menu's actions work on the checked positions read back from the grid, deleting chosen folders
 * and clips alike but moving only clips.
 */
package com.ralvavan.dp.kioskwidgets.clippings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The grid of one directory: the folders (in the main directory) and the clips. A tap opens a folder
 * or a clip through the listener; a long press starts choosing items, with an action mode whose
 * menu deletes them, chooses all, moves the chosen clips to a folder or to a new one.
 */
public class ClippingGridLayout extends GridView implements AdapterView.OnItemClickListener, GridView.MultiChoiceModeListener {

    /**
     * Told when a folder or a clip is tapped, and when the action mode's menu is made (to dress its
     * items).
     */
    public interface OnClippingGridLayoutListener {
        public void onShowFolder(ClippingDirectory directory);

        public void onShowClipping(ClippingClip clipping);

        /**
         * Called after the menu is inflated, so the listener finds its items.
         */
        public void onCreateClippingMenu(ActionMode mode);
    }

    private final ClippingBrowserController controller;
    private final OnClippingGridLayoutListener listener;
    private final ClippingAdapter adapter;
    /**
     * Set in the constructor, so the main directory is shown until showDirectory changes it.
     */
    private ClippingDirectory directory;

    public ClippingGridLayout(Context context, ClippingBrowserController controller, OnClippingGridLayoutListener listener) {
        super(context);
        this.controller = controller;
        this.listener = listener;
        this.adapter = new ClippingAdapter(context);
        // AUTO_FIT with stretched columns: the column count comes from the width given by
        // setColumnWidth, and leftover room widens the columns.
        setNumColumns(AUTO_FIT);
        setStretchMode(STRETCH_COLUMN_WIDTH);
        setAdapter(adapter);
        setOnItemClickListener(this);
        // A long press checks an item and starts the action mode run by this class's
        // MultiChoiceModeListener methods.
        setChoiceMode(CHOICE_MODE_MULTIPLE_MODAL);
        setMultiChoiceModeListener(this);
        showDirectory(controller.getMainDirectory());
    }

    public ClippingAdapter getClippingAdapter() {
        return adapter;
    }

    public ClippingDirectory getDirectory() {
        return directory;
    }

    /**
     * Shows the directory: with its folders when it is the main one.
     */
    public void showDirectory(ClippingDirectory directory) {
        this.directory = directory;
        refresh();
    }

    /**
     * Reads the directory shown again.
     */
    public void refresh() {
        // Choices are cleared first, else checked positions would stay on whatever items land at
        // those positions after the reload.
        clearChoices();
        List<ClippingDirectory> directories = controller.isMainDirectory(directory) ? controller.getDirectories()
                : new ArrayList<ClippingDirectory>();
        // onItemClick and getCheckedItems map positions back to folders and clips through
        // adapter.getItem.
        adapter.setItems(directories, controller.getClippings(directory));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Anything that is not a folder is taken as a clip.
        Object item = adapter.getItem(position);
        if (item instanceof ClippingDirectory) {
            listener.onShowFolder((ClippingDirectory) item);
        } else {
            listener.onShowClipping((ClippingClip) item);
        }
    }

    /**
     * Asks the name of a folder to make in the main directory, then moves the clips into it.
     */
    public void createFolder(final List<ClippingClip> clippings, final ActionMode mode) {
        final EditText nameView = new EditText(getContext());
        nameView.setSingleLine(true);
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.afdpkw_clipping_folder_name_title)
                .setView(nameView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = nameView.getText().toString();
                        // A blank or whitespace-only name stops here with a message; the dialog
                        // still closes, as its buttons dismiss it, and the clips stay where they
                        // are with the mode open.
                        if (name.trim().length() == 0) {
                            Toast.makeText(getContext(), R.string.afdpkw_clipping_folder_name_empty, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ClippingDirectory folder = controller.createDirectory(name);
                        // Null from createDirectory means no folder was made, so nothing is moved.
                        if (folder == null) {
                            Toast.makeText(getContext(), R.string.afdpkw_clipping_folder_not_created, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // With the empty list from ClippingBrowserLayout.createFolder nothing
                        // moves and only the new folder appears after the refresh.
                        controller.moveClippings(clippings, folder);
                        finish(mode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Asks a folder (or the main directory, from a folder) to move the clips into.
     */
    private void moveToFolder(final List<ClippingClip> clippings, final ActionMode mode) {
        // targets and names are parallel: the dialog reports the index of the tapped name, which
        // picks the same index in targets.
        final List<ClippingDirectory> targets = new ArrayList<ClippingDirectory>();
        List<String> names = new ArrayList<String>();
        // Example: in folder B with folders A, B and C, the list is main directory, A, C; tapping
        // the third name moves the clips to C.
        if (!controller.isMainDirectory(directory)) {
            targets.add(controller.getMainDirectory());
            names.add(getContext().getString(R.string.afdpkw_clipping_main_directory));
        }
        for (ClippingDirectory folder : controller.getDirectories()) {
            // The shown folder is left out through equals on its File.
            if (!folder.equals(directory)) {
                targets.add(folder);
                names.add(folder.getName());
            }
        }
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.afdpkw_clipping_action_move_to_folder)
                .setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        controller.moveClippings(clippings, targets.get(which));
                        finish(mode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Asks before deleting the items, folders with their clips.
     */
    private void delete(final List<Object> items, final ActionMode mode) {
        DialogUtils.showSimpleQuestionDial(getContext(), 0, getContext().getString(R.string.afdpkw_clipping_action_delete),
                getContext().getString(R.string.afdpkw_clipping_delete_question),
                getContext().getString(R.string.afdpkw_clipping_action_delete), getContext().getString(android.R.string.cancel),
                new DialogUtils.SimpleQuestionListener() {
                    @Override
                    public void dialogResponse(boolean positive, Object tag) {
                        // A negative answer, or dialogCancelled, leaves the items and the action
                        // mode as they are.
                        if (positive) {
                            for (Object item : items) {
                                // Folders and clips may be mixed in one choice; each goes to its
                                // own controller call.
                                if (item instanceof ClippingDirectory) {
                                    controller.deleteDirectory((ClippingDirectory) item);
                                } else {
                                    controller.deleteClipping((ClippingClip) item);
                                }
                            }
                            // Finishes only after the whole loop, so the refresh shows the result
                            // of every deletion.
                            finish(mode);
                        }
                    }

                    @Override
                    public void dialogCancelled(Object tag) {
                    }
                });
    }

    private void finish(ActionMode mode) {
        // mode is null when createFolder came from ClippingBrowserLayout, outside any action mode.
        if (mode != null) {
            mode.finish();
        }
        refresh();
    }

    private List<Object> getCheckedItems() {
        List<Object> items = new ArrayList<Object>();
        // The array may keep unchecked positions with false values, so each value is tested.
        SparseBooleanArray checked = getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                items.add(adapter.getItem(checked.keyAt(i)));
            }
        }
        return items;
    }

    /**
     * Drops chosen folders: moving and making a folder act on clips only.
     */
    private List<ClippingClip> getCheckedClippings() {
        List<ClippingClip> clippings = new ArrayList<ClippingClip>();
        for (Object item : getCheckedItems()) {
            if (item instanceof ClippingClip) {
                clippings.add((ClippingClip) item);
            }
        }
        return clippings;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.afdpkw_clipping_action_mode, menu);
        listener.onCreateClippingMenu(mode);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // false: the menu needs no update after it is made.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.clipping_item_delete) {
            delete(getCheckedItems(), mode);
        } else if (id == R.id.clipping_item_select) {
            // Choosing all keeps the mode open; the other actions open a dialog and end the mode
            // only when it succeeds.
            for (int i = 0; i < adapter.getCount(); i++) {
                setItemChecked(i, true);
            }
        } else if (id == R.id.clipping_item_move_to_folder) {
            moveToFolder(getCheckedClippings(), mode);
        } else if (id == R.id.clipping_item_create_folder) {
            createFolder(getCheckedClippings(), mode);
        } else {
            // Unknown items are left to other handlers.
            return false;
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
    }
}
