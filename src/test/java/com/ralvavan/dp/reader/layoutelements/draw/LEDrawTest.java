/*
 * Robolectric tests for LEDraw. showPage lays elements on a 400x400 LayoutContainer and starts
 * them. act sends generic action XML and waits for its effect, and drawing() reads the bitmap
 * being painted so pixels can be checked after taps sent straight to the gesture handler. One test
 * uses a loose draw with a colour picker on the same channel. Another opens the full reader on a
 * copied sample to check that the drawing is stored and read back. The last checks the undo order
 * of HistoryQueue. Loading and actions finish asynchronously, so every check waits through
 * idleUntil.
 */
package com.ralvavan.dp.reader.layoutelements.draw;

import com.ralvavan.dp.reader.services.search.DocumentsIndexManagerService;
import android.content.ComponentName;
import static com.ralvavan.dp.kioskwidgets.KioskServerTestCase.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.dp.reader.ReaderTesting;
import com.ralvavan.dp.reader.engine.GestureReceiver.GestureType;
import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LEColorPickerDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEDrawDescription;
import com.ralvavan.dp.reader.persistence.ReaderStateManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** A drawing element on a page: generic actions change its tools, and a colour picker its colour. */
@RunWith(RobolectricTestRunner.class)
public class LEDrawTest {

    /**
     * Shared by the draw description and the picker so that a picked colour reaches the drawing;
     * the sample issue's draw uses channel 7 too.
     */
    private static final int CHANNEL = 7;

