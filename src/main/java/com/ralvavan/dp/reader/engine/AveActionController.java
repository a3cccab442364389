/*
 * Runs reader actions described by AveActionDescription objects against layout elements and the
 * reader itself. performAction is the entry point. Types registered in initProcesses go through
 * runProcess, which resolves target elements by content ID, group ID or channel and then calls the
 * matching AveActionProcess in prepare, per-target execute, finish order. Every other type is
 * handled by a private method chosen in a switch. Navigating to another page sets
 * navigationPending and registers this object as a page listener; actions arriving meanwhile are
 * queued in pendingActions under their article and page, then replayed from onPageSelected once
 * that page is shown. Without a ReaderView, several actions are instead handed back through the
 * ActionCallback or handled through ReaderEngineUtils and the document.
 */
package com.ralvavan.dp.reader.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import com.ralvavan.dp.reader.ReaderEventListener;
import com.ralvavan.dp.reader.gallery.GalleryActivity;
import com.ralvavan.dp.reader.gallery.GalleryManager;
import com.ralvavan.dp.reader.gallery.detail.GalleryDetailActivity;
import com.ralvavan.dp.reader.gallery.fullscreen.LEImageListFullScreenActivity;
import com.ralvavan.dp.reader.layoutelements.ActionDescriptionListener;
import com.ralvavan.dp.reader.layoutelements.ActionResultListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementFactory;
import com.ralvavan.dp.reader.layoutelements.LayoutElementMedia;
import com.ralvavan.dp.reader.layoutelements.LayoutElementStore;
import com.ralvavan.dp.reader.layoutelements.cameracapture.PhotoCaptureListener;
import com.ralvavan.dp.reader.layoutelements.draw.SimpleDrawActivity;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.layoutelements.map.LEMap;
import com.ralvavan.dp.reader.layoutelements.sound.LESound;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.layoutelements.webview.LEWebView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.actions.AveActionBindSubLayout;
import com.ralvavan.dp.reader.model.actions.AveActionBroadcastNotification;
import com.ralvavan.dp.reader.model.actions.AveActionChangeContentIndex;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionGoToAnchor;
import com.ralvavan.dp.reader.model.actions.AveActionGoToArticle;
import com.ralvavan.dp.reader.model.actions.AveActionGoToLocation;
import com.ralvavan.dp.reader.model.actions.AveActionGoToMarker;
import com.ralvavan.dp.reader.model.actions.AveActionGoToWeb;
import com.ralvavan.dp.reader.model.actions.AveActionHideElement;
import com.ralvavan.dp.reader.model.actions.AveActionMapGoToLocation;
import com.ralvavan.dp.reader.model.actions.AveActionMediaGoTo;
import com.ralvavan.dp.reader.model.actions.AveActionPhotoCapture;
import com.ralvavan.dp.reader.model.actions.AveActionQuit;
import com.ralvavan.dp.reader.model.actions.AveActionReadModalAVE;
import com.ralvavan.dp.reader.model.actions.AveActionSendMail;
import com.ralvavan.dp.reader.model.actions.AveActionSetImageFileSource;
import com.ralvavan.dp.reader.model.actions.AveActionShowPopup;
import com.ralvavan.dp.reader.model.actions.AveActionStartGallery;
import com.ralvavan.dp.reader.model.actions.AveActionStartGame;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.actions.IAveActionXML;
import com.ralvavan.dp.reader.model.actions.draw.AveActionSimpleDraw;
import com.ralvavan.dp.reader.model.layoutelements.states.LayoutElementState;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.support.IntentSupport;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AveActionController executes {@link AveActionDescription} on {@link LayoutElement} depending on the action type.<br/>
 * AveActionController is able to retrieve the target elements with contentID | groupID | channel.
 */
