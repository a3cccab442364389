/*
 * Callbacks a slice game uses to report its start, results and next image.
 */
package com.ralvavan.dp.reader.layoutelements.slice;

public interface SliceGameListener {

	public enum GameResult {
		CONTINUE, WIN, TIMEOUT
	}

	void onGameStarted(int timeScale);

	void onGameResult(GameResult result);

	void showImage(int imageIndex);
}
