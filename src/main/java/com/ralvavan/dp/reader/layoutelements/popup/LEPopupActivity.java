/*
 * onCreate reads the shared extras and the intent flags, then computes the content's bounds. It
 * builds a dimmed root with a centred EventWellLayout and registers the element with the popup's
 * controller. It then fades the well in, adding and loading the element either at once or when the
 * fade ends. Activity pause and resume are passed on to the element. onDestroy takes the element
 * out of the controller before unloading and destroying it. The activity is its own controller's
 * ActionCallback, which is the only way actions leave the popup.
 */
package com.ralvavan.dp.reader.layoutelements.popup;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.ralvavan.AFDebugTools.ReportableActivity;
import com.ralvavan.dp.reader.engine.AveActionController;
import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.ReaderEngineUtils;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementBounds;
import com.ralvavan.dp.reader.layoutelements.LayoutElementFactory;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.utils.ActivityExtraReference;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Pixels;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the content of a popup action (one layout element) over the reader, sized like
 * {@link LayoutElementPopup}: its page size, shrunk to fit 95% of the screen less a 48dp margin.
 * A tap beside it or back closes it.
 * <p>
 * The document, the content and the reader's action controller come through
 * {@link ActivityExtraReference} (ReaderEngineUtils.startPopupActivity). The element's actions run
 * on a controller of the popup's own, without a reader view: an action with no target in the popup
 * goes on to the reader's controller, and one that needs the reader (going to an article …) closes
 * the popup and is returned as EXTRA_RESULT_AVEACTION (request 1), which the reader then runs.
 */
public class LEPopupActivity extends ReportableActivity implements AveActionController.ActionCallback {

    /**
     * Intent flags: full screen even when isFullScreen is false; add the element only after the
     * opening fade; size the well to its content instead of the bounds. The mere presence of an
     * initial scale selects the plain display density.
     */
    public static final String EXTRA_FORCE_FULL_SCREEN = "EXTRA_FORCE_FULL_SCREEN";
    public static final String EXTRA_ADD_LE_AFTER_ANIM = "EXTRA_ADD_LE_AFTER_ANIM";
    public static final String EXTRA_PREFER_WRAP_CONTENT = "EXTRA_PREFER_WRAP_CONTENT";
    public static final String EXTRA_INITIAL_SCALE = "EXTRA_INITIAL_SCALE";
    /**
     * Key of the AveActionDescription put in the result when the popup's controller cannot run an
     * action.
     */
    public static final String EXTRA_RESULT_AVEACTION = "EXTRA_RESULT_AVEACTION";

    /**
     * Length of the opening fade, in milliseconds.
     */
    private static final long OPENING_DURATION = 300;

    protected LayoutElement<?> _element;
    protected EventWellLayout _eventWell;
    protected AveActionController _controller;
    protected AveActionController _readerController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Object[] extras = ActivityExtraReference.getInstance().getExtras(getClass());
        // Extras are read as document, content and reader controller. With fewer than three extras
        // or no content, the popup closes at once and _element stays null.
        if (extras == null || extras.length < 3 || extras[1] == null) {
            finish();
            return;
        }
        AVEDocument document = (AVEDocument) extras[0];
        LayoutElementDescription content = (LayoutElementDescription) extras[1];
        _readerController = (AveActionController) extras[2];

        Intent intent = getIntent();
        boolean fullScreen = isFullScreen() || intent.getBooleanExtra(EXTRA_FORCE_FULL_SCREEN, false);
        boolean addAfterAnimation = intent.getBooleanExtra(EXTRA_ADD_LE_AFTER_ANIM, false);
        boolean wrapContent = intent.getBooleanExtra(EXTRA_PREFER_WRAP_CONTENT, false);

        // The document may be null; the content then keeps its own reader settings, and the plain
        // density is used.
        if (document != null) {
            content.setReaderSettings(document.getReaderSettings());
        }

