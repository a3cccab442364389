/*
 * Embeds a video in a page layout as a poster image drawn over a container that holds the video
 * view, a loading spinner and a controller bar. Playback starts from onStart's delayed autoplay, a
 * tap, startMedia or a go-to action. startPlayback points the video view at the file, and
 * onPrepared stores the MediaPlayer and applies looping, any pending seek and a start if one is
 * allowed. The prepared, seekReady, playbackAllowed and pendingSeekPosition flags gate seeks and
 * media queries until the player is ready, and activity pause and resume suspend and restore it.
 * Deferred work goes through postTask so onDestroy can cancel it, and stop, unload and errors all
 * return the view to its poster.
 */
package com.ralvavan.dp.reader.layoutelements.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.ralvavan.dp.reader.engine.EngineResources;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.layoutelements.LayoutElementMedia;
import com.ralvavan.dp.reader.layoutelements.visitor.LayoutElementVisitor;
import com.ralvavan.dp.reader.layoutelements.visitor.MediaPlayerVisitor;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.actions.AveActionMediaGoTo;
import com.ralvavan.dp.reader.model.layoutelements.LEVideoDescription;
import com.ralvavan.utils.Debug;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.media.MediaControllerView;
import com.ralvavan.utils.media.MediaControllerView.FullScreenListener;
import com.ralvavan.utils.media.MediaControllerView.MediaPlayerViewListener;
import com.ralvavan.utils.widgets.video.InterfaceVideo;
import com.ralvavan.utils.widgets.video.VideoFactory;
import com.ralvavan.utils.widgets.video.VideoTextureViewImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Class that represents a LayoutElement.video
 */
