package com.ralvavan.dp.reader.engine.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.parser.AVEDocumentController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The sample magazine the kiosk server stand-in serves, parsed as the reader does.
 */
class SampleIssue {

    static AVEDocument parse(Context context) throws InterruptedException {
        final List<Object[]> results = new ArrayList<Object[]>();
        AVEDocumentController controller = new AVEDocumentController(context, new File("stubs/server/data/issues/atlas-3").getAbsolutePath());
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
}
