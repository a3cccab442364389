package com.ralvavan.dp.reader.layoutelements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.parser.AVEDocumentController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The sample magazine the kiosk server stand-in serves, parsed as the reader does.
 */
public class SampleIssue {

    public static final String FOLDER = new File("stubs/server/data/issues/atlas-3").getAbsolutePath();

    public static AVEDocument parse(Context context) throws InterruptedException {
        final List<Object[]> results = new ArrayList<Object[]>();
        AVEDocumentController controller = new AVEDocumentController(context, FOLDER);
        controller.setOnDocumentParsedListener(new AVEDocumentController.OnAVEDocumentParsedListener() {
            @Override
            public void onAVEDocumentParsed(boolean success, AVEDocument document) {
                results.add(new Object[] { success, document });
            }
        });
        controller.parseDocumentAsync();
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, results.size());
        assertTrue((Boolean) results.get(0)[0]);
        return (AVEDocument) results.get(0)[1];
    }

    /**
     * The host plays no media: the shadow player is told the sample's files last one second, as
     * they do, and prepare at once.
     */
    public static void registerMedia(Context context) {
        for (String file : new String[] { "media/video.mp4", "media/sound.mp3" }) {
            String path = new File(FOLDER, file).getAbsolutePath();
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(path)), info);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), info);
        }
    }
}