public class AveActionController implements IReaderFactory.EventsListener, PageSelectionListener,
        ActionDescriptionListener {
    /**
     * Used for toasts, intents and LayoutElementStore. openSimpleDraw, startReaderIntent and
     * onDocTypeDeterminationException cast it to Activity, so those paths need an Activity
     * context.
     */
    private Context context = null;
    /**
     * Taken from the document at construction and used by goToMarkerProcess to look up a marker by
     * name; it stays null when the controller is built without a document.
     */
    private Map<String, Anchor> anchors;
    /**
     * Serves the fallback element lookup in findElementById, modal reading, popups and anchors
     * when no reader view is attached; it is null for the context-only constructor.
     */
    private AVEDocument document;
    /**
     * Set only by the ReaderView constructor. When it is null, navigation actions take the "async"
     * branches, which report through the callback instead of moving pages.
     */
    private ReaderView readerView;

    /**
     * Elements registered through addElements. getAllElements searches them before the current
     * page's elements, so they can be targeted even when they are not in the current layout
     * container.
     */
    private List<LayoutElement<?>> attachedElements = new ArrayList<LayoutElement<?>>();

    /**
     * Receives unresolved targets and failed or handed-back actions. Every use checks it for null,
     * so leaving it unset drops those notifications.
     */
    private ActionCallback callback;

    /**
     * True between starting navigation to another page and onPageSelected. While it is true,
     * performAction queues every incoming action instead of running it.
     */
    private AtomicBoolean navigationPending;

    /**
     * Actions deferred until their target page is visible, keyed by article index and page index.
     */
    private HashMap<Point, List<PendingAction>> pendingActions;
    /**
     * Scratch key reused by deferAction and runDeferredActions for map lookups; it is never stored
     * in the map itself, only copies of it are.
     */
    private Point pendingKey;
    /**
     * Target article of the navigation in progress, or -1 when none; performAction uses it as the
     * queue key for actions that arrive while navigating.
     */
    private int pendingArticleIndex;
    /**
     * Target page of the navigation in progress, or -1 when none or when only the article is
     * known; deferAction files a negative value under page 0.
     */
    private int pendingPageIndex;
    /**
     * Maps action type numbers to their process and is filled by initProcesses. Types absent here
     * fall through to the switch in performAction.
     */
    private SparseArray<AveActionProcess> actionProcesses;

    /**
     * Instantiate action for change content index.
     */
    private AveActionProcess changeContentIndexProcess = new AveActionProcess() {

        @Override
        public void execute(Context context, LayoutElement<?> layoutElement, AveActionDescription aveActionDescription) {
            // Used directly for NONE and persisted for the group; for PREVIOUS and NEXT it is
            // overwritten below from the element's current index.
            int nextIndex = ((AveActionChangeContentIndex) aveActionDescription).getIndex();
            AveActionChangeContentIndex.Direction direction = ((AveActionChangeContentIndex) aveActionDescription).getDirection();
            if (direction == AveActionChangeContentIndex.Direction.NONE) {
                layoutElement.changeContentIndex(nextIndex);
            } else if (direction == AveActionChangeContentIndex.Direction.PREVIOUS) {
                // Computed from the index before the move, so with a current index of 3 a PREVIOUS
                // action stores 2 for the group and a NEXT action stores 4.
                nextIndex = layoutElement.getContentIndex() - 1;
                layoutElement.previousContentIndex();
            } else if (direction == AveActionChangeContentIndex.Direction.NEXT) {
                nextIndex = layoutElement.getContentIndex() + 1;
                layoutElement.nextContentIndex();
            }

            // Records the new index under the group's "change_content_index" key. This runs once
            // per target, so with several targets the value from the last one remains.
            if (aveActionDescription.getGroupID() != null) {
                LayoutElementStore.getInstance(context).setGroupValue(aveActionDescription.getGroupID(),
                        "change_content_index", nextIndex);
            }
        }
    };

    /**
     * Instantiate action for hide/show.
     */
    private AveActionProcess hideElementProcess = new AveActionProcess() {

        // Shared by prepare, execute and finish of one runProcess call: prepare writes it, execute
        // reads it for persistent toggles, and finish stores its inverse. The process is a field,
        // so the value also carries over between calls.
        boolean persistedVisible = true;

        @Override
        public void prepare(Context context, AveActionDescription aveActionDescription) {
            // Only grouped actions update persistedVisible; for ungrouped ones it keeps its
            // previous value, which execute ignores because it also checks the group ID.
            if (aveActionDescription.getGroupID() != null) {
                persistedVisible = true;
                switch (((AveActionHideElement) aveActionDescription).getHidden()) {
                    case 0:
                        persistedVisible = true;
                        break;
                    case 1:
                        persistedVisible = false;
                        break;
                    default:
                        // For a toggle, the group's stored "hidden" flag (with true as fallback)
                        // is read straight into persistedVisible. Because finish stores
                        // !persistedVisible, the value flips on each run. Starting from a read of
                        // true: the first run shows and stores hidden=false, the second reads
                        // false, hides and stores true, and the third reads true and shows again.
                        persistedVisible = LayoutElementStore.getInstance(context).getGroupBoolean(
                                Arrays.asList(aveActionDescription.getGroupID()), "hidden", true);
                        break;
                }
            }
        }

        @Override
        public void execute(Context context, LayoutElement<?> layoutElement, AveActionDescription aveActionDescription) {
            // Starts as shown. Value 0 forces shown, 1 forces hidden, and any other value toggles.
            boolean visible = true;

            switch (((AveActionHideElement) aveActionDescription).getHidden()) {
                case 0:
                    visible = true;
                    break;
                case 1:
                    visible = false;
                    break;
                default:
                    // If element is shown, inverse by hiding.
                    if (layoutElement.isShown()) {
                        visible = false;
                    }

                    // Persistence only on inverse action.
                    if (aveActionDescription.getGroupID() != null && ((AveActionHideElement) aveActionDescription).isPersistent()) {
                        visible = persistedVisible;
                    }

                    break;
            }

            // A positive fade duration is passed, cast to long, to the animated overload; zero or
            // less uses the overload without a duration. INVISIBLE keeps the element's layout
            // space, unlike GONE.
            if (((AveActionHideElement) aveActionDescription).getFadeDuration() > 0) {
                layoutElement.setVisibilityWithAnimation(visible ? View.VISIBLE : View.INVISIBLE,
                        (long) ((AveActionHideElement) aveActionDescription).getFadeDuration());
            } else {
                layoutElement.setVisibilityWithAnimation(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }

        @Override
        public void finish(Context context, AveActionDescription aveActionDescription) {
            super.finish(context, aveActionDescription);

            // Persists only for persistent grouped actions, after all targets ran, and also when
            // none was resolved, because runProcess calls finish regardless. A forced show stores
            // hidden=false and a forced hide stores true, so a later toggle continues from that
            // state.
            if (aveActionDescription.getGroupID() != null && ((AveActionHideElement) aveActionDescription).isPersistent()) {
                LayoutElementStore.getInstance(context).setGroupValue(aveActionDescription.getGroupID(), "hidden",
                        !persistedVisible);
            }
        }
    };

    /**
     * Instantiate action for animation start.
     */
    private AveActionProcess startAnimationProcess = new AveActionProcess() {

        @Override
        public void execute(Context context, LayoutElement<?> layoutElement, AveActionDescription aveActionDescription) {
            // Starts the animation defined in the element's own description; the action itself
            // carries no animation data.
            layoutElement.startAnimationFromDescription();
        }
    };

    /**
     * Instantiate action to go to specific location.
     */
    private AveActionProcess goToLocationProcess = new AveActionProcess() {
        @Override
        public void execute(Context context, LayoutElement<?> layoutElement, AveActionDescription aveActionDescription) {
            // Both the description and the element are cast. A target that is not an LEMap throws
            // ClassCastException, which runProcess catches and logs for that target only.
            AveActionMapGoToLocation mapActionDescription = (AveActionMapGoToLocation) aveActionDescription;
            ((LEMap) layoutElement).setMapPosition(mapActionDescription.getLatitude(), mapActionDescription.getLongitude(),
                    mapActionDescription.getZoom(), mapActionDescription.getMapType());
        }
    };
    /**
     * Instantiate action to stop animation.
     */
    private AveActionProcess stopAnimationProcess = new AveActionProcess() {

        @Override
        public void execute(Context context, LayoutElement<?> layoutElement, AveActionDescription aveActionDescription) {
            // Stops the animation defined in the element's own description, the counterpart of
            // startAnimationProcess.
            layoutElement.stopAnimationFromDescription();
        }
    };

    private AveActionProcess mediaGoToProcess = new AveActionProcess() {
        @Override
        public void execute(Context context, LayoutElement<?> layoutElement, AveActionDescription aveActionDescription) {
            // Targets that are not LayoutElementMedia are skipped, so a group can mix media and
            // other elements; the same holds for the stop and pause processes below.
            if (layoutElement instanceof LayoutElementMedia) {
                ((LayoutElementMedia) layoutElement).applyGoToAction((AveActionMediaGoTo) aveActionDescription);
            }
        }
    };

    private AveActionProcess mediaStopProcess = new AveActionProcess() {
        @Override
        public void execute(Context context, LayoutElement<?> layoutElement, AveActionDescription aveActionDescription) {
            if (layoutElement instanceof LayoutElementMedia) {
                ((LayoutElementMedia) layoutElement).stop();
            }
        }
    };

    private AveActionProcess mediaPauseProcess = new AveActionProcess() {
        @Override
        public void execute(Context context, LayoutElement<?> layoutElement, AveActionDescription aveActionDescription) {
            // Pauses media targets; unlike mediaStopProcess, it calls pauseMedia rather than stop.
            if (layoutElement instanceof LayoutElementMedia) {
                ((LayoutElementMedia) layoutElement).pauseMedia();
            }
        }
    };

    private AveActionProcess goToMarkerProcess = new AveActionProcess() {
        @Override
        public void execute(Context context, LayoutElement<?> layoutElement, AveActionDescription aveActionDescription) {
            // Only sublayouts scroll to a marker. The marker ID is looked up in the anchors map
            // loaded at construction.
            if (layoutElement instanceof LESubLayout) {
                String markerName = ((AveActionGoToMarker) aveActionDescription).getMarkerId();

                Anchor anchor = anchors.get(markerName);
                ((LESubLayout) layoutElement).scrollToAnchor(anchor);
            }
        }
    };

    private AveActionProcess startGameProcess = new AveActionProcess() {

        @Override
        public void execute(Context context, LayoutElement<?> layoutElement, AveActionDescription aveActionDescription) {
            // Media elements are started. Otherwise, an XML-bearing description starts a game in
            // an LEWebView target, with the description cast to AveActionStartGame to read its
            // XML.
            if (layoutElement instanceof LayoutElementMedia) {
                ((LayoutElementMedia) layoutElement).startMedia();
            } else if (aveActionDescription instanceof IAveActionXML) {
                if (layoutElement instanceof LEWebView) {
                    ((LEWebView) layoutElement).startGame(((AveActionStartGame) aveActionDescription).getXML());
                }
            }
        }
    };

    private AveActionProcess mediaStartProcess = new AveActionProcess() {
        @Override
        public void execute(Context context, LayoutElement<?> layoutElement, AveActionDescription aveActionDescription) {
            // Same start as the media branch of startGameProcess, without the web view case.
            if (layoutElement instanceof LayoutElementMedia) {
                ((LayoutElementMedia) layoutElement).startMedia();
            }
        }
    };

    private AveActionProcess fullscreenProcess = new AveActionProcess() {

        @Override
        public void execute(Context context, LayoutElement<?> layoutElement, AveActionDescription aveActionDescription) {
            // Leaves fullscreen display entirely to the element.
            layoutElement.startFullscreen();
        }
    };

    private AveActionProcess soundStartProcess = new AveActionProcess() {
        @Override
        public void execute(Context context, LayoutElement<?> layoutElement, AveActionDescription aveActionDescription) {
            // The three sound processes drive recording on LESound targets: start begins
            // recording, pause calls stopRecording, and stop calls discardRecording. Other targets
            // are ignored.
            if (layoutElement instanceof LESound) {
                ((LESound) layoutElement).startRecording();
            }
        }
    };

    private AveActionProcess soundPauseProcess = new AveActionProcess() {
        @Override
        public void execute(Context context, LayoutElement<?> layoutElement, AveActionDescription aveActionDescription) {
            if (layoutElement instanceof LESound) {
                ((LESound) layoutElement).stopRecording();
            }
        }
    };

    private AveActionProcess soundStopProcess = new AveActionProcess() {
        @Override
        public void execute(Context context, LayoutElement<?> layoutElement, AveActionDescription aveActionDescription) {
            if (layoutElement instanceof LESound) {
                ((LESound) layoutElement).discardRecording();
            }


        }
    };

    /**
     * Instantiate action to take a photo.
     */
    private AveActionProcess photoCaptureProcess = new AveActionProcess() {

        @Override
        public void execute(final Context context, LayoutElement<?> layoutElement, AveActionDescription aveActionDescription) {
            // Propagate to execute with ClickView null.
            execute(context, null, layoutElement, aveActionDescription);
        }

        @Override
        public void execute(final Context context, View view, LayoutElement<?> layoutElement, AveActionDescription aveActionDescription) {
            // Requires a target implementing PhotoCaptureListener, a photo-capture description and
            // API level 14 (ICE_CREAM_SANDWICH) or above. Otherwise only a compatibility toast is
            // shown.
            if (layoutElement instanceof PhotoCaptureListener && aveActionDescription instanceof AveActionPhotoCapture
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // Check orientation ratio.
                float ratioA = getOrientationRatio(layoutElement, LayoutDescription.LAYOUT_ORIENTATION_VERTICAL);
                float ratioB = getOrientationRatio(layoutElement, LayoutDescription.LAYOUT_ORIENTATION_HORIZONTAL);
                // A missing ratio copies the other one, so vertical 0 and horizontal 1.5 both
                // become 1.5; if both are 0, both stay 0.
                if (ratioA == 0) {
                    ratioA = ratioB;
                }
                if (ratioB == 0) {
                    ratioB = ratioA;
                }
                ((AveActionPhotoCapture) aveActionDescription).addOrientationRatio(1, ratioA);
                ((AveActionPhotoCapture) aveActionDescription).addOrientationRatio(2, ratioB);

                ((PhotoCaptureListener) layoutElement).onPhotoCapture(((AveActionPhotoCapture) aveActionDescription));
            } else {
                // Uses the controller's context field, which is the same object runProcess passes
                // as the context parameter.
                Toast.makeText(AveActionController.this.context,
                        EngineResources.StringResources.afau_device_compatibility_error, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Instantiate action for Generic action.
     */
    private AveActionProcess genActionProcess = new AveActionProcess() {

        @Override
        public void execute(Context context, LayoutElement<?> layoutElement, AveActionDescription aveActionDescription) {
            // Propagate to execute with ClickView null.
            execute(context, null, layoutElement, aveActionDescription);
        }

        @Override
        public void execute(Context context, View view, LayoutElement<?> layoutElement, AveActionDescription aveActionDescription) {
            // Only elements implementing ActionResultListener react to generic actions. The
            // originating view, which may be null, is passed along unchanged.
            if (layoutElement instanceof ActionResultListener && aveActionDescription instanceof AveGenAction) {
                ((ActionResultListener) layoutElement).onGenAction(view, (AveGenAction) aveActionDescription);
            }
        }
    };

    /**
     * Instantiate action for tapActions Generic action.
     */
    private AveActionProcess tapActionsProcess = new AveActionProcess() {
        @Override
        public void execute(Context context, LayoutElement<?> layoutElement, AveActionDescription aveActionDescription) {
            // Stores the whole description on the element as its tap actions instead of executing
            // anything now.
            layoutElement.setTapActions(aveActionDescription);
        }
    };

    /**
     * Instantiate action to set the image file source.
     */
    private AveActionProcess setImageSourceProcess = new AveActionProcess() {

        @Override
        public void execute(Context context, LayoutElement<?> layoutElement, AveActionDescription aveActionDescription) {
            // Both type checks guard the casts; any other target or description is skipped.
            if (layoutElement instanceof LEImage && aveActionDescription instanceof AveActionSetImageFileSource) {
                AveActionSetImageFileSource setImageSourceAction = (AveActionSetImageFileSource) aveActionDescription;
                ((LEImage) layoutElement).setBitmapFromFileSource(setImageSourceAction.getFileSource());
            }
        }
    };

    /**
     * Instantiate action to bind sublayout.
     */
    private AveActionProcess bindSubLayoutProcess = new AveActionProcess() {

        @Override
        public void execute(Context context, LayoutElement<?> layoutElement, AveActionDescription aveActionDescription) {
            // The resolved target is the sublayout being bound. The one it binds to is looked up
            // through findElementById, which may build a fresh element from the document when none
            // is attached.
            if (layoutElement instanceof LESubLayout && aveActionDescription instanceof AveActionBindSubLayout) {
                LESubLayout sublayout = (LESubLayout) layoutElement;
                AveActionBindSubLayout setImageSourceAction = (AveActionBindSubLayout) aveActionDescription;

                LESubLayout targetSublayout = (LESubLayout) findElementById(setImageSourceAction.getTargetToBindTo());

                targetSublayout.bindSubLayout(sublayout);
            }
        }
    };


    /**
     * Interface used for define callback.
     */
    public interface ActionCallback {
        /**
         * Callback called when failed to execute action on the View.
         */
        public void onExecuteActionsFailed(AveActionDescription action);

        /**
         * Callback called when no element was found to execute the action on.
         */
        public void onActionNeedsPropagating(View view, AveActionDescription action);
    }

    /**
     * Listener method for the IReaderFactory started in readModalAve: the received object is
     * treated as an Intent and launched through startReaderIntent.
     */
    @Override
    public void onDocTypeDetermined(Object intent) {
        startReaderIntent((Intent) intent);
    }

    /**
     * A queued action: the view it came from and its description, replayed together through
     * performAction once the target page is shown.
     */
    class PendingAction {
        public PendingAction(View view, AveActionDescription description) {
            this.view = view;
            this.description = description;
        }

        View view;
        AveActionDescription description;
    }

    /**
     * Constructor without {@link AVEDocument}.
     */
    public AveActionController(final Context context) {
        // The value -1 marks "no navigation target" for both the key and the indexes.
        this.context = context;
        this.navigationPending = new AtomicBoolean(false);
        this.pendingActions = new HashMap<Point, List<PendingAction>>();
        this.pendingKey = new Point(-1, -1);
        this.pendingArticleIndex = -1;
        this.pendingPageIndex = -1;
        // Processes registered here are consulted on every performAction call.
        initProcesses();
    }

    public AveActionController(final ReaderView readerView) {
        // Takes the document, and with it the anchors, from the reader view; readerView is
        // assigned only after the chained constructors have run.
        this(readerView.getContext(), readerView.getAVEDocument());
        this.readerView = readerView;
    }

    /**
     * Constructor used when information about {@link AVEDocument} is needed.
     */
    public AveActionController(final Context context, AVEDocument aveDocument) {
        this(context);
        this.document = aveDocument;
        // Without a document, anchors stays null.
        if (document != null) {
            anchors = aveDocument.getAnchors();
        }
    }

    /**
     * Method used for initialize all process needed for execute {@link AveActionDescription}
     */
    private void initProcesses() {
        // Keys are action type numbers. Types not registered here go to the switch in
        // performAction, and SparseArray.get returns null for absent keys, which is what
        // hasProcess relies on.
        actionProcesses = new SparseArray<AveActionProcess>();
        actionProcesses.put(802, changeContentIndexProcess);
        actionProcesses.put(-21, goToMarkerProcess);
        actionProcesses.put(804, hideElementProcess);
        actionProcesses.put(803, fullscreenProcess);
        actionProcesses.put(812, startGameProcess);
        actionProcesses.put(813, mediaPauseProcess);
        actionProcesses.put(814, mediaStartProcess);
        actionProcesses.put(815, mediaStopProcess);
        actionProcesses.put(818, startAnimationProcess);
        actionProcesses.put(819, stopAnimationProcess);
        actionProcesses.put(-20, mediaGoToProcess);
        actionProcesses.put(822, soundStartProcess);
        actionProcesses.put(823, soundPauseProcess);
        actionProcesses.put(824, soundStopProcess);
        actionProcesses.put(832, photoCaptureProcess);
        actionProcesses.put(-22, goToLocationProcess);
        actionProcesses.put(-27, setImageSourceProcess);
        actionProcesses.put(-26, tapActionsProcess);
        actionProcesses.put(-28, bindSubLayoutProcess);
        actionProcesses.put(-1, genActionProcess);
    }

    @Override
    public void performAction(View view, AveActionDescription aveActionDescription) {
        // Null descriptions are ignored entirely, including the dispatch to other listeners.
        if (aveActionDescription != null) {
            // While navigation is pending, the action is neither run nor dispatched here. It is
            // queued under the pending page, then replayed and dispatched after onPageSelected.
            if (navigationPending.get() == false) {
                // No navigation pending, perform the action directly.
                if (hasProcess(aveActionDescription)) {
                    runProcess(view, aveActionDescription);
                } else {
                    switch (aveActionDescription.getType()) {
                        case 800:
                            openWeb(view, aveActionDescription);
                            break;
                        case 801:
                            goToArticle(aveActionDescription);
                            break;
                        case -24:
                            goToSummary();
                            break;
                        case -23:
                            ignoreAction(aveActionDescription);
                            break;
                        case 820:
                            goToAnchor(view, aveActionDescription);
                            break;
                        case 821:
                            broadcastNotification(aveActionDescription);
                            break;
                        case 805:
                            showPopup(view, aveActionDescription);
                            break;
                        case 817:
                            sendMail(aveActionDescription);
                            break;
                        //TODO: Need to implement playPlaylist and stopAmbient
                        case 806:
                        case 807:
                            Toast.makeText(context, "Action " + aveActionDescription.toString() + " not implemented yet", Toast.LENGTH_LONG)
                                    .show();
                            break;
                        case 809:
                            openSimpleDraw(aveActionDescription);
                            break;
                        case 810:
                            readModalAve(aveActionDescription);
                            break;
                        case 816:
                            quitReader(aveActionDescription);
                            break;
                        case 825:
                            openGallery(view, aveActionDescription);
                            break;
                        case -25:
                            quitAllReaders();
                            break;
                        case 833:
                            toggleSideToolbar();
                            break;
                        case 831:
                            closeReader(aveActionDescription);
                            break;
                        case -22:
                        case 834:
                            goToLocation(aveActionDescription);
                            break;
                        default:
                            // Generics exceptions when action is not found
                            Toast.makeText(context, "Unknown action : " + aveActionDescription.getType(), Toast.LENGTH_LONG).show();
                            break;
                    }
                }

                // Notify the other action listeners.
                DispatchListenersManager.getInstance().perform(new DispatchEvent(ActionDescriptionListener.class) {
                    @Override
                    public void dispatch(Object listener) {
                        notifyListener((ActionDescriptionListener) listener);
                    }

                    public void notifyListener(ActionDescriptionListener actionListener) {
                        actionListener.performAction(view, aveActionDescription);
                    }
                });
            } else {
                // Navigation pending: defer the action to the target page.
                deferAction(view, pendingArticleIndex, pendingPageIndex, aveActionDescription);
            }
        }
    }

    /**
     * Acts only when a reader view is attached, and then starts its clipping tool; otherwise it
     * does nothing.
     */
    private void closeReader(AveActionDescription aveActionDescription) {
        if (readerView != null) {
            readerView.startClippingTool();
        }
    }

    @Override
    public void performActions(View layoutElement, List<AveActionDescription> aveActionDescriptions) {
        if (aveActionDescriptions != null) {
            for (AveActionDescription aveActionDescription : aveActionDescriptions) {
                performAction(layoutElement, aveActionDescription);
            }
        }
    }

    /**
     * Launches a gallery activity only when GalleryManager has a current gallery; otherwise
     * nothing happens.
     */
    private void openGallery(View view, AveActionDescription aveActionDescription) {
        Intent intent = null;

        if (aveActionDescription != null && GalleryManager.getInstance().getCurrentGallery() != null) {
            // Prepares the gallery's start state, images and views, in that order, before any
            // intent is built.
            GalleryManager.getInstance().prepareStart();
            GalleryManager.getInstance().prepareImages();
            GalleryManager.getInstance().prepareViews();
            AveActionStartGallery actionStartGallery = (AveActionStartGallery) aveActionDescription;
            // Mode 1 opens the full-screen image list and mode 2 the detail view, both with the
            // "ExtraDiaporamaIndex" and "ExtraGalleryDescription" keys. Any other mode opens the
            // plain gallery with "ExtraCurrentImage" and "ExtraGallery".
            if (actionStartGallery.getMode() == 1) {
                intent = new Intent(context, LEImageListFullScreenActivity.class);
                intent.putExtra("ExtraDiaporamaIndex", actionStartGallery.getImageStarter());
                intent.putExtra("ExtraGalleryDescription", GalleryManager.getInstance().getCurrentGallery());
            } else if (actionStartGallery.getMode() == 2) {
                intent = new Intent(context, GalleryDetailActivity.class);
                intent.putExtra("ExtraDiaporamaIndex", actionStartGallery.getImageStarter());
                intent.putExtra("ExtraGalleryDescription", GalleryManager.getInstance().getCurrentGallery());
            } else {
                intent = new Intent(context, GalleryActivity.class);
                intent.putExtra("ExtraCurrentImage", actionStartGallery.getImageStarter());
                intent.putExtra("ExtraGallery", GalleryManager.getInstance().getCurrentGallery());
            }
        } else if (GalleryManager.getInstance().getCurrentGallery() != null) {
            intent = new Intent(context, GalleryActivity.class);
            intent.putExtra("name", "first Image");
            intent.putExtra("mode", 0);
        }
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /**
     * True when the type was registered in initProcesses.
     */
    private boolean hasProcess(AveActionDescription aveActionDescription) {
        if (actionProcesses.get(aveActionDescription.getType()) != null) {
            return true;
        }
        return false;
    }

    /**
     * Runs a registered action directly, skipping the pending-navigation check and the listener
     * dispatch that performAction adds.
     */
    public void runProcess(View view, AveActionDescription aveActionDescription) {
        List<LayoutElement<?>> targets = resolveTargets(view, aveActionDescription);
        // An empty target list is reported so the host can forward the action elsewhere. The
        // process still runs prepare and finish with no targets.
        if (targets.isEmpty() && callback != null) {
            callback.onActionNeedsPropagating(view, aveActionDescription);
        }

        // Execute the process only if a process exists for it.
        AveActionProcess actionProcess = actionProcesses.get(aveActionDescription.getType());
        if (actionProcess != null) {
            // prepare runs once before all targets and finish once after them, so per-action
            // state, as in hideElementProcess, spans the whole target list.
            actionProcess.prepare(context, aveActionDescription);
            for (LayoutElement<?> target : targets) {
                // Each target runs in its own try block, so an exception on one element is logged
                // with its ID and the remaining targets still run.
                try {
                    actionProcess.execute(context, view, target, aveActionDescription);
                } catch (Exception e) {
                    Log.w(AveActionController.class.getSimpleName(), "AveAction throw exception with LayoutElement with id : "
                            + target.getLayoutElementDescription().getID());
                    e.printStackTrace();
                }
            }
            actionProcess.finish(context, aveActionDescription);
        } else {
            Log.w(AveActionController.class.getSimpleName(),
                    "Cannot define AveActionProcess for AveAction type : " + aveActionDescription.getType());
        }
    }

    private void sendMail(AveActionDescription aveActionDescription) {
        // Only AveActionSendMail descriptions open a mail composer; anything else is ignored.
        if (aveActionDescription != null && aveActionDescription instanceof AveActionSendMail) {
            AveActionSendMail actionStartGallery = (AveActionSendMail) aveActionDescription;
            // The subject and body have their HTML entities unescaped before being placed in the
            // mail intent.
            String subject = org.apache.commons.lang.StringEscapeUtils.unescapeHtml(actionStartGallery.getSubject());
            String body = org.apache.commons.lang.StringEscapeUtils.unescapeHtml(actionStartGallery.getBody());

            // Recipient lists become arrays because EXTRA_EMAIL, EXTRA_CC and EXTRA_BCC take
            // String arrays.
            String[] to = actionStartGallery.getTo().toArray(new String[]{});
            String[] cc = actionStartGallery.getCC().toArray(new String[]{});
            String[] bcc = actionStartGallery.getBCC().toArray(new String[]{});

            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
            emailIntent.putExtra(Intent.EXTRA_CC, cc);
            emailIntent.putExtra(Intent.EXTRA_BCC, bcc);
            // The "message/rfc822" type limits ACTION_SEND to apps that handle mail.
            emailIntent.setType("message/rfc822");

            // When no app can handle the intent, an error dialog with a close button is shown
            // instead of the chooser.
            boolean intentAvailable = IntentSupport.isIntentAvailable(context, emailIntent);
            if (intentAvailable) {
                context.startActivity(Intent.createChooser(emailIntent,
                        context.getString(EngineResources.StringResources.afdpreaderengine_send_email)));
            } else {
                String title = context.getString(EngineResources.StringResources.afdpreaderengine_dialog_title_error);
                String message = context.getString(EngineResources.StringResources.afdpreaderengine_error_mailapp_notfound);
                String label = context.getString(EngineResources.StringResources.afdpreaderengine_dialog_btn_close);
                DialogUtils.showSimpleQuestionDial(context, android.R.drawable.ic_dialog_alert, title, message, label, null, null);
            }
        }
    }

    private void broadcastNotification(AveActionDescription aveActionDescription) {
        // Only AveActionBroadcastNotification descriptions are broadcast; the notification name
        // and parameter travel as extras.
        if (aveActionDescription != null && aveActionDescription instanceof AveActionBroadcastNotification) {
            AveActionBroadcastNotification actionStartGallery = (AveActionBroadcastNotification) aveActionDescription;

            // The action string starts with the app's package name, so package "a.b" broadcasts
            // "a.b.intent.action.notification".
            Intent notificationIntent = new Intent(context.getPackageName() + ".intent.action.notification");
            notificationIntent.putExtra("notificationType", "readerActionNotification");
            notificationIntent.putExtra("notificationName", actionStartGallery.getNotificationName());
            notificationIntent.putExtra("notificationParameter", actionStartGallery.getParameter());

            context.sendBroadcast(notificationIntent);
        }
    }

    private void goToArticle(AveActionDescription aveActionDescription) {
        if (readerView != null) {
            // "Sync" mode : the document is in the ReaderEngine
            AVEDocument document = readerView.getAVEDocument();

            // A single page ID takes precedence, tried first as an anchor name and then as a page
            // ID. If neither matches, articleIndex stays -1 and no navigation happens.
            String singlePageName = ((AveActionGoToArticle) aveActionDescription).getSinglePageId();
            int articleIndex = -1;
            int pageIndex = -1;
            if (singlePageName != null) {
                Anchor anchor = document.getAnchor(singlePageName);
                if (anchor != null) {
                    articleIndex = anchor.getArticleIndex();
                    pageIndex = anchor.getPageIndexInArticle();
                } else {
                    Page page = document.getPageWithPageId(context, singlePageName);
                    if (page != null) {
                        articleIndex = page.getArticleIndex();
                        pageIndex = page.getIndexInArticle();
                    }
                }
            } else {
                // Without a page ID, the article ID gives the article index and the description's
                // page index is used unchanged.
                String articleID = ((AveActionGoToArticle) aveActionDescription).getArticleID();
                if (articleID != null) {
                    articleIndex = document.getIndexForArticle(articleID);
                    pageIndex = ((AveActionGoToArticle) aveActionDescription).getPageIndex();
                } else {
                    // With neither ID, the description's page index is treated as a global AVEPDF
                    // page index. Only the article is resolved and pageIndex stays -1, which
                    // deferAction and runDeferredActions both file under page 0.
                    articleIndex = document
                            .getIndexArticleFromPageIndexAVEPDF(((AveActionGoToArticle) aveActionDescription).getPageIndex());
                }
            }

            if (articleIndex != -1) {
                // Wait for the target page to be visible to apply the deferred actions.
                if ((articleIndex != readerView.getCurrentArticleIndex()) || (pageIndex != readerView.getCurrentPageIndex())) {
                    navigationPending.set(true);
                    pendingArticleIndex = articleIndex;
                    pendingPageIndex = pageIndex;

                    readerView.addPageListener(this);
                }

                readerView.goToPage(articleIndex, pageIndex, true);
            } else {
                // The logged article ID may be null when the page-ID or page-index path was the
                // one that failed.
                Log.d(AveActionController.class.getSimpleName(), "performGoToArticle failed because article \""
                        + ((AveActionGoToArticle) aveActionDescription).getArticleID() + "\" wasn't found.");
            }
        } else {
            // "Async" mode : the action should be able to handle it in the target document
            if (callback != null) {
                // Reported through onExecuteActionsFailed; nothing happens when no callback is
                // set.
                notifyActionFailed(aveActionDescription);
            }
        }
    }

    /**
     * Accepts the action with no effect, keeping it away from the unknown-action toast.
     */
    private void ignoreAction(AveActionDescription aveActionDescription) {
        // Do nothing.
    }

    /**
     * With a reader view it navigates and may queue a follow-up action. With only a document, it
     * turns sublayout-marker anchors into a marker action. With neither, it reports failure
     * through the callback. An unknown anchor name does nothing in the first two cases.
     */
    private void goToAnchor(View view, AveActionDescription aveActionDescription) {
        if (readerView != null) {
            AVEDocument document = readerView.getAVEDocument();

            String anchorName = ((AveActionGoToAnchor) aveActionDescription).getAnchorName();
            Anchor anchor = document.getAnchor(anchorName);

            if (anchor != null) {
                int articleIndex = anchor.getArticleIndex();
                int pageIndex = anchor.getPageIndexInArticle();

                AveActionDescription actionDescription = null;
                // Marker anchors are handed to the reader view immediately, but the page check
                // below may still navigate and set navigationPending.
                if (anchor.getAnchorType() == Anchor.AnchorType.SublayoutMarker) {
                    // For marker, the action is applied without waiting for the page to be visible.
                    readerView.goToAnchor(((AveActionGoToAnchor) aveActionDescription).getAnchorName(), true);
                } else if (anchor.getAnchorType() == Anchor.AnchorType.ImgCollectionContentIndex) {
                    // For image collection, the content index is changed once the page is visible.
                    actionDescription = new AveActionChangeContentIndex();
                    actionDescription.setTriggerType(AveActionDescription.TriggerType.FinishedGoToArticlePage);
                    actionDescription.setContentId(anchor.getLayoutElementID());
                    ((AveActionChangeContentIndex) actionDescription).setIndex(anchor.getIndexInLayoutElement());
                }

                if (actionDescription != null) {
                    deferAction(view, articleIndex, pageIndex, actionDescription);
                }

                // If the anchor's page is already shown, its queue runs at once. Otherwise the
                // pending state is set and the queue runs from onPageSelected.
                if ((articleIndex == readerView.getCurrentArticleIndex()) && (pageIndex == readerView.getCurrentPageIndex())) {
                    // Target page is already visible: apply the deferred actions now.
                    runDeferredActions();
                } else {
                    pendingArticleIndex = articleIndex;
                    pendingPageIndex = pageIndex;
                    navigationPending.set(true);

                    readerView.addPageListener(this);
                    readerView.goToPage(articleIndex, pageIndex, true);
                }
            }
        } else if (document != null) {
            String anchorName = ((AveActionGoToAnchor) aveActionDescription).getAnchorName();
            Anchor anchor = document.getAnchor(anchorName);

            if (anchor != null && anchor.getAnchorType() == Anchor.AnchorType.SublayoutMarker) {
                int articleIndex = anchor.getArticleIndex();
                int pageIndex = anchor.getPageIndexInArticle();

                // Convert the anchor to a marker.
                AveActionGoToMarker markerAction = new AveActionGoToMarker();
                markerAction.setTriggerType(AveActionDescription.TriggerType.FinishedGoToArticlePage);
                markerAction.setContentId(anchor.getLayoutElementID());
                markerAction.setMarkerId(anchor.getName());

                boolean result = ReaderEngineUtils.goToMarker(this, view, document, markerAction);
                if (result == false && callback != null) {
                    callback.onExecuteActionsFailed(aveActionDescription);
                }
            }
        } else {
            if (callback != null) {
                notifyActionFailed(aveActionDescription);
            }
        }
    }

    private void openWeb(View view, AveActionDescription aveActionDescription) {
        // With a reader view, the reader opens the link itself; otherwise ReaderEngineUtils opens
        // it using only the context.
        if (readerView != null) {
            readerView.openWeb(view, (AveActionGoToWeb) aveActionDescription);
        } else {
            ReaderEngineUtils.openWebAction(context, ((AveActionGoToWeb) aveActionDescription));
        }
    }

    private void goToSummary() {
        // In sync mode, nested readers are first asked to quit, then the summary article is shown
        // at page 0.
        if (readerView != null) {
            // "Sync" mode : the document is in the ReaderEngine
            DispatchListenersManager.getInstance().perform(new DispatchEvent(ReaderQuitListener.class) {
                @Override
                public void dispatch(Object listener) {
                    notifyQuitNested((ReaderQuitListener) listener);
                }

                public void notifyQuitNested(ReaderQuitListener listener) {
                    listener.onQuitNestedReadersRequest();
                }
            });

            AVEDocument document = readerView.getAVEDocument();
            readerView.showArticlePage(document.getIndexForSummaryArticle(), 0);
        }
        else if (callback != null) {
            // "Async" mode : the action should be able to handle it in the target document

            AveActionGoToArticle goToSummary = new AveActionGoToArticle();
            // The summary is expressed as a go-to-article action carrying the summary article's ID
            // and handed to the callback through notifyActionFailed.
            String summaryIdentifier = document.getArticle(document.getIndexForSummaryArticle()).getID();

            goToSummary.setArticleId(summaryIdentifier);
            notifyActionFailed(goToSummary);
        }
    }

    private void quitAllReaders() {
        // Asks ReaderQuitListener listeners to close all readers, with no further condition.
        DispatchListenersManager.getInstance().perform(new DispatchEvent(ReaderQuitListener.class) {
            @Override
            public void dispatch(Object listener) {
                notifyQuitAll((ReaderQuitListener) listener);
            }

            public void notifyQuitAll(ReaderQuitListener listener) {
                listener.onQuitAllReadersRequest();
            }
        });
    }

    private void showPopup(View view, AveActionDescription aveActionDescription) {
        // Without a reader view, the popup is sized from the page model of the clicked element's
        // container. The size is null when the view is not a LayoutElement or has no container.
        if (readerView != null) {
            readerView.showPopup(view, (AveActionShowPopup) aveActionDescription);
        } else {
            // Find the current reader size.
            Constants.Size readerSize = null;
            if (view instanceof LayoutElement<?> && ((LayoutElement<?>) view).getLayoutContainerParent() != null) {
                readerSize = ((LayoutElement<?>) view).getLayoutContainerParent().getPageModelSize();
            }

            ReaderEngineUtils.createPopup(context, view, (AveActionShowPopup) aveActionDescription, document, this,
                    readerSize);
        }
    }

    private void quitReader(AveActionDescription aveActionDescription) {
        // An AveActionQuit with shouldExitAll asks listeners to quit all readers; any other
        // description quits only the current reader.
        DispatchListenersManager.getInstance().perform(new DispatchEvent(ReaderQuitListener.class) {
            @Override
            public void dispatch(Object listener) {
                notifyQuit((ReaderQuitListener) listener);
            }

            public void notifyQuit(ReaderQuitListener listener) {
                if (aveActionDescription instanceof AveActionQuit) {
                    if (((AveActionQuit) aveActionDescription).shouldExitAll()) {
                        listener.onQuitAllReadersRequest();
                    } else {
                        listener.onQuitCurrentReaderRequest();
                    }
                } else {
                    listener.onQuitCurrentReaderRequest();
                }
            }
        });
    }

    private void goToLocation(AveActionDescription aveActionDescription) {
        // Builds a ReaderLocation from the description's type string, fills in the location value
        // and sends the reader view there.
        ReaderLocation readerLocation = ReaderLocation.createReaderLocation(((AveActionGoToLocation) aveActionDescription).getLocationType());
        readerLocation.setLocation(((AveActionGoToLocation) aveActionDescription).getLocation());
        readerView.goToLocation(readerLocation);
    }

    private void openSimpleDraw(AveActionDescription aveActionDescription) {
        // Opens SimpleDrawActivity with the description under "leDescription", then fades it in;
        // the cast requires the context to be an Activity.
        Intent intentDraw = new Intent(context, SimpleDrawActivity.class);
        intentDraw.putExtra("leDescription", (AveActionSimpleDraw) aveActionDescription);
        context.startActivity(intentDraw);

        ((Activity) context).overridePendingTransition(android.R.anim.fade_in, 0);
    }

    private void readModalAve(AveActionDescription aveActionDescription) {
        // Opens a nested document in a new reader. It does nothing without a document, and any
        // exception along the way is printed and swallowed.
        if (document != null) {
            try {
                final AveActionReadModalAVE action = ((AveActionReadModalAVE) aveActionDescription);
                FileSource fileSource = action.getFileSource();

                // ReaderFactory is loaded by name and built through its (Context, String)
                // constructor, using the path the document resolves for the action's file source.
                Class<?> readerFactoryClass = Class.forName("com.ralvavan.dp.reader.ReaderFactory");
                Constructor<?> readerFactoryConstructor = readerFactoryClass.getConstructor(Context.class, String.class);
                IReaderFactory readerFactory = (IReaderFactory) readerFactoryConstructor.newInstance(context,
                        document.getPathForFileSource(fileSource));

                DocumentHistoryEntry historyEntry = new DocumentHistoryEntry();
                historyEntry.setDocumentPath(document.getDocumentPath());
                // The saved location records the current article, page and page within the spread,
                // with sections disabled.
                PagePositionLocation page = new PagePositionLocation(readerView.getCurrentArticleIndex(), readerView.getCurrentPageIndex(),
                        readerView.getCurrentLayoutContainer().getCurrentPageIndexInSpread());
                page.isSectionEnabled(false);
                historyEntry.setLocation(page);
                // The page, and the state of every element on it, are saved into the history entry,
                // so it can be restored when the modal reader returns. readerView must be
                // non-null.
                List<LayoutElement<?>> layoutElements = readerView.getCurrentLayoutContainer().getLayoutElements();
                for (LayoutElement<?> layoutElement : layoutElements) {
                    LayoutElementState savedInstanceState = layoutElement.saveInstanceState();

                    if (savedInstanceState != null) {
                        historyEntry.addLEState(layoutElement.getLayoutElementDescription().getID(), savedInstanceState);
                    }
                }

                // A start location is passed only when both the location type and the location
                // value are non-empty.
                if (!TextUtils.isEmpty(action.getReaderLocationType()) && !TextUtils.isEmpty(action.getReaderLocation())) {
                    ReaderLocation readerLocation = ReaderLocation.createReaderLocation(action.getReaderLocationType());
                    readerLocation.setLocation(action.getReaderLocation());
                    readerFactory.putExtraLocation(readerLocation);
                }

                readerFactory.putExtraHistoryEntry(historyEntry);
                // Starting the factory with this controller as listener means onDocTypeDetermined
                // launches the resulting intent and onDocTypeDeterminationException shows an
                // error.
                readerFactory.start(this);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void startReaderIntent(final Intent intent) {
        boolean finishCurrentReader = false;
        // An intent for ReaderActivity is redirected to ReaderPrivateActivity, and the current
        // activity is finished before the launch. Other intents start on top of the current
        // activity.
        if (intent.getComponent().getShortClassName().equals("com.ralvavan.dp.reader.ReaderActivity")) {
            finishCurrentReader = true;
            intent.setClassName(context, "com.ralvavan.dp.reader.ReaderPrivateActivity");
        }

        // Copied into a final local so the Runnable can read it.
        final boolean finishCurrent = finishCurrentReader;
        ((Activity) context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (finishCurrent) {
                    ((Activity) context).finish();
                }

                context.startActivity(intent);
            }
        });
    }

    @Override
    public void onDocTypeDeterminationException(final Exception e) {
        ((Activity) context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Log.e("readModalAve", e.getMessage());
                e.printStackTrace();

                String errorMsg = String.format(context.getString(EngineResources.StringResources.afdpreaderengine_fatal_error_cant_find_reader),
                        e.getMessage());
                DialogUtils.showSimpleDialog(context, -1, "", errorMsg, null);
            }
        });
    }

    /**
     * Method used for retrieve specific LayoutElement<?> to apply aveActionDescription. <br/>
     * Targets are retrieved by ContentID | GroupID | Channel.
     */
    public List<LayoutElement<?>> resolveTargets(View layoutElement, AveActionDescription aveActionDescription) {
        List<LayoutElement<?>> target;
        // Precedence is content ID, then group ID, then channel, where -1 means no channel. With
        // none set, the list is empty, which runProcess reports as needing propagation.
        if (!TextUtils.isEmpty(aveActionDescription.getContentID())) {
            target = new ArrayList<LayoutElement<?>>();

            // The contentID is "self", add the layoutElement to targets
            if (aveActionDescription.getContentID().equals("self") && layoutElement != null && layoutElement instanceof LayoutElement<?>) {
                target.add((LayoutElement<?>) layoutElement);
            } else {
                LayoutElement<?> element = findElementById(aveActionDescription.getContentID());
                // An ID that matches nothing yields an empty list.
                if (element != null) {
                    target.add(element);
                }
            }
        } else if (!TextUtils.isEmpty(aveActionDescription.getGroupID())) {
            target = getElementsByGroup(aveActionDescription.getGroupID());
        } else if (aveActionDescription.getChannel() != -1) {
            target = getElementsByChannel(aveActionDescription.getChannel());
        } else {
            target = new ArrayList<LayoutElement<?>>();
        }
        return target;
    }

    /**
     * Method used for add specific LayoutElement on the engine to use it for the specific action.
     */
    public void addElements(List<LayoutElement<?>> layoutElements) {
        // Adding an element that is already present keeps it twice in attachedElements.
        attachedElements.addAll(layoutElements);
    }

    public void removeElements(List<LayoutElement<?>> layoutElements) {
        // removeAll drops every occurrence of each listed element.
        attachedElements.removeAll(layoutElements);
    }

    public List<LayoutElement<?>> getAllElements() {
        // A new list is built on each call, with attached elements first and then the current
        // page's elements; an element in both places appears twice.
        List<LayoutElement<?>> elements = new ArrayList<LayoutElement<?>>();
        elements.addAll(this.attachedElements);
        if (readerView != null) {
            elements.addAll(readerView.getCurrentLayoutContainer().getLayoutElements());
        }

        return elements;
    }

    public List<LayoutElement<?>> getElementsByGroup(String groupID) {
        // Returns a fresh list, so callers may change it freely; the same holds for
        // getElementsByChannel.
        List<LayoutElement<?>> elementsByGroup = new ArrayList<LayoutElement<?>>();
        elementsByGroup.addAll(ReaderEngineUtils.findElementsByGroup(groupID, getAllElements()));

        return elementsByGroup;
    }

    public List<LayoutElement<?>> getElementsByChannel(int channel) {
        List<LayoutElement<?>> elementsByChannel = new ArrayList<LayoutElement<?>>();
        elementsByChannel.addAll(ReaderEngineUtils.findElementsByChannel(channel, getAllElements()));

        return elementsByChannel;
    }

    private LayoutElement<?> findElementById(String elementID) {
        // Attached and current-page elements are searched first. Only on a miss with a document is
        // a new element built from its description, and it is not added to attachedElements, so
        // repeated lookups build new instances.
        LayoutElement<?> foundElement = ReaderEngineUtils.findElementById(elementID, getAllElements());

        if (foundElement == null && document != null) {
            // The requested element wasn't attached to the engine. However, we may find it in
            // the document. Let's create a LayoutElement for that and return it to the
            // caller.
            LayoutElementDescription description = document.findLayoutElementDescriptionByID(elementID);
            if (description != null) {
                foundElement = LayoutElementFactory.createLayoutElement(description, context);
            }
        }

        return foundElement;
    }

    public void deferAction(View view, int articleIndex, int pageIndex, AveActionDescription actionDescription) {
        // A page index below 0 is filed under page 0, so an action for article 2, page -1 joins
        // the queue of article 2, page 0; actions for the same page keep their order.
        int actualPageIndex = (pageIndex < 0 ? 0 : pageIndex);
        pendingKey.set(articleIndex, actualPageIndex);
        PendingAction action = new PendingAction(view, actionDescription);

        // The mutable pendingKey works as a lookup key because Point compares and hashes by its x
        // and y values.
        List<PendingAction> pendingActionList = pendingActions.get(pendingKey);
        if (pendingActionList == null) {
            pendingActionList = new ArrayList<PendingAction>();
            pendingActionList.add(action);
            // Store a copy: pendingKey is reused and mutated afterwards.
            pendingActions.put(new Point(pendingKey), pendingActionList);
        } else {
            pendingActionList.add(action);
        }
    }

    @Override
    public void onPageSelected(ReaderViewAbs view, int pageIndex, int articleIndex, boolean isSmoothScroll, ReaderViewAbs.NavigationType navigationType) {
        // Clears the pending state and the listener registration before replaying, so replayed
        // actions run directly instead of being queued again.
        navigationPending.set(false);
        pendingArticleIndex = -1;
        pendingPageIndex = -1;
        if (readerView != null) {
            readerView.removePageListener(this);
        }

        runDeferredActions();
    }

    private void runDeferredActions() {
        // Nothing is replayed without a reader view. The key uses the same negative-to-0 page
        // mapping as deferAction so both sides match.
        if (readerView != null) {
            int currentArticleIndex = readerView.getCurrentArticleIndex();
            int currentPageIndex = readerView.getCurrentPageIndex();
            int actualPageIndex = (currentPageIndex < 0 ? 0 : currentPageIndex);
            pendingKey.set(currentArticleIndex, actualPageIndex);

            List<PendingAction> pendingActionList = pendingActions.get(pendingKey);
            if (pendingActionList != null) {
                // The list is removed before the replay, so an action queued during the replay
                // starts a new list instead of changing the one being iterated.
                pendingActions.remove(pendingKey);

                for (PendingAction action : pendingActionList) {
                    performAction(action.view, action.description);
                }
            }
        }
    }

    /**
     * Returns the element's width-to-height ratio on the page variant for the given orientation,
     * or 0 when that page or the element is missing there.
     */
    private float getOrientationRatio(LayoutElement<?> layoutElement, int orientation) {
        float ratio = 0;
        Page currentPage = layoutElement.getLayoutElementDescription().getParentPage();
        Page currentPageWithOrientation = findPageForOrientation(currentPage, orientation);

        if (currentPageWithOrientation != null) {
            for (LayoutElementDescription desc : currentPageWithOrientation.getLayoutElements()) {
                if (desc.getID().equals(layoutElement.getLayoutElementDescription().getID())) {
                    // Each frame dimension is scaled by the original page dimension before
                    // dividing: 0.5 × 1024 wide over 0.25 × 768 high gives 512 / 192 ≈ 2.67.
                    ratio = (float) ((desc.getRelativeFrame().size.width * desc.getOriginalPageSize().width) / (desc.getRelativeFrame().size.height * desc.getOriginalPageSize().height));
                    break;
                }
            }
        }

        return ratio;
    }

    private Page findPageForOrientation(Page currentPage, int orientation) {
        Page page = null;
        // Finds the page, in the article's layout for that orientation, that has the same page
        // index as currentPage. It returns null when that layout is missing, there is no document,
        // or nothing matches.
        LayoutDescription layoutDescToFind = currentPage.findRefLayoutByOrientation(orientation);
        if (layoutDescToFind != null && document != null) {
            List<Page> pages = document.getArticle(currentPage.getArticleIndex()).getLayout(layoutDescToFind).getPages();
            if (pages != null) {
                int i = 0;
                while (i < pages.size() && page == null) {
                    Page layoutPage = pages.get(i);
                    // Page indexes are compared with equals, and the loop stops at the first
                    // match.
                    page = (layoutPage.getPageIndex().equals(currentPage.getPageIndex())) ? layoutPage : null;
                    ++i;
                }
            }
        }
        return page;
    }

    public void setCallback(ActionCallback callback) {
        // Null is allowed; every use of callback checks for it.
        this.callback = callback;
    }

    public void notifyActionFailed(AveActionDescription action) {
        // Forwards to onExecuteActionsFailed when a callback is set. The async branches also use
        // it to hand rewritten actions back to the host.
        if (callback != null) {
            callback.onExecuteActionsFailed(action);
        }
    }

    public AVEDocument getReader() {
        // Returns the document given at construction, which may be null.
        return document;
    }

    private void toggleSideToolbar() {
        // If the document has a side toolbar description, that toolbar is toggled through
        // GuidedNavigationHost listeners. Otherwise ReaderEventListener listeners toggle the whole
        // reader UI.
        if (document.getSideToolbarDescription() != null) {
            DispatchListenersManager.getInstance().perform(new DispatchEvent(GuidedNavigationHost.class) {
                @Override
                public void dispatch(Object listener) {
                    notifyToggle((GuidedNavigationHost) listener);
                }

                public void notifyToggle(GuidedNavigationHost listener) {
                    listener.toggleSideToolbar();
                }
            });
        } else {
            DispatchListenersManager.getInstance().perform(new DispatchEvent(ReaderEventListener.class) {
                @Override
                public void dispatch(Object listener) {
                    notifyToggleUi((ReaderEventListener) listener);
                }

                public void notifyToggleUi(ReaderEventListener listener) {
                    listener.toggleReaderUI();
                }
            });
        }
    }
}
