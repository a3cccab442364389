/*
 * The public fields are the state shared with PageSceneRenderer. Touch, key and button handlers
 * set flags and copied events here, then call requestRender or wakeRenderer so the GL surface
 * draws a frame that reads them. onTouchEvent passes each touch to the scale detector and then to
 * the gesture detector, whose listeners set the mode flags. When an animation ends, the renderer
 * calls back onManualModeReset, onSnapBackFinished or onZoomToPageFinished, and these refresh the
 * bar's labels.
 */
package com.ralvavan.playeranime;

import android.content.Context;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.playeranime.localization.LocalizedStrings;

/**
 * The layer over the player's GL surface. It turns taps, drags, flings and pinches into the
 * requests and states the renderer reads on its next frame, and holds the control bar.
 * Tap zones: the left third goes to the previous shot, the right third to the next, the middle
 * shows or hides the control bar. A double tap (or a pinch) enters manual mode, where the page
 * can be dragged and zoomed; another double tap snaps back to guided reading.
 */
public class AFAvePlayerControlLayout extends FrameLayout
{
	/** Shots are held for their wait time divided by this. */
	public static float playbackSpeed = 1f;

	/** Page group (chapter) and scene the renderer starts at or goes to. */
	public int sceneIndex = 0;
	/**
	 * Zero-based, like sceneIndex. showGoTo in MainPlayerGL sets both from one-based pickers and
	 * raises goToPageRequested.
	 */
	public int pageIndex = 0;

	/**
	 * Fling speed in pixels per second, taken from the gesture detector. It is stored only in
	 * manual or overview mode, together with flingTimer.
	 */
	public float velocityX, velocityY;
	/**
	 * Product of the pinch scale factors since the pinch began: factors 1.1 then 1.2 give 1.32.
	 * onScaleEnd sets it back to 1.
	 */
	public float zoomScale = 1f;
	/** Start time of the fling in progress, null when none. */
	public Long flingTimer = null;

	/**
	 * Copies made with MotionEvent.obtain. downEvent is where a drag began, currentEvent is its
	 * latest point, and doubleTapEvent is a double tap made in manual or overview mode.
	 */
	public MotionEvent currentEvent, downEvent, doubleTapEvent;

	public boolean dragging, goToPageRequested, manualMode, nextRequested, overviewMode, paused, pausedForLoading,
			previousRequested, redrawRequested, resetRequested, sceneSelected, stopFling, touchReleased, waiting,
			zoomIconClicked, zoomToPageRequested;
	/** Full-resolution images. */
	public boolean quality = true;
	/** A horizontal swipe in guided reading goes to the next or previous shot. */
	public boolean swipeToAnimate = true;

	/**
	 * Set by MainPlayerGL after this view is built, so it starts out null; wakeRenderer checks for
	 * that.
	 */
	PageSceneRenderer renderer;
	private MainPlayerGL player;
	private LinearLayout controlBar;
	private TextView pauseButton;
	private TextView zoomButton;
	private TextView pagesButton;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;

	public AFAvePlayerControlLayout(MainPlayerGL player)
	{
		super(player);
		this.player = player;
		gestureDetector = new GestureDetector(player, new GestureListener());
		scaleDetector = new ScaleGestureDetector(player, new ScaleListener());

		controlBar = new LinearLayout(player);
		controlBar.setOrientation(LinearLayout.HORIZONTAL);
		controlBar.setGravity(Gravity.CENTER);
		controlBar.setBackgroundColor(0xCC000000);
		LayoutParams barParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
		controlBar.setLayoutParams(barParams);
		// The bar starts hidden; a tap in the middle third shows it.
		controlBar.setVisibility(View.GONE);

		addButton("<<", new OnClickListener()
		{
			public void onClick(View v)
			{
				requestPrevious();
			}
		});
		pauseButton = addButton("||", new OnClickListener()
		{
			public void onClick(View v)
			{
				togglePause();
			}
		});
		addButton(">>", new OnClickListener()
		{
			public void onClick(View v)
			{
				requestNext();
			}
		});
		zoomButton = addButton("+", new OnClickListener()
		{
			public void onClick(View v)
			{
				// In manual mode the button raises zoomIconClicked for the renderer; otherwise it
				// enters manual mode. A frame is requested either way.
				if (manualMode)
					zoomIconClicked = true;
				else
					enterManualMode();
				requestRender();
			}
		});
		pagesButton = addButton(LocalizedStrings.getInstance().getString("menu_pages"), new OnClickListener()
		{
			public void onClick(View v)
			{
				setOverviewMode(!overviewMode);
			}
		});
		addView(controlBar);
	}

	/**
	 * Buttons line up in the order they are added: previous, pause, next, zoom, pages.
	 */
	private TextView addButton(String text, OnClickListener listener)
	{
		TextView button = new TextView(getContext());
		button.setText(text);
		button.setTextColor(Color.WHITE);
		button.setTextSize(18);
		button.setPadding(20, 10, 20, 10);
		button.setOnClickListener(listener);
		controlBar.addView(button);
		return button;
	}

	public boolean isControlBarShown()
	{
		return controlBar.getVisibility() == View.VISIBLE;
	}

	public void toggleControlBar()
	{
		controlBar.setVisibility(isControlBarShown() ? View.GONE : View.VISIBLE);
	}

