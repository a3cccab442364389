/*
 * Helpers that copy the sample issue into a temporary folder, edit its documentInfo.xml, open the
 * magazine reader on it under Robolectric and drive it as a user would. open takes its intent from
 * readerIntent, which asks ReaderFactory and retargets the answer to ReaderPrivateActivity. It
 * also wires or refuses the index service before building the activity, then calls settle. settle
 * runs the main looper, a second of drawn frames and the AsyncTask queue. replace and close end
 * controllers in the order Android uses, so tests that chain readers should hand each controller
 * to one of them.
 */
package com.ralvavan.dp.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.reader.services.search.DocumentsIndexManagerService;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Opens the magazine reader on a copy of the sample issue as the kiosk opens a downloaded issue
 * (ReaderFactory's intent, swapped for ReaderPrivateActivity), and drives it as a user does.
 */
public final class ReaderTesting {

    private ReaderTesting() {
    }

    /** A copy of the sample issue in the folder (the reader writes in it). */
    public static File copySample(File folder) throws Exception {
        // The copy keeps the sample's folder name, so two copies need two different parent
        // folders.
        File issue = new File(folder, "atlas-3");
        FileUtils.copyDirectory(new File("stubs/server/data/issues/atlas-3"), issue);
        return issue;
    }

    /** A copy of the sample issue in the folder, its cover holding the elements before its own. */
    public static File copySample(File folder, String coverElements) throws Exception {
        File issue = copySample(folder);
        addToCover(issue, coverElements);
        return issue;
    }

    /** Puts the elements on the cover of the sample issue's folder, before its own. */
    public static void addToCover(File issue, String coverElements) throws Exception {
        File info = new File(issue, "documentInfo.xml");
        String cover = "<page id=\"cover-v\" name=\"1\" thumbnailFilePath=\"images/thumb-cover.png\">";
        // The elements are spliced right after the cover page's opening tag, so they precede the
        // page's existing children. If that exact tag text is not in the file, replace changes
        // nothing and the elements are silently not added.
        FileUtils.writeStringToFile(info, FileUtils.readFileToString(info, StandardCharsets.UTF_8).replace(cover, cover + coverElements), StandardCharsets.UTF_8);
    }

    /**
     * The reader open on the issue, its first page laid out; to be closed with {@link #close}. The
     * search index service it binds runs in a process of its own, with its own PDF library: it is
     * bound here (in this process) only when the issue is to be indexed.
     */
    public static ActivityController<ReaderPrivateActivity> open(File issue, boolean indexed) throws Exception {
        return open(readerIntent(issue), indexed);
    }

    /** The reader open as {@link #open(File, boolean)} opens it, on the intent given. */
    public static ActivityController<ReaderPrivateActivity> open(Intent intent, boolean indexed) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName indexService = new ComponentName(app, DocumentsIndexManagerService.class);
        // The reader binds the index service during setup, so this must be decided before the
        // activity is built. When indexed, binds get the binder of a service built in this
        // process; otherwise the bind is declared to fail and the reader runs without the index.
        if (indexed) {
            shadowOf(app).setComponentNameAndServiceForBindService(indexService,
                    Robolectric.setupService(DocumentsIndexManagerService.class).onBind(null));
        } else {
            shadowOf(app).declareComponentUnbindable(indexService);
        }

        // setup takes the activity through create, start, resume and visible; settle then waits
        // for the page itself.
        ActivityController<ReaderPrivateActivity> controller = Robolectric.buildActivity(ReaderPrivateActivity.class, intent).setup();
        settle(controller.get());
        return controller;
    }

    /** The intent the kiosk opens the issue's reader with, as ReaderFactory makes it. */
    public static Intent readerIntent(File issue) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The failure callback does nothing, so for a folder the factory rejects, poll returns
        // null after ten seconds and setClass throws a NullPointerException.
        final BlockingQueue<Intent> intents = new ArrayBlockingQueue<Intent>(1);
        new ReaderFactory(app, issue.getAbsolutePath()).start(new IReaderFactory.EventsListener<Intent>() {
            @Override
            public void onDocTypeDetermined(Intent intent) {
                intents.add(intent);
            }

            @Override
            public void onDocTypeDeterminationException(Exception e) {
            }
        });
        // setClass replaces only the target component, so the factory's extras, such as the
        // document path, stay on the intent.
        return intents.poll(10, TimeUnit.SECONDS).setClass(app, ReaderPrivateActivity.class);
    }

    public static void close(ActivityController<? extends ReaderActivity> reader) {
        // Skips a reader already destroyed, for example one handed to replace, so close can end
        // any controller at the end of a test.
        if (!reader.get().isDestroyed()) {
            reader.pause().stop().destroy();
        }
    }

    /**
     * Lets the reader parse and lay its page out, runs a second of its animations, then lets its
     * background work queued so far end.
     */
    public static void settle(ReaderActivity reader) throws Exception {
        // Polls up to 300 times every 10 ms, about three seconds, until the reader view exists and
        // its current layout container reports loaded. If that never happens it stops silently and
        // leaves the caller's assertions to fail.
        for (int i = 0; i < 300 && (reader.getReaderView() == null || !reader.getReaderView().getCurrentLayoutContainer().isLoaded()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = reader.getWindow().getDecorView();
        // Drawing needs a bitmap the size of the decor view, so settle must run after the window
        // is laid out. Fifty 20 ms steps advance the looper clock by 1000 ms, with a draw after
        // each step so that animations driven by drawing also progress.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int time = 0; time < 1000; time += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            root.draw(canvas);
        }
        // An empty task run with execute goes on AsyncTask's default serial executor, so it only
        // runs after tasks queued there earlier. Waiting for it, up to ten seconds, waits for
        // those tasks. The final idle then runs the callbacks they posted to the main thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }
        }.execute().get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The reader the finishing one started, in Android's order: the finishing one pauses, the next
     * one starts and lays its page out, then the finishing one stops and is destroyed.
     */
    public static ActivityController<ReaderPrivateActivity> replace(ActivityController<ReaderPrivateActivity> finishing) throws Exception {
        // Pausing first lets the finishing reader save its state before the next one starts and
        // reads it. The stats test checks this through the saved article index.
        finishing.pause();
        ActivityController<ReaderPrivateActivity> next = Robolectric.buildActivity(ReaderPrivateActivity.class,
                shadowOf(finishing.get()).getNextStartedActivity()).setup();
        ReaderTesting.settle(next.get());
        finishing.stop().destroy();
        return next;
    }

    /** A finger put down and lifted at once at the point of the reader. */
    public static void touch(ReaderActivity reader, float x, float y) {
        View view = reader.getReaderView();
        long time = SystemClock.uptimeMillis();
        // Down and up share their coordinates and are only 50 ms apart, so the view sees a short
        // press at one point. The 100 ms idle then runs what the view posted in response.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A tap in the middle of the reader, confirmed: the bars show (or hide). */
    public static void tap(ReaderActivity reader) {
        View view = reader.getReaderView();
        touch(reader, view.getWidth() / 2f, view.getHeight() / 2f);
        // The further 500 ms lets a delayed tap confirmation and the bars' show or hide run before
        // the caller looks for them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The first view of the type under the view, or the one with the label when one is given. */
    public static <T extends View> T find(View view, Class<T> type, String label) {
        // When a label is given, the view is cast to TextView, so the type asked for must be a
        // TextView or subclass, such as Button. The search is depth first, with children in order,
        // and returns null when nothing matches.
        if (type.isInstance(view) && (label == null || label.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
