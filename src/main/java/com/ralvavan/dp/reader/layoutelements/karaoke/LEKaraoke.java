/*
 * Plays a karaoke audio track with MediaPlayer and lights the LEHighlight groups in step with the
 * description's highlight times. playAudio prepares a player on _handler, and onPrepared adds the
 * highlight views and posts autoPlayRunnable after the autoplay delay, which starts the player and
 * sends the first message 0. The Handler built in showPrevArrow then reschedules itself: each
 * message shows the highlight that is due and posts the next message delayed until the next time
 * code. Taps, gen actions and activity pause and resume drive the shared flags and the
 * LayoutElementMedia channel registration.
 */
package com.ralvavan.dp.reader.layoutelements.karaoke;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.ralvavan.dp.reader.engine.EngineResources;
import com.ralvavan.dp.reader.engine.navigation.SubLayoutContainer;
import com.ralvavan.dp.reader.layoutelements.ActionResultListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementMedia;
import com.ralvavan.dp.reader.layoutelements.MediaController;
import com.ralvavan.dp.reader.layoutelements.pdf.LEPDF;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LEKaraokeDescription;
import com.ralvavan.utils.SafeHandler;

import java.util.List;
import java.util.Map;

public class LEKaraoke extends LESubLayout implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener, ActionResultListener<Map<String, String>>, MediaController {
    private MediaPlayer mediaPlayer;
    /**
     * loading is set when playAudio runs and is cleared only by hidePrevArrow or a failed load.
     * Because of this, startMedia resumes the existing player instead of loading again.
     */
    private boolean prepared, loading, completed, paused, pausedByActivity;
    /**
     * Track that startMedia loads; 0 by default and changed by a tap on another track's highlight.
     */
    private int currentTrack;

    /**
     * Apparition duration in milliseconds added to the playback position, so each highlight starts
     * fading in that much before its time code.
     */
    private int highlightOffset;
    private LEHighlight highlight;

    private Handler messageHandler;
    private Message pendingMessage;

    /**
     * Starts playback and begins the highlight loop at index 0; does nothing if the player was
     * released before the delay ran out.
     */
    private Runnable autoPlayRunnable = new Runnable() {
        @Override
        public void run() {
            if(mediaPlayer != null) {
            	mediaPlayer.start();
                messageData = new Bundle();
                pendingMessage = messageHandler.obtainMessage(0);
                messageData.putInt("highLightIndex", 0);
                pendingMessage.setData(messageData);
                messageHandler.sendMessage(pendingMessage);
            }
        }
    };

    /**
     * One Bundle reused for each message; its highLightIndex key carries the index the next
     * message will check.
     */
    private Bundle messageData;
    /**
     * -1 means nothing is pending. Otherwise it holds an index stored while paused or set by a
     * tap, and the next unpaused message uses it in place of its own index.
     */
    private int pendingHighlightIndex;
    /**
     * Highest index reached in the current run, so a message with a lower index cannot step the
     * highlights backwards; reset to 0 on release, on completion and when the same track is
     * rewound.
     */
    private int maxHighlightIndex;

    public LEKaraoke(Context context) {
        super(context);
        eventWell = new KaraokeGestureHandler(this);
        messageData = new Bundle();
        pendingHighlightIndex = -1;
        maxHighlightIndex = 0;

        // Builds messageHandler, which every later playback step posts to.
        showPrevArrow();
    }

