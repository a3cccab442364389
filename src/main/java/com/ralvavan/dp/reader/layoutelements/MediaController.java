package com.ralvavan.dp.reader.layoutelements;

/**
 * Playback control of a media layout element.
 */
public interface MediaController {

    void seekTo(int milliseconds);

	/**
	 * Marked with 2 to keep it apart from the MediaPlayer-style start and pause methods.
	 */
	void pause2();

	void start2();

	void stop();

	void toggle();

}
