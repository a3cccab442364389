/*
 * Two argument-free callbacks for the reader being shown and hidden.
 */
package com.ralvavan.dp.reader.events;

public interface ReaderLifecycleListener
{
	void onShow();
	
	void onHide();
}