	/**
	 * The renderer sees the flag on its next frame; wakeRenderer also wakes a renderer that is
	 * waiting.
	 */
	public void requestNext()
	{
		nextRequested = true;
		wakeRenderer();
	}

	public void requestPrevious()
	{
		previousRequested = true;
		wakeRenderer();
	}

	/**
	 * Pauses or resumes guided reading; leaving manual mode first resets the camera.
	 */
	public void togglePause()
	{
		if (manualMode)
		{
			manualMode = false;
			// paused is left true here. onManualModeReset clears it once the renderer has put the
			// camera back.
			resetRequested = true;
		}
		else
		{
			paused = !paused;
			if (!paused)
			{
				player.wakeLockScreen();
			}
		}
		updateControlBar();
		requestRender();
	}

	/**
	 * The overview strip shows the pages side by side; leaving it goes back to the page shown.
	 */
	public void setOverviewMode(boolean overview)
	{
		// A call that does not change the mode does nothing, so sceneSelected is never raised
		// twice.
		if (overview == overviewMode)
			return;
		if (overview)
		{
			manualMode = false;
			overviewMode = true;
			paused = true;
		}
		else
		{
			overviewMode = false;
			// sceneSelected makes the renderer go back to the page shown, and reading resumes.
			sceneSelected = true;
			paused = false;
		}
		updateControlBar();
		wakeRenderer();
	}

	private void enterManualMode()
	{
		manualMode = true;
		// Requests no frame itself; the button, double-tap and touch handlers that call it do.
		paused = true;
		updateControlBar();
	}

	private void updateControlBar()
	{
		// The play sign shows whenever reading is stopped, whether by pausing or by manual mode.
		pauseButton.setText(paused || manualMode ? ">" : "||");
		zoomButton.setText(manualMode ? "-" : "+");
		pagesButton.setText(LocalizedStrings.getInstance().getString(overviewMode ? "menu_scenes" : "menu_pages"));
	}

	/** Called on the main thread once the renderer has put the camera back after manual mode. */
	public void onManualModeReset()
	{
		paused = false;
		updateControlBar();
		player.wakeLockScreen();
	}

	/** Called on the main thread once a snap-back has left manual mode. */
	public void onSnapBackFinished()
	{
		paused = false;
		updateControlBar();
		player.wakeLockScreen();
	}

	/** Called on the main thread once the overview has zoomed into the page picked. */
	public void onZoomToPageFinished()
	{
		updateControlBar();
	}

	private void wakeRenderer()
	{
		// The renderer is woken only when it has been set and the waiting flag is up.
		if (waiting && renderer != null)
		{
			renderer.wakeRenderer();
		}
		requestRender();
	}

	private void requestRender()
	{
		// MainPlayerGL creates the surface after this view, so early calls find it null and
		// request nothing.
		if (player._GLSurfaceView != null)
		{
			player._GLSurfaceView.requestRender();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The scale detector goes first, so a pinch that enters manual mode is already visible to
		// onScroll on the same event.
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// Lifting the finger after a drag raises touchReleased and clears dragging, so the next
		// drag records a new downEvent.
		if (event.getAction() == MotionEvent.ACTION_UP && dragging)
		{
			touchReleased = true;
			dragging = false;
		}
		requestRender();
		return true;
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDown(MotionEvent e)
		{
			// Touching the screen during a fling asks the renderer to stop it.
			if (flingTimer != null)
			{
				stopFling = true;
			}
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			// On a view 900 pixels wide, x below 300 goes back, x above 600 goes forward, and
			// anything between toggles the bar.
			if (e.getX() < getWidth() / 3f)
			{
				requestPrevious();
			}
			else if (e.getX() > getWidth() * 2f / 3f)
			{
				requestNext();
			}
			else
			{
				toggleControlBar();
			}
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			// In these modes the copied tap is left for the renderer to act on. In guided reading,
			// a double tap enters manual mode instead.
			if (overviewMode || manualMode)
			{
				doubleTapEvent = MotionEvent.obtain(e);
			}
			else
			{
				enterManualMode();
			}
			requestRender();
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			if (manualMode || overviewMode)
			{
				if (!dragging)
				{
					// e1 can be null, so the current event then stands in as the drag's start.
					downEvent = MotionEvent.obtain(e1 != null ? e1 : e2);
					dragging = true;
				}
				currentEvent = MotionEvent.obtain(e2);
			}
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy)
		{
			if (manualMode || overviewMode)
			{
				velocityX = vx;
				velocityY = vy;
				flingTimer = System.currentTimeMillis();
			}
			else if (swipeToAnimate && Math.abs(vx) > Math.abs(vy))
			{
				// Only a mostly horizontal swipe gets here: vx of -1200 with vy of 300 moves to
				// the next shot, and vx of 1200 moves to the previous one.
				if (vx < 0)
					requestNext();
				else
					requestPrevious();
			}
			return true;
		}
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector)
		{
			if (!overviewMode && !manualMode)
			{
				enterManualMode();
			}
			// In overview mode manualMode stays false, so the pinch is refused and onScale is
			// never called.
			return manualMode;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			zoomScale *= detector.getScaleFactor();
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector)
		{
			// The renderer keeps the depth reached as the start of the next pinch.
			zoomScale = 1f;
			// A fling still in progress is stopped once the pinch ends.
			stopFling = true;
		}
	}
}
