/*
 * Runs a slice mini-game inside a layout element. onPreload picks the default game settings and
 * shows a random image through a PartialImageView; actions sent to onGenAction are run by
 * ActionExecutor on the handler, and onActionResult routes their results by action name and by the
 * current State. startGame builds a new game view and sets PLAYING, and onGameResult updates the
 * score and usually returns to WAITING. When the game view calls showImage, a snapshot event goes
 * to SnapshotListener observers, whose Runnable starts the shrink animation; its end swaps in the
 * game view and grows it. The call order must be onPreload, onLoad, then onStart, since each uses
 * objects the previous one creates, and state is first set in onStart.
 */
package com.ralvavan.dp.reader.layoutelements.slice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvavan.dp.reader.engine.HighscoreDialog;
import com.ralvavan.dp.reader.layoutelements.ActionExecutor;
import com.ralvavan.dp.reader.layoutelements.ActionResultListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.layoutelements.slice.view.AbstractSliceGameView;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.actions.AveActionSetImageFileSource;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LESliceDescription;
import com.ralvavan.events.DispatchEvent4;
import com.ralvavan.events.DispatchListenersManager;

import java.util.List;
import java.util.Map;
import java.util.Random;

public class LESlice extends LayoutElement<LESliceDescription> implements ActionResultListener<Map<String, String>>, SliceGameListener {

	public interface SnapshotListener {
		/**
		 * Receives this element's on-screen rect, the model id, the current image bitmap, and a
		 * Runnable that starts the shrink animation when run.
		 */
		void onSnapshot(Rect snapshotRect, String modelId, Bitmap bitmap, Runnable transitionBlockMe);
	}

	/**
	 * WAITING is the only state that accepts start, saveScore and settings changes; SAVING_SCORE
	 * lasts until the highscore dialog closes.
	 */
	private enum State {
		WAITING, PLAYING, SAVING_SCORE
	}

	/**
	 * Shared by all instances and used only to pick the starting image.
	 */
	private static final Random random = new Random();

	private PartialImageView imageView;
	private AbstractSliceGameView gameView;
	private State state;
	private SliceGestureListener eventListener = new SliceGestureListener(this);
	/**
	 * Both animations scale only Y, around the vertical centre (0.5 of the view's own height), so
	 * the view folds to a line and opens back out.
	 */
	private Animation shrinkAnimation = new ScaleAnimation(1, 1, 1, 0, Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 0.5f);
	private Animation growAnimation = new ScaleAnimation(1, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 0.5f);
	private LESliceDescription.SliceGameSettings gameSettings;
	private int score;
	private AveGenAction scoreAction;
	private AveGenAction startAction;
	private long startTime;
	private AveGenAction resetAction;

	public LESlice(Context applicationContext) {
		super(applicationContext);
		// The shrink waits 500 ms, so the swap happens about 675 ms after it starts; fillAfter
		// keeps each final scale, so a shrunken view stays collapsed until it is removed.
		shrinkAnimation.setStartOffset(500);
		shrinkAnimation.setDuration(175);
		growAnimation.setDuration(175);
		shrinkAnimation.setFillAfter(true);
		growAnimation.setFillAfter(true);
		shrinkAnimation.setAnimationListener(this);
		growAnimation.setAnimationListener(this);
	}

	private void initImage() {
		Constants.Rect bounds = getBounds();
		// Sizes are rounded, so bounds of 319.6 x 200.4 give a 320 x 200 container; an empty image
		// list makes nextInt throw IllegalArgumentException.
		int w = (int) Math.round(bounds.size.width);
		int h = (int) Math.round(bounds.size.height);

		imageView.setParentContainer(new Rect(0, 0, w, h));
		int index = random.nextInt(_layoutElementDescription.getImages().size());
		imageView.setImageIndex(index);
	}

	@Override
	public void onPreload() {
		// Its name matches the name attribute that onGameStarted writes into the action XML.
		startAction = new AveGenAction(String.valueOf(812));
		startAction.setTypeId("start");
		startAction.setContentId(_layoutElementDescription.getChronometer());

		// Targets the same chronometer and is sent at every game result.
		resetAction = new AveGenAction("resetSelection");
		resetAction.setTypeId("resetSelection");
		resetAction.setContentId(_layoutElementDescription.getChronometer());

		int selectedIndex = _layoutElementDescription.getDefaultSettingsIndex();
		gameSettings = _layoutElementDescription.getGameSettings().get(selectedIndex);

		// imageView keeps the settings object passed here; applyGameSettings only reassigns the
		// field, which later game views use.
		imageView = new PartialImageView(getContext(), _layoutElementDescription, gameSettings);
		imageView.setOffset(0.0f);
		imageView.setFinalSize(1.0f);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setOrientation(_layoutElementDescription.getOrientation());
		initImage();
		addView(imageView);
	}

	@Override
	public void onLoad() {
		// A view that already has a parent cannot be added again, so it is re-added only after it
		// has been detached.
		if (imageView.getParent() == null) {
			addView(imageView);
		}
		// Created here and used from onStart on, so onStart must come after onLoad.
		scoreAction = new AveGenAction("setText");
		scoreAction.setTypeId("setText");
		scoreAction.setContentId(_layoutElementDescription.getScore());
	}

