/*
 * Robolectric tests of the comic player activity MainPlayerGL on the bundled sample comic, with
 * its GL renderer driven by hand. open() starts the activity, speeds up playback, pauses automatic
 * advancing and hands the renderer a GL11 proxy backed by GlRecorder. It then draws frames until
 * the first scene has loaded and moved past its start. Tests set request flags on the control
 * layout and call frames or settleOn. These keep calling onDrawFrame and idling the main looper
 * until a condition, read from the renderer's private fields by reflection, holds within 30
 * seconds. The last two tests skip the activity: load writes a minimal comicInfo.xml and parses it
 * with MainPlayerGL.loadComic to check how scenes are ordered around video scenes.
 */
package com.ralvavan.playeranime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralvavan.cinematic.model.Cinematic;
import com.ralvavan.cinematic.model.Comic;
import com.ralvavan.cinematic.model.ComicConstants;
import com.ralvavan.cinematic.model.Page2;
import com.ralvavan.cinematic.model.Page3;
import com.ralvavan.cinematic.model.PageGroup;
import com.ralvavan.cinematic.model.Transition;
import com.ralvavan.playeranime.textmode.AFAveArticleViewer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-mdpi")
public class MainPlayerGLTest {

    /**
     * Relative to the directory the tests run in.
     */
    static final String SAMPLE = new File("stubs/server/data/comics/sample-anime").getAbsolutePath();

    /** GL has no renderer here: this stand-in records the calls and hands out texture names. */
    static class GlRecorder implements InvocationHandler {
        /**
         * Method names in call order, plus "drawTextured:<name>" entries added after textured
         * draws.
         */
        final List<String> calls = new ArrayList<String>();
        final List<Integer> generated = new ArrayList<Integer>();
        int boundTexture;

        @Override
        public synchronized Object invoke(Object proxy, Method m, Object[] a) {
            calls.add(m.getName());
            // Fills the requested count of names into the array from the given offset, numbering
            // from 100 in order of creation; a first call for two names gives 100 and 101.
            if (m.getName().equals("glGenTextures")) {
                int[] ids = (int[]) a[1];
                for (int i = 0; i < (Integer) a[0]; i++) {
                    ids[(Integer) a[2] + i] = 100 + generated.size();
                    generated.add(ids[(Integer) a[2] + i]);
                }
            } else if (m.getName().equals("glBindTexture")) {
                boundTexture = (Integer) a[1];
            } else if (m.getName().equals("glDrawElements") && generated.contains(boundTexture)) {
                calls.add("drawTextured:" + boundTexture);
            }
            // A proxy must not return null for a primitive return type, so int, boolean and float
            // calls get zero values; other types get null.
            Class<?> r = m.getReturnType();
            if (r == int.class) return 0;
            if (r == boolean.class) return false;
            if (r == float.class) return 0f;
            return null;
        }
    }

