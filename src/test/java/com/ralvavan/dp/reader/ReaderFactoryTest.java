/*
 * Checks that ReaderFactory, given a document folder, answers through its listener with an intent
 * for the matching reader activity, or with an exception when the folder is absent. The start
 * helper runs the factory and blocks until the first callback, so each call yields exactly one
 * result. The second test builds the screen player from the factory's own intent. It thereby
 * checks that the player finds the comic's device by its type, as the factory did.
 */
package com.ralvavan.dp.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.playeranime.MainPlayerGL;
import com.ralvavan.playerscreen.AFPlayerMainFrame;
import com.ralvavan.playerscreen.PlayerScreenActivity;

import net.grupovox.cbo.R;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * ReaderFactory chooses the reader of a document folder: a magazine's documentInfo, or a comic's
 * comicInfo whose device is a Screen or an animated one.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderFactoryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Waits up to ten seconds for the factory's single answer and returns it, either the Intent or
     * the Exception. The queue holds one item, so a second callback would make add throw. If
     * neither callback fires in time, this returns null and the test fails on its first use of the
     * intent.
     */
    private static Object start(String path) throws Exception {
        final BlockingQueue<Object> result = new ArrayBlockingQueue<Object>(1);
        new ReaderFactory(RuntimeEnvironment.getApplication(), path).start(new IReaderFactory.EventsListener<Intent>() {
            @Override
            public void onDocTypeDetermined(Intent intent) {
                result.add(intent);
            }

            @Override
            public void onDocTypeDeterminationException(Exception e) {
                result.add(e);
            }
        });
        return result.poll(10, TimeUnit.SECONDS);
    }

    /**
     * Resolves a path under the sample data folder, relative to the working directory, as an
     * absolute path. The path extras the factory puts can then be compared with exactly what it
     * was given.
     */
    private static String sample(String path) {
        return new File("stubs/server/data/" + path).getAbsolutePath();
    }

    @Test
    public void picksTheMagazineReaderOrThePlayerOfEachComicAndRefusesAMissingFolder() throws Exception {
        Intent magazine = (Intent) start(sample("issues/atlas-3"));
        assertEquals(ReaderActivity.class.getName(), magazine.getComponent().getClassName());
        assertEquals(sample("issues/atlas-3"), magazine.getStringExtra("ExtraDocumentPath"));

        Intent screen = (Intent) start(sample("comics/sample-screen"));
        assertEquals(PlayerScreenActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(sample("comics/sample-screen"), screen.getStringExtra("AvePath"));

        Intent anime = (Intent) start(sample("comics/sample-anime"));
        assertEquals(MainPlayerGL.class.getName(), anime.getComponent().getClassName());

        // A folder that does not exist comes back through onDocTypeDeterminationException as an
        // IllegalArgumentException, not as an intent.
        assertTrue(start(sample("issues/missing")) instanceof IllegalArgumentException);
    }

    @Test
    public void theScreenPlayerFindsItsDeviceByTypeAsTheFactoryChoseIt() throws Exception {
        File comic = folder.newFolder("phone");
        FileUtils.copyDirectory(new File(sample("comics/sample-screen")), comic);
        File info = new File(comic, "comicInfo.xml");
        // Renames the copied comic's device from Screen to Phone in comicInfo.xml. Only a lookup
        // by the device's type, not by the sample's name, can still find it.
        FileUtils.writeStringToFile(info, FileUtils.readFileToString(info, StandardCharsets.UTF_8).replace("name=\"Screen\"", "name=\"Phone\""),
                StandardCharsets.UTF_8);

        AFPlayerMainFrame frame = Robolectric.buildActivity(PlayerScreenActivity.class, (Intent) start(comic.getPath())).setup().get()
                .findViewById(R.id.playerscreen_main_frame);
        // Landing on page p1, scene p1s1 shows the player found a device and started its first
        // scene.
        assertEquals("p1/p1s1", frame.getCurrentPageID() + "/" + frame.getCurrentSceneID());
    }
}
