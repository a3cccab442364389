/*
 * Turns reader events into StatsController calls: page and sub-page changes, web-link and action
 * taps, fullscreen images and slideshows, guided-reading motion changes and sound or video play
 * time. At most one tracker exists, tied to one ReaderView. Its constructor registers each
 * non-null document stat setting with the controller and subscribes the tracker to the view's
 * listener registry and to DispatchListenersManager. Play time is measured by two visitors sharing
 * mediaPositions: on start the player position is stored per element id, and on pause or reset the
 * difference from that stored position is reported when it is positive.
 */
package com.ralvavan.dp.reader;

import android.annotation.SuppressLint;
import android.view.View;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.EngineListenerRegistry;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.ActionDescriptionListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementMedia;
import com.ralvavan.dp.reader.layoutelements.visitor.MediaPlayerVisitor;
import com.ralvavan.dp.reader.layoutelements.visitor.SoundEventListener;
import com.ralvavan.dp.reader.layoutelements.image.FullscreenDispatchListener;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.layoutelements.imagescollection.ImagesCollectionListener;
import com.ralvavan.dp.reader.layoutelements.imagescollection.LEImagesCollection;
import com.ralvavan.dp.reader.layoutelements.sound.LESound;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.layoutelements.video.LEVideo;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.SpreadHelper;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionGoToWeb;
import com.ralvavan.dp.reader.model.layoutelements.LESoundDescription;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.stats.StatEventType;
import com.ralvavan.stats.StatsController;
import com.ralvavan.utils.media.MediaControllerView;

import java.util.HashMap;
import java.util.List;

public class StatsTracker implements BeforeSelectionListener, EngineListenerRegistry.GoToPageListener, EngineListenerRegistry.ElementActionListener, LayoutElementMedia.MediaListener, ActionDescriptionListener, FullscreenDispatchListener, ImagesCollectionListener, LESubLayout.ContentIndexListener {
    /**
     * Replaced when getInstance is called with a different ReaderView, and cleared by release.
     */
    private static StatsTracker instance;

    private ReaderView readerView;
    private AVEDocument document;
    private StatsController statsController;
    private String documentId = null;
    private EngineListenerRegistry globalListener = null;

    /**
     * Marks the position at which an element started. A later start of the same element overwrites
     * the mark, so elapsed time is measured from the latest start.
     */
    private MediaEventListener mediaPositionRecorder = new MediaEventListener() {
        // The intersection bound lets one helper serve both LESound and LEVideo, which the visitor
        // methods pass in.
        protected <T extends LayoutElementMedia<?> & MediaControllerView.MediaPlayerViewListener> void recordPosition(T soundVideo) {
            mediaPositions.put(soundVideo.getId(), soundVideo.getMediaCurrentPosition());
        }

        @Override
        public void visitSound(LESound sound) {
            recordPosition(sound);
        }

        @Override
        public void visitVideo(LEVideo video) {
            recordPosition(video);
        }
    };

    private MediaEventListener mediaElapsedReporter = new MediaEventListener() {
        // Returns 0 for an element that was never started. Worked example: started at 12000 and
        // paused at 30000, it reports 18000. The mark is kept, so a reset to 0 right afterwards
        // gives -30000, which visitSound and visitVideo drop.
        protected <T extends LayoutElementMedia<?> & MediaControllerView.MediaPlayerViewListener> int computeElapsed(T soundVideo) {
            final int id = soundVideo.getId();
            if (mediaPositions.containsKey(id)) {
                return soundVideo.getMediaCurrentPosition() - mediaPositions.get(id);
            } else {
                return 0;
            }
        }

        @Override
        public void visitSound(LESound sound) {
            int elapsed = computeElapsed(sound);
            // Only positive time is reported. A pause at or before the start mark records nothing.
            if (elapsed > 0) {
                // The sound's shape is sent as the element's width divided by its height, computed
                // in double.
                statsController.listenPodcast(String.valueOf(sound.getId()), elapsed, (double) sound.getWidth() / sound.getHeight(), sound.getLayoutElementDescription().getStatTag());
            }
        }

        @Override
        public void visitVideo(LEVideo video) {
            int elapsed = computeElapsed(video);
            if (elapsed > 0) {
                // Videos use the real video dimensions, for example 1920 by 1080 gives about 1.78.
                // The ratio is 0 when the height is not positive.
                double ratio = (video.getReelVideoHeight() > 0) ? ((double) video.getReelVideoWidth() / video.getReelVideoHeight()) : 0;
                statsController.watchVideo(String.valueOf(video.getId()), elapsed, ratio, video.getLayoutElementDescription().getStatTag());
            }
        }
    };

    /**
     * Declared after the two visitors, but they only read it when called, by which time it has
     * been initialised.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, Integer> mediaPositions = new HashMap<Integer, Integer>();

    /**
     * Singleton
     */
    private StatsTracker(ReaderView readerView, AVEDocument document, String documentId) {
        this.readerView = readerView;
        this.document = document;
        this.documentId = documentId;


        // The controller comes from the view's context. Each stat setting is registered under this
        // document's id, and null entries are skipped.
        statsController = StatsController.getInstance(this.readerView.getContext());
        for (StatSettings statSettings : document.getStatsSettings()) {
            if (statSettings != null) {
                statsController.register(documentId, statSettings);
            }
        }

        if (statsController != null) {
            globalListener = this.readerView.getGlobalListener();
            if (globalListener != null) {
                // Registry listeners cover page changes, sub-layout content changes, element
                // actions and media playback events.
                globalListener.addGoToPageListener(this);
                globalListener.addSubLayoutListener(this);
                globalListener.addElementActionListener(this);
                globalListener.addMediaElementListener(this);
            }

            DispatchListenersManager.getInstance().addListener(FullscreenDispatchListener.class, this);
            DispatchListenersManager.getInstance().addListener(ImagesCollectionListener.class, this);
            // The BeforeSelectionListener subscription receives the motion changes that
            // GuidedNavigationController publishes from onHide.
            DispatchListenersManager.getInstance().addListener(BeforeSelectionListener.class, this);
            DispatchListenersManager.getInstance().addListener(ActionDescriptionListener.class, this);
        }
    }

