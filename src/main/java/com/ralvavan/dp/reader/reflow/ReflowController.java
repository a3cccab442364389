/*
 * Connects the paged reader to an HTML reflow view. The constructor keeps only readers of type
 * "reflowHTML" and finds the start reader. It builds the engine, issue and template paths from the
 * first reflow reader, and reads article titles from the issue JSON. Each onLayout call stores the
 * container, motion and touch point and has the ImageCache recompute zone rectangles; when reflow
 * is active, the popup is placed over them. openReflowActivity resolves the scene and its link
 * target from the navigator's current motion and starts ReflowWebViewActivity with those paths.
 * getCurrentArticleTitle needs a reading motion from onLayout or setReadingMotion first.
 */
package com.ralvavan.dp.reader.reflow;

import android.content.Intent;
import android.text.Html;
import android.util.Log;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.events.BeforeSelectionListener;
import com.ralvavan.dp.reader.events.GuidedReadingNavigator;
import com.ralvavan.dp.reader.events.MotionHitResult;
import com.ralvavan.dp.reader.events.ReaderEventListener;
import com.ralvavan.dp.reader.events.ReaderLifecycleListener;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.ReadingZone;
import com.ralvavan.dp.reader.model.ReflowSettings;
import com.ralvavan.utils.Debug;
import com.ralvavan.utils.JSONUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Of the listener callbacks, only onLayout does any work; onShow, onHide, onEvent and
 * onEventWithResult are empty.
 */
public class ReflowController implements ReaderEventListener, ReaderLifecycleListener, BeforeSelectionListener {


    private String enginePath;
    private ImageCache layoutHelper;
    private Constants.Point touchPoint;
    private AVEDocument document;
    /**
     * Taken from the first reflow reader; stays 0 when there is none.
     */
    private int engineType;
    /**
     * Null when there are no reflow readers or the first one has no document file name, and
     * loadArticleTitles then loads nothing.
     */
    private String issueFilePath;
    private String documentPath;
    private String templateFolderPath;
    private List<Reader> readers;
    private List<Reader> reflowReaders;
    private Reader currentReader;
    private ReaderView readerView;
    private GuidedReadingNavigator navigator;
    private String targetId;
    private String sceneId;
    private HashMap<String, String> articleTitles;
    private ReflowUiManager uiManager;
    private ReadingMotion readingMotion;
    private LayoutContainer layoutContainer;
    private String customShare;
    /**
     * Recomputed on every onLayout from hasReflowReaders and isReflowMode, so exitReflow's false
     * lasts only until the next layout, which keeps it false while the mode is PAGE_MODE.
     */
    private boolean reflowActive;

    public ReflowController(ReaderView readerView, List<Reader> readers,
                            AVEDocument document,
                            ReflowUiManager uiManager,
                            final String customShare) {
        this.readerView = readerView;
        this.readers = readers;
        this.document = document;
        // documentPath must be set before the build methods, which prefix every path with it.
        this.documentPath = this.document.getDocumentPath();
        this.layoutHelper = new ImageCache();

        this.uiManager = uiManager;
        // Filtering must come before the build methods and engineType, since they all read
        // reflowReaders.get(0).
        this.reflowReaders = filterReflowReaders();
        this.currentReader = findStartReader();
        this.customShare = customShare;
        // Each path joins documentPath and a name from the first reflow reader with "/", e.g.
        // "/data/issue" and "engine" give "/data/issue/engine"; it stays null if the name is null.
        buildIssueFilePath();
        buildTemplateFolderPath();
        buildEnginePath();

        if (reflowReaders.size() > 0) {
            engineType = reflowReaders.get(0).getEngineType();
        }

        if (reflowReaders.size() > 0 && currentReader != null) {
            // The navigator is fetched only when a reflow reader and a start reader both exist;
            // otherwise it stays null, and openReflowActivity reads it through resolveTargetIds.
            navigator = readerView.getReadingMotionNavigator();
        }

        // The map is created before loadArticleTitles, which writes into it.
        articleTitles = new HashMap<>();
        loadArticleTitles(issueFilePath);
    }

    private void buildEnginePath() {
        if (reflowReaders.size() > 0) {
            final String engineName = reflowReaders.get(0).getEngineName();
            if (engineName != null) {
                enginePath = documentPath + "/" + engineName;
            }
        }
    }

