package com.ralvavan.dp.template.kiosk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskwidgets.KioskServerTestCase;
import com.ralvavan.dp.kioskwidgets.push.PushController;
import com.ralvavan.dp.kioskwidgets.push.PushReceiver;
import com.ralvavan.dp.kioskwidgets.restore.RestoreManager;
import com.ralvavan.dp.kioskwidgets.utils.CoverManager;
import com.ralvavan.dp.kioskwidgets.utils.TouchLocker;
import com.ralvavan.dp.template.kiosk.activities.KioskMainTabActivity;
import com.ralvavan.dp.template.kiosk.controller.AllIssuesController;
import com.ralvavan.dp.template.kiosk.manager.CoverflowPreferences;
import com.ralvavan.dp.template.kiosk.support.KioskStatsTracker;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.tasks.TasksManagerService;
import com.ralvavan.utils.greendroid.ImageLoader;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The kiosk's screens against a new kiosk server stand-in: the KioskApplication (the manifest's)
 * is set up again over the test's new KioskKitController, with no screen's controller left from
 * another test.
 */
public abstract class KioskAppTestCase extends KioskServerTestCase {

    @Before
    public void setUpApplication() throws Exception {
        resetSingleton(AllIssuesController.class, "instance");
        resetSingleton(CoverflowPreferences.class, "instance");
        resetSingleton(CoverManager.class, "instance");
        resetSingleton(KioskStatsTracker.class, "instance");
        resetSingleton(PushController.class, "instance");
        resetSingleton(TouchLocker.class, "instance");
        resetSingleton(ZaveDownloadManager.class, "_instance");
        RestoreManager.sInstance = null;
        DispatchListenersManager.releaseInstance();
        ((Application) RuntimeEnvironment.getApplication()).onCreate();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        Robolectric.buildService(TasksManagerService.class).create().startCommand(0, 1);
    }

    /**
     * The process ends with the test: the flags the application set go back to their defaults.
     */
    @After
    public void tearDownApplication() throws Exception {
        resetSingleton(AllIssuesController.class, "instance");
        resetSingleton(ZaveDownloadManager.class, "_instance");
        Field mainScreens = KioskMainTabActivity.class.getDeclaredField("sCreatedInstances");
        mainScreens.setAccessible(true);
        mainScreens.setInt(null, 0);
        KioskKitController.UPDATED_ONLY_TITLES = false;
        KioskKitController.MULTI_PART_ACCESS = false;
        ConnectionGlobals.APPLICATION_LICENCE_TYPE.clear();
        ConnectionGlobals.MARKET_TYPE_ID = "2";
        PushReceiver.USE_LEGACY_ZAVE_ID = true;
        PushReceiver.sTaskInfoFactory = null;
        PushReceiver.NOTIFICATION_ACTIVITY_LAUNCHER_CLASS = null;
        ImageLoader.CACHE_SDCARD_DIR_PATH = null;
        GoogleCloudMessaging.getInstance(context).unregister();
    }

    /**
     * Starts the activity of the intent, as the system does.
     */
    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().visible().get();
    }

    /**
     * @return the next activity the application started, checked to be of the type
     */
    protected Intent nextStarted(Class<? extends Activity> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + ", got " + intent);
        }
        return intent;
    }

    /**
     * Runs the main looper for the time given.
     */
    protected static void runFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the main looper, its clock going as fast as the time, until the condition holds (the
     * server's answers come in real time).
     */
    protected static void runUntil(final Callable<Boolean> condition) {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                runFor(5);
                return condition.call();
            }
        });
    }

    /**
     * @return the first view of the type under the view, itself included
     */
    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * @return the texts of the shown text views under the view
     */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<String>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