    GlRecorder rec = new GlRecorder();
    /**
     * Every GL11 call on this proxy goes to rec.invoke.
     */
    GL11 gl = (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] {GL11.class}, rec);
    ActivityController<MainPlayerGL> activity;
    MainPlayerGL player;
    PageSceneRenderer renderer;
    AFAvePlayerControlLayout controls;

    @Before
    public void open() {
        Intent intent = new Intent().putExtra("AvePath", SAMPLE).putExtra("UserID", "reader@publisher.example");
        activity = Robolectric.buildActivity(MainPlayerGL.class, intent).setup();
        player = activity.get();
        renderer = player.renderer;
        controls = player.playerController;
        // playbackSpeed is static, so close() puts it back to 1 so it does not carry into later
        // tests.
        AFAvePlayerControlLayout.playbackSpeed = 1000f;
        // Paused: shots move on only when asked.
        controls.paused = true;
        renderer.onSurfaceCreated(gl, null);
        // 800 by 480 matches the configured w800dp-h480dp-mdpi screen, where one dp is one pixel.
        renderer.onSurfaceChanged(gl, 800, 480);
        frames(new Callable<Boolean>() {
            public Boolean call() {
                // Tests start only once loading is done and the renderer has moved past the scene
                // start, so the first shot is settled.
                return !renderer.sceneLoading && !atSceneStart();
            }
        });
    }

    @After
    public void close() {
        AFAvePlayerControlLayout.playbackSpeed = 1f;
        // Skips a second destroy for tests that already closed the activity.
        if (!player.isDestroyed()) {
            activity.destroy();
        }
    }

    int frameIndex() {
        // Private renderer fields are read by reflection and unboxed from their wrapper types.
        return (Integer) ReflectionHelpers.getField(renderer, "frameIndex");
    }

    boolean atSceneStart() {
        return (Boolean) ReflectionHelpers.getField(renderer, "atSceneStart");
    }

    float field(String name) {
        return (Float) ReflectionHelpers.getField(renderer, name);
    }

    /** Draws frames, running what they post to the main thread, until the condition holds. */
    void frames(Callable<Boolean> until) {
        // The "timed out" failure is an Error, so it passes through the catch unchanged. Any
        // Exception from the condition or the sleep is rethrown as an AssertionError, so callers
        // need no throws clause.
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!until.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                renderer.onDrawFrame(gl);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void opensTheSampleComicOnItsFirstShot() {
        Page3 scene = player._cinematic.getScene(0).getPage(0);
        assertEquals("s1", scene.getId());
        // The expected camera position is scene s1's first shot, placed within the scene bounds on
        // comic page "0"; each offset must match it to within 0.01.
        Vec3 shot = scene.getFirstShot().getPosition(scene.getBounds(), player.comic.getPages().get("0"));
        assertEquals(shot.getX(), field("offsetX"), 0.01f);
        assertEquals(shot.getY(), field("offsetY"), 0.01f);
        assertEquals(shot.getZ(), field("offsetZ"), 0.01f);
        // A drawTextured entry shows that a draw happened with a renderer-created texture bound.
        assertTrue(rec.calls.toString(), rec.calls.toString().contains("drawTextured"));
    }

    String sceneId() {
        return ((Page3) ReflectionHelpers.getField(renderer, "currentScene")).getId();
    }

    String transitionName(String field) {
        Transition t = ReflectionHelpers.getField(renderer, field);
        // Null when the renderer holds no transition in that field.
        return t == null ? null : t.getName();
    }

    /** Waits for the renderer to settle on a shot of the scene. */
    void settleOn(final String id, final int frame) {
        frames(new Callable<Boolean>() {
            public Boolean call() {
                // Settled means past the scene start, on the named scene and on the given shot
                // index.
                return !atSceneStart() && sceneId().equals(id) && frameIndex() == frame;
            }
        });
    }

    void goTo(int chapter, int page, String id) {
        controls.sceneIndex = chapter;
        controls.pageIndex = page;
        // The chapter and page indices must be set before the flag is raised; goTo(1, 2, "t3")
        // lands on the first shot of the third page of the second chapter.
        controls.goToPageRequested = true;
        settleOn(id, 0);
    }

    <T extends View> T child(Class<T> type) {
        // The player's panels are siblings of the GL surface view; this returns the first child of
        // the given type, or null.
        ViewGroup root = (ViewGroup) player._GLSurfaceView.getParent();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (type.isInstance(root.getChildAt(i))) return type.cast(root.getChildAt(i));
        }
        return null;
    }

    @Test
    public void nextAndPreviousStepThroughTheShotsWithTheirTransitions() {
        controls.nextRequested = true;
        settleOn("s1", 1);
        // The first request moves from shot 0 to shot 1 within s1. This one crosses into s2, and
        // at s2's start the renderer holds s1's outgoing and s2's incoming transitions.
        controls.nextRequested = true;
        frames(new Callable<Boolean>() {
            public Boolean call() {
                return atSceneStart();
            }
        });
        // s1 leaves with its fade_out, s2 comes in from the right (scene transition "s1;s2").
        assertEquals("s2", sceneId());
        assertEquals("fade_out", transitionName("transition"));
        assertEquals("move_from_right", transitionName("nextTransition"));
        settleOn("s2", 0);

        // Going back from s2's first shot returns to s1's last shot, index 1, and the page index
        // goes back to 0.
        controls.previousRequested = true;
        settleOn("s1", 1);
        assertEquals(0, controls.pageIndex);
    }

    @Test
    public void closingThePlayerEndsItsTextureLoader() throws Exception {
        activity.pause().stop().destroy();
        // Waits at most five seconds for the loader thread to end after the activity is destroyed.
        renderer.textureLoader.join(5000);
        assertFalse(renderer.textureLoader.isAlive());
    }

    @Test
    public void goesToAPage() {
        goTo(1, 2, "t3");
        Page3 t3 = player._cinematic.getScene(1).getPage(2);
        assertEquals(t3.getFirstShot().getPosition(t3.getBounds(), player.comic.getPages().get("1")).getX(),
                field("offsetX"), 0.01f);
    }

    @Test
    public void theOverviewStripJumpsToTheTappedPage() {
        controls.setOverviewMode(true);
        // The tap is sent only once the renderer has set sceneReset after entering overview mode.
        frames(new Callable<Boolean>() {
            public Boolean call() {
                return (Boolean) ReflectionHelpers.getField(renderer, "sceneReset");
            }
        });
        // A double tap on the next page, at the right of the strip.
        controls.doubleTapEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 790, 100, 0);
        // The tap at x 790 of the 800-wide surface lands on the strip's next page. Settling on t1
        // with sceneIndex 1 shows the jump, and overview mode has to have ended.
        settleOn("t1", 0);
        assertFalse(controls.overviewMode);
        assertEquals(1, (int) (Integer) ReflectionHelpers.getField(renderer, "sceneIndex"));
    }

    @Test
    public void theEndOfTheComicRunsTheFinishedAction() {
        goTo(1, 2, "t3");
        // No selection panel is shown before the comic ends.
        assertNull(child(AFAveInPlayerSelection.class));
        controls.nextRequested = true;
        frames(new Callable<Boolean>() {
            public Boolean call() {
                return renderer.atChapterEnd;
            }
        });
        // Runs the finished action the renderer posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        // The finished action shows the panel of the comic just read.
        assertNotNull(child(AFAveInPlayerSelection.class));
    }

    @Test
    public void anArticleSceneOpensTheTextViewer() {
        goTo(1, 0, "t1");
        // From t1, the next request reaches the article scene t2, which opens the text viewer
        // instead of a shot and leaves the player paused.
        controls.nextRequested = true;
        frames(new Callable<Boolean>() {
            public Boolean call() {
                return child(AFAveArticleViewer.class) != null;
            }
        });
        AFAveArticleViewer viewer = child(AFAveArticleViewer.class);
        PageGroup article = player._cinematic.findPageGroup("t2");
        assertTrue(viewer.isDisplaying(article));
        assertEquals("t3", article.getLabel());
        WebView text = ReflectionHelpers.getField(viewer, "webView");
        // The viewer loads the article's HTML through loadDataWithBaseURL, so the text is checked
        // in that call's data.
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("Sample article text."));
        assertTrue(controls.paused);
    }

    @Test
    public void theProductPanelButtonsReturnTheirResultCodes() {
        player.currentPlayerMode = 1;
        // Each panel button sets the activity's result code: buy gives 1, next gives 2, and
        // library gives 0 and finishes the activity. Close only removes the panel.
        player.showSelection(new ProductInfo2("p-1", "p-2", "p-1", "Title", "Author", null, 3f, 12), "");
        AFAveInPlayerSelection panel = child(AFAveInPlayerSelection.class);
        ((View) ReflectionHelpers.getField(panel, "buyButton")).performClick();
        assertEquals(1, shadowOf(player).getResultCode());
        ((View) ReflectionHelpers.getField(panel, "nextButton")).performClick();
        assertEquals(2, shadowOf(player).getResultCode());
        ((View) ReflectionHelpers.getField(panel, "libraryButton")).performClick();
        assertEquals(0, shadowOf(player).getResultCode());
        assertTrue(player.isFinishing());
        ((View) ReflectionHelpers.getField(panel, "closeButton")).performClick();
        assertNull(child(AFAveInPlayerSelection.class));
    }

    /** Loads a comic of pages p1-p3 whose device pages are the given XML. */
    static Comic load(String devicePages) throws Exception {
        File dir = Files.createTempDirectory("comic").toFile();
        // Declares three 400 by 300 pages p1 to p3; the given device pages go inside the
        // "Android-H" device's section.
        StringBuilder xml = new StringBuilder("<aveComicsXML version=\"1.0\"><comic id=\"c\" title=\"c\"/><pages>");
        for (int i = 1; i <= 3; i++) {
            xml.append("<page pageId=\"p" + i + "\" name=\"p" + i + ".png\" fileName=\"p" + i + ".png\" width=\"400\" height=\"300\"/>");
        }
        xml.append("</pages><cinematics><devices><device type=\"Android-H\"><pages>").append(devicePages)
                .append("</pages></device></devices></cinematics></aveComicsXML>");
        Files.write(new File(dir, "comicInfo.xml").toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
        return MainPlayerGL.loadComic(dir.getPath());
    }

    static String scene(String id) {
        // A scene covering the whole page, with an image named after its id.
        return "<scene id=\"" + id + "\" x=\"0\" y=\"0\" width=\"1\" height=\"1\" fileName=\"" + id + ".png\"/>";
    }

    @Test
    public void aPageOpeningOnAVideoSceneLoads() throws Exception {
        Comic comic = load("<page pageId=\"p1\"><scenes><scene id=\"v\" type=\"video\"/>" + scene("a") + "</scenes></page>");
        assertNotNull(comic);
        // The page's first scene is a video, yet the comic loads and "a" comes first, so the video
        // is not counted among the scenes.
        assertEquals("a", comic.getSceneList(ComicConstants.SCENES).getScene(0).getPage(0).getId());
    }

    @Test
    public void theScenesAfterAVideoOnlyPageComeInOrder() throws Exception {
        Cinematic scenes = load("<page pageId=\"p1\"><scenes><scene id=\"v\" type=\"video\"/></scenes></page>"
                + "<page pageId=\"p2\"><scenes>" + scene("a") + "</scenes></page>"
                + "<page pageId=\"p3\"><scenes>" + scene("b") + scene("c") + "</scenes></page>")
                .getSceneList(ComicConstants.SCENES);
        // The player opening on p1 shows a, then the next tile, found from p1's index.
        assertEquals("a", scenes.getPageAt(0, 0).getId());
        // p1 holds only a video, so the first scene found is "a" on p2 and the next is "b" on p3;
        // the page index 2 points at p3, the third page.
        assertEquals("b", scenes.getPageAt(0, 1).getId());
        assertEquals(2, scenes.getPageIndexAt(0, 1));
    }
}