    private void buildIssueFilePath() {
        if (reflowReaders.size() > 0) {
            final String documentFileName = reflowReaders.get(0).getDocumentFileName();
            if (documentFileName != null) {
                issueFilePath = documentPath + "/" + documentFileName;
            }
        }
    }

    private void buildTemplateFolderPath() {
        if (reflowReaders.size() > 0) {
            final String templateName = reflowReaders.get(0).getTemplateName();
            if (templateName != null) {
                templateFolderPath = documentPath + "/" + templateName;
            }
        }
    }

    /**
     * Reads the "sections" list from the JSON file and flattens every section's "articles" list.
     * It then maps each article "id" to texts.title with the HTML markup removed by Html.fromHtml;
     * a missing title is stored as "", and a repeated id keeps the last title.
     */
    private void loadArticleTitles(String mIssuePath) {
        if (mIssuePath != null) {
            final ArrayList<HashMap<String, Object>> sections = (ArrayList<HashMap<String, Object>>) JSONUtils.createMapFromJSONFile(mIssuePath).get("sections");
            ArrayList<HashMap<String, Object>> articlesTable = new ArrayList<>();
            for (HashMap<String, Object> section : sections) {
                final Collection<HashMap<String, Object>> articles = (Collection<HashMap<String, Object>>) section.get("articles");
                articlesTable.addAll(articles);
            }

            for (HashMap<String, Object> article : articlesTable) {
                String key = (String) article.get("id");
                HashMap<String, String> texts = (HashMap<String, String>) article.get("texts");
                String value = texts.get("title");
                if (value == null) {
                    value = "";
                }
                value = Html.fromHtml(value).toString();
                articleTitles.put(key, value);
            }
        }
    }

    /**
     * Keeps list order and matches the type exactly; readers with a null type are skipped.
     */
    private List<Reader> filterReflowReaders() {
        List<Reader> filtered = new ArrayList<>();

        for (Reader reader : readers) {
            if (reader.getType() != null && reader.getType().equals("reflowHTML")) {
                filtered.add(reader);
            }
        }

        return filtered;
    }

