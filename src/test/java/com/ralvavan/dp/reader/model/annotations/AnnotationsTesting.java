/*
 * Builds a manager on the local annotations store and records every listener callback as a string.
 * It blocks until the manager reports its loads. The constructor waits for one load before
 * returning. reopen builds a second wrapper to read back what earlier saves left in the store.
 */
package com.ralvavan.dp.reader.model.annotations;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ralvavan.dp.cache.LocalAnnotationsEntities;
import com.ralvavan.dp.reader.layoutelements.pdf.data.DatabaseManager;
import com.ralvavan.dp.reader.model.annotations.settings.AnnotationsSettings;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens an AnnotationsManager over the local annotation database as the reader does, and waits
 * for its background work.
 */
public class AnnotationsTesting {

    /** What a manager's listeners heard, as "type/modification" or "loaded". */
    public final List<String> events = new ArrayList<String>();
    public final AnnotationsManager manager;

    public AnnotationsTesting(AnnotationsSettings settings, String issueId, String userId) {
        Context context = RuntimeEnvironment.getApplication();
        // The store comes from DatabaseManager.getInstance(context), so wrappers in one test read
        // the same data; issueId and userId pick which annotations a manager loads.
        manager = new AnnotationsManager(context, settings, issueId, userId,
                new LocalAnnotationsEntities(DatabaseManager.getInstance(context)));
        manager.addModificationListener(new AnnotationsManager.AnnotationsModificationListener() {
            @Override
            public void onAnnotationUpdated(IAnnotation value, AnnotationsManager.ModificationType type) {
                // An event is the annotation type and the modification type joined by a slash,
                // such as BOOKMARK/New.
                events.add(value.getType() + "/" + type);
            }

            @Override
            public void onLoaded() {
                events.add("loaded");
            }
        });
        // The constructor returns only after the manager's first load.
        waitFor(1);
    }

    /**
     * Waits until the manager has loaded count times. The saves queued before a load (they share
     * AsyncTask's serial executor) are done by then.
     */
    public void waitFor(int count) {
        // A 30-second limit: past it the assertion fails the test instead of looping forever.
        long end = System.currentTimeMillis() + 30000;
        while (loads() < count) {
            assertTrue("annotations not loaded", System.currentTimeMillis() < end);
            // Idling the main looper runs the tasks posted to it, which lets onLoaded fire; yield
            // gives the background thread time between passes.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    /**
     * Counts the loaded events heard so far; waitFor(2) would wait for a second load.
     */
    private int loads() {
        int loads = 0;
        for (String event : events) {
            loads += "loaded".equals(event) ? 1 : 0;
        }
        return loads;
    }

    /** The store's content as a new manager (a reopened reader) loads it. */
    public static AnnotationsManager reopen(String issueId, String userId) {
        // The new wrapper, with null settings, has waited for its own load, so the returned
        // manager already holds the store's content.
        return new AnnotationsTesting(null, issueId, userId).manager;
    }
}
