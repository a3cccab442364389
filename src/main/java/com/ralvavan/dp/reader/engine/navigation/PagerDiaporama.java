/*
 * A pager that moves between slides by cross-fading instead of scrolling. fadeToIndex takes a
 * fresh adapter view of the current slide as a snapshot and gives it the live slide's image and
 * Ken Burns frame. It then switches the real pager to the target underneath and fades the snapshot
 * out. onAnimationEnd removes and destroys the snapshot and tells the FadeAnimationListener.
 * onLayout keeps the snapshot pinned over the visible scroll position while it exists.
 */
package com.ralvavan.dp.reader.engine.navigation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.layoutelements.imagescollection.ImagesCollectionItem;
import com.ralvavan.dp.reader.model.AVEDocument;

public class PagerDiaporama extends Pager implements Animation.AnimationListener {

	public interface FadeAnimationListener {
		public void onFadeStarted();

		public void onFadeEnded();
	}

	private AlphaAnimation fadeAnimation;
	private View tempView;
	private FadeAnimationListener fadeListener;

	private boolean animating;

	public PagerDiaporama(Context context, AVEDocument.NavigationModeType navMode) {
		super(context, navMode);
		scrollBarEnabled = false;
	}

	@Override
	public void setAdapter(BaseAdapter adapter, boolean lazyLoad) {
		super.setAdapter(adapter, lazyLoad);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			// Only the snapshot is repositioned, at the current scroll offset so it covers the
			// visible screen; e.g. with getScrollX() 2160 and width 1080 it spans x 2160 to 3240.
			if (child == tempView) {
				int childWidth = child.getMeasuredWidth();
				int childHeight = child.getMeasuredHeight();

				child.layout(getScrollX(), 0, childWidth + getScrollX(), childHeight);
			}
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
	}

	@SuppressLint("NewApi")
	public void fadeToIndex(int indexToGo, long time) {
		// Fading to the page already shown does nothing.
		if (currentPage != indexToGo) {
			// A running fade is cancelled and its snapshot dropped first, so a new fade does not
			// leave the older snapshot attached; the null check skips a snapshot already gone.
			if (fadeAnimation != null) {
				fadeAnimation.cancel();
				if (tempView != null) {
					dropSnapshot();
				}
			}

			// Save the Current View
			ImagesCollectionItem v = (ImagesCollectionItem) getCurrentLayoutPager();
			// The frame is copied into a new RectF here and applied to the snapshot after the page
			// switch below.
			RectF currentFrameSaved = new RectF(
					((ImagesCollectionItem) v).getKenBurnsImageView().getCurrentFrame());

			// Hide the current view in order to see the tempView
			v.setVisibility(View.INVISIBLE);

			// Adding the tempView
			tempView = adapter.getView(currentPage, null, this);
			tempView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			tempView.setBackgroundColor(Color.TRANSPARENT);
			addView(tempView);
			tempView.setVisibility(View.VISIBLE);

			((ImagesCollectionItem) tempView).setAsyncLoading(false);
			((ImagesCollectionItem) tempView).getLEImage().setBackgroundColor(Color.TRANSPARENT);
			((ImagesCollectionItem) tempView).getLEImage().getKenBurnsImageView()
					.setImageDrawable(((ImagesCollectionItem) v).getKenBurnsImageView().getDrawable());

			tempView.setTag("ViewTemp");

			// Resume All Layout
			unloadAllLayouts();

			// Show current LayoutPager
			((View) getCurrentLayoutPager()).setVisibility(View.VISIBLE);

			// Pages around the target are loaded and neighbours preloaded before the screen moves,
			// then the new current layout is loaded and started and index listeners hear the new
			// index.
			loadPagesAround(indexToGo);
			preloadAdjacentLayouts();
			setCurrentScreen(indexToGo, false);
			loadCurrentLayout();
			startCurrentLayout();
			notifyIndexListeners(null, currentPage);

			// The snapshot's Ken Burns motion is stopped at the saved frame, so it holds the old
			// slide's framing while fading.
			if (tempView instanceof ImagesCollectionItem) {
				((ImagesCollectionItem) tempView).getKenBurnsImageView().stopAnimationWithCurrent();
				((ImagesCollectionItem) tempView).getKenBurnsImageView().setCurrentFrame(currentFrameSaved);
			}

			// Fades the snapshot from opaque to invisible over time milliseconds; fill-after keeps
			// it invisible until onAnimationEnd removes it.
			fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
			fadeAnimation.setDuration(time);
			fadeAnimation.setFillAfter(true);
			fadeAnimation.setAnimationListener(this);
			// On API 11 and up the view's own alpha is reset to 1 so the fade starts fully opaque.
			if (Build.VERSION.SDK_INT >= 11) {
				tempView.setAlpha(1);
			}

			// Stays true until the current fade ends; updateScrollBar reports it.
			animating = true;
			tempView.startAnimation(fadeAnimation);
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// Only the current fade is reported; an animation replaced by a newer fade is ignored.
		if (fadeAnimation == animation) {
			notifyFadeStart(animation);
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (fadeAnimation == animation) {
			animating = false;
			// End of fade: the snapshot is dropped, then listeners are told.
			dropSnapshot();

			notifyFadeEnd(animation);
		}
	}

	/**
	 * The fade's snapshot is detached, destroyed and dropped.
	 */
	private void dropSnapshot() {
		// Callers must hold a non-null tempView; the parent check allows a snapshot already
		// removed from the view tree.
		if (tempView.getParent() != null) {
			((ViewGroup) tempView.getParent()).removeView(tempView);
		}
		((LayoutPagerControl) tempView).destroy();
		tempView = null;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	public void setFadeAnimationChangeIndexListener(FadeAnimationListener listener) {
		fadeListener = listener;
	}

	public void notifyFadeStart(Animation animation) {
		if (fadeListener != null) {
			fadeListener.onFadeStarted();
		}
	}

	public void notifyFadeEnd(Animation animation) {
		if (fadeListener != null) {
			fadeListener.onFadeEnded();
		}
	}

	/**
	 * Returns whether a fade is under way, from fadeToIndex until the current fade ends.
	 */
	public boolean updateScrollBar() {
		return animating;
	}
}