        // With a size given by the caller the plain display density is used, as LayoutElementPopup
        // does; otherwise the density that fits the document's pages to the screen.
        double density;
        if (intent.hasExtra(EXTRA_INITIAL_SCALE) || document == null) {
            density = getResources().getDisplayMetrics().density;
        } else {
            density = ReaderEngineUtils.computeDensity(this, document);
        }
        Point displaySize = DeviceUtils.getDisplaySize(this);
        Point boundsSize = displaySize;
        if (!fullScreen) {
            // For example, on a 1080x1920 screen where 48dp comes to 144 px, the bounds are
            // 1026-144 = 882 by 1824-144 = 1680.
            int margin = Pixels.convertDipsToPixels(this, 48);
            boundsSize = new Point((int) (displaySize.x * 0.95f) - margin, (int) (displaySize.y * 0.95f) - margin);
        }
        Constants.Rect bounds = LayoutElementBounds.compute(content, boundsSize, density);

        // The popup's own controller, bound to the same document; its failed and propagated
        // actions come back to this activity.
        _controller = new AveActionController(this, document);
        _controller.setCallback(this);

        _element = LayoutElementFactory.create(content, this);
        _element.setBounds(bounds);

        FrameLayout root = new FrameLayout(this);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Full screen gets an opaque black backdrop; otherwise a translucent black dims the
        // reader.
        root.setBackgroundColor(fullScreen ? Color.BLACK : Color.argb(150, 0, 0, 0));
        // Taps that reach the backdrop close the popup.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        _eventWell = new EventWellLayout(this);
        _eventWell.setPositionFromScreen(true);
        // Without wrapContent, the well takes exactly the computed bounds; the element gets the
        // same bounds through setBounds either way.
        int width = wrapContent ? FrameLayout.LayoutParams.WRAP_CONTENT : (int) bounds.size.width;
        int height = wrapContent ? FrameLayout.LayoutParams.WRAP_CONTENT : (int) bounds.size.height;
        _eventWell.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
        if (_element.getEventWellListener() != null) {
            // The element's gesture receiver, when it has one, is put ahead of the well's other
            // receivers.
            _eventWell.addReceiverFirst(_element.getEventWellListener());
        }
        root.addView(_eventWell);
        setContentView(root);

        List<LayoutElement<?>> elements = new ArrayList<LayoutElement<?>>();
        elements.add(_element);
        // Registering the element lets the popup's controller find it as an action target; the
        // next call routes the element's own actions to that controller.
        _controller.addElements(elements);
        ReaderEngineUtils.setElementActionListener(_element, _controller);

        // A video is added once the popup has appeared, so that its surface does not fade in.
        Animation opening = new AlphaAnimation(0, 1);
        opening.setDuration(OPENING_DURATION);
        // The fade always runs on the well; the flag only decides when the element is added.
        if (addAfterAnimation) {
            opening.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    showElement();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        } else {
            showElement();
        }
        _eventWell.startAnimation(opening);
    }

    /**
     * Whether the content takes the whole screen.
     */
    protected boolean isFullScreen() {
        // Subclasses override this to always show full screen, with the black backdrop and the
        // whole display as bounds.
        return false;
    }

    private void showElement() {
        // The parent check keeps the element from being added and loaded twice.
        if (_element.getParent() == null) {
            _eventWell.addView(_element);
            _element.loadManually();
        }
    }

    @Override
    public void onExecuteActionsFailed(AveActionDescription action) {
        // RESULT_OK carrying the action tells the reader to run it; the popup closes right after.
        Intent result = new Intent();
        result.putExtra(EXTRA_RESULT_AVEACTION, action);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onActionNeedsPropagating(View view, AveActionDescription action) {
        // Without a reader controller, the action is dropped.
        if (_readerController != null) {
            _readerController.performAction(view, action);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Replaces the default closing transition with a fade-out and no entering animation.
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    @Override
    protected void onPause() {
        // The element is paused before the activity and resumed after it.
        if (_element != null) {
            _element.onActivityPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (_element != null) {
            _element.onActivityResume();
        }
    }

    @Override
    protected void onDestroy() {
        // _element is null only when onCreate ended early, and then _controller is null too, so
        // both are skipped. Otherwise, the element leaves the controller before it is unloaded and
        // destroyed.
        if (_element != null) {
            List<LayoutElement<?>> elements = new ArrayList<LayoutElement<?>>();
            elements.add(_element);
            _controller.removeElements(elements);
            _element.unload();
            _element.destroy();
        }
        super.onDestroy();
    }
}
