/*
 * Single-method listener; the popup's owner implements onButtonClick.
 */
package com.ralvavan.dp.reader.reflow;

/**
 * Told when the reflow popup's button is clicked.
 */
public interface ReflowPopupCallback {

    void onButtonClick();
}
