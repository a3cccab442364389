/*
 * Plays a video full screen in its own activity, configured entirely from intent extras: file
 * path, caption, loop, autoplay, start position and the element's description. onCreate builds a
 * black frame holding the video view and a bottom MediaControllerView. The activity itself is the
 * controller's player, forwarding start, pause, seek and position queries to the video view.
 * Looping is applied in onPrepared because it needs the MediaPlayer. Back builds the result from
 * the current position and playing state before finishing, and onDestroy stops playback.
 */
package com.ralvavan.dp.reader.layoutelements.video;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.AFDebugTools.ReportableActivity;
import com.ralvavan.dp.reader.model.layoutelements.LEVideoDescription;
import com.ralvavan.utils.media.MediaControllerView;
import com.ralvavan.utils.widgets.video.InterfaceVideo;
import com.ralvavan.utils.widgets.video.VideoFactory;

/**
 * Plays the video of an {@link LEVideo} in full screen, from the position the page's video was
 * at. Leaving it returns (request 5113) the description, the position reached and whether the
 * video was playing, and the reader replays them on the page's video as an AveActionMediaGoTo.
 */
public class LEVideoFullScreenActitvity extends ReportableActivity implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaControllerView.MediaPlayerViewListener {

    public static final String EXTRA_FILE_PATH = "ExtraFilePath";
    public static final String EXTRA_CAPTION = "ExtraCaption";
    public static final String EXTRA_LOOP = "ExtraLoop";
    public static final String EXTRA_AUTO_PLAY = "ExtraAutoPlay";
    public static final String EXTRA_SEEK_TO = "ExtraSeekTo";
    public static final String EXTRA_DESCRIPTION = "ExtraDescription";
    public static final String RESULT_POSITION = "resultPosition";
    public static final String RESULT_IS_PLAYING = "resultIsPlaying";

    private InterfaceVideo videoView;
    private MediaControllerView controllerView;
    private LEVideoDescription description;
    /**
     * Read from the intent in onCreate and applied once the player is prepared.
     */
    private boolean loop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Used only to go back with the result.
        description = (LEVideoDescription) intent.getSerializableExtra(EXTRA_DESCRIPTION);
        loop = intent.getBooleanExtra(EXTRA_LOOP, false);

        FrameLayout root = new FrameLayout(this);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.setBackgroundColor(Color.BLACK);

        videoView = VideoFactory.getAndroidVideoView(this);
        videoView.getView().setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        root.addView(videoView.getView());

        controllerView = new MediaControllerView(this, true);
        controllerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        controllerView.setCaption(intent.getStringExtra(EXTRA_CAPTION));
        controllerView.setMediaPlayer(this);
        root.addView(controllerView);

        // A tap shows the control bar again after it hid itself.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controllerView.setVisibility(View.VISIBLE);
                controllerView.show();
            }
        });

        setContentView(root);

        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setVideoURI(Uri.parse(intent.getStringExtra(EXTRA_FILE_PATH)));
        // Called before the video is prepared, with 0 when the extra is missing.
        videoView.seekTo(intent.getIntExtra(EXTRA_SEEK_TO, 0));
        if (intent.getBooleanExtra(EXTRA_AUTO_PLAY, false)) {
            // Without the autoplay extra, the video stays paused at the sought position until the
            // controller starts it.
            videoView.start();
        }
        controllerView.show();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Looping is set here because it needs the MediaPlayer, which is only available once the
        // video is prepared.
        mp.setLooping(loop);
        // The view reports the position sought until it is told the seek is over.
        mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer player) {
                videoView.changeSeekState(false);
            }
        });
        // Refreshes the controller now that the duration and position are known.
        controllerView.forceUpdate();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Refreshes the controller so it shows the stopped state and the end position.
        controllerView.forceUpdate();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("LEVideoFullScreen", "onError : " + what + ", " + extra);
        // Returning true marks the error as handled, so the MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    /**
     * The position and state go back to the page's video.
     */
    private void setResult() {
        Intent result = new Intent();
        result.putExtra(EXTRA_DESCRIPTION, description);
        result.putExtra(RESULT_POSITION, videoView.getCurrentPosition());
        result.putExtra(RESULT_IS_PLAYING, videoView.isPlaying());
        setResult(RESULT_OK, result);
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, while the position
        // and playing state are still live; onDestroy stops playback only afterwards.
        setResult();
        super.onBackPressed();
        // Replaces the closing animation with a fade-out and no entry animation for the screen
        // underneath.
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    @Override
    protected void onDestroy() {
        // Releases the player however the activity closes.
        videoView.stopPlayback();
        super.onDestroy();
    }

    // MediaControllerView's player

    @Override
    public void onMediaStarted() {
        videoView.start();
    }

    @Override
    public void onMediaPaused() {
        videoView.pause();
    }

    @Override
    public void seekMediaTo(int msecs) {
        videoView.seekTo(msecs);
    }

    @Override
    public int getMediaCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    @Override
    public int getMediaDuration() {
        return videoView.getDuration();
    }

    @Override
    public int getMediaSignalValue() {
        // No signal level is reported for video.
        return 0;
    }

    @Override
    public boolean isMediaPlaying() {
        return videoView.isPlaying();
    }

    @Override
    public boolean isMediaRecording() {
        // This player never records.
        return false;
    }

    @Override
    public int getMediaBufferPercentage() {
        return videoView.getBufferPercentage();
    }
}