	@Override
	public void onStart() {
		score = 0;
		state = State.WAITING;
		scoreAction.setActionXml("<action typeId=\"setText\" name=\"setText\"><actionData text=\"" + score + "\"/></action>");
		performOnAveAction(scoreAction);
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onUnload() {
		// Points the model content at a newly built FileSource, removes the game view, and picks a
		// new random image for the next display; imageView stays attached.
		AveActionSetImageFileSource endAction = new AveActionSetImageFileSource();
		endAction.setFileSource(new FileSource());
		endAction.setContentId(_layoutElementDescription.getModel());
		performOnAveAction(endAction);
		if (gameView != null) {
			ViewGroup parent = (ViewGroup) gameView.getParent();
			if (parent != null) {
				parent.removeView(gameView);
			}
		}
		initImage();
	}

	@Override
	public void onDestroy() {
		// Detaches both views before nulling every field, so no parent keeps a reference to them.
		if (imageView != null) {
			ViewGroup parent = (ViewGroup) imageView.getParent();
			if (parent != null) {
				parent.removeView(imageView);
			}
		}

		if (gameView != null) {
			ViewGroup parent = (ViewGroup) gameView.getParent();
			if (parent != null) {
				parent.removeView(gameView);
			}
		}
		imageView = null;
		gameView = null;
		state = null;
		eventListener = null;
		shrinkAnimation = null;
		growAnimation = null;
		score = 0;
		scoreAction = null;
		gameSettings = null;
		startAction = null;
		startTime = 0;
		resetAction = null;
	}

	@Override
	public LayoutElementGestureHandler<?> getEventWellListener() {
		return eventListener;
	}

	@Override
	public void onGenAction(View view, final AveGenAction action) {
		// Posting defers the execution to the handler's thread, and the executor then reports back
		// through onActionResult.
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				ActionExecutor actionExecutor = new ActionExecutor(action);
				actionExecutor.setListener(LESlice.this);
				actionExecutor.execute();
			}
		};
		_handler.post(runnable);

	}

	@Override
	public void onActionResult(AveGenAction action, List<Map<String, String>> results) {
		// The state checks are part of each condition, so a "start" that arrives while PLAYING
		// falls through to the else branch and is logged as unhandled.
		if (action.getActionName().contentEquals("changeGameSettings")) {
			if (results != null && results.size() > 0) {
				Map<String, String> map = results.get(0);
				if (map != null && map.size() > 0) {
					// A missing key gives null, which applyGameSettings ignores.
					String index = map.get("settingsIndex");
					applyGameSettings(index);
				}
			}
		} else if (action.getActionName().contentEquals("start") && state.equals(State.WAITING)) {
			startGame();
		} else if (action.getActionName().contentEquals("saveScore") && state.equals(State.WAITING)) {
			saveScore();
		} else if (action.getActionName().contentEquals("notifyEndOfLoop")) {
			onGameResult(GameResult.TIMEOUT);
		} else {
			Log.e("LESlice@executeGenericParserResult", "Unhandled Generic Action : " + action.getActionName());
		}
	}

	private void applyGameSettings(String indexStr) {
		if (indexStr != null && state.equals(State.WAITING)) {
			// An index outside the settings list makes get throw IndexOutOfBoundsException.
			int selectedIndex = Constants.parseInt(indexStr);
			this.gameSettings = _layoutElementDescription.getGameSettings().get(selectedIndex);
		}
	}

	private void startGame() {
		score = 0;
		scoreAction.setActionXml("<action typeId=\"setText\" name=\"setText\"><actionData text=\"" + score + "\"/></action>");
		performOnAveAction(scoreAction);

		// Each start gets a fresh game view that is not yet attached; it replaces imageView only
		// when the shrink animation ends.
		gameView = AbstractSliceGameView.create(getContext(), _layoutElementDescription, gameSettings);
		gameView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		gameView.setSliceGameListener(this);
		gameView.changeImage();
		state = State.PLAYING;
	}

	private void saveScore() {
		// The dialog's close callback runs the did-save-score actions and reopens WAITING.
		state = State.SAVING_SCORE;
		final HighscoreDialog highscoreDialog = new HighscoreDialog(getContext(), _layoutElementDescription.getID(),
				new HighscoreDialog.DismissListener() {
					@Override
					public void onDialogClosed() {
						performOnAveActions(_layoutElementDescription.getDidSaveScoreActions());
						state = State.WAITING;
					}
				}, score);

		if (gameView != null) {
			gameView.tintStripes(0x88000000);
		}
		// The dialog appears 1500 ms later and the tint is cleared at that moment; gameView is
		// read when the Runnable runs, so it is skipped if the view has been cleared by then.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				highscoreDialog.show();
				if (gameView != null) {
					gameView.clearTint();
				}
			}
		}, 1500);
	}

	@Override
	public void onGameResult(GameResult endAs) {
		// The chronometer is reset on every result, CONTINUE included.
		performOnAveAction(resetAction);

		long endTime = System.currentTimeMillis();
		// Elapsed seconds are rounded, so 12,400 ms gives 12.
		long elapsedTime = Math.round((endTime - startTime) / 1000f);

		long allocatedTime = gameView.getAllocatedTime();

		if (!endAs.equals(GameResult.TIMEOUT)) {
			// A TIMEOUT adds nothing. Otherwise, with 30 allocated, 12 elapsed, time scale 2, 3
			// stripes and 4 images, the score grows by (30 - 12) / 2 + 3 * 4 = 21.
			score += (int) Math.floor((allocatedTime - elapsedTime)/gameView.getCurrentTimeScale() + gameView.getCurrentStripes().size()
					* gameView.getCurrentImages().size());
			scoreAction.setActionXml("<action typeId=\"setText\" name=\"setText\"><actionData text=\"" + score + "\"/></action>");
			performOnAveAction(scoreAction);
		}

		// Survival mode ends only on TIMEOUT, with the finished actions. Otherwise TIMEOUT runs
		// the lose actions and WIN the finished ones. In every other case the state stays PLAYING.
		if (gameSettings.getGameType().isSurvival()) {
			if (endAs.equals(GameResult.TIMEOUT)) {
				state = State.WAITING;
				performOnAveActions(_layoutElementDescription.getFinishedActions());
			}
		} else {
			if (endAs.equals(GameResult.TIMEOUT)) {
				state = State.WAITING;
				performOnAveActions(_layoutElementDescription.getLoseActions());
			} else if (endAs.equals(GameResult.WIN)) {
				state = State.WAITING;
				performOnAveActions(_layoutElementDescription.getFinishedActions());
			}
		}
	}

	@Override
	public void onGameStarted(int duration) {
		this.startTime = System.currentTimeMillis();

		// The rounded value is stored as a float, so an allocated time of 30 is written as "30.0".
		float timeScale = Math.round(gameView.getAllocatedTime());
		startAction.setActionXml("<action typeId=\"start\" name=\"812\"><actionData duration=\"" + timeScale + "\"/></action>");
		performOnAveAction(startAction);
	}

	@Override
	public void showImage(int index) {
		// Clearing the children also removes the game view; the Runnable passed to setImageIndex
		// then starts the snapshot transition.
		removeAllViews();
		imageView.setParentContainer(new Rect(0, 0, getMeasuredWidth(), getMeasuredHeight()));
		imageView.setImageIndex(index, new Runnable() {
			@Override
			public void run() {
				dispatchImageTransition();
			}
		});
		addView(imageView);
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// start the grow
		if (animation == growAnimation && state.equals(State.PLAYING)) {
			// The reset happens as the game view starts to grow, and only while PLAYING.
			gameView.resetGame();
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		super.onAnimationEnd(animation);
		// Only the end of the shrink is handled here: imageView is swapped for gameView, which
		// then grows.
		if (animation == shrinkAnimation) {
			removeAllViews();
			addView(gameView);
			gameView.startAnimation(growAnimation);
		}
	}

	public void handleTap(Constants.Point p) {
		if (gameView != null && state.equals(State.PLAYING)) {

			int[] screenLoc = new int[2];

			getLocationOnScreen(screenLoc);

			// p is taken as screen coordinates and made local, so a tap at (500, 300) on an
			// element at (100, 50) becomes (400, 250).
			Constants.Point adjusted = new Constants.Point(p.x - screenLoc[0], p.y - screenLoc[1]);
			gameView.handleTouch(adjusted);
		}
	}

	/**
	 * Sends the snapshot event with this element's screen rect, for example (100, 50, 420, 250)
	 * for a 320 x 200 element at (100, 50); the observers decide when to run the Runnable that
	 * shrinks imageView.
	 */
	void dispatchImageTransition() {
		final String model = _layoutElementDescription.getModel();
		int[] screenLoc = new int[2];

		getLocationOnScreen(screenLoc);

		int x = screenLoc[0];
		int y = screenLoc[1];
		int right = getWidth() + screenLoc[0];
		int bottom = getHeight() + screenLoc[1];

		final Rect snapshotRect = new Rect(x, y, right, bottom);

		DispatchEvent4<SnapshotListener, Rect, String, Bitmap, Runnable> event = new DispatchEvent4<SnapshotListener, Rect, String, Bitmap, Runnable>(
				SnapshotListener.class) {

			@Override
			public void dispatch(SnapshotListener observer, Rect snapshotRect, String model, Bitmap bitmap, Runnable transitionBlockMe) {
				notifySnapshot(observer, snapshotRect, model, bitmap, transitionBlockMe);
			}

			public void notifySnapshot(SnapshotListener observer, Rect snapshotRect, String model, Bitmap bitmap,
					Runnable transitionBlockMe) {
				observer.onSnapshot(snapshotRect, model, bitmap, transitionBlockMe);
			}
		};
		DispatchListenersManager.getInstance().perform(event, snapshotRect, model, imageView.getBitmap(), new Runnable() {
			@Override
			public void run() {
				imageView.startAnimation(shrinkAnimation);
			}
		});
	}
}
