package com.ralvavan.dp.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.playeranime.MainPlayerGL;
import com.ralvavan.playerscreen.PlayerScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * ReaderFactory chooses the reader of a document folder: a magazine's documentInfo, or a comic's
 * comicInfo whose device is a Screen or an animated one.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderFactoryTest {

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

        assertTrue(start(sample("issues/missing")) instanceof IllegalArgumentException);
    }
}
