/*
 * Gesture handler for LEWebView that claims nothing: beginning a gesture, ending it and the scroll
 * check each return false, whatever the type, direction or touch position. The web view passed in
 * becomes the handler's receiver through the superclass.
 */
package com.ralvavan.dp.reader.layoutelements.webview;

import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.model.Constants;

public class LEWebViewGestureHandler extends LayoutElementGestureHandler<LEWebView> {

    public LEWebViewGestureHandler(LEWebView leReceiver) {
        super(leReceiver);
    }

    @Override
    public boolean beginGesture(GestureReceiver.GestureType gestureType, GestureReceiver.Direction direction, Constants.Point touchPosition) {
        return false;
    }

    @Override
    public boolean endGesture(GestureReceiver.GestureType gestureType, GestureReceiver.Direction direction) {
        return false;
    }

    @Override
    public boolean isHandledScroll(GestureReceiver.GestureType gestureType, GestureReceiver.Direction direction) {
        return false;
    }
}
