package com.ralvavan.dp.reader.layoutelements;

import static com.ralvavan.dp.kioskwidgets.KioskServerTestCase.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.parser.AVEDocumentController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
        return parse(context, FOLDER);
    }

    /**
     * A document of one page holding the given elements, in the folder, with the sample's images.
     */
    public static AVEDocument parseOnePage(Context context, File folder, String elements) throws Exception {
        File images = new File(folder, "images");
        images.mkdirs();
        for (File image : new File(FOLDER, "images").listFiles()) {
            Files.copy(image.toPath(), new File(images, image.getName()).toPath());
        }
        String xml = "<document issueId=\"one-page\" articleNavigation=\"SWIPE\" pagingMode=\"1\">"
                + "<layoutDescription id=\"V\" orientation=\"1\" size=\"768 1024\"/>"
                + "<article id=\"only\" title=\"Only\"><layout layoutDescription=\"V\"><page id=\"page\" name=\"1\">"
                + elements + "</page></layout></article></document>";
        Files.write(new File(folder, "documentInfo.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return parse(context, folder.getAbsolutePath());
    }

    /**
     * The document in the folder, parsed as the reader does.
     */
    public static AVEDocument parse(Context context, String folder) throws InterruptedException {
        final List<Object[]> results = new ArrayList<Object[]>();
        AVEDocumentController controller = new AVEDocumentController(context, folder);
        controller.setOnDocumentParsedListener(new AVEDocumentController.OnAVEDocumentParsedListener() {
            @Override
            public void onAVEDocumentParsed(boolean success, AVEDocument document) {
                results.add(new Object[] { success, document });
            }
        });
        controller.parseDocumentAsync();
        idleUntil(() -> !results.isEmpty());
        assertEquals(1, results.size());
        assertTrue((Boolean) results.get(0)[0]);
        return (AVEDocument) results.get(0)[1];
    }

    /**
     * The host plays no media: the shadow player is told the sample's files last one second, as
     * they do, and prepare at once.
     */
    public static void registerMedia(Context context) {
        registerMedia(context, FOLDER);
    }

    /** As {@link #registerMedia(Context)}, for the sample's files in a copy of it. */
    public static void registerMedia(Context context, String folder) {
        for (String file : new String[] { "media/video.mp4", "media/sound.mp3" }) {
            String path = new File(folder, file).getAbsolutePath();
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(path)), info);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), info);
        }
    }
}
