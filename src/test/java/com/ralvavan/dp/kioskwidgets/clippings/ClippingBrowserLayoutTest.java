/*
 * Exercises ClippingBrowserLayout over a real directory of saved clips. setUp writes two JPEG
 * clips, each with a JSON location file, builds the controller from that path and shows the layout
 * in an Activity. The grid's adapter is read back through names(), folders are made through a text
 * dialog, and item actions go through the action mode that the layout passes to
 * onCreateClippingMenu. The listener records each folder or clip the grid opens in shown, which
 * the tests use to follow a tap into a folder or a clip's detail screen. The main looper is idled
 * after each UI action so that posted updates land before the assertions run.
 */
package com.ralvavan.dp.kioskwidgets.clippings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ActionMode;
import android.widget.EditText;

import com.ralvavan.dp.kioskwidgets.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The kiosk's clippings browser on a directory holding clips as the reader's clipping tool saves
 * them (an image, and its location file).
 */
@RunWith(RobolectricTestRunner.class)
public class ClippingBrowserLayoutTest {

    private Activity activity;
    private File root;
    private ClippingBrowserController controller;
    private ClippingBrowserLayout browser;
    /**
     * Folders and clips passed to onShowFolder or onShowClipping, in the order they were tapped.
     */
    private final List<Object> shown = new ArrayList<Object>();
    /**
     * Set by onCreateClippingMenu once an item is checked; act asserts it is non-null before using
     * it.
     */
    private ActionMode mode;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new File(activity.getFilesDir(), "Clippings");
        root.mkdirs();
        // Clipping_1 gets the older timestamp (1000000 ms) and Clipping_2 the newer one (2000000
        // ms); the tests expect Clipping_2 to be listed first.
        saveClip("Clipping_1", "atlas-3", 0, 2, 1, 1000000L);
        saveClip("Clipping_2", "atlas-3", 1, 0, 0, 2000000L);
        controller = ClippingBrowserController.getControlerFormPath(activity, root.getPath());
        browser = new ClippingBrowserLayout(activity, controller, new ClippingGridLayout.OnClippingGridLayoutListener() {
            @Override
            public void onShowFolder(ClippingDirectory directory) {
                shown.add(directory);
            }

            @Override
            public void onShowClipping(ClippingClip clipping) {
                shown.add(clipping);
            }

            @Override
            public void onCreateClippingMenu(ActionMode mode) {
                ClippingBrowserLayoutTest.this.mode = mode;
            }
        });
        browser.setMainDirectoryTextHelperResource(R.string.afdpkw_clipping_main_directory);
        browser.setDirectoryTextHelperResource(R.string.afdpkw_clipping_folder_name_empty);
        activity.setContentView(browser);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes name.jpg, a 20x10 JPEG whose modification time is set to date, and name.json, which
     * holds the issue id and the three indexes under the keys the clip model reads back.
     */
    private void saveClip(String name, String issueId, int article, int page, int spread, long date) throws Exception {
        File image = new File(root, name + ".jpg");
        FileOutputStream out = new FileOutputStream(image);
        Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        image.setLastModified(date);
        FileOutputStream location = new FileOutputStream(new File(root, name + ".json"));
        // For Clipping_1 this writes
        // {"issueId":"atlas-3","clippingArticleIndex":0,"clippingPageInex":2,"clippingSpreadIndex":1}.
        location.write(("{\"issueId\":\"" + issueId + "\",\"clippingArticleIndex\":" + article + ",\"clippingPageInex\":" + page
                + ",\"clippingSpreadIndex\":" + spread + "}").getBytes("UTF-8"));
        location.close();
    }

    private ClippingGridLayout grid() {
        return browser.getGridLayout();
    }

