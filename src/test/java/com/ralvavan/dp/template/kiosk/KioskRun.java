/*
 * Walks the application through its screens the way a device would, starting from the launcher
 * intent and following each activity it starts, against a KioskServer built on the default port
 * and data folder and stopped in the finally block. Each activity gets up to SCREEN_TIME of real
 * time, with the main looper advanced in 50 ms steps, until it starts another activity, finishes,
 * or runs out of time. The intent it started becomes the next turn's input, so the chain ends when
 * a screen starts nothing. Every activity still running is drawn to a numbered PNG, and its
 * visible texts are printed, along with those of a dialog that is showing.
 */
package com.ralvavan.dp.template.kiosk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvavan.dp.template.kiosk.activities.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kioskserver.KioskServer;

/**
 * Runs the application as a device would, with the kiosk server stand-in on the port its
 * certificate names (README, "Run the application"): the launcher activity of the manifest is
 * started in the manifest's application, then each activity the application starts, each given
 * 15 seconds of its main thread, in real time, with the connection up; each screen reached is
 * saved as target/kiosk-run/NN-Activity.png and its visible texts are printed. Not a test: run it
 * by name (mvn -Dtest=KioskRun test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class KioskRun {

    /**
     * Real-time budget per activity, in milliseconds. Each wait turn idles the looper 50 ms and
     * also sleeps 50 ms, so the looper clock keeps pace with the wall clock, for about 300 turns
     * at most.
     */
    private static final long SCREEN_TIME = 15000;

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        File out = new File("target/kiosk-run");
        out.mkdirs();
        // Empties the folder so numbering restarts at 01 and no screenshot from an earlier run is
        // left behind. Only files directly inside it are deleted.
        for (File old : out.listFiles()) {
            old.delete();
        }
        // The server runs from here until the finally block stops it, even when a screen throws.
        KioskServer server = new KioskServer(KioskServer.DEFAULT_PORT, new File(KioskServer.DEFAULT_DATA_FOLDER));
        try {
            // An explicit class is needed because start() resolves the activity type from the
            // intent's component name.
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(application, LauncherActivity.class);
            int screen = 0;
            while (intent != null) {
                Activity activity = start(intent);
                // the system tells the application of the connection
                application.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                Intent next = null;
                long end = System.currentTimeMillis() + SCREEN_TIME;
                // Three exits: a next activity was started, the time ran out, or the activity
                // finished by itself.
                while (next == null && System.currentTimeMillis() < end && !activity.isFinishing()) {
                    // idleFor moves the paused main looper's clock forward and runs the tasks due
                    // by then. The sleep gives background threads, such as network calls, real
                    // time to progress.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                    Thread.sleep(50);
                    next = shadowOf(application).getNextStartedActivity();
                }
                // One last check catches an activity started during the final turn, or by an
                // activity that finished or timed out.
                if (next == null) {
                    next = shadowOf(application).getNextStartedActivity();
                }
                // an activity that finished at once (the launcher) showed no screen
                if (!activity.isFinishing()) {
                    // Counts only screens that were shown, so the files are numbered without gaps.
                    // For example, a launcher that finishes at once leaves the first real screen
                    // as 01.
                    screen++;
                    // %02d pads the number, so screen 3 of a SplashscreenActivity gives
                    // "03-SplashscreenActivity".
                    String name = String.format("%02d-%s", screen, activity.getClass().getSimpleName());
                    save(activity.getWindow().getDecorView(), new File(out, name + ".png"));
                    System.out.println("== " + name + ": " + KioskAppTestCase.visibleTexts(activity.getWindow().getDecorView()));
                    // The latest dialog may belong to an earlier screen, which is why it is
                    // printed only while it is showing.
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    if (dialog != null && dialog.isShowing()) {
                        System.out.println("   dialog: " + KioskAppTestCase.visibleTexts(dialog.getWindow().getDecorView()));
                    }
                }
                // A null next intent ends the outer loop.
                intent = next;
            }
        } finally {
            server.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        // Requires an intent with an explicit component, since getComponent() is dereferenced
        // directly.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, postCreate and resume, so it is laid
        // out before it is drawn.
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    private static void save(View view, File file) throws Exception {
        // The view must already be measured; Android rejects a bitmap with zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Under the NATIVE graphics mode, draw() renders real pixels into the bitmap.
        view.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