    @SuppressLint("HandlerLeak")
	private void showPrevArrow() {
		SafeHandler.getInstance().postAndWait(new Runnable() {

			@Override
			public void run() {
				// A Handler built with no argument binds to the looper of the thread running this
				// runnable, and its messages are handled there.
				messageHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {

                        switch (msg.what) {

                            case 0:
                                int hihghLightIndex;

                                // There are four cases. Playing with nothing pending uses the
                                // message index, but never below maxHighlightIndex; with a maximum
                                // of 5, a message carrying 3 uses 5. Paused with nothing pending
                                // stores the message index and uses 0. Playing with an index
                                // pending consumes it. Paused with an index pending keeps reusing
                                // it.
                                if(!paused && pendingHighlightIndex == -1) {
                                    hihghLightIndex = msg.getData().getInt("highLightIndex");
                                    if(maxHighlightIndex <= hihghLightIndex) {
                                        maxHighlightIndex = hihghLightIndex;
                                    }
                                    else {
                                        hihghLightIndex = maxHighlightIndex;
                                    }
                                }
                                else if(paused && pendingHighlightIndex == -1) {
                                    pendingHighlightIndex = msg.getData().getInt("highLightIndex");
                                    hihghLightIndex = 0;
                                }
                                else if(!paused && pendingHighlightIndex != -1) {
                                    hihghLightIndex = pendingHighlightIndex;
                                    pendingHighlightIndex = -1;
                                }
                                else {
                                    hihghLightIndex = pendingHighlightIndex;
                                }

                                pendingMessage = messageHandler.obtainMessage(0);

                                // The index moves forward only while playing and when the
                                // highlight is due. For example, with a time code of 4000,
                                // position 3600 and offset 500, 4100 >= 4000, so the highlight is
                                // shown and the next index is queued. Otherwise the same index is
                                // retried.
                                if(mediaPlayer != null && !paused && isHighlightDue(mediaPlayer.getCurrentPosition() + highlightOffset, hihghLightIndex)) {
                                    messageData.putInt("highLightIndex", hihghLightIndex + 1);
                                    highlight.setItemAtVisible(hihghLightIndex);
                                }
                                else {
                                    messageData.putInt("highLightIndex", hihghLightIndex);
                                }
                                pendingMessage.setData(messageData);

                                // The player may have been released during setItemAtVisible()
                                if (mediaPlayer != null && getKaraokeDescription().getHighlightTimes().size() > hihghLightIndex && hihghLightIndex >= 0){
                                    // Once the index reaches the number of time codes, no message
                                    // is sent and the loop stops until something sends message 0
                                    // again.
                                    messageHandler.sendMessageDelayed(pendingMessage, getHighlightDelay(mediaPlayer.getCurrentPosition() + highlightOffset, hihghLightIndex));
                                }

                                break;
                        }
                    }
                };
			}
		});
    }

    @Override
    public void onPreload() {
    	 super.onPreload();
    }

    @Override
    public void onLoad() {
    	super.onLoad();

        // Only the first layout container is searched. If it holds several LEHighlight elements,
        // the last one found becomes highlight and sets highlightOffset.
        for(LayoutElement layoutElement : ((SubLayoutContainer) getLayoutContainers().get(0)).getLayoutElements()) {
            // On récupère le LEHighlight
            if (layoutElement instanceof LEHighlight) {
                highlight = (LEHighlight)layoutElement;
                highlightOffset = highlight.getLayoutElementDescription().getHighlightDetails().getApparitionDuration();
            }
            else if (layoutElement instanceof LEPDF) {
            	((LEPDF)layoutElement).setBlockRendererQuality(true, false);
            }
        }
    }

    @Override
    public void onStart() {
    	super.onStart();
        // Autoplay always loads track 0, whatever currentTrack holds.
        if(getKaraokeDescription().isAutoPlay()) {
            playAudio(getAudioTrackPath(0), true);
        }
    }

    @Override
    public void onUnload() {
    	super.onUnload();
    	
		LayoutElementMedia.unregisterChannel(getKaraokeDescription().getChannel(), this);
		
        hidePrevArrow();
        highlight.clearHighlights();
    }
    
    @Override
    public void onActivityPause() {
    	super.onActivityPause();
    	// pausedByActivity is set only when playback was actually running, so onActivityResume
    	// restarts only what the activity pause stopped; pauseMedia is called either way.
    	if(!paused && mediaPlayer != null && mediaPlayer.isPlaying()) {
    		pausedByActivity = true;
		} 
		pauseMedia();
    }
    
    @Override
    public void onActivityResume() {
    	super.onActivityResume();
    	if(pausedByActivity) {
			startMedia();
			pausedByActivity = false;
		} 
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
        // Drops any queued highlight message so the loop stops with the element.
        messageHandler.removeMessages(0);
    }

    public void playAudio(final String audioPath, final boolean playWhenPrepared) {
        // A new MediaPlayer is created, configured and prepared on _handler's thread; mediaPlayer
        // is replaced with it without releasing the earlier one.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                loading = true;
                LayoutElementMedia.registerChannel(getKaraokeDescription().getChannel(), LEKaraoke.this);
                try {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setOnPreparedListener(LEKaraoke.this);
                    mediaPlayer.setOnCompletionListener(LEKaraoke.this);
                    mediaPlayer.setOnErrorListener(LEKaraoke.this);

                    if (audioPath.startsWith("http://")){
                        mediaPlayer.setDataSource(audioPath);
                    }
                    else{
                        mediaPlayer.setDataSource(getContext().getApplicationContext(), Uri.parse(audioPath));
                    }

                    mediaPlayer.prepare();
                }
                catch (Exception e) {
                    // Any exception is reported through onError with zero codes, including the
                    // NullPointerException that a null path raises at startsWith.
                    loading = false;
                    onError(mediaPlayer, 0, 0);
                }
            }
        });
    }

    public void handleTap(Point point) {
        // With PDF-audio compat enabled, a tap picks a highlight and its track; otherwise any tap
        // toggles playback.
        if(getKaraokeDescription().isPDFAudioCompatEnabled()) {
            handleHighlightTap(point);
        }
        else {
            toggle();
        }
    }

    private void handleHighlightTap(Point tapPoint) {
        int highlightIndex = highlight.getHighlightIndexAt(tapPoint);

        if (highlightIndex != -1) {
            int trackIndex = highlight.getHighlightTrack(highlightIndex);
            if (trackIndex != -1) {
                // Tapping another track releases the current player so that startMedia loads the new
                // one. Tapping the same track rewinds it instead.
                if(trackIndex != currentTrack) {
                    stop();
                    currentTrack = trackIndex;
                } else {
                    maxHighlightIndex = 0;
                    // Only a prepared, unfinished player is paused and sent back to the start.
                    // Because maxHighlightIndex was reset, the pending index lets the loop
                    // continue from the tapped highlight.
                    if (prepared && !completed) {
                        pauseMedia();
                        // first set in timeline
                        mediaPlayer.seekTo(0);
                    }
                }

                // In compat mode every index is due, so tapping highlight 3 makes the next
                // unpaused message show group 3 at once.
                pendingHighlightIndex = highlightIndex;
                startMedia();
            } else {
            	Log.d("LEKaraoke", "Couldn't determine highlight/track for this point = " + tapPoint + ", highlight = " +
            			highlightIndex + ", track = " + trackIndex);
            }
        } else {
            // A tap outside every highlight releases the player, cancels the highlight loop and
            // removes the views.
            hidePrevArrow();
            // Now remove all callbacks...
            messageHandler.removeMessages(0);
            highlight.clearHighlights();
        }
    }

    /**
     * Leaves the media channel, and pauses the player only if it is prepared and playing. Setting
     * paused makes the handler hold its index instead of moving on.
     */
    public void showNextArrow() {
		LayoutElementMedia.unregisterChannel(getKaraokeDescription().getChannel(), this);
        if(prepared && mediaPlayer.isPlaying() ) {
            paused = true;
            mediaPlayer.pause();

        }
    }

    public int getMediaPlayerCurrentPosition() {
        // Returns 0 until the player is prepared.
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * Resumes a prepared player, registering on the channel again if it had left. While the player
     * is still preparing it does nothing, and onPrepared's autoplay starts it later.
     */
    public void hideNextArrow() {
        if (prepared) {
            if(!LayoutElementMedia.isRegisteredChannel(getKaraokeDescription().getChannel(), this)) {
                LayoutElementMedia.registerChannel(getKaraokeDescription().getChannel(), this);
            }
            mediaPlayer.start();
        }
    }

    /**
     * Releases the player and resets all playback flags so that the next startMedia loads from
     * scratch.
     */
    private void hidePrevArrow() {
        // Resetting every flag sends the next startMedia down the playAudio path for currentTrack.
        if (mediaPlayer != null) {
            maxHighlightIndex = 0;
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;

            prepared = false;
            loading = false;
            completed = false;
            paused = false;
            pausedByActivity = false;
        }
    }

    @Override
    public void startMedia() {
        // A loaded, unfinished player is resumed. A completed one is replayed by running
        // onPrepared on the same player again, which re-adds the views and reposts
        // autoPlayRunnable. In any other case currentTrack is loaded. paused is cleared on every
        // path.
        if (loading && !completed) {
            hideNextArrow();
        } else if (completed) {
            completed = false;
            onPrepared(mediaPlayer);
        } else {
            playAudio(getAudioTrackPath(currentTrack), true);
        }
        paused = false;
    }

    @Override
    public void pauseMedia(){
        showNextArrow();
    }

    @Override
    public void toggle(){
    	if (mediaPlayer != null && mediaPlayer.isPlaying()){
    		showNextArrow();
    	} else {
    		startMedia();
    	}
    }
    
	@Override
	public void stop() {
		// After this, loading is false, so the next startMedia loads currentTrack from scratch.
		LayoutElementMedia.unregisterChannel(getKaraokeDescription().getChannel(), this);
    	hidePrevArrow();
	}

    @Override
    public void seekTo(int position) { }



    // From android.media.MediaPlayer.OnPreparedListener
    @Override
    public void onPrepared(MediaPlayer mp) {
        // No highlight is shown here. The description's autoplay delay applies both on first load
        // and when startMedia replays after completion.
        prepared = true;
        highlight.addHighlightViews();
        postDelayed(autoPlayRunnable, getKaraokeDescription().getAutoPlayDelay());
    }

    // From android.media.MediaPlayer.OnCompletionListener
    @Override
    public void onCompletion(MediaPlayer mp) {
    	// The player is kept so startMedia can replay it. The channel registration, the highlight
    	// loop and the views are cleared, then each FinishedMedia action runs.
    	completed = true;

		LayoutElementMedia.unregisterChannel(getKaraokeDescription().getChannel(), this);
    	maxHighlightIndex = 0;
    	messageHandler.removeMessages(0);
        highlight.clearHighlights();

        for(AveActionDescription actionDesc : getKaraokeDescription().getAveActions(AveActionDescription.TriggerType.FinishedMedia)) {
            performOnAveAction(actionDesc);
        }
        
        
    }

    // From android.media.MediaPlayer.OnErrorListener
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("LESound", "onError : " + what + ", " + extra);
        Toast.makeText(getContext(), EngineResources.StringResources.afdpreaderengine_lekaraoke_error, Toast.LENGTH_LONG)
                .show();

        // The release is posted to _handler, while onCompletion runs at once. Finish actions
        // therefore fire before the release, and hidePrevArrow later resets completed to false.
        _handler.post(new Runnable() {
            public void run() {
            	
            	LayoutElementMedia.unregisterChannel(getKaraokeDescription().getChannel(), LEKaraoke.this);

            	prepared = false;
                stop();
            }
        });

        onCompletion(mediaPlayer); // we consider the content is over
        return true;
    }    



	private LEKaraokeDescription getKaraokeDescription() {
        return (LEKaraokeDescription) _layoutElementDescription;
    }

    public String getAudioTrackPath(int trackIndex) {
        String path = null;
        // Returns null when the description, the track list, the entry or its absolute path is
        // null; List.get still throws for an index outside the list.
        if(_layoutElementDescription != null && getKaraokeDescription().getAudioTracks() != null
            && getKaraokeDescription().getAudioTracks().get(trackIndex) != null
            && ((FileSource) getKaraokeDescription().getAudioTracks().get(trackIndex)).getAbsoluteFilePath() != null) {
            path = ((FileSource) getKaraokeDescription().getAudioTracks().get(trackIndex)).getAbsoluteFilePath();
        }
        return path;
    }

    private int getHighlightDelay(int position, int hihghLightIndex) {
        // The delay is the time code minus the adjusted position, never below 0. For example, time
        // code 5000 at position 4200 gives 800 ms, and at position 5300 gives 0.
        int ret = getKaraokeDescription().getHighlightTimes().get(hihghLightIndex).getTime() - position;
        if(ret < 0) {
            ret = 0;
        }
        return ret;
    }

    private boolean isHighlightDue(int position, int hihghLightIndex) {
        boolean ret = false;

        // In PDF-audio compat mode, every index counts as due whatever the playback position.
        if(getKaraokeDescription().isPDFAudioCompatEnabled()) {
            ret = true;
        }
        else {
            List<LEKaraokeDescription.TimeCodes> highlightTimes = getKaraokeDescription().getHighlightTimes();
            // An index at or past the end of the time codes is never due.
            if (highlightTimes.size() > hihghLightIndex && highlightTimes.get(hihghLightIndex).getTime() <= position) {
                ret = true;
            }
        }

        return ret;
    }

    public void performAction(AveGenAction action) {
    	// Each action is matched either by its name or by an alternative code string; any other
    	// action name is ignored.
    	if (action.getActionName().equals("start") || action.getActionName().equals("812")) {
    		startMedia();
    	} else if(action.getActionName().equals("pause") || action.getActionName().equals("814")) {
    		pauseMedia();
    	} else if(action.getActionName().equals("reset") || action.getActionName().equals("813")) {
    		stop();
    	} else if(action.getActionName().equals("toggle") || action.getActionName().equals("815")) {
    		toggle();
    	}
    }
    
    @Override
    public void onGenAction(View view, AveGenAction action) {
        performAction(action);
    }
    
    @Override
    public void onActionResult(AveGenAction action, List<Map<String, String>> acceptedParameters) {
        
    }
}