    /**
     * Arguments are used only on the first call for a reader. Later calls return the existing
     * tracker until release; a reader started while another's tracker is held ends that one's
     * stats (release) and gets a tracker of its own.
     */
    public static StatsTracker getInstance(ReaderView readerView, AVEDocument document, String documentId) {
        // Readers are compared by reference. A different view ends the held tracker before a new
        // one is built for that view.
        if (instance != null && instance.readerView != readerView) {
            release();
        }
        if (instance == null) {
            instance = new StatsTracker(readerView, document, documentId);
        }

        return instance;
    }

    /**
     * Clears the singleton. Its listeners are not unregistered here: they go with its reader's
     * listener registry and dispatch manager, which ReaderView drops.
     */
    public static void release() {
        instance = null;
        // The controller's singleton is released together with this one.
        StatsController.releaseInstance();
    }

    @Override
    public void onFinished(LayoutElementMedia<?> mediaPlayerView, LESoundDescription soundDescription) {
    }

    @Override
    public void onStarted(LayoutElementMedia<?> mediaPlayerView, LESoundDescription soundDescription) {
        // Start marks the current position, which is later used by mediaElapsedReporter.
        mediaPlayerView.accept(mediaPositionRecorder);
    }

    @Override
    public void onPaused(LayoutElementMedia<?> mediaPlayerView, LESoundDescription soundDescription) {
        // Reports the time played since the last start.
        mediaPlayerView.accept(mediaElapsedReporter);
    }

    @Override
    public void onReset(LayoutElementMedia<?> mediaPlayerView, LESoundDescription soundDescription) {
        // Reset reports the same way as pause, using the position the player holds at that moment.
        mediaPlayerView.accept(mediaElapsedReporter);
    }

    @Override
    public void onElementAction(LayoutElement<?> layoutElement, AveActionGoToWeb aveActionGoToWeb) {
        // Reports the link's URL together with its stat tag.
        statsController.selectLink(aveActionGoToWeb.getUrl(), aveActionGoToWeb.getStatTag());
    }

    @Override
    public void onGoToPageInArticle(LayoutContainer pageLayout, int indexArticle, int indexPage) {

        String pageLabel = "";
        Page pageModel = pageLayout.getPageModel();
        if (document.getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypePdf) {
            List<String> values = SpreadHelper.splitString(pageModel.getPageIndex());
            if (values.size() > 0) {
                pageLabel += "" + (new Integer(values.get(0)) + 1);
            } else {
                pageLabel += "" + (indexArticle + 1);
            }
        } else {
            pageLabel += (indexArticle + 1) + "-" + (indexPage + 1) + "-"
                    + (document.getBestLayout(readerView.getContext()).getOrientation() == LayoutDescription.LAYOUT_ORIENTATION_HORIZONTAL ? "h" : "v");
        }

        // indexArticle must be a valid index into the document's article list, since the article
        // title is sent with the label and the page's stat tag.
        statsController.isAtPage(pageLabel, pageLayout.getPageModel().getStatTag(), document.getArticles().get(indexArticle).getTitle());

    }

    @Override
    public void onImageFullscreen(LEImage leImage) {
        statsController.triggerAction(StatEventType.IMAGEFULLSCREEN, leImage.getLayoutElementDescription().getStatTag());
    }

    @Override
    public void onImagesCollectionFullscreen(LEImagesCollection leImagesCollection) {
        statsController.triggerAction(StatEventType.SLIDESHOWFULLSCREEN, leImagesCollection.getLayoutElementDescription().getStatTag());
    }

    @Override
    public void onReadingMotionChanged(ReadingMotion readingMotion) {
        // Null motions and motions without a description are ignored, so clearing the guided
        // motion sends nothing.
        if (readingMotion != null && readingMotion.getReadingMotionDescription() != null) {
            statsController.triggerAction(StatEventType.GUIDEDREADING, readingMotion.getReadingMotionDescription().getStatTag());
        }
    }

    @Override
    public void performAction(View clickedView, AveActionDescription aveActionDescription) {
        // Each single action is reported under its own stat tag with the ACTION event type.
        statsController.triggerAction(StatEventType.ACTION, aveActionDescription.getStatTag());
    }

    @Override
    public void performActions(View clickedView, List<AveActionDescription> aveActionDescription) {
    }


    @Override
    public void onContentIndexChanged(LESubLayout source, int contentIndex) {
        // Reports the stat tag of the page now shown in the sub-layout's current container.
        statsController.isAtSubPage(source.getCurrentLayoutContainer().getPageModel().getStatTag());
    }

    /**
     * Combines the sound event and media visitor types, so one object can both receive sound
     * events and be passed to accept.
     */
    public interface MediaEventListener extends SoundEventListener, MediaPlayerVisitor {

    }

}