    /**
     * Holds the palette PNG and the copied sample issue, and is removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    private LEDraw draw;

    /** Puts the elements on a page and starts them. */
    private void showPage(LayoutElement<?>... elements) throws Exception {
        // The anonymous container's initializer hands this list to setLayoutElements as the
        // container is built.
        final List<LayoutElement<?>> list = new ArrayList<LayoutElement<?>>();
        for (LayoutElement<?> element : elements) {
            list.add(element);
        }
        LayoutContainer container = new LayoutContainer(activity) {
            {
                setLayoutElements(list);
            }
        };
        container.setParentBounds(new Constants.Rect(0, 0, 400, 400));
        activity.setContentView(container, new ViewGroup.LayoutParams(400, 400));
        // Each element goes through preload, load and start in that order. Only the draw element
        // is waited for here, so callers wait for any other element themselves.
        for (LayoutElement<?> element : elements) {
            element.preload();
            element.load();
            element.start();
        }
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return draw.getLayoutElementDescription().getStatus().getState() == Status.LoadState.Loaded;
            }
        });
    }

    private Bitmap drawing() {
        // The bitmap sits in the ImageView that is the first child of the draw element's first
        // child. A change to that view nesting breaks this helper.
        ImageView drawingView = (ImageView) ((ViewGroup) draw.getChildAt(0)).getChildAt(0);
        return ((BitmapDrawable) drawingView.getDrawable()).getBitmap();
    }

    /**
     * Sends the XML with no source view and waits until the tool equals the expected one. For an
     * action that leaves the tool unchanged, the wait ends at once, so the caller must wait on the
     * action's own effect.
     */
    private void act(String xml, final LEDrawDescription.Tool expectedTool) throws Exception {
        AveGenAction action = new AveGenAction("draw");
        action.setActionXml(xml);
        draw.onGenAction(null, action);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return draw.getTool() == expectedTool;
            }
        });
    }

    /** The colour action keeps the brush tool: waits on the colour itself. */
    private void actRed() throws Exception {
        // The colour change keeps the brush tool, so completion is seen in the private "color"
        // field. Color.RED is 0xFFFF0000, the opaque form of #FF0000.
        act("<action name=\"changeColor\"><actionData color=\"#FF0000\"/></action>", LEDrawDescription.Tool.BRUSH);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return (Integer) ReflectionHelpers.getField(draw, "color") == Color.RED;
            }
        });
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Brush size 10, opacity 1, step 5, default colour black, and bounds of 200x100 at the
        // origin.
        LEDrawDescription description = new LEDrawDescription(CHANNEL, false, false, LEDrawDescription.Tool.BRUSH.getRawValue());
        description.setID("draw");
        description.setDefaultColor(Color.BLACK);
        LEDrawDescription.Brush brush = description.new Brush();
        brush.setSize(10);
        brush.setOpacity(1);
        brush.setStep(5);
        description.setBrush(brush);
        draw = new LEDraw(activity);
        draw.setLayoutElementDescription(description);
        draw.setBounds(new Constants.Rect(0, 0, 200, 100));
    }

    @Test
    public void actionsChangeTheColourTheToolAndTheBrush() throws Exception {
        showPage(draw);
        final DrawGestureHandler gestures = (DrawGestureHandler) draw.getEventWellListener();
        Constants.Point point = new Constants.Point(50, 50);

        // the default brush loads, so a touch starts a stroke
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return gestures.beginGesture(GestureType.OnDown, null, new Constants.Point(20, 20));
            }
        });
        gestures.beginGesture(GestureType.SingleTapUp, null, new Constants.Point(30, 20));

        // red, then the fill tool: a tap without overlay fills the whole drawing
        actRed();
        act("<action name=\"fillAction\"/>", LEDrawDescription.Tool.FILL);
        // In fill mode a tap at (50,50) turning the pixel at (150,80), far from the tap, red shows
        // that the whole drawing was filled.
        gestures.beginGesture(GestureType.SingleTapUp, null, point);
        assertEquals(Color.RED, drawing().getPixel(150, 80));

        // resetting clears the drawing, and a new brush brings the brush tool back
        act("<action name=\"resetCurrentDraw\"/>", LEDrawDescription.Tool.FILL);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return drawing().getPixel(150, 80) == 0;
            }
        });
        // The new brush brings back the brush tool, and OnDown starts a stroke again once the
        // brush is ready.
        act("<action name=\"changeBrushAction\"><actionData><brush size=\"20\" opacity=\"0.5\" step=\"4\"/></actionData></action>",
                LEDrawDescription.Tool.BRUSH);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return gestures.beginGesture(GestureType.OnDown, null, new Constants.Point(20, 20));
            }
        });
        // Releases the element's resources before the next test.
        draw.unload();
    }

    /** The reader opened on the issue, its page laid out, and the page's drawing loaded. */
    private ActivityController<ReaderPrivateActivity> openReader(File issue) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderPrivateActivity.class)
                .putExtra(IReaderFactory.READER_EXTRA_DOC_PATH, issue.getAbsolutePath());
        // the search index service the reader binds runs in a process of its own: not here
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(RuntimeEnvironment.getApplication(), DocumentsIndexManagerService.class));
        // setup() runs the activity through create, start and resume.
        final ActivityController<ReaderPrivateActivity> reader = Robolectric.buildActivity(ReaderPrivateActivity.class, intent).setup();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the reader view exists and its current page container has loaded.
                return reader.get().getReaderView() != null && reader.get().getReaderView().getCurrentLayoutContainer().isLoaded();
            }
        });
        // The element is looked up by the id the sample's XML gives it.
        draw = (LEDraw) reader.get().getReaderView().getCurrentLayoutContainer().getChildrenCollection().get("sketch");
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return draw.getLayoutElementDescription().getStatus().getState() == Status.LoadState.Loaded && drawing() != null;
            }
        });
        return reader;
    }

    @Test
    public void aPersistentDrawingIsThereWhenTheReaderIsOpenedAgain() throws Exception {
        // the sample issue, its cover holding a persistent drawing
        File issue = ReaderTesting.copySample(folder.getRoot(),
                "<draw id=\"sketch\" relativeFrame=\"0 0 1 1\" colorChannel=\"7\" persistent=\"true\" tool=\"BRUSH\"><brush size=\"10\" opacity=\"1\" step=\"5\"/></draw>");

        ActivityController<ReaderPrivateActivity> reader = openReader(issue);
        actRed();
        act("<action name=\"fillAction\"/>", LEDrawDescription.Tool.FILL);
        draw.getEventWellListener().beginGesture(GestureType.SingleTapUp, null, new Constants.Point(50, 50));
        assertEquals(Color.RED, drawing().getPixel(10, 10));
        // Destroying the reader writes its state store. The check is only that the store names the
        // "sketch" element.
        reader.pause().stop().destroy();
        // the store written as the reader closes holds the drawing, however long its PNG takes
        assertTrue(new String(Files.readAllBytes(new File(issue, ".readerpersistence").toPath()), StandardCharsets.UTF_8).contains("sketch"));

        // opened again, the reader knows the drawing, saved as it was (the host's canvas doesn't
        // paint bitmaps on bitmaps: the drawing is read from its file)
        reader = openReader(issue);
        // The saved drawing is a file path. Its pixel at (10,10) must be the red the fill left.
        String saved = ReaderStateManager.getCurrent().getOverlayDraws("sketch").get(0);
        assertEquals(Color.RED, BitmapFactory.decodeFile(saved).getPixel(10, 10));
        reader.pause().stop().destroy();
    }

    @Test
    public void aColourPickedOnItsChannelIsTheOneTheDrawingFillsWith() throws Exception {
        // A 20x20 palette whose left half (x < 10) is opaque green and whose right half is fully
        // transparent.
        BufferedImage palette = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 20; y++) {
                palette.setRGB(x, y, x < 10 ? 0xFF00FF00 : 0x00000000);
            }
        }
        File file = new File(folder.getRoot(), "palette.png");
        ImageIO.write(palette, "png", file);
        LEColorPickerDescription pickerDescription = new LEColorPickerDescription();
        pickerDescription.setID("picker");
        pickerDescription.setColorChannel(CHANNEL);
        FileSource image = new FileSource();
        image.setAbsoluteFilePath(file.getAbsolutePath());
        pickerDescription.setImage(image);
        final LEColorPicker picker = new LEColorPicker(activity);
        picker.setLayoutElementDescription(pickerDescription);
        // The picker sits right of the 200-wide drawing, at (200,0), 20x20.
        picker.setBounds(new Constants.Rect(200, 0, 20, 20));
        showPage(draw, picker);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return picker.getLayoutElementDescription().getStatus().getState() == Status.LoadState.Loaded;
            }
        });
        // The fill tool is chosen first so that each tap on the drawing shows the current colour.
        act("<action name=\"fillAction\"/>", LEDrawDescription.Tool.FILL);

        // a transparent pixel is not picked, a green one is
        int[] at = new int[2];
        // Taps are given in screen coordinates. The offset +15 lands in the transparent half and
        // +5 in the green half.
        picker.getLocationOnScreen(at);
        picker.getEventWellListener().beginGesture(GestureType.SingleTapUpConfirmed, null, new Constants.Point(at[0] + 15, at[1] + 5));
        draw.getEventWellListener().beginGesture(GestureType.SingleTapUp, null, new Constants.Point(50, 50));
        // The transparent pick leaves the default colour, so the fill is black.
        assertEquals(Color.BLACK, drawing().getPixel(10, 10));
        picker.getEventWellListener().beginGesture(GestureType.SingleTapUpConfirmed, null, new Constants.Point(at[0] + 5, at[1] + 5));
        draw.getEventWellListener().beginGesture(GestureType.SingleTapUp, null, new Constants.Point(50, 50));
        assertEquals(0xFF00FF00, drawing().getPixel(10, 10));
        draw.unload();
    }

    /** The fill's seed history: undo gives back the state pushed last. */
    @Test
    public void undoTakesBackTheLatestStatePushed() {
        // The operation ignores the previous state and stores the two pushed numbers. After
        // push(1,2) and push(3,4), the first undo gives 3 and the second gives 1.
        HistoryQueue<int[], Integer> history = new HistoryQueue<int[], Integer>(new HistoryQueue.Operation<int[], Integer>() {
            public int[] apply(int[] previous, Integer... p) {
                return new int[] {p[0], p[1]};
            }
        });
        history.push(1, 2);
        history.push(3, 4);
        assertEquals(3, history.undo()[0]);
        assertEquals(1, history.undo()[0]);
    }
}