    /**
     * Returns the first reader in list order whose isStartReader is true, or null if none is.
     */
    public Reader findStartReader() {
        Reader startReader = null;
        final int readerCount = readers.size();
        int i = 0;

        while (i < readerCount && startReader == null) {
            final Reader reader = readers.get(i);
            if (reader.isStartReader()) {
                startReader = reader;
            }
            i++;
        }
        return startReader;
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onHide() {
    }

    /**
     * If the current motion has no reading zones, sceneId keeps its previous value (null on the
     * first call) before the target is looked up.
     */
    private void resolveTargetIds() {
        List<ReadingZone> readingZones = navigator.getCurrentMotion().getReadingZones();
        if (readingZones.size() > 0) {
            sceneId = readingZones.get(0).getSceneID();
        }

        targetId = findLinkTarget(sceneId);

        if (targetId != null && Debug.LOGENABLED) {
            Log.e("ReflowController", targetId);
        }
    }

    /**
     * The first "reflowHTML" reader in readers is the same reader as reflowReaders.get(0). The
     * current reader's link map toward that reader's id gives the target for sceneId. The result
     * is null when there is no reflow reader, no map or no entry.
     */
    public String findLinkTarget(final String sceneId) {
        Reader reflowReader = null;
        for (Reader reader : readers) {
            if (reader.getType() != null && reader.getType().equals("reflowHTML")) {
                reflowReader = reader;
                break;
            }
        }

        if (reflowReader != null) {
            Map<String, String> links = currentReader.getLinks(reflowReader.getId());
            if (links != null && links.containsKey(sceneId)) {
                return links.get(sceneId);
            }
        }
        return null;
    }

    /**
     * Looks in the reverse direction of findLinkTarget: the first reflow reader's links toward the
     * current reader's id. It expects at least one reflow reader to exist.
     */
    public String findFirstReaderLinkTarget(final String sceneId) {
        Reader firstReaderFound = filterReflowReaders().get(0);
        Map<String, String> links = firstReaderFound.getLinks(currentReader.getId());
        if (links == null) {
            return null;
        }

        if (links.containsKey(sceneId)) {
            return links.get(sceneId);
        } else {
            return null;
        }
    }

    public void openReflowActivity() {

        // Must run first so targetId and sceneId are current when they go into the extras.
        resolveTargetIds();
        final Intent intent = new Intent(readerView.getContext(), ReflowWebViewActivity.class);
        intent.putExtra("ExtraTargetId", targetId);
        intent.putExtra("ExtraSceneId", sceneId);
        intent.putExtra("ExtraIssueFilePath", issueFilePath);
        intent.putExtra("ExtraIssueFolderPath", documentPath);
        intent.putExtra("ExtraTemplateFolderPath", templateFolderPath);
        intent.putExtra("EnginePath", enginePath);
        intent.putExtra("EngineType", engineType);
        intent.putExtra("ExtraCustomShare", customShare);

        // The view's context has to be the ReaderActivity; the reflow activity's result comes back
        // to it under request code 7000.
        final ReaderActivity readerActivity = (ReaderActivity) readerView.getContext();
        readerActivity.startActivityForResult(intent, 7000);
    }

    public GuidedReadingNavigator getNavigator() {
        return navigator;
    }

    public HashMap<String, String> getArticleTitles() {
        return articleTitles;
    }

    public boolean hasReflowReaders() {
        return reflowReaders.size() > 0;
    }

    public boolean isReflowActive() {
        return reflowActive;
    }

    public boolean isReflowMode() {
        return document.getReflowSettings().getReadingMode() == ReflowSettings.REFLOW_MODE;
    }

    /**
     * Leaves the reflow mode: the document reads as pages again, so layouts show no reflow popup
     * until the mode is set back.
     */
    public void exitReflow() {
        document.getReflowSettings().setReadingMode(ReflowSettings.PAGE_MODE);
        reflowActive = false;
    }

    @Override
    public void onLayout(LayoutContainer layoutContainer, ReadingMotion motion, Constants.Point point, GestureReceiver.GestureType gestureType) {
        // Computed before the popup check below, so a mode change takes effect on the next layout.
        reflowActive = hasReflowReaders() && isReflowMode();

        this.layoutContainer = layoutContainer;
        this.touchPoint = point;
        this.readingMotion = motion;

        applyLayout(this.layoutContainer, readingMotion, touchPoint);

        // Read after applyLayout so the rectangles reflect the zones just updated; a double tap
        // never shows the popup.
        List<Constants.Rect> highlights = layoutHelper.getZoneRects();
        if ((gestureType != GestureReceiver.GestureType.DoubleTap) && isReflowActive()) {
            applyHighlights(this.layoutContainer, touchPoint, highlights);
        }

    }

    private void applyLayout(LayoutContainer layout, ReadingMotion readingMotion, Constants.Point touchPoint) {
        layoutHelper.setLayoutContainer(layout);
        layoutHelper.setTouchPoint(touchPoint);
        layoutHelper.updateZoneRects(layout, readingMotion);
    }

    private void applyHighlights(LayoutContainer layoutContainer, Constants.Point touchPoint, List<Constants.Rect> highlights) {
        uiManager.getTextPanel().positionPopup(layoutContainer, highlights);
        uiManager.getTextPanel().showPopup();
    }

    @Override
    public void onEventWithResult(Object o, MotionHitResult motionHitResult) {
    }

    @Override
    public void onEvent(Object o) {
    }

    public ImageCache getLayoutHelper() {
        return layoutHelper;
    }

    /**
     * Uses the first zone of the stored motion, so it needs a motion with at least one zone. The
     * local sceneId and targetId shadow the fields and leave them unchanged; the result is null
     * when no link or title is found.
     */
    public String getCurrentArticleTitle() {
        List<ReadingZone> readingZones = readingMotion.getReadingZones();
        String sceneId = readingZones.get(0).getSceneID();

        ReflowController controller = this;
        final String targetId = controller.findLinkTarget(sceneId);

        final HashMap<String, String> articles = controller.getArticleTitles();
        return articles.get(targetId);
    }

    public void setReadingMotion(ReadingMotion readingMotion) {
        this.readingMotion = readingMotion;
    }
}
