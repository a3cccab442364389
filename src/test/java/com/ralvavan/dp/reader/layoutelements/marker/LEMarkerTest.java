package com.ralvavan.dp.reader.layoutelements.marker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.navigation.LayoutPagerPage;
import com.ralvavan.dp.reader.engine.navigation.PageDirection;
import com.ralvavan.dp.reader.layoutelements.ActionDescriptionListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.Pages;
import com.ralvavan.dp.reader.layoutelements.SampleIssue;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w384dp-h512dp-port-mdpi")
public class LEMarkerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theChannelsMarkerRunsItsActionsWhenItsPageIsShownAndItsLeaveActionsWhenLeft() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Two markers of channel "story"; the first one on screen is the channel's.
        String marker = "<marker id=\"%s\" channelID=\"story\" relativeFrame=\"0 %s 1 0.1\">"
                + "<action name=\"mediaStart\" targetId=\"%s-sound\"/>"
                + "<onLeaveMarkerActions><action name=\"mediaStop\" targetId=\"%s-sound\"/></onLeaveMarkerActions></marker>";
        AVEDocument document = SampleIssue.parseOnePage(activity, folder.getRoot(),
                String.format(marker, "first", "0.2", "first", "first") + String.format(marker, "second", "0.6", "second", "second"));

        LayoutPagerPage page = new LayoutPagerPage(activity);
        activity.setContentView(page, new FrameLayout.LayoutParams(Pages.WIDTH, Pages.HEIGHT));
        page.setPage(document.getPage(activity, 0, 0));
        page.setLayoutLoadListener(PageDirection.LEFT);
        page.measure(View.MeasureSpec.makeMeasureSpec(Pages.WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(Pages.HEIGHT, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, Pages.WIDTH, Pages.HEIGHT);
        page.resetLayout();
        page.onUnloaded();
        shadowOf(Looper.getMainLooper()).idle();

        final List<String> targets = new ArrayList<String>();
        ActionDescriptionListener controller = new ActionDescriptionListener() {
            @Override
            public void performAction(View view, AveActionDescription action) {
                targets.add(action.getType() + " " + action.getContentID());
            }

            @Override
            public void performActions(View view, List<AveActionDescription> actions) {
            }
        };
        for (LayoutElement<?> element : page.getLayoutContainer().getLayoutElements()) {
            element.setOnActionListener(controller);
        }

        page.loadMarkers();
        assertEquals(1, targets.size());
        assertEquals("814 first-sound", targets.get(0));
        page.startLoading(PageDirection.RIGHT);
        assertEquals(2, targets.size());
        assertEquals("815 first-sound", targets.get(1));
    }
}
