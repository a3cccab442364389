/*
 * Drives one clip from the reader to the clippings tab and back under Robolectric. The catalogue
 * is fetched and the main tab activity waits for all issues. The atlas-3 sample is copied to the
 * download path of its content source, so the kiosk's read call starts the private reader, which
 * is built from the captured intent and moved to a page. A two-finger hold opens the clipping
 * activity, whose save stores the clip. The clippings item then lists it, and the detail
 * activity's result, handed back to the main activity, starts the reader again at the clip's
 * location.
 */
package com.ralvavan.dp.template.kiosk.component.clipping;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;

import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskwidgets.clippings.ClipDetailActivity;
import com.ralvavan.dp.kioskwidgets.clippings.ClippingClip;
import com.ralvavan.dp.kioskwidgets.issues.IssueController;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.dp.template.kiosk.KioskAppTestCase;
import com.ralvavan.dp.template.kiosk.ReaderLauncher;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.utils.zave.ZaveDownloadManager;
import com.ralvavan.dp.template.kiosk.activities.KioskMainTabActivity;
import com.ralvavan.dp.template.kiosk.controller.AllIssuesController;

import net.grupovox.cbo.R;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The kiosk's clippings tab (the drawer's clippings item) with a clip made in a reader the kiosk
 * opened, and the clip's way back to the reader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w384dp-h512dp-port-mdpi")
public class ClippingFragmentTest extends KioskAppTestCase {

