/*
 * Checks that TasksManagerService runs posted tasks one after another. It also checks change
 * events and progress in its notification, that TasksManagerProxy can find a task by id over a
 * bound connection, and that the service stops itself once the queue is empty. Two latches gate
 * StepTask.process, so the test decides when the first task reports progress and when it finishes.
 * Both latches open only once, so the second task passes straight through them afterwards. The
 * event and result lists are synchronized because listeners may run on the worker thread while the
 * test thread reads them.
 */
package com.ralvavan.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.ralvavan.events.EventArgs;
import com.ralvavan.events.GenericEvent;
import com.ralvavan.events.GenericEvent2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TasksManagerServiceTest {

    /**
     * Shared by every StepTask; once counted down it stays open, so later tasks do not wait on it.
     */
    private final CountDownLatch go = new CountDownLatch(1);
    private final CountDownLatch finish = new CountDownLatch(1);

    /** Waits for go, reports half-way, waits for finish, and returns its name. */
    class StepTask extends Task<Void, SimpleProgress, String> {
        final String name;

        StepTask(String name) {
            this.name = name;
        }

        @Override
        protected String process(Void input) throws Exception {
            // The result of await is ignored, so a latch that never opens delays the task by 10
            // seconds instead of failing it.
            go.await(10, TimeUnit.SECONDS);
            // Reports 50 percent with the task's name as text, which the notification check at 467
            // and 468 reads back.
            publishProgress(new SimpleProgress(null, name, 50));
            finish.await(10, TimeUnit.SECONDS);
            return name;
        }
    }

    /**
     * Polls for up to 30 seconds, idling the main looper every 5 ms so posted updates are
     * delivered; the final assert fails if the condition is still false.
     */
    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(condition.call());
    }

    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> results = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Records "<ChangeType> <name>"; the cast means any task that is not a StepTask would throw
     * here.
     */
    private final GenericEvent2<ChangeType, Task<?, ?, ?>> changes = new GenericEvent2<ChangeType, Task<?, ?, ?>>() {
        @Override
        public void performed(Object sender, ChangeType type, Task<?, ?, ?> task) {
            events.add(type + " " + ((StepTask) task).name);
        }
    };

    private final GenericEvent<String> completed = new GenericEvent<String>() {
        @Override
        public void performed(Object sender, EventArgs<String> e) {
            // getValue1 carries the task's result, which for StepTask is its name.
            results.add(e.getValue1());
        }
    };

    @Test
    public void runsPostedTasksShowsProgressAndStopsWhenAllAreDone() throws Exception {
        TasksManagerService service = Robolectric.buildService(TasksManagerService.class).create().startCommand(0, 1).get();
        ShadowService shadow = shadowOf(service);
        // Registered as a weak listener; the field keeps a strong reference, so the listener lives
        // as long as the test.
        service.addWeakChangeEventListener(changes);

        StepTask first = new StepTask("first");
        StepTask second = new StepTask("second");
        first.addWeakCompleteListener(completed);
        second.addWeakCompleteListener(completed);
        service.post(first);
        service.post(second);
        assertTrue(TasksManagerService.isRunning());
        // Posting work puts the service into the foreground with a notification.
        assertTrue(shadow.getLastForegroundNotification() != null);

        // A binder client reaches the service and finds the waiting task.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TasksManagerService.class);
        // Makes bindService for this intent hand back the service's own binder, so the proxy talks
        // to this instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(RuntimeEnvironment.getApplication(), TasksManagerService.class), service.onBind(intent));
        final Task<?, ?, ?>[] found = new Task<?, ?, ?>[1];
        TasksManagerProxy.getInstance(RuntimeEnvironment.getApplication()).find(second.getId(), new TasksManagerProxy.SearchTaskRequestListener() {
            @Override
            public void onTaskRequestReturned(Task<?, ?, ?> task) {
                found[0] = task;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // The proxy must return the very object that was posted, not a copy.
        assertSame(second, found[0]);

        go.countDown();
        idleUntil(() -> events.contains("PROGRESS first"));
        NotificationManager nm = service.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(50, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        // The text is the task's progress name followed by its position among the queued tasks:
        // the first of two gives "first (1/2)".
        assertEquals("first (1/2)", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        finish.countDown();
        // After finish opens, both tasks complete, and the service stops itself and leaves the
        // foreground.
        idleUntil(() -> shadow.isStoppedBySelf());
        assertTrue(shadow.isForegroundStopped());
        assertEquals(List.of("first", "second"), results);
        // Both ADDED events come before any progress, and second reports progress only after first
        // succeeded, which shows the tasks run one at a time in posting order.
        assertEquals(List.of("ADDED first", "ADDED second", "PROGRESS first", "SUCCEEDED first", "PROGRESS second", "SUCCEEDED second"), events);
    }
}
