package com.ralvavan.dp.reader.parser;

import static com.ralvavan.dp.kioskwidgets.KioskServerTestCase.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.Layout;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionGoToAnchor;
import com.ralvavan.dp.reader.model.actions.AveActionGoToArticle;
import com.ralvavan.dp.reader.model.actions.AveActionHideElement;
import com.ralvavan.dp.reader.model.actions.AveActionShowPopup;
import com.ralvavan.dp.reader.model.layoutelements.LEImageCollectionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.dp.reader.model.layoutelements.LESoundDescription;
import com.ralvavan.dp.reader.model.layoutelements.LETextDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEVideoDescription;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AVEDocumentControllerTest {

    /** The sample magazine the kiosk server stand-in serves as a free issue. */
    private static final String SAMPLE = new File("stubs/server/data/issues/atlas-3").getAbsolutePath();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<Object[]> results = new ArrayList<Object[]>();

    private Object[] parse(String path) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        AVEDocumentController controller = new AVEDocumentController(context, path);
        controller.setOnDocumentParsedListener(new AVEDocumentController.OnAVEDocumentParsedListener() {
            @Override
            public void onAVEDocumentParsed(boolean success, AVEDocument document) {
                results.add(new Object[] { success, document });
            }
        });
        results.clear();
        controller.parseDocumentAsync();
        idleUntil(() -> !results.isEmpty());
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void parsesTheSampleIssue() throws Exception {
        RuntimeEnvironment.setQualifiers("port");
        Context context = RuntimeEnvironment.getApplication();
        Object[] result = parse(SAMPLE);
        assertTrue((Boolean) result[0]);
        AVEDocument document = (AVEDocument) result[1];

        assertEquals(3, document.getArticles().size());
        assertEquals("credits", document.getArticle(2).getID());
        assertTrue(document.isAvailableHLayout() && document.isAvailableVLayout());
        Article cover = document.getArticle(0);
        assertEquals(2, cover.getLayouts().size());
        assertEquals("cover-v", cover.getFirstPage(context).getIndex());

        // A page: a button that goes to an article, a popup, a sound and the button playing it.
        Page page = document.getPage(context, 1, 0);
        assertEquals("coasts-1", page.getIndex());
        AveActionShowPopup popup = (AveActionShowPopup) onlyAction(document.findLayoutElementDescriptionByID("map-button"));
        assertEquals(1, popup.getPopupType());
        assertSame(page, popup.getContent().getParentPage());
        assertEquals(1, ((LESoundDescription) document.findLayoutElementDescriptionByID("waves")).getChannel());
        assertEquals("waves", onlyAction(document.findLayoutElementDescriptionByID("waves-button")).getContentID());
        AveActionGoToArticle goToArticle = (AveActionGoToArticle) onlyAction(document.findLayoutElementDescriptionByID("read-button"));
        assertEquals("coasts", goToArticle.getArticleID());
        assertTrue(((LEImageDescription) document.findLayoutElementDescriptionByID("read-button")).isButton());
        assertEquals(1, cover.getFirstPage(context).getBackgroundElements().size());
        assertTrue(((LETextDescription) document.findLayoutElementDescriptionByID("cover-title")).getBrutContent().startsWith("Coasts"));

        // A spread with a slideshow and a video whose end shows the slideshow again.
        Spread spread = (Spread) document.getPage(context, 1, 1);
        assertEquals(2, spread.getPages().size());
        assertEquals(1536, spread.getSize().width, 0);
        LEImageCollectionDescription slideshow = (LEImageCollectionDescription) spread.getLayoutElements().get(0);
        assertEquals(3, slideshow.getLayoutElementsImageDescription().size());
        assertTrue(slideshow.isSlideshowAutomatic());
        LEVideoDescription video = (LEVideoDescription) spread.getLayoutElements().get(1);
        AveActionHideElement show = (AveActionHideElement) video.getAveActions(AveActionDescription.TriggerType.FinishedMedia).get(0);
        assertEquals("slideshow", show.getContentID());
        assertEquals(0, show.getHidden());
        assertTrue(video.getAveActions(AveActionDescription.TriggerType.Click).isEmpty());
        assertSame(spread, document.getScenes().get("harbour-scene"));
        assertEquals("harbour-scene", document.getSceneIdOfLayoutElement("harbour-video"));

        // An anchor, and the button of the last article going to it.
        assertEquals("lighthouse-spread", ((AveActionGoToAnchor) onlyAction(document.findLayoutElementDescriptionByID("back-button"))).getAnchorName());
        assertEquals(1, document.getAnchor("lighthouse-spread").getArticleIndex());
        assertEquals(1, document.getAnchor("lighthouse-spread").getPageIndexInArticle());
        assertTrue(document.getMenuBar().containsItem(11));
        assertEquals(3, document.getTocContent().getChildren().size());

        // Every file the document names is in the folder.
        List<LayoutElementDescription> descriptions = new ArrayList<LayoutElementDescription>();
        for (Article article : document.getArticles()) {
            for (Layout layout : article.getLayouts()) {
                for (Page articlePage : layout.getPages()) {
                    descriptions.addAll(articlePage.getLayoutElements());
                    descriptions.addAll(articlePage.getBackgroundElements());
                }
            }
        }
        descriptions.add(popup.getContent());
        descriptions.addAll(slideshow.getLayoutElementsImageDescription());
        for (LayoutElementDescription description : descriptions) {
            List<FileSource> files = new ArrayList<FileSource>();
            if (description instanceof LEImageDescription) {
                files.add(((LEImageDescription) description).getFileSource());
            } else if (description instanceof LESoundDescription) {
                files.add(((LESoundDescription) description).getFileSource());
            }
            if (description instanceof LEVideoDescription) {
                files.add(((LEVideoDescription) description).getAlternateImageFileSource());
            }
            for (FileSource file : files) {
                assertTrue(description.getID(), new File(file.getAbsoluteFilePath()).isFile());
            }
        }
    }

    @Test
    public void aMalformedDocumentIsReportedThroughTheListener() throws Exception {
        String[] malformed = {
                "<document><article id=\"a\" title=\"A\">",
                "<document><menuBar items=\"11\" colour=\"#FFFFFF\"/></document>",
                "<magazine/>" };
        for (String xml : malformed) {
            File documentFolder = folder.newFolder();
            Files.write(new File(documentFolder, "documentInfo.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
            Object[] result = parse(documentFolder.getAbsolutePath());
            assertFalse(xml, (Boolean) result[0]);
            assertNull(result[1]);
        }
        assertFalse((Boolean) parse(folder.newFolder().getAbsolutePath())[0]);
    }

    private static AveActionDescription onlyAction(LayoutElementDescription description) {
        List<AveActionDescription> actions = description.getAllAveActions();
        assertEquals(1, actions.size());
        return actions.get(0);
    }
}
