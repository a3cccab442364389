package com.ralvavan.dp.reader.layoutelements;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.PageDirection;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A one-article document of the given pages (portrait, 768x1024), written to a folder and parsed
 * as the reader does, and a page of it shown in a 384x512 container as a pager shows it.
 */
public class ElementPages {

    public static AVEDocument parse(Activity activity, File folder, String pages) throws IOException, InterruptedException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<document issueId=\"elements\">"
                + "<layoutDescription id=\"V\" orientation=\"1\" size=\"768 1024\"/>"
                + "<article id=\"a\" title=\"Elements\"><layout layoutDescription=\"V\">" + pages + "</layout></article></document>";
        Files.write(new File(folder, "documentInfo.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return SampleIssue.parse(activity, folder.getAbsolutePath());
    }

    public static LayoutContainer show(Activity activity, AVEDocument document, int page) {
        LayoutContainer container = new LayoutContainer(activity);
        activity.setContentView(container, new FrameLayout.LayoutParams(384, 512));
        container.setPage(document.getPage(activity, 0, page));
        container.layoutInRect(new Constants.Rect(0, 0, 384, 512));
        container.setEntryDirection(PageDirection.LEFT);
        container.resetLayout();
        container.stopLoading();
        container.unload();
        container.measure(View.MeasureSpec.makeMeasureSpec(384, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(512, View.MeasureSpec.EXACTLY));
        container.layout(0, 0, 384, 512);
        shadowOf(Looper.getMainLooper()).idle();
        return container;
    }
}