public class LEVideo extends LayoutElementMedia<LEVideoDescription> implements OnBufferingUpdateListener, OnErrorListener,
		OnInfoListener, OnPreparedListener, OnSeekCompleteListener, OnVideoSizeChangedListener, FullScreenListener, MediaPlayerViewListener {

	/**
	 * Wraps a posted runnable so that it removes itself from pendingTasks once it has run, leaving
	 * the list holding only tasks still queued for cancelPendingTasks.
	 */
	private class TaskRunnable implements Runnable {

		private Runnable task;

		protected TaskRunnable(Runnable task) {
			this.task = task;
		}

		@Override
		public void run() {
			task.run();
			// Remove itself from the list
			pendingTasks.remove(this);
		}

	}

	/**
	 * Poster shown whenever the video is not. It is added above the container, so it hides the
	 * video until it is made invisible.
	 */
	private LEImage image;
	private InterfaceVideo videoView;
	private FrameLayout videoContainer;
	private MediaControllerView controllerView;
	private Animation fadeInAnimation;
	private Animation fadeOutAnimation;
	private Animation showControlsAnimation;
	private Animation hideControlsAnimation;
	private ProgressBar loadingProgress;

	/**
	 * Set only in onPrepared; it is null before that and after resetState, and setupPlayer does
	 * nothing while it is null.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * True only when onActivityPause suspended a prepared video; it tells onActivityResume to
	 * resume it.
	 */
	private boolean pausedByActivity;
	/**
	 * Guards every call into videoView that needs a loaded player; resetState, stop and activity
	 * pause clear it.
	 */
	private boolean prepared;
	private boolean startRequested;
	private int bufferPercentage;

	/**
	 * False while a seek or buffering is in progress; seekMediaTo only seeks when it is true, so a
	 * second seek made before onSeekComplete is dropped.
	 */
	private boolean seekReady;
	/**
	 * Milliseconds that setupPlayer seeks to after the next prepare; 0 means start from the
	 * beginning.
	 */
	private int pendingSeekPosition;

	/**
	 * Cleared when the player reports the stream as not seekable, after which seekMediaTo ignores
	 * requests.
	 */
	private boolean playbackAllowed;
	/**
	 * Decoded frame size from onVideoSizeChanged, 0 until reported.
	 */
	private int videoWidth;
	private int videoHeight;

	/**
	 * Tasks posted through postTask and not yet run; the synchronized wrapper serialises single
	 * add and remove calls.
	 */
	private List<Runnable> pendingTasks;

	/**
	 * Set in onStart; until then onActivityPause returns without touching the player.
	 */
	private boolean attached;

	private Handler handler;
	private LEVideoGestureHandler gestureListener;
	/**
	 * Set by onError and cleared by startPlayback; the gesture handler reads it to run
	 * FinishedMedia actions on a tap.
	 */
	private boolean hasError;

	/**
	 * LEVideo constructor
	 *
	 * @param context
	 */
	public LEVideo(Context context) {
		super(context);

		pendingTasks = Collections.synchronizedList(new ArrayList<Runnable>());
		attached = false;

		resetState();

		// Created before initViews, which posts the spinner-hiding runnable to this handler.
		this.handler = SafeHandler.getInstance().createHandler();
		this.gestureListener = new LEVideoGestureHandler(this);

		this.hasError = false;
		// Init children views
		initViews();
		// Init animations
		initAnimations();
	}

	/**
	 * Puts the playback flags back to their values before any load, so the next startPlayback
	 * starts from scratch. Dropping mediaPlayer makes setupPlayer a no-op until a new onPrepared,
	 * and zeroing pendingSeekPosition makes the next prepare start at 0.
	 */
	public void resetState() {
		mediaPlayer = null;
		pausedByActivity = false;
		prepared = false;
		startRequested = false;

		playbackAllowed = true;
		seekReady = false;
		bufferPercentage = 0;

		videoWidth = 0;
		videoHeight = 0;

		pendingSeekPosition = 0;

		setAllowedStart(true);
	}

	/**
	 * Builds the children: videoContainer holds the bottom controller bar and the centred spinner,
	 * with the poster image added on top. The video view is made here but is only put into the
	 * container by attachVideoView.
	 */
	public void initViews() {
		setBackgroundColor(Color.TRANSPARENT);

		image = new LEImage(getContext());
		image.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		image.setBackgroundColor(Color.TRANSPARENT);
		image.setVisibility(View.VISIBLE);

		controllerView = new MediaControllerView(getContext(), false);
		controllerView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		controllerView.setAlwaysShown(true);
		controllerView.setMediaPlayer(this);
		controllerView.setVisibility(View.INVISIBLE);

		videoView = null;
		// The lines after use videoView at once, so they rely on the factory call having run
		// before postAndWait returns.
		SafeHandler.getInstance().postAndWait(new Runnable() {

			@Override
			public void run() {
				videoView = VideoFactory.getAndroidVideoView(getContext());
			}
		});

		// The factory's video view is a TextureView, which refuses any background (it throws) and
		// shows nothing until its first frame.

		FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
		videoView.getView().setLayoutParams(newParams);

		loadingProgress = new ProgressBar(getContext());
		loadingProgress.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		this.handler.post(new Runnable() {

			@Override
			public void run() {
				loadingProgress.setVisibility(View.INVISIBLE);

			}
		});
		// Create a background for the progress indicator
		loadingProgress.setBackgroundResource(EngineResources.DrawableIds.afdpreaderengine_background_waiting);
		// Eight units converted by the Pixels helper give equal padding on all sides between the
		// spinner and its waiting background.
		int padding = Pixels.convertPixelsToDips(getContext(), 8);
		loadingProgress.setPadding(padding, padding, padding, padding);
		loadingProgress.setIndeterminate(true);

		videoContainer = new FrameLayout(getContext());
		videoContainer.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		videoContainer.setVisibility(View.INVISIBLE);

		// The video view itself is attached to videoContainer later
		videoContainer.setBackgroundColor(Color.TRANSPARENT);
		videoContainer.addView(controllerView);
		videoContainer.addView(loadingProgress);

		// Adding the container first and the image second makes the image draw above the video.
		addView(videoContainer);
		addView(image);
	}

	/**
	 * Each controller animation sets the bar's visibility itself. Showing makes the bar visible at
	 * the start and restarts the inactivity countdown at the end. Hiding keeps the bar visible
	 * while it fades and makes it invisible at the end. When the countdown expires,
	 * setControlsVisible(false) runs.
	 */
	private void initAnimations() {
		fadeInAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
		fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);

		showControlsAnimation = new AlphaAnimation(0.f, 1.f) {

			{
				setDuration(250);
				setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						controllerView.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The inactivity countdown restarts only once the bar is fully shown;
						// clearAnimation and alpha 1 leave the bar opaque with no animation
						// attached.
						controllerView.refreshTimeout();
						controllerView.clearAnimation();
						controllerView.setAlpha(1.f);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
			}
		};
		hideControlsAnimation = new AlphaAnimation(1.f, 0.f) {

			{
				setDuration(250);
				setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						controllerView.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						controllerView.setVisibility(View.INVISIBLE);
						controllerView.clearAnimation();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
			}
		};

		controllerView.setOnInactivityListener(new MediaControllerView.OnInactivityListener() {

			@Override
			public void onTimeout(View view) {
				setControlsVisible(false);
			}
		});
	}

	public boolean isPrepared() {
		return prepared;
	}

	public boolean hasError() {
		return hasError;
	}

	/**
	 * Returning false means showError never calls syncLoadListener from this class.
	 */
	@Override
	public boolean needTimeToLoad() {
		return false;
	}

	/**
	 * The poster comes from the alternate image description, loaded by the child LEImage, or else
	 * from an alternate image file decoded directly. With neither, the poster stays empty.
	 */
	@Override
	public void onPreload() {
        if (_layoutElementDescription.getAlternateImageDescription() != null) {
			image.setLayoutElementDescription(_layoutElementDescription.getAlternateImageDescription());
			image.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			image.preload();
		} else if (_layoutElementDescription.getAlternateImageFileSource() != null) {
			String filePath = _layoutElementDescription.getAlternateImageFileSource().getAbsoluteFilePath();
			image.setImageBitmap(BitmapFactory.decodeFile(filePath));
		}
		showPoster();
		if (_layoutElementDescription.isCanGoFullScreen()) {
			// The controller's full-screen callback is registered only when the description allows
			// full screen.
			controllerView.setFullScreenListener(this);
		}
		controllerView.setCaption(_layoutElementDescription.getCaption());

		// The load state is set to Loaded here only without an alternate image description; with
		// one, this method leaves the state alone.
		if (_layoutElementDescription.getAlternateImageDescription() == null) {
			setLoadContentState(Status.LoadState.Loaded);
		}
	}

	@Override
	public void onLoad() {
	}

	/**
	 * Marks the element attached and, for autoplay videos, starts playback after autoPlayDelay
	 * milliseconds through postTask, so onDestroy can still cancel it. For example, with autoPlay
	 * true, fullScreenOnly false and a delay of 1000, startPlayback runs about a second later.
	 */
	@Override
	public void onStart() {
		attached = true;
		// Equivalent to returning when autoplay is off or the video is full-screen only.
		if (!(_layoutElementDescription.isAutoPlay() && !_layoutElementDescription.isFullScreenOnly())) {
			return;
		}

		// Start playBack
		postTask(new Runnable() {

			@Override
			public void run() {
				startPlayback();
			}
		}, _layoutElementDescription.getAutoPlayDelay());
	}

	@Override
	public void onPause() {

		// isMediaPlaying is false until prepared, so mediaPlayer has been set by onPrepared
		// whenever pause is called.
		if (isMediaPlaying()) {
			mediaPlayer.pause();
		}
	}

	@Override
	public void onUnload() {
		// Listeners are removed first so the view gets no player callbacks during teardown, and
		// any exception is only printed so the state reset, channel unregistering and poster reset
		// below still run.
		try {
			videoView.setOnPreparedListener(null);
			videoView.setOnCompletionListener(null);
			videoView.setOnErrorListener(null);
			if (isPlayingVisible()) {
				videoView.stopPlayback();
			}

			image.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}

		resetState();
		unregisterChannel(_layoutElementDescription.getChannel(), this);

		resetToPoster();
	}

	@Override
	public void onDestroy() {
		if (_layoutElementDescription.isCanGoFullScreen()) {
			controllerView.setFullScreenListener(null);
		}
		controllerView.setMediaPlayer(null);
		controllerView.setOnInactivityListener(null);
		cancelPendingTasks();
	}

	@Override
	public void cancelLoading() {
	}

	/**
	 * A prepared video keeps its playing state as the allowed-start flag and its position as
	 * pendingSeekPosition, then is suspended with prepared cleared so media queries return
	 * defaults. For example, a video playing at 42000 ms sets allowed start to true and
	 * pendingSeekPosition to 42000; when onPrepared runs again, setupPlayer seeks to 42000 and
	 * starts. An unprepared video just has starting disallowed.
	 */
	@Override
	public void onActivityPause() {
		super.onActivityPause();

		if (!attached) {
			return;
		}

		// Cleared first; the prepared branch then replaces it with whether the video was playing.
		setAllowedStart(false);
		if (prepared) {
			setAllowedStart(videoView.isPlaying());
			pendingSeekPosition = videoView.getCurrentPosition();
			videoView.suspend();

			prepared = false;
			pausedByActivity = true;
		} else {
			setAllowedStart(false);
			pausedByActivity = false;
		}
	}

	@Override
	public void onActivityResume() {
		super.onActivityResume();
		if (pausedByActivity) {
			// Video player was suspended in onActivityPause(), resume it
			videoView.resume();
			pausedByActivity = false;
		}
	}

	/**
	 * True only when the player is prepared, playing, and the video view itself is visible.
	 */
	public boolean isPlayingVisible() {
		if (!prepared) {
			return false;
		}
		return videoView.isPlaying() && videoView.getView().getVisibility() == View.VISIBLE;
	}

	public void openFullScreen() {
		// Starts full screen at the controller bar's current progress in milliseconds.
		int seekTo = controllerView.getMSecondsProgress();
		openFullScreen(seekTo);
	}

	private void openFullScreen(AveActionMediaGoTo action) {
		int seekTo = action == null ? 0 : action.getTargetPosition();
		openFullScreen(seekTo);
	}

	/**
	 * The full-screen activity plays at once when the video is full-screen only or already playing
	 * here. The casts require the view's context to be an Activity.
	 */
	private void openFullScreen(int seekTo) {
		boolean autoPlay = _layoutElementDescription.isFullScreenOnly();

		Intent i = new Intent(getContext(), LEVideoFullScreenActitvity.class);
		i.putExtra("ExtraFilePath", _layoutElementDescription.getFileSource().getAbsoluteFilePath());
		i.putExtra("ExtraCaption", this._layoutElementDescription.getCaption());
		i.putExtra("ExtraLoop", _layoutElementDescription.isLoop());
		// if fullscreen only, start playing
		i.putExtra("ExtraAutoPlay", autoPlay || videoView.isPlaying());
		i.putExtra("ExtraSeekTo", seekTo);
		i.putExtra("ExtraDescription", _layoutElementDescription);

		((Activity) getContext()).startActivityForResult(i, 5113);
		((Activity) getContext()).overridePendingTransition(android.R.anim.fade_in, 0);
	}

	/**
	 * Runs startPlayback through postTask, so it happens on the handler and onDestroy can cancel
	 * it.
	 */
	public void schedulePlayback() {
		postTask(new Runnable() {

			@Override
			public void run() {
				startPlayback();
			}
		});
	}

	/**
	 * With no file path, the error poster is shown. Otherwise starting is allowed, the error is
	 * cleared, the channel is registered, the container and video view are shown, and the
	 * listeners are set before the URI. Loading then ends in onPrepared or onError.
	 */
	private void startPlayback() {
		String videoUri = _layoutElementDescription.getFileSource().getAbsoluteFilePath();

		if (videoUri == null) {
			showError();
			return;
		}

		setAllowedStart(true);
		playbackAllowed = true;
		// startRequested makes later startMedia calls resume this player instead of scheduling a
		// second load.
		startRequested = true;
		hasError = false;
		// Registered here; onMediaPaused, stop and onUnload unregister it, and onMediaStarted
		// registers it again if needed.
		registerChannel(_layoutElementDescription.getChannel(), this);
		controllerView.setMediaPlayer(this);
		showVideo();

		videoView.setOnPreparedListener(LEVideo.this);
		videoView.setOnCompletionListener(LEVideo.this);
		videoView.setOnErrorListener(LEVideo.this);

		videoView.setVideoURI(Uri.parse(videoUri));
		videoView.getView().requestFocus();

		notifyStarted();
	}

	/**
	 * Controls toggle only while the video view is shown.
	 */
	public void toggleControls() {
		if (videoView.getView().getVisibility() == View.VISIBLE) {
			setControlsVisible(controllerView.getVisibility() != View.VISIBLE);
		}
	}

	/**
	 * Stops the inactivity countdown first; a show restarts it when its animation ends. A show is
	 * skipped when the description hides the control bar, and a hide only runs if the bar is
	 * visible.
	 */
	public void setControlsVisible(boolean visible) {
		controllerView.clearTimeout();
		if (visible) {
			if (controllerView.getVisibility() != View.VISIBLE && !_layoutElementDescription.isHiddenControlBar()) {
				controllerView.startAnimation(showControlsAnimation);
			}
		} else if (controllerView.getVisibility() == View.VISIBLE) {
			controllerView.startAnimation(hideControlsAnimation);
		}
	}

	public void setLoadingVisible(boolean visible) {
		if (visible) {
			// The visibility check stops repeated calls from restarting the fade; visibility
			// changes at once and the animation only plays the fade.
			if (loadingProgress.getVisibility() == View.INVISIBLE) {
				loadingProgress.startAnimation(fadeInAnimation);
				loadingProgress.setVisibility(View.VISIBLE);
			}
		} else {
			if (loadingProgress.getVisibility() == View.VISIBLE) {
				loadingProgress.startAnimation(fadeOutAnimation);
				loadingProgress.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void resetToPoster() {
		showPoster();
		notifyReset();
	}

	/**
	 * Restores the poster layout and takes the video view out of the container.
	 */
	private void showPoster() {
		setBackgroundColor(Color.TRANSPARENT);
		image.setVisibility(View.VISIBLE);
		videoContainer.setVisibility(View.INVISIBLE);
		loadingProgress.setVisibility(View.INVISIBLE);
		controllerView.setVisibility(View.INVISIBLE);

		detachVideoView();
	}

	private void showVideo() {
		// Below API 17 the poster is hidden right away; on newer versions it is
		// hidden once the first video frame is rendered
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			image.setVisibility(View.INVISIBLE);
		}

		videoContainer.setVisibility(View.VISIBLE);

		// The spinner stays up until onPrepared hides it.
		loadingProgress.setVisibility(View.VISIBLE);

		controllerView.setVisibility(View.INVISIBLE);
		controllerView.show();

		attachVideoView();
	}

	@Override
	public void onParentVisibleRectChange(Constants.Rect screenVisibleRect, Constants.Rect pageVisibleRect) {
		// Do nothing
	}

	@Override
	public LayoutElementGestureHandler<?> getEventWellListener() {
		return gestureListener;
	}

	// MediaPlayer listeners
	@Override
	public void onPrepared(MediaPlayer mp) {
		// The sync-load listener is told before the player state is stored.
		if (this.syncLoadListener != null) {
			this.syncLoadListener.onSyncLoaded(this);
		}

		mediaPlayer = mp;
		prepared = true;
		setLoadingVisible(false);
		setupPlayer();

	}

	/**
	 * Applies the pending seek and starts only if starting is still allowed. For example,
	 * pendingSeekPosition 42000 sets seekReady false and seeks, and onSeekComplete later reopens
	 * seeking. With 0, seeking is allowed at once.
	 */
	private void setupPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.setOnBufferingUpdateListener(LEVideo.this);
			mediaPlayer.setOnSeekCompleteListener(LEVideo.this);
			mediaPlayer.setOnVideoSizeChangedListener(LEVideo.this);
			mediaPlayer.setOnInfoListener(LEVideo.this);

			mediaPlayer.setLooping(_layoutElementDescription.isLoop());
			if (pendingSeekPosition != 0) {
				seekReady = false;
				mediaPlayer.seekTo(pendingSeekPosition);
			} else {
				seekReady = true;
			}

			if (isAllowedStart()) {
				mediaPlayer.start();
			}
			controllerView.forceUpdate();
		}
	}

	/**
	 * Returns true for the four handled codes and false for any other.
	 */
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		boolean handled = true;
		if (Debug.LOGENABLED)
			Log.i("LEVideo", "what : " + what + " extra : " + extra);
		if (what == MediaPlayer.MEDIA_INFO_NOT_SEEKABLE) {
			// Not seekable: seekMediaTo ignores every later request.
			playbackAllowed = false;
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			// Seeking is blocked while the player buffers and reopened when buffering ends.
			seekReady = false;
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			seekReady = true;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
			// Posted on the handler directly, not through postTask, so onDestroy does not cancel
			// it.
			this.handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					image.setVisibility(View.INVISIBLE);
				}
			}, 100);
		} else {
			handled = false;
		}
		return handled;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		bufferPercentage = percent;
	}

	/**
	 * Reopens seeking, tells the video view the seek ended, and hides the spinner that seekMediaTo
	 * shows for m4v seeks.
	 */
	@Override
	public void onSeekComplete(MediaPlayer mp) {
		if (Debug.LOGENABLED)
			Log.i("", "onSeekComplete");
		seekReady = true;
		videoView.changeSeekState(false);
		setLoadingVisible(false);
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		videoWidth = width;
		videoHeight = height;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * The parent check stops a second add. Index 0 places the video under the controller bar and
	 * spinner.
	 */
	public void attachVideoView() {
		if (videoView.getView().getParent() == null) {
			videoView.setZOrderOnTop(false);
			videoContainer.addView(videoView.getView(), 0);
		}
	}

	public void detachVideoView() {
		if (videoView.getView().getParent() != null) {
			videoView.setZOrderOnTop(true);
			videoContainer.removeView(videoView.getView());
		}
	}

	public int getReelVideoWidth() {
		return videoWidth;
	}

	public int getReelVideoHeight() {
		return videoHeight;
	}

	// MediaPlayerListener
	@Override
	public void onMediaStarted() {
		// Before prepare this only notifies listeners; playback then waits on the allowed-start
		// flag when onPrepared runs.
		if (prepared) {
			if (!isRegisteredChannel(_layoutElementDescription.getChannel(), this)) {
				registerChannel(_layoutElementDescription.getChannel(), this);
			}

			videoView.start();
		}
		notifyStarted();
	}

	@Override
	public void onMediaPaused() {
		unregisterChannel(_layoutElementDescription.getChannel(), this);

		// Before prepare, starting is disallowed so setupPlayer will not start the player once it
		// loads.
		if (prepared) {
			videoView.pause();
		} else {
			setAllowedStart(false);
		}
		notifyPaused();
	}

	@Override
	public void seekMediaTo(int msecs) {
		// All three gates must hold. seekReady stays false until onSeekComplete, so a second seek
		// made meanwhile is dropped.
		if (prepared && seekReady && playbackAllowed) {
			seekReady = false;
			// For an m4v file in the texture-view implementation, the spinner is shown until the
			// seek completes.
			if (videoView instanceof VideoTextureViewImpl && videoView.getUri().getPath().endsWith("m4v")) {
				setLoadingVisible(true);
			}
			videoView.seekTo(msecs);
		}
	}

	@Override
	public int getMediaCurrentPosition() {
		// Before prepare, position, duration, playing state and buffer percentage all report 0 or
		// false.
		return prepared ? videoView.getCurrentPosition() : 0;
	}

	@Override
	public int getMediaDuration() {
		return prepared ? videoView.getDuration() : 0;
	}

	@Override
	public int getMediaSignalValue() {
		return 0;
	}

	@Override
	public boolean isMediaPlaying() {
		return prepared ? videoView.isPlaying() : false;
	}

	@Override
	public boolean isMediaRecording() {
		return false;
	}

	@Override
	public int getMediaBufferPercentage() {
		return prepared ? videoView.getBufferPercentage() : 0;
	}

	@Override
	public void pauseMedia() {
		onMediaPaused();
	}

	@Override
	public void startMedia() {
		// Resumes a player that is already loaded, opens full screen at 0 for full-screen-only
		// videos, or else schedules the first load.
		if (startRequested) {
			onMediaStarted();
		} else if (_layoutElementDescription.isFullScreenOnly()) {
			openFullScreen(0);
		} else {
			schedulePlayback();
		}
	}

	@Override
	public void toggle() {

		if (isMediaPlaying()) {
			onMediaPaused();
		} else {
			startMedia();
		}
	}

	@Override
	public void seekTo(int msecs) {
		if (prepared) {
			// The prepared path still goes through seekMediaTo's gates.
			seekMediaTo(msecs);
		} else {
			// The video view, suspended by onActivityPause, seeks to the position it kept once
			// prepared again: it is given this one too.
			pendingSeekPosition = msecs;
			videoView.seekTo(msecs);
		}
	}

	@Override
	public void applyGoToAction(AveActionMediaGoTo action) {
		// A full-screen-only video opens full screen only when the action allows it and is
		// otherwise ignored. Other videos seek, and the allowed-start flag makes a player not yet
		// prepared follow the action's play state once it loads.
		if (_layoutElementDescription.isFullScreenOnly() && action.isAllowedFullScreen()) {
			openFullScreen(action);
		} else if (!_layoutElementDescription.isFullScreenOnly()) {
			seekTo(action.getTargetPosition());
			if (action.isPlaying()) {
				setAllowedStart(true);
				onMediaStarted();
			} else {
				setAllowedStart(false);
				onMediaPaused();
			}
		}
	}

	@Override
	public void stop() {
		setAllowedStart(true);
		// resetState marks the player unprepared before stopPlayback; the poster is restored in a
		// posted task.
		resetState();
		videoView.stopPlayback();
		unregisterChannel(_layoutElementDescription.getChannel(), this);
		postTask(new Runnable() {

			@Override
			public void run() {
				resetToPoster();
			}
		});
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The video closes only when closeAtEnd is set, looping is off and the player was
		// prepared.
		if (_layoutElementDescription.isCloseAtEnd() && !_layoutElementDescription.isLoop() && prepared) {
			stop();
		}
		super.onCompletion(mp);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e("LEVideo", "onError : " + what + ", " + extra);
		hasError = true;
		showError();
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	/**
	 * The error display is deferred. It stops playback, clears the poster bitmap, lays out the
	 * poster, and then sets the problem background.
	 */
	public void showError() {
		if (this.needTimeToLoad() && this.syncLoadListener != null) {
			this.syncLoadListener.onSyncLoaded(this);
		}
		postTask(new Runnable() {

			@Override
			public void run() {
				stop();
				image.setImageBitmap(null);
				showPoster();
				// Set after showPoster, which would otherwise reset the background to transparent.
				setBackgroundResource(EngineResources.DrawableIds.afdpreaderengine_video_problem);
				setPadding(0, 0, 0, 0);
			}
		});
	}

	// MediaControllerView listeners
	@Override
	public void gotoFullScreen() {
		openFullScreen();
	}

	@Override
	public void accept(LayoutElementVisitor layoutElementVisitor) {
		// Media-player visitors get visitVideo; any other visitor goes to the base class.
		if (layoutElementVisitor instanceof MediaPlayerVisitor) {
			((MediaPlayerVisitor) layoutElementVisitor).visitVideo(this);
		} else {
			super.accept(layoutElementVisitor);
		}
	}

	@Override
	protected long onComputeMemorySize() {
		return -1;
	}

	/**
	 * Post a {@link Runnable} after a specific delay.<br />
	 * It's basically {@link Handler#postDelayed(Runnable, long)} except that it store the {@link Runnable} in a list of pending tasks and remove it
	 * when the operation ends. That way, when this view is destroyed we can cancel them.
	 *
	 * @param runnable
	 *            The {@link Runnable} to execute
	 * @param delay
	 *            The time (in milliseconds) to wait before executing the runnable
	 */
	private void postTask(Runnable runnable, long delay) {
		// The wrapper is the object both listed and posted, so removeCallbacks in
		// cancelPendingTasks matches it.
		Runnable r = new TaskRunnable(runnable);
		pendingTasks.add(r);
		handler.postDelayed(r, delay);
	}

	/**
	 * Post a {@link Runnable}.<br />
	 * It's basically {@link Handler#post(Runnable)} except that it store the {@link Runnable} in a list of pending tasks and remove it when the
	 * operation ends. That way, when this view is destroyed we can cancel them.
	 *
	 * @param runnable
	 *            The {@link Runnable} to execute
	 */
	private void postTask(Runnable runnable) {
		postTask(runnable, 0);
	}

	/**
	 * Cancels all {@link Runnable}s previously posted in {@link #postTask(Runnable)} or {@link #postTask(Runnable, long)}.
	 */
	private void cancelPendingTasks() {
		// Each task still listed is removed from the handler queue and the list; tasks that
		// already ran have removed themselves.
		final Iterator<Runnable> it = pendingTasks.iterator();
		while (it.hasNext()) {
			final Runnable r = it.next();
			handler.removeCallbacks(r);
			it.remove();
		}
	}

}
