/*
 * Shows one layout element, built from a description, inside an arrow popup sized to fit the
 * screen, and registers it with the reader's action controller. The constructor computes the
 * element's bounds, creates the element and an event well for its gestures, adds both to the popup
 * container, loads the element, and then attaches it to the controller. show only opens the popup
 * when the constructor added content to the container. dismiss undoes the setup: it detaches,
 * unloads and destroys the element.
 */
package com.ralvavan.dp.reader.layoutelements.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Point;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ralvavan.dp.reader.engine.AveActionController;
import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.ReaderEngineUtils;
import com.ralvavan.dp.reader.layoutelements.LEDefault;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementBounds;
import com.ralvavan.dp.reader.layoutelements.LayoutElementFactory;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.widgets.ArrowPopup;
import com.ralvavan.utils.wrapper.AFMultiOSWrapper;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class LayoutElementPopup extends ArrowPopup {

    private LayoutElement<?> _element;
    private AveActionController _readerController;
    private EventWellLayout _wellLayout;

    public LayoutElementPopup(Context context, LayoutElementDescription layoutElementDescription, Point position, AveActionController controller) {
        super(new ContextWrapper(context), 500);

        _readerController = controller;

        // The reader settings are copied into the description only when the controller has a
        // reader; otherwise the description keeps whatever settings it already had.
        if (_readerController.getReader() != null) {
            layoutElementDescription.setReaderSettings(_readerController.getReader().getReaderSettings());
        }

        AFMultiOSWrapper.setSystemUiStatusBarVisible(_containerLayout, false);
        double density;
        // With a position, the plain display density is used. Without one,
        // ReaderEngineUtils.computeDensity derives the density from the context and the reader.
        if (position != null) {
            density = context.getResources().getDisplayMetrics().density;
        } else {
            density = ReaderEngineUtils.computeDensity(context, _readerController.getReader());
        }
        Point displaySize = DeviceUtils.getDisplaySize(context);
        // The available area is 95% of the display on each axis, minus 48dp. For example, a
        // 1080x1920 display at density 3 gives 48dp = 144px, so the area is 1026-144 = 882 by
        // 1824-144 = 1680.
        int xZonExtremite = Pixels.convertDipsToPixels(context, 48);
        Point boundsSize = new Point((int) (displaySize.x * 0.95f) - xZonExtremite, (int) (displaySize.y * 0.95f) - xZonExtremite);
        Constants.Rect bounds = LayoutElementBounds.compute(layoutElementDescription, boundsSize, density);

        _element = LayoutElementFactory.create(layoutElementDescription, getContext());
        _element.setBounds(bounds);

        _wellLayout = EventWellLayout.forContext(getContext());
        // The well gets the same size as the element's bounds, so it covers exactly the element's
        // area.
        FrameLayout.LayoutParams wellLayoutParams = new FrameLayout.LayoutParams((int) bounds.size.width, (int) bounds.size.height);
        _wellLayout.setLayoutParams(wellLayoutParams);
        _wellLayout.setPositionFromScreen(true);
        _wellLayout.addReceiverFirst(_element.getEventWellListener());

        // LEDefault elements are never added, which leaves the container empty so that show
        // displays the toast instead. The well is added before the element, so in the FrameLayout
        // the element is drawn above it.
        if (_element != null && !(_element instanceof LEDefault)) {
            if (_element.getEventWellListener() != null) {
                _containerLayout.addView(_wellLayout);
            }
            _containerLayout.addView(_element);
            _element.loadManually();
        }

        // attachElement runs even when no view was added, so the controller always knows about the
        // element.
        attachElement();
    }

    @Override
    public void show(View anchor) {
        // The child count is zero only when the constructor added nothing, that is when the
        // element is an LEDefault.
        if (_containerLayout.getChildCount() > 0) {
            super.show(anchor);
        } else {
            Toast.makeText(getContext(), "Can't show popup : Unknown content type.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void dismiss() {
        // The popup is closed first, then the element is removed from the controller before it is
        // unloaded and destroyed, and finally its gesture receiver is taken off the well.
        super.dismiss();
        detachElement();
        _element.unload();
        _element.destroy();
        _wellLayout.removeReceiver(_element.getEventWellListener());
    }

    /**
     * Wraps the element in a one-item list for the controller's addElements, then links the
     * element to the controller through ReaderEngineUtils.setElementActionListener.
     */
    public void attachElement() {
        List elements = new ArrayList();
        elements.add(_element);
        _readerController.addElements(elements);
        ReaderEngineUtils.setElementActionListener(_element, _readerController);
    }

    /**
     * The counterpart of attachElement; dismiss calls it.
     */
    public void detachElement() {
        List elements = new ArrayList();
        elements.add(_element);
        _readerController.removeElements(elements);
    }
}
