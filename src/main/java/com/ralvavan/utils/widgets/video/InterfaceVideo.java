/*
 * Declares the operations of a video player view, so callers can drive playback without knowing
 * which view class draws it; VideoFactory supplies the implementation. Besides the usual playback
 * calls, it adds getView for layout, getUri, a seek-state flag and setZOrderOnTop.
 */
package com.ralvavan.utils.widgets.video;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

/**
 * A view that plays a video, with the controls of a VideoView.
 */
public interface InterfaceVideo {

    /** The view to add to a layout. */
    public View getView();

    public void setVideoURI(Uri uri);

    public Uri getUri();

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener);

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener);

    public void start();

    public void pause();

    /**
     * Position in milliseconds, the same unit as getCurrentPosition and getDuration.
     */
    public void seekTo(int msec);

    /** Whether a seek is under way; while it is, the position is the one sought. */
    public void changeSeekState(boolean seeking);

    public boolean isPlaying();

    public int getCurrentPosition();

    public int getDuration();

    public int getBufferPercentage();

    /** Releases the player and keeps the position, for {@link #resume()}. */
    public void suspend();

    public void resume();

    public void stopPlayback();

    /** Puts the video surface above the window (for views drawn on a surface of their own). */
    public void setZOrderOnTop(boolean onTop);
}
