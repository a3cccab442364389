/*
 * Drives a three-stripe slice puzzle in puzzle mode under Robolectric. It writes a blank 90x60 PNG
 * to a temporary folder, builds a description and settings that point at it, creates the game
 * view, lays it out at 300x200 and starts it, then taps each stripe until it is solved. A
 * recording listener collects the callbacks in order, so the test checks that one image was shown,
 * that the game started and that exactly one WIN arrives. Once decoding settles, each stripe's
 * image matrix is read to check the scale and offset that place its part of the image under it.
 */
package com.ralvavan.dp.reader.layoutelements.slice.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.View.MeasureSpec;

import com.ralvavan.dp.reader.layoutelements.slice.PartialImageView;
import com.ralvavan.dp.reader.layoutelements.slice.SliceGameListener;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.layoutelements.LESliceDescription;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** The slice puzzle: stripes dealt parts of the image, put back in place by taps. */
@RunWith(RobolectricTestRunner.class)
public class SliceGameViewTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Polls up to 300 times, sleeping 10 ms and running the main looper each round, until every
     * current stripe has both a bitmap and a drawable. The sleep gives decoding time to finish,
     * and the idle delivers what it posted. After about 3 s the method returns without failing, so
     * the matrix asserts that follow fail instead.
     */
    private static void idle(AbstractSliceGameView view) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            boolean loaded = true;
            for (PartialImageView stripe : view.getCurrentStripes()) {
                // The &= keeps loaded true only while every stripe passes; an empty stripe list
                // counts as loaded.
                loaded &= stripe.getBitmap() != null && stripe.getDrawable() != null;
            }
            if (loaded) {
                return;
            }
        }
    }

    @Test
    public void tappingEveryStripeToItsOwnPartWinsOnce() throws Exception {
        // a 90 px wide image cut into three vertical stripes
        File file = new File(folder.getRoot(), "model.png");
        ImageIO.write(new BufferedImage(90, 60, BufferedImage.TYPE_INT_RGB), "png", file);

        LESliceDescription description = new LESliceDescription();
        description.setOrientation(LESliceDescription.Orientation.VERTICAL);
        FileSource source = new FileSource();
        source.setAbsoluteFilePath(file.getAbsolutePath());
        description.getImages().add(source);
        LESliceDescription.SliceGameSettings settings = new LESliceDescription.SliceGameSettings();
        settings.setSliceMode(LESliceDescription.SliceMode.PUZZLE_MODE);
        settings.setSliceNumber(3);
        settings.setImageCount(1);
        settings.setTimeScale(2);

        Context context = RuntimeEnvironment.getApplication();
        final AbstractSliceGameView view = AbstractSliceGameView.create(context, description, settings);
        final List<String> heard = new ArrayList<String>();
        view.setSliceGameListener(new SliceGameListener() {
            public void onGameStarted(int timeScale) {
                heard.add("started");
            }

            public void onGameResult(GameResult result) {
                heard.add(result.name());
            }

            public void showImage(int imageIndex) {
                heard.add("show " + imageIndex);
            }
        });

        // The listener is set before changeImage, so the showImage call it makes is recorded as
        // "show 0" ahead of "started" from resetGame.
        view.changeImage();
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 200);
        view.resetGame();
        assertEquals("[show 0, started]", heard.toString());
        // With sliceNumber 3 and timeScale 2, the game is expected to allocate 6.
        assertEquals(6, view.getAllocatedTime());

        // a tap in a stripe's top half shows the next part of the image in it
        for (int i = 0; i < 3; i++) {
            // At most three taps per stripe, one for each part, and the loop stops as soon as
            // stripeSolved marks the stripe, so a solved stripe is never tapped again.
            for (int taps = 0; taps < 3 && !view.stripeSolved.get(view.getCurrentStripes().get(i)); taps++) {
                // x = i * 100 + 50 is the centre of stripe i in the 300 px view (50, 150, 250); y
                // = 40 lies in the top half of the 200 px height.
                view.handleTouch(new Constants.Point(i * 100 + 50, 40));
            }
        }
        // Every stripe was tapped, yet WIN appears only once, after the last stripe was solved.
        assertEquals("[show 0, started, WIN]", heard.toString());

        // each stripe now shows its own part: the image stretched over the game, moved left to it
        idle(view);
        float[] values = new float[9];
        for (int i = 0; i < 3; i++) {
            view.getCurrentStripes().get(i).getImageMatrix().getValues(values);
            // 300 / 90 ≈ 3.333: the 90 px image is stretched over the whole 300 px game width, not
            // over a single 100 px stripe.
            assertEquals(300f / 90, values[Matrix.MSCALE_X], 0.001f);
            // Stripe i is shifted left by 100 * i px (0, -100, -200), so its own third of the
            // stretched image lines up under it.
            assertEquals(-100f * i, values[Matrix.MTRANS_X], 0.5f);
        }
    }
}