    @Test
    public void aClipMadeInTheReaderIsInTheClippingsTabAndItsDetailGoesBackToItsPage() throws Exception {
        // Only the listener's error type is kept; await(titles) yields it once the callback has
        // run, so the main screen opens with the titles in place.
        final AtomicReference<ConnectionErrorType> titles = new AtomicReference<ConnectionErrorType>();
        controller.requestAllTitles((titleInfos, error) -> titles.set(error.getType()));
        assertEquals(ConnectionErrorType.NoError, await(titles));
        KioskMainTabActivity activity = start(KioskMainTabActivity.class, new Intent(context, KioskMainTabActivity.class));
        // The issue lookup and the read call below need the issue list loaded, so the looper idles
        // until every issue is reported updated.
        idleUntil(() -> AllIssuesController.getInstance(activity).areAllIssuesUpdated());

        // the sample issue in the reader, as the kiosk opens it
        IssueKiosk issue = AllIssuesController.getInstance(activity).getIssueKiosk("atlas-3");
        String sourceId = IssueController.getBestSource(context, issue, SourceInfo.SourceType.CONTENT).getId();
        // The sample's files are placed at the download path of the chosen content source before
        // read() is asked to open that source.
        FileUtils.copyDirectory(new File("stubs/server/data/issues/atlas-3"), new File(ZaveDownloadManager.getInstance(context).getZavePath(sourceId)));
        AllIssuesController.getInstance(activity).read(activity, issue, sourceId, null);
        final AtomicReference<Intent> readerIntent = new AtomicReference<Intent>();
        // getNextStartedActivity removes the intent it returns, so updateAndGet keeps the first
        // non-null one instead of polling it away on the next pass.
        runUntil(() -> readerIntent.updateAndGet(i -> i != null ? i : shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(ReaderPrivateActivity.class.getName(), readerIntent.get().getComponent().getClassName());
        // Robolectric doesn't create a started activity, so the reader is built and set up from
        // the captured intent.
        ReaderActivity reader = Robolectric.buildActivity(ReaderPrivateActivity.class, readerIntent.get()).setup().get();
        runUntil(() -> reader.getReaderView() != null && reader.getReaderView().getCurrentLayoutContainer().isLoaded());
        // The page reached here is the one the clip's location later reads as 1/1/0; runFor(1000)
        // lets posted work settle before the touches.
        reader.getReaderView().goToArticlePage(1, 1, false);
        runUntil(() -> reader.getReaderView().getCurrentLayoutContainer().isLoaded());
        runFor(1000);

        // clipped with the kiosk's clipping screen, opened by the clipping gesture: two fingers held still
        long time = SystemClock.uptimeMillis();
        // Pointer ids 0 and 1 sit at (40, 60) and (140, 110): the first goes down alone, the
        // second joins 10 ms later.
        MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        properties[0].id = 0;
        properties[1].id = 1;
        coords[0].x = 40;
        coords[0].y = 60;
        coords[1].x = 140;
        coords[1].y = 110;
        View page = reader.getReaderView();
        page.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 40, 60, 0));
        // Pointer index 1 is shifted into the action's index bits to mark it as the one going
        // down, and the event carries both pointers' coordinates.
        page.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // Holding past the long-press timeout by 100 ms with no move or up event makes it the
        // clipping gesture.
        runFor(ViewConfiguration.getLongPressTimeout() + 100);
        // The reader, not the kiosk, starts the clipping screen, so its intent is read from the
        // reader's shadow.
        Intent toolIntent = shadowOf(reader).getNextStartedActivity();
        assertEquals(KioskClippingActivity.class.getName(), toolIntent.getComponent().getClassName());
        KioskClippingActivity tool = Robolectric.buildActivity(KioskClippingActivity.class, toolIntent).setup().get();
        // its buttons: cancel, save
        Button cancel = find(tool.getWindow().getDecorView(), Button.class);
        // Save is the second child of cancel's parent; its text is checked against the save string
        // so a different button order fails here instead of clicking cancel.
        Button save = (Button) ((ViewGroup) cancel.getParent()).getChildAt(1);
        assertEquals(tool.getString(R.string.afdpreaderengine_clipping_save), save.getText().toString());
        save.performClick();
        // Gives the save's posted work time to store the clip before the tab reads its list.
        runFor(100);

        // in the clippings tab
        activity.onNavigationDrawerItemSelected(2);
        // The switch is done once the main container holds a ClippingFragment.
        runUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.kiosk_main_content_container) instanceof ClippingFragment);
        GridView grid = find(activity.findViewById(R.id.kiosk_main_content_container), GridView.class);
        // One entry: the single save above, made while reading atlas-3.
        assertEquals(1, grid.getAdapter().getCount());
        ClippingClip clip = (ClippingClip) grid.getAdapter().getItem(0);
        assertEquals("atlas-3", clip.getIssueId());

        // its detail goes back to the reader at the clip's page (ReaderLauncher's reading of its location)
        grid.performItemClick(null, 0, 0);
        // The grid's item click starts the detail for a result, so its intent is taken from the
        // result list.
        ShadowActivity.IntentForResult detailIntent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ClipDetailActivity.class.getName(), detailIntent.intent.getComponent().getClassName());
        ClipDetailActivity detail = Robolectric.buildActivity(ClipDetailActivity.class, detailIntent.intent).setup().get();
        detail.findViewById(com.ralvavan.dp.kioskwidgets.R.id.afdpkw_clip_detail_go_to_reader).performClick();
        // The go-to-reader click sets a result carrying the clip under GoToReader; its location
        // map is read back to the 1/1/0 of the page moved to earlier.
        ClippingClip back = (ClippingClip) shadowOf(detail).getResultIntent().getSerializableExtra("GoToReader");
        assertEquals("1/1/0", ReaderLauncher.readLocation(back.getLocationMap()).getLocation());
        // Results aren't delivered by Robolectric on their own: receiveResult hands the detail's
        // code and intent to the main activity, which then starts the reader.
        shadowOf(activity).receiveResult(detailIntent.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        final AtomicReference<Intent> again = new AtomicReference<Intent>();
        runUntil(() -> again.updateAndGet(i -> i != null ? i : readerStarted(shadowOf(activity).getNextStartedActivity())) != null);
        assertEquals("1/1/0", ((ReaderLocation) again.get().getSerializableExtra("readerLocation")).getLocation());
    }

    /** The intent if it starts the reader (the detail's own start is on the list too). */
    private static Intent readerStarted(Intent intent) {
        // Null when there is no intent or it names another component, which keeps the polling loop
        // going past the detail's own start.
        return intent != null && ReaderPrivateActivity.class.getName().equals(intent.getComponent().getClassName()) ? intent : null;
    }
}
