package com.ralvavan.dp.reader.layoutelements;

/**
 * Playback control of a media layout element.
 */
public interface MediaController {

    void seekTo(int milliseconds);

	/**
	 * Named apart from LayoutElement's start and pause, which follow the page's lifecycle.
	 */
	void pauseMedia();

	void startMedia();

	void stop();

	void toggle();

}
