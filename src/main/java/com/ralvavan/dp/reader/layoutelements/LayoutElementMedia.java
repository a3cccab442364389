/*
 * Base for media layout elements. It maps named or numeric gen-actions to playback calls and
 * notifies registered MediaListeners of start, finish, pause and reset. A static table maps each
 * channel number to the controller that holds it. Registering a controller on a channel held by
 * another stops the other one first, so at most one controller holds a channel. When playback
 * completes, a non-looping element leaves its channel, runs its FinishedMedia actions and then
 * notifies listeners.
 */
package com.ralvavan.dp.reader.layoutelements;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;

import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionMediaGoTo;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LESoundDescription;
import com.ralvavan.utils.EventListenerList;

import java.util.EventListener;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Base class for media layout elements, with channel handling and media listeners.
 */
public abstract class LayoutElementMedia<T extends LESoundDescription> extends SyncLoadLayoutElement<T> implements MediaPlayer.OnCompletionListener, ActionResultListener<Map<String, String>>, MediaController {


    public static interface MediaListener extends EventListener {
    	public void onStarted(LayoutElementMedia<?> lem, LESoundDescription sd);
    	public void onFinished(LayoutElementMedia<?> lem, LESoundDescription sd);
    	public void onPaused(LayoutElementMedia<?> lem, LESoundDescription sd);
    	public void onReset(LayoutElementMedia<?> lem, LESoundDescription sd);
    }

    /**
     * Static, so it is shared by every media element in the process. Channel -1 is never stored,
     * because it means "no channel".
     */
    private static Hashtable<Integer, MediaController> channelPlayers = new Hashtable<Integer, MediaController>();
    private boolean allowedStart = true;

    private EventListenerList listenerList = new EventListenerList();
    
    public LayoutElementMedia(Context context) {
        super(context);
    }

    /**
     * Overrides SyncLoadLayoutElement, which returns true.
     */
    @Override
    public boolean needTimeToLoad() {
    	return false;
    }
    
    /**
     * Null listeners are ignored.
     */
    public void addMediaListener(MediaListener mediaListener) {
        if (mediaListener != null) {
            listenerList.add(MediaListener.class, mediaListener);
        }
    }
    
    protected void notifyStarted(){
    	MediaListener[] mediaListeners = listenerList.getListeners(MediaListener.class);
    	for (MediaListener mediaListener : mediaListeners) {
    		mediaListener.onStarted(this, getLayoutElementDescription());
		}
    }
    
    protected void notifyFinished(){
    	MediaListener[] mediaListeners = listenerList.getListeners(MediaListener.class);
    	for (MediaListener mediaListener : mediaListeners) {
    		mediaListener.onFinished(this, getLayoutElementDescription());
		}
    }

	protected void notifyPaused(){
		MediaListener[] mediaListeners = listenerList.getListeners(MediaListener.class);
		for (MediaListener mediaListener : mediaListeners) {
			mediaListener.onPaused(this, getLayoutElementDescription());
		}
	}

 	protected void notifyReset(){
		MediaListener[] mediaListeners = listenerList.getListeners(MediaListener.class);
 		for (MediaListener mediaListener : mediaListeners) {
			mediaListener.onReset(this, getLayoutElementDescription());
		}
 	}

    public void setAllowedStart(boolean allowedStart) {
        this.allowedStart = allowedStart;
    }

    public boolean isAllowedStart() {
        return allowedStart;
    }

    /**
     * For example, if A holds channel 2 and B registers on it, A.stop() is called and then B takes
     * channel 2. If A registers again while it already holds channel 2, A is not stopped.
     */
    public static void registerChannel(int channel, MediaController controller) {
        if (channel != -1) {
            if (channelPlayers.get(channel) != null && channelPlayers.get(channel) != controller) {
                channelPlayers.get(channel).stop();
            }
            channelPlayers.put(channel, controller);
        }
    }

    /**
     * Only the current holder can clear a channel. If a controller that was replaced calls this,
     * the new holder keeps the channel.
     */
    public static void unregisterChannel(int channel, MediaController controller) {
        if (channel != -1 && channelPlayers.get(channel) != null && channelPlayers.get(channel) == controller) {
            channelPlayers.remove(channel);
        }
    }

    public static boolean isRegisteredChannel(int channel, MediaController controller) {
        return (channel != -1 && channelPlayers.get(channel) != null && channelPlayers.get(channel) == controller);
    }


    /**
     * Each command accepts either a word or a numeric code, so "start" and "812" both start
     * playback. An unmatched action name does nothing.
     */
    public void performGenAction(AveGenAction action) {
        if (action.getActionName().equals("start") ||
                action.getActionName().equals("812")) {
            startMedia();
        }
        else if (action.getActionName().equals("pause") ||
                action.getActionName().equals("814")) {
            pauseMedia();
        }
        else if (action.getActionName().equals("resetSelection") ||
                action.getActionName().equals("813")) {
			stop();
        }
        else if (action.getActionName().equals("toggle") ||
                action.getActionName().equals("815")) {
			toggle();
        }
    }

    /**
     * The seek happens before play or pause. allowedStart records the requested state, so a later
     * startMedia call can honour it.
     */
    public void applyGoToAction(AveActionMediaGoTo action) {
    	// The seek runs before play or pause, so playback resumes from the target position.
    	seekTo(action.getTargetPosition());
    	if (action.isPlaying()) {
    		setAllowedStart(true);
    		startMedia();
    	}
    	else {
    		setAllowedStart(false);
    		pauseMedia();
    	}
    }

	@Override
	public void onCompletion(MediaPlayer mp) {
		// A looping element keeps its channel, so other controllers on that channel are still
		// stopped when they register.
		if (!_layoutElementDescription.isLoop()) {
            unregisterChannel(_layoutElementDescription.getChannel(), this);
		}

        // .. Execute the 'FinishedMedia' actions ..
        for (AveActionDescription action : _layoutElementDescription.getAveActions(AveActionDescription.TriggerType.FinishedMedia)) {
            // Each action that this element's description lists under the FinishedMedia trigger
            // runs, in the order the description returns them.
            performOnAveAction(action);
        }

		// Listeners are notified only after the FinishedMedia actions have run.
		notifyFinished();
	}

    @Override
    public void onActionResult(AveGenAction action, List<Map<String, String>> result) {
        //NOT USED HERE
    }

    @Override
    public void unload() {
    	// Removes each MediaListener before the superclass unload.
    	for (MediaListener mediaListener : listenerList.getListeners(MediaListener.class)) {
			listenerList.remove(MediaListener.class, mediaListener);
		}

    	super.unload();
    }
    

    @Override
	public void accept(com.ralvavan.dp.reader.layoutelements.visitor.LayoutElementVisitor visitor) {
		// Media visitors get the media-specific visit. Any other visitor falls back to the
		// superclass handling.
		if (visitor instanceof com.ralvavan.dp.reader.layoutelements.visitor.LayoutElementMediaVisitor) {
			com.ralvavan.dp.reader.layoutelements.visitor.LayoutElementMediaVisitor vaudio = (com.ralvavan.dp.reader.layoutelements.visitor.LayoutElementMediaVisitor) visitor;
			vaudio.visit(this);
		}
		else {
			super.accept(visitor);
		}
	}

    @Override
    public void onGenAction(View view, AveGenAction action) {
        // The view argument is not used; only the action decides what happens.
        performGenAction(action);
    }

}
