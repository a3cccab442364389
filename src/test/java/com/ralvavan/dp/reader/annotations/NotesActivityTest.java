/*
 * Drives NotesActivity in its create and listing modes over an AnnotationsManager for issue-3
 * built by AnnotationsTesting. Each test checks both that manager in memory and a store reopened
 * from disk. open registers the extras in the ActivityExtraReference singleton before building the
 * activity, which picks them up when created. Notes are stored when the activity is left, by
 * destroy or back press, and only those under the page reference PAGE are listed.
 */
package com.ralvavan.dp.reader.annotations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.AnnotationsTesting;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.utils.ActivityExtraReference;

import net.grupovox.cbo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

/**
 * NotesActivity started with the extras the reader's note buttons put (manager, page reference,
 * mode, annotation, page info).
 */
@RunWith(RobolectricTestRunner.class)
public class NotesActivityTest {

    /**
     * Notes are written and listed under this reference; a note under another one, such as 0/2/0
     * below, stays out of the list.
     */
    private static final String PAGE = "0/1/0";

    /**
     * JUnit makes a new test instance per method, so each test gets a manager of its own.
     */
    private final AnnotationsManager manager = new AnnotationsTesting(null, "issue-3", "").manager;

    private ActivityController<NotesActivity> open(int mode) {
        // Must run before buildActivity, since the activity takes its extras when created. The
        // last argument is the metadata a new note is stored with.
        ActivityExtraReference.getInstance().putExtras(NotesActivity.class, manager, PAGE, mode, null,
                "{\"globalIndex\":2}");
        return Robolectric.buildActivity(NotesActivity.class).setup();
    }

    private static void type(NotesActivity activity, String title, String text) {
        ((TextView) activity.findViewById(R.id.note_title)).setText(title);
        ((TextView) activity.findViewById(R.id.note_text)).setText(text);
    }

    @Test
    public void writesANoteOnThePageAndLeavesAnEmptyOneUnsaved() {
        ActivityController<NotesActivity> notes = open(NotesActivity.CREATE_NOTE);
        type(notes.get(), "Plot", "check the map");
        // Destroying the activity saves what was typed.
        notes.pause().stop().destroy();

        // A second note, opened and closed with nothing typed, must not be stored, so exactly one
        // note is expected.
        open(NotesActivity.CREATE_NOTE).pause().stop().destroy();

        List<IAnnotation> stored = AnnotationsTesting.reopen("issue-3", "").getNotes(PAGE);
        assertEquals(1, stored.size());
        assertEquals("Plot", stored.get(0).getTitle());
        assertEquals("check the map", stored.get(0).getNote());
        assertEquals("{\"globalIndex\":2}", stored.get(0).getMetadata());
    }

    @Test
    public void listsThePagesNotesAndOpensOneToEdit() {
        manager.save(manager.createNote(PAGE, "First", "one", "{}"));
        IAnnotation second = manager.createNote(PAGE, "Second", "two", "{}");
        manager.save(second);
        manager.save(manager.createNote("0/2/0", "Next page", "three", "{}"));
        // A bookmark on the same page is not a note, so the list counts only the two notes under
        // PAGE.
        manager.toggleBookmark(PAGE, "Page 2", "{}");
        NotesActivity activity = open(NotesActivity.LISTING_NOTES).get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());

        // The list's order is not asserted, so the second note's position is found by identity.
        int position = list.getAdapter().getItem(0) == second ? 0 : 1;
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("two", ((TextView) activity.findViewById(R.id.note_text)).getText().toString());
        type(activity, "Second", "two, edited");
        // Back saves the edit and returns to the list, which must still show two rows.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, list.getAdapter().getCount());
        assertEquals("two, edited", AnnotationsTesting.reopen("issue-3", "").getAnnotation(second.getId()).getNote());
    }

    @Test
    public void swipingANoteAsideDeletesIt() {
        manager.save(manager.createNote(PAGE, "Plot", "check the map", "{}"));
        NotesActivity activity = open(NotesActivity.LISTING_NOTES).get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        View row = list.getChildAt(0);
        float y = row.getTop() + row.getHeight() / 2f;
        long start = SystemClock.uptimeMillis();

        // Swipes along the middle of the first row, moving right to 40% and then 80% of its width
        // over 300 ms; for a 400-pixel row, x goes 10, 170, 330. The one-second idle lets the
        // dismissal finish and the delete run.
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 100, MotionEvent.ACTION_MOVE, 10 + row.getWidth() * 0.4f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 200, MotionEvent.ACTION_MOVE, 10 + row.getWidth() * 0.8f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 300, MotionEvent.ACTION_UP, 10 + row.getWidth() * 0.8f, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(manager.getNotes(PAGE).isEmpty());
        assertEquals(0, list.getAdapter().getCount());
        // The deletion reaches the stored notes, not just the list and the manager in memory.
        assertTrue(AnnotationsTesting.reopen("issue-3", "").getNotes(PAGE).isEmpty());
    }
}