    /**
     * Lists the adapter's items in order, taking each name from a ClippingClip or a
     * ClippingDirectory; an item of any other type would fail the cast.
     */
    private List<String> names() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid().getAdapter().getCount(); i++) {
            Object item = grid().getAdapter().getItem(i);
            names.add(item instanceof ClippingClip ? ((ClippingClip) item).getName() : ((ClippingDirectory) item).getName());
        }
        return names;
    }

    /**
     * Opens the new-folder dialog, types name into its EditText view, confirms, and idles so the
     * result is applied.
     */
    private void nameFolderAndConfirm(String name) {
        browser.createFolder();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses the item (which starts the action mode), then taps the action mode's menu item. */
    private void act(int position, int menuItemId) {
        grid().setItemChecked(position, true);
        assertNotNull(mode);
        grid().onActionItemClicked(mode, mode.getMenu().findItem(menuItemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void makesAFolderOnlyWithANameAndMovesAClipIntoIt() {
        assertEquals(List.of("Clipping_2", "Clipping_1"), names());

        // Two spaces count as no name: the empty-name toast shows and no directory is made.
        nameFolderAndConfirm("  ");
        assertEquals(activity.getString(R.string.afdpkw_clipping_folder_name_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(controller.getDirectories().isEmpty());

        nameFolderAndConfirm("Maps");
        // The new folder is listed ahead of both clips, so the positions shift and Clipping_1 is
        // now at index 2.
        assertEquals(List.of("Maps", "Clipping_2", "Clipping_1"), names());

        act(2, R.id.clipping_item_move_to_folder);
        // Picks the first entry in the move dialog, which is Maps, the only folder.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Maps", "Clipping_2"), names());

        // Position 0 is Maps; the tap only reports the folder to the listener, and the test then
        // opens it itself with showDirectory.
        grid().performItemClick(null, 0, 0);
        assertEquals(1, shown.size());
        browser.showDirectory((ClippingDirectory) shown.get(0));
        assertFalse(browser.isMainDirectoryShown());
        assertEquals(List.of("Clipping_1"), names());
        ClippingClip moved = (ClippingClip) grid().getAdapter().getItem(0);
        assertEquals("atlas-3", moved.getIssueId());
        // The location survived the move: 2 is the page Clipping_1 was saved with.
        assertEquals(Integer.valueOf(2), moved.getLocationMap().get("clippingPageInex"));
    }

    @Test
    public void deletesAClipWithItsLocationOnceAsked() {
        // Index 0 is Clipping_2; deletion waits for confirmation, so both clips stay listed until
        // the positive button is pressed.
        act(0, R.id.clipping_item_delete);
        assertEquals(List.of("Clipping_2", "Clipping_1"), names());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("Clipping_1"), names());
        assertFalse(new File(root, "Clipping_2.jpg").exists());
        assertFalse(new File(root, "Clipping_2.json").exists());
    }

    /**
     * A tap on a clip gives it to the listener, whose detail screen (as ClippingFragment starts it)
     * goes back to the reader with result 2 and the clip's page under the keys ReaderLauncher reads.
     */
    @Test
    public void aClipsDetailGoesBackToTheReaderAtItsPage() {
        // Position 1 is Clipping_1, saved with article 0, page 2 and spread 1, the values checked
        // in the result.
        grid().performItemClick(null, 1, 1);
        // The tapped clip goes to ClipDetailActivity under the ExClippingClip extra.
        Intent intent = new Intent(activity, ClipDetailActivity.class).putExtra("ExClippingClip", (ClippingClip) shown.get(0));
        ClipDetailActivity detail = Robolectric.buildActivity(ClipDetailActivity.class, intent).setup().get();

        detail.findViewById(R.id.afdpkw_clip_detail_go_to_reader).performClick();

        assertTrue(detail.isFinishing());
        assertEquals(2, shadowOf(detail).getResultCode());
        ClippingClip clip = (ClippingClip) shadowOf(detail).getResultIntent().getSerializableExtra("GoToReader");
        assertEquals("atlas-3", clip.getIssueId());
        assertEquals(Integer.valueOf(0), clip.getLocationMap().get("clippingArticleIndex"));
        assertEquals(Integer.valueOf(2), clip.getLocationMap().get("clippingPageInex"));
        assertEquals(Integer.valueOf(1), clip.getLocationMap().get("clippingSpreadIndex"));
    }
}
