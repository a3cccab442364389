/*
 * Plays an audio file or URL through MediaPlayer beneath a MediaControllerView bar pinned to the
 * top, and can record to a per-element 3GP file that then takes precedence over the description's
 * source. Preparation is posted to _handler and runs synchronously there; onPlayerPrepared then
 * attaches the remaining listeners, restores a saved position and starts playback when asked. The
 * prepared, sourceReady, seekReady and loading flags gate calls into the player, so controller
 * queries return zero or false until preparation completes. Element and activity lifecycle hooks
 * pause, save the position or release the player. The element's channel is registered when
 * preparing, playing or recording, and unregistered on pause, stop, unload and error.
 */
package com.ralvavan.dp.reader.layoutelements.sound;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.EngineResources;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.layoutelements.LayoutElementMedia;
import com.ralvavan.dp.reader.layoutelements.visitor.LayoutElementVisitor;
import com.ralvavan.dp.reader.layoutelements.visitor.SoundEventListener;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.LESoundDescription;
import com.ralvavan.dp.reader.persistence.ReaderPersistenceStore;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.media.MediaControllerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * LESound is a class representing contents that displays a controller to play a music file.
 */
public class LESound extends LayoutElementMedia<LESoundDescription> implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnSeekCompleteListener,
        MediaControllerView.MediaPlayerViewListener
{
    /**
     * Null until prepareSource runs, and null again after releasePlayer.
     */
    protected MediaPlayer mediaPlayer;
    protected MediaControllerView controller;

    /**
     * Set when preparation begins and cleared only by info code 801 in onInfo; seekMediaTo refuses
     * to seek while it is false.
     */
    protected boolean loading;
    /**
     * True from onPlayerPrepared until a reset, a recording start or an error; every query that
     * reaches the player checks it first.
     */
    protected boolean prepared;
    /**
     * False while a seek or buffering is in progress, so seekMediaTo issues one seek at a time.
     */
    protected boolean seekReady;

    /**
     * Milliseconds to seek to once the player is prepared; set by seekTo before preparation and by
     * onActivityPause.
     */
    protected int savedPosition;
    /**
     * Marks playback stopped by the activity pausing, so onActivityResume restarts only in that
     * case.
     */
    protected boolean pausedByActivity;
    protected int bufferPercent;

    protected MediaRecorder recorder;
    /**
     * 1 while recording, which is what isMediaRecording tests; 3 after stopRecording; 0 after a
     * reset, destroy or failure.
     */
    protected int recordState;
    /**
     * True once prepareSource has run for the current source, so startMedia resumes instead of
     * preparing again; a reset, a failure or a discarded recording clears it.
     */
    protected boolean sourceReady;

    /**
     * Kept open while the player reads from its descriptor and closed in destroy.
     */
    protected FileInputStream fileStream;

    Runnable autoPlayRunnable = new Runnable() {
        @Override
        public void run() {
            // The player may have been released or reset during the delay, hence the checks.
            if(mediaPlayer != null && prepared)
                mediaPlayer.start();
        }
    };

    public LESound(Context context) {
        super(context);

        resetState();
        // The view is never shorter than the 32dp controller bar.
        setMinimumHeight(Pixels.convertDipsToPixels(context, 32));
        controller = new MediaControllerView(getContext(), false);
        controller.setAlwaysShown(true);
        controller.setMediaPlayer(this);
        controller.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams nlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                Pixels.convertDipsToPixels(context, 32), Gravity.TOP);
        addView(controller, nlp);
    }

    public void resetState()
    {
        pausedByActivity = false;
        prepared = false;
        sourceReady = false;
        savedPosition = 0;
        recordState = 0;
        // Only flags are reset here; the player itself is released by releasePlayer, so callers
        // invoke both.
        setAllowedStart(false);
    }

    public void releasePlayer()
    {
        if(mediaPlayer != null)
        {
            // Stopping before release and nulling the field lets later null checks see that no
            // player exists.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // A view shorter than 32dp squeezes the bar to its own height. Example: h = 40px at a
        // density where 32dp is 64px gives a 40px bar.
        if(h < Pixels.convertDipsToPixels(getContext(), 32))
        {
            controller.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, h, Gravity.TOP));
            controller.invalidate();
        }
        else
        {
            controller.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    Pixels.convertDipsToPixels(getContext(), 32), Gravity.TOP));
            controller.invalidate();
        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {

        // Only explicit heights are raised to 32dp; negative values such as MATCH_PARENT and
        // WRAP_CONTENT pass through unchanged.
        if(params.height >= 0 && params.height < Pixels.convertDipsToPixels(getContext(), 32))
            params.height = Pixels.convertDipsToPixels(getContext(), 32);

        super.setLayoutParams(params);
    }

    @Override
    public void updateBounds() {
        // Assumes the parent already gave this view FrameLayout.LayoutParams; the cast fails
        // otherwise.
        FrameLayout.LayoutParams nlp = (FrameLayout.LayoutParams) getLayoutParams();
        nlp.width = (int)_bounds.size.width;
        int heightBounds = (int)_bounds.size.height;
        int heightMin = Pixels.convertDipsToPixels(getContext(), 32);
        // Same 32dp floor as setLayoutParams, here applied to the bounds height.
        nlp.height = Math.max(heightBounds, heightMin);
        nlp.setMargins((int) _bounds.origin.x, (int)_bounds.origin.y, 0, 0);
        this.requestLayout();
    }

    @Override
    public void onPreload() {
        // Reports loaded at once, because the player is not created until playback starts.
        setLoadContentState(Status.LoadState.Loaded);
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onStart() {
        String sourceFile = getSourceFile();
        File source = new File(sourceFile);
        // The bar stays visible for a local file that exists or for an http or ftp address;
        // otherwise it is hidden.
        if(source.exists() || sourceFile.startsWith("http://") || sourceFile.startsWith("ftp://"))
        {
            controller.setAlwaysShown(true);
            controller.setVisibility(VISIBLE);
        }
        else
        {
            controller.setAlwaysShown(false);
            controller.setVisibility(INVISIBLE);
        }

        if(_layoutElementDescription.isAutoPlay())
        {
            // getSourceFile prefers an existing recording, so autoplay may play the user's
            // recording rather than the description's file.
            prepareSource(getSourceFile(), true);
            notifyStarted();
        }
    }

    @Override
    public void onPause() {
        // Unlike onActivityPause, no position or flag is saved here, so onActivityResume will not
        // restart this pause.
        if(isMediaPlaying())
        {
            mediaPlayer.pause();
        }

        if(isMediaRecording())
        {
            stopRecording();
        }
    }

    @Override
    public void onUnload() {
        // Order matters: flags are cleared before the player is released, so nothing treats the
        // released player as prepared.
        unregisterChannel(_layoutElementDescription.getChannel(), this);
        resetState();
        releasePlayer();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void cancelLoading() {
    }

    @Override
    public void destroy() {
        super.destroy();
        recordState = 0;
        // Detaching the controller stops it from calling back into this element.
        controller.setMediaPlayer(null);
        if(fileStream != null)
        {
            try {
                fileStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            fileStream = null;
        }
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        // Cancels a pending delayed autoplay so it cannot start while the activity is paused.
        removeCallbacks(autoPlayRunnable);
        if(isMediaPlaying())
        {
            savedPosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.pause();
            pausedByActivity = true;
        }
        if(isMediaRecording())
        {
            stopRecording();
        }
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        if(pausedByActivity)
        {
            // Reached only if onActivityPause paused a playing player, so mediaPlayer is still
            // alive.
            mediaPlayer.start();
            pausedByActivity = false;
        }
    }

    public void prepareSource(final String source, final boolean autoPlay) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                // Setting sourceReady first makes a second startMedia resume instead of preparing
                // another player.
                loading = true;
                sourceReady = true;
                registerChannel(_layoutElementDescription.getChannel(), LESound.this);
                try {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(final MediaPlayer mp) {
                            onPlayerPrepared(mp, autoPlay);
                        }
                    });
                    mediaPlayer.setOnCompletionListener(LESound.this);
                    mediaPlayer.setOnErrorListener(LESound.this);
                    mediaPlayer.setLooping(_layoutElementDescription.isLoop());

                    controller.setCaption(_layoutElementDescription.getCaption());

                    fileStream = null;
                    // http URLs go straight to the player; other sources are parsed as a Uri, and
                    // one without a path is resolved through the application context.
                    if(source.startsWith("http://"))
                        mediaPlayer.setDataSource(source);
                    else
                    {
                        Uri uri = Uri.parse(source);
                        if(uri.getPath() == null)
                        {
                            mediaPlayer.setDataSource(getContext().getApplicationContext(), uri);
                        }
                        else
                        {
                            // Files in the app's private directory are passed by file descriptor
                            File sourceFile = new File(source);
                            if(sourceFile.exists() && sourceFile.getAbsolutePath().startsWith(getContext().getFilesDir().getAbsolutePath()))
                            {
                                fileStream = new FileInputStream(sourceFile);
                                mediaPlayer.setDataSource(fileStream.getFD());
                            }
                            else
                            {
                                mediaPlayer.setDataSource(getContext().getApplicationContext(), uri);
                            }
                        }
                    }
                    // Synchronous prepare blocks this handler thread until the source is ready;
                    // any failure lands in the catch below.
                    mediaPlayer.prepare();
                }
                catch (Exception e)
                {
                    // The controller shows an error caption, and cleared flags make the next start
                    // try preparing from scratch.
                    controller.setCaption(getContext().getResources().getString(EngineResources.string.afdpreaderengine_cant_read_file));
                    controller.setAlwaysShown(false);
                    controller.setVisibility(VISIBLE);
                    controller.show();
                    sourceReady = false;
                    recordState = 0;
                    e.printStackTrace();
                    onError(mediaPlayer, 0, 0);
                }
            }
        });
    }

    @Override
    public void onParentVisibleRectChange(Constants.Rect parentRect, Constants.Rect visibleParentRect) {
    }

    public void onPlayerPrepared(MediaPlayer mp, boolean autoPlay)
    {
        prepared = true;
        // These listeners are attached only once preparation has succeeded.
        mp.setOnBufferingUpdateListener(this);
        mp.setOnSeekCompleteListener(this);
        mp.setOnInfoListener(this);
        mp.setLooping(_layoutElementDescription.isLoop());
        if(savedPosition != 0)
        {
            // With a saved position, seekReady stays false until onSeekComplete.
            seekReady = false;
            mediaPlayer.seekTo(savedPosition);
        }
        else
            seekReady = true;

        if(autoPlay)
        {
            if(!isRegisteredChannel(_layoutElementDescription.getChannel(), this))
                registerChannel(_layoutElementDescription.getChannel(), this);

            // Playback started through startMedia on an element without description autoplay
            // begins immediately; description autoplay waits for its configured delay.
            if(_layoutElementDescription.isAutoPlay())
                postDelayed(autoPlayRunnable, _layoutElementDescription.getAutoPlayDelay());
            else
                mediaPlayer.start();

            if (_layoutElementDescription.isAutoPlay())
                setLoadContentState(Status.LoadState.Loaded);
        }

        controller.forceUpdate();
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        // Code 801 clears loading, 701 blocks seeking and 702 allows it again; any other code
        // returns false as unhandled.
        if(what == 801)
            loading = false;
        else
        if(what == 701)
            seekReady = false;
        else
        if(what == 702)
            seekReady = true;
        else
            return false;
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        this.bufferPercent = percent;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        seekReady = true;
    }

    public void resumePlayback()
    {
        // A start requested during preparation is ignored; onPlayerPrepared starts playback itself
        // when autoPlay was requested.
        if(!prepared)
            return;

        // Pausing unregisters the channel, so resuming registers it again.
        if(!isRegisteredChannel(_layoutElementDescription.getChannel(), this))
            registerChannel(_layoutElementDescription.getChannel(), this);

        mediaPlayer.start();

        controller.forceUpdate();
        notifyStarted();
    }

    protected String getSourceFile()
    {
        File record = new File(getRecordingFile());
        // Preference order: an existing recording, then the description's file path, and finally
        // the recording path even though that file does not exist yet.
        if(record.exists())
        {
            return getRecordingFile();
        }
        else
        {
            if(_layoutElementDescription != null && _layoutElementDescription.getFileSource() != null && _layoutElementDescription.getFileSource().getAbsoluteFilePath() != null)
                return _layoutElementDescription.getFileSource().getAbsoluteFilePath();
            else
                return getRecordingFile();
        }
    }

    /**
     * Starts or resumes the playback.
     */
    @Override
    public void onMediaStarted() {
        startMedia();
    }

    /**
     * The mediaplayer is paused and the pause notification is posted.
     */
    @Override
    public void onMediaPaused() {
        // The channel is released even when the player is not prepared.
        unregisterChannel(_layoutElementDescription.getChannel(), this);
        if(prepared)
        {
            mediaPlayer.pause();
            notifyPaused();
        }
    }

    @Override
    public int getMediaDuration()
    {
        int duration=0;
        if(prepared)
            duration = mediaPlayer.getDuration();
        return duration;
    }

    @Override
    public int getMediaCurrentPosition()
    {
        int duration=0;
        if(prepared)
            duration = mediaPlayer.getCurrentPosition();
        return duration;
    }

    @Override
    public int getMediaSignalValue()
    {
        int value=0;
        // Amplitude is read only during recording; playback and idle states report 0.
        if(recorder != null && this.isMediaRecording())
        {
            value = recorder.getMaxAmplitude();
        }
        return value ;
    }

    @Override
    public void seekMediaTo(int msec)
    {
        // Each seek clears seekReady until onSeekComplete, so further seeks are dropped meanwhile.
        if(prepared && seekReady && loading)
        {
            seekReady = false;
            mediaPlayer.seekTo(msec);
        }
    }

    @Override
    public boolean isMediaPlaying()
    {
        boolean playing = false;
        if(prepared)
            playing = mediaPlayer.isPlaying();
        return playing;
    }

    @Override
    public boolean isMediaRecording()
    {
        return recordState == 1;
    }

    @Override
    public int getMediaBufferPercentage() {
        return prepared ? bufferPercent : 0;
    }

    @Override
    public LayoutElementGestureHandler<?> getEventWellListener() {
        return null;
    }

    @Override
    public void pauseMedia() {
        onMediaPaused();
    }

    @Override
    public void startMedia() {
        // A source already being prepared or prepared is resumed; otherwise preparation starts
        // with autoplay.
        if (sourceReady) {
            resumePlayback();
        } else {
            prepareSource(getSourceFile(), true);
            // As onStart's autoplay does: the first start is told too, not only the resumes.
            notifyStarted();
        }
    }

    @Override
    public void toggle() {
        // Switches on the player's actual state rather than on a stored flag.
        if(this.isMediaPlaying())
            onMediaPaused();
        else
            startMedia();
    }

    @Override
    public void seekTo(int pos) {
        // Before preparation the position is stored and applied by onPlayerPrepared.
        if(prepared)
            seekMediaTo(pos);
        else
            savedPosition = pos;
    }

    @Override
    public void stop()
    {
        this.unregisterChannel(_layoutElementDescription.getChannel(), this);
        this.resetState();
        this.releasePlayer();
        // After the reset sourceReady is false, so the next start prepares a new player.
        this.notifyReset();
    }

    @Override
    public void accept(LayoutElementVisitor visitor) {
        // Sound-aware visitors get the dedicated callback; all others fall back to the default
        // handling.
        if (visitor instanceof SoundEventListener)
            ((SoundEventListener)visitor).visitSound(this);
        else
            super.accept(visitor);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("LESound", "onError : " + what + ", " + extra);
        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                unregisterChannel(_layoutElementDescription.getChannel(), LESound.this);
                prepared = false;
                savedPosition = 0;
                stop();
            }
        });
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener; completion is reported here instead.
        onCompletion(mediaPlayer);
        return true;
    }

    @Override
    protected long onComputeMemorySize() {
        return 0;
    }

    protected String getRecordingFile()
    {
        // One recording per element ID, kept in the reader's persistence directory.
        return ReaderPersistenceStore.getInstance(getContext()).getPersistenceDirectory() + File.separator + "LESoundRecorder_" + _layoutElementDescription.getID() + ".3gp";
    }

    public void startRecording()
    {
        if(!isRegisteredChannel(_layoutElementDescription.getChannel(), this))
            registerChannel(_layoutElementDescription.getChannel(), this);

        // The channel is registered even when a recording is already running.
        if(recordState == 1)
            return;

        controller.setVisibility(View.VISIBLE);
        if(mediaPlayer != null)
        {
            mediaPlayer.stop();
            // Clearing prepared makes every player query return defaults while recording.
            prepared = false;
        }

        recorder = new MediaRecorder();

        File recordFile = new File(getRecordingFile());
        // An earlier recording is replaced rather than appended to.
        if(recordFile.exists())
            recordFile.delete();

        recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setOutputFile(getRecordingFile());
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        try
        {
            recorder.prepare();

            controller.setCaption(_layoutElementDescription.getCaption());
            controller.setAlwaysShown(true);

            recorder.start();
            recordState = 1;
            // Start time in milliseconds for the controller's recording display.
            controller.setRecorderBeginTime(System.currentTimeMillis());
            controller.forceUpdate();
        }
        catch (IOException e) {
            Log.e("LESoundRecorder", "compute() failed");
            controller.setCaption(getContext().getResources().getString(EngineResources.string.afdpreaderengine_cant_read_file));
            controller.setAlwaysShown(false);
            controller.setVisibility(VISIBLE);
            controller.show();
            sourceReady = false;
            recordState = 0;
            e.printStackTrace();
        }
    }

    public void stopRecording()
    {
        if(recordState == 1)
        {
            controller.show();
            Log.e("LESoundRecorder", "STOPRECORD " + getRecordingFile());
            // The state changes before the recorder stops, so isMediaRecording is already false
            // during cleanup.
            recordState = 3;
            recorder.stop();
            recorder.release();
            recorder = null;
            // The new recording is prepared for playback without autoplay, so the user starts it
            // from the controller.
            prepareSource(getRecordingFile(), false);

            controller.setAlwaysShown(true);
            controller.setVisibility(VISIBLE);
        }

        controller.forceUpdate();
    }

    public void discardRecording()
    {
        if(recordState == 1)
        {
            stopRecording();
            // stopRecording leaves the state at 3, so this second call takes the deletion branch.
            discardRecording();
        }
        else
        {
            File record = new File(getRecordingFile());
            if(record.exists())
            {
                record.delete();
                // With the file gone, the next start prepares again and getSourceFile falls back
                // to the description's file.
                sourceReady = false;
            }

            if(mediaPlayer != null)
                mediaPlayer.stop();

            controller.forceUpdate();
        }
        // Both branches end with the bar hidden, including the nested call.
        controller.setVisibility(INVISIBLE);
    }
}
