/*
 * Builds a short, non-interactive pager animation that flips thumbnails from one page position of
 * an AVEDocument to another. The constructor fills in default positions, works out whether the run
 * goes backwards, and hands both ends to a PageAdapter. The adapter walks between them with a
 * PageIterator, which skips the middle of long runs, and turns each step into a PageItem. Each
 * item is shown by an AsyncThumbnail, or by an AsyncConcatSpreadThumbnail holding one
 * AsyncThumbnail per page when concatenated thumbnail paths are in play. On the first layout the
 * pager jumps to one end and smooth-scrolls to the other, reporting start and end through the
 * animation listener, which must be set before that layout.
 */
package com.ralvavan.dp.reader.widget.pager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.OverScroller;

import com.ralvavan.dp.reader.engine.EngineResources;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.widgets.LayoutDirectionCompat;
import com.ralvavan.utils.widgets.directionalpager.DirectionalPager;
import com.github.jiboo.dwiinaar.bitmapmanager.AsyncImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

@SuppressLint("ViewConstructor")
public class PagerAnimationFrame extends DirectionalPager {
	/**
	 * Runs longer than this many pages (within one section) or sections (across sections) are
	 * shortened: the iterator shows the first half of this count, then jumps to the last half
	 * before the target.
	 */
	public static int maxPageDelta = 4;
	public static int animationDurationPerPage;
	/**
	 * When true, touches scroll the pager and thumbnails draw debug overlays; the static block
	 * reads it only once, so the tenfold duration applies only if it is already true when the
	 * class loads.
	 */
	public static boolean debugEnabled = false;
	static {
		// Milliseconds per adapter item; the whole scroll lasts item count times this, so 5 items
		// take 750 ms.
		animationDurationPerPage = 150;
		if (debugEnabled)
			animationDurationPerPage *= 10;
	}

	/**
	 * Set after the first layout so the selection and the animation start only once.
	 */
	boolean initialized = false;
	/**
	 * True when the start position lies after the target; the pager then starts at the last item
	 * and scrolls back to item 0.
	 */
	boolean reversed = false;
	AVEDocument document;
	int initialIndex;

	@SuppressLint("NewApi")
	public PagerAnimationFrame(Context context, AVEDocument document,
			int fromSection, int fromPage, int fromPageInSpread,
			int toSection, int toPage, int toPageInSpread) {
		super(context);

		setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		// Pages within one section stack vertically, while a move across sections scrolls
		// horizontally.
		setOrientation((fromSection == toSection) ? Orientation.VERTICAL : Orientation.HORIZONTAL, false);
		setCellSpacing(4);
		// Replaces the superclass scroller so the smooth scroll eases in and out.
		this._scroller = new OverScroller(context, new AccelerateDecelerateInterpolator());

		initialIndex = fromPageInSpread;
		this.document = document;
		{
			// Default position inside the target spread when none was given
			if (toPage == -1)
				toPage = 0;
			// Fetched only to learn whether the target is a spread and how many pages it holds,
			// which decides the default page inside it.
			Page toPagePage = document.getPage(context, toSection, toPage);
			if (fromPageInSpread == -1)
				fromPageInSpread = 0;
			// With no target page inside the spread, the choice depends on direction: moving back
			// to an earlier section picks the spread's last page in left-to-right mode and 0 in
			// right-to-left mode, and moving forward does the reverse. A target that is not a
			// non-empty Spread always gets 0.
			if (toPageInSpread == -1) {
				if (document.isRightToLeftMode()) {
					if (fromSection > toSection) {
						toPageInSpread = 0;
					} else {
						toPageInSpread = isSpread(toPagePage) ? ((Spread) toPagePage)
								.getPages().size() - 1 : 0;
					}
				} else {
					if (fromSection > toSection) {
						toPageInSpread = isSpread(toPagePage) ? ((Spread) toPagePage)
								.getPages().size() - 1 : 0;
					} else {
						toPageInSpread = 0;
					}
				}
			}
		}

		PagePosition min = new PagePosition(fromSection, fromPage, fromPageInSpread);
		PagePosition max = new PagePosition(toSection, toPage, toPageInSpread);
		// distanceTo is positive when the start lies after the target, so going from (3,0,0) to
		// (1,0,0) gives 2000000 and sets reversed.
		reversed = min.distanceTo(max) > 0;
		
		setLayoutDirectionCompat(document.isRightToLeftMode() ? LayoutDirectionCompat.Directions.RTL
                : LayoutDirectionCompat.Directions.LTR);
		
		// The adapter orders the two ends itself, so its items always run from the earlier
		// position to the later one.
		setAdapter(new PageAdapter(min, max, document.isRightToLeftMode()));
	}

	Animation.AnimationListener animationListener;

	public void setAnimationListener(Animation.AnimationListener animationListener) {
		this.animationListener = animationListener;
	}

	/**
	 * Outside debug mode every touch is consumed, so the user cannot drag the animation.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return debugEnabled ? super.onTouchEvent(event) : true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Waiting for the first layout lets setSelection and the scroll work on measured children.
		if (!initialized) {
			if (reversed)
				setSelection(getAdapter().getCount() - 1);
			else
				setSelection(0);
			// The 50 ms delay lets the jump to the start item settle before scrolling; the
			// listener is called without a null check, so it must be set by then.
			postDelayed(new Runnable() {
				@Override
				public void run() {
					// The black background shows behind the 4-pixel cell spacing while scrolling
					// and is made transparent again when the scroll ends.
					setBackgroundColor(0xFF000000);
					animationListener.onAnimationStart(null);
					smoothScrollToWithCallback(
							reversed ? 0 : getAdapter().getCount() - 1,
							getAdapter().getCount() * animationDurationPerPage,
							new Runnable() {
								@Override
								public void run() {
									setBackgroundColor(0x00000000);
									animationListener.onAnimationEnd(null);
								}
							});
				}
			}, 50);
			initialized = true;
		}
	}

	/**
	 * Shared by both thumbnail view types so getView can bind an item without knowing which type
	 * it created.
	 */
	interface PageItemBinder {
		void bind(PageItem item);
	}

	/**
	 * Only a Spread with at least one page counts, so callers may index its pages list without an
	 * empty check.
	 */
	private static boolean isSpread(Page page) {
		return (page instanceof Spread) && ((Spread) page).getPages().size() > 0;
	}
	/**
	 * Prefers the thumbnail file and falls back to the preview file when the thumbnail path is
	 * null or empty; a null page gives null.
	 */
	private static String getThumbnailPath(Page page) {
		String thumbnailPath = null;
		if (page != null) {
			thumbnailPath = page.getThumbnailFilePath();
			if (TextUtils.isEmpty(thumbnailPath)) {
				thumbnailPath = page.getPreviewFilePath();
			}
		}
		return thumbnailPath;
	}
	
	/**
	 * For a spread with such a path, computeImageMatrix treats the bitmap as one page rather than
	 * as a side-by-side image.
	 */
	private static boolean isConcatPath(String path) {
		return path != null && path.contains(";");
	}

	/**
	 * Builds every item up front from the iterator, so the count and positions stay fixed for the
	 * whole animation.
	 */
	private class PageAdapter extends BaseAdapter {
		List<PageItem> items = new ArrayList<PageItem>();
		boolean useConcatThumbnails = false;
		public PageAdapter(PagePosition min, PagePosition max, boolean rightToLeft) {
			final boolean inPortrait = DeviceUtils.isInPortrait(PagerAnimationFrame.this.getContext());
			// Concatenated thumbnails hold several paths separated by ";"; portrait never uses
			// them.
			useConcatThumbnails = !inPortrait
					&& (isConcatPath(getThumbnailPath(min.toItem(false).page))
							|| isConcatPath(getThumbnailPath(max.toItem(false).page)));

			// Portrait is passed as the iterator's spreadAsUnit flag, so in portrait each page
			// inside a spread becomes its own item, while in landscape a spread stays a single
			// item.
			for (PageIterator iter = new PageIterator(min, max, inPortrait, rightToLeft); iter
					.hasNext();) {
				PageItem cur = iter.nextItem();
				items.add(cur);
				String thumbnailPath = getThumbnailPath(cur.page);
				// Any item with a ';' path switches every view to the concatenated layout; unlike
				// the check above, this one does not look at orientation.
				useConcatThumbnails |= thumbnailPath != null && thumbnailPath.contains(";");
			}
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// PageItem keeps Object's hashCode, so ids are identity-based and differ between items
			// even when they show the same page.
			return items.get(position).hashCode();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			PageItem pageItem = (PageItem) getItem(position);
			// Recycled views are reused as they are; useConcatThumbnails is fixed once the adapter
			// is built, so a recycled view already has the right type.
			if (view == null) {
				if (useConcatThumbnails) {
					view = new AsyncConcatSpreadThumbnail(PagerAnimationFrame.this.getContext());
				} else {
					view = new AsyncThumbnail(PagerAnimationFrame.this.getContext());
				}
			}
			((PageItemBinder) view).bind(pageItem);
			return view;
		}
	}
	/**
	 * spread is set only when page was picked out of a Spread by toItem(true); otherwise spread is
	 * null and page may itself be a Spread.
	 */
	static class PageItem {
		Page page;
		Spread spread;
		public PageItem(Page page, Spread spread) {
			this.page = page;
			this.spread = spread;
		}
	}
	/**
	 * A section, a page in it and a page inside that page's spread; compareTo orders positions by
	 * the sign of distanceTo.
	 */
	protected class PagePosition implements Comparable {
		int sectionIndex = 0;
		int pageIndex = 0;
		int pageInSpread = 0;

		@Override
		public Object clone() throws CloneNotSupportedException {
			return copy();
		}
		@Override
		public int compareTo(Object o) {
			return distanceTo((PagePosition) o);
		}
		public PagePosition(int sectionIndex, int pageIndex, int pageInSpread) {
			this.sectionIndex = sectionIndex;
			this.pageIndex = pageIndex;
			this.pageInSpread = pageInSpread;
		}

		/**
		 * Weights the differences so section outranks page and page outranks pageInSpread: (1,5,0)
		 * against (1,2,1) gives 3000 - 1 = 2999, so the first is later. The sign only orders
		 * correctly while page and pageInSpread differences stay below 1000.
		 */
		public int distanceTo(PagePosition x) {
			return (sectionIndex - x.sectionIndex) * 1000000
					+ (pageIndex - x.pageIndex) * 1000
					+ (pageInSpread - x.pageInSpread);
		}

		/**
		 * With asSpread, a non-empty spread yields its member at pageInSpread together with the
		 * spread, so pageInSpread must be a valid index there; otherwise the page itself comes
		 * back with no spread.
		 */
		public PageItem toItem(boolean asSpread) {
			Page page = document.getPage(getContext(), sectionIndex, pageIndex);
			if (asSpread && isSpread(page)) {
				Spread spread = (Spread) page;
				if (spread.getPages().isEmpty())
					return new PageItem(spread, null);
				else
					return new PageItem(spread.getPages().get(pageInSpread), spread);
			} else
				return new PageItem(page, null);
		}

		public PagePosition copy() {
			return new PagePosition(sectionIndex, pageIndex, pageInSpread);
		}
		
		@Override
		public String toString() {
			return "Position[" + sectionIndex + ", " + pageIndex + ", "
					+ pageInSpread + "]";
		}
	}

	/**
	 * Walks from the earlier of two positions to the later, one PageItem per step, moving through
	 * pages within one section or through sections, and pages inside spreads, across sections.
	 */
	protected class PageIterator implements Iterator {
		PagePosition start;
		PagePosition end;
		PagePosition current;
		boolean swapped;
		boolean spreadAsUnit;
		boolean rightToLeft;

		@Override
		public Object next() {
			return nextItem();
		}

		public PageIterator(PagePosition a, PagePosition b, boolean spreadAsUnit,
				boolean rightToLeft) {
			// Equal positions also take the swapped branch; either way start never lies after end.
			if (a.distanceTo(b) < 0) {
				start = a;
				end = b;
			} else {
				end = a;
				start = b;
				swapped = true;
			}
			this.rightToLeft = rightToLeft;
			this.spreadAsUnit = spreadAsUnit;
			this.current = start.copy();

			// start is a when going forward and b otherwise, so both tests check whether
			// start.pageInSpread is 0. That value is kept; any other is replaced by the start
			// spread's last index, where a right-to-left walk begins counting down.
			if (this.spreadAsUnit && this.rightToLeft) {
				boolean goingForward = a.distanceTo(b) < 0;
				boolean goingFromEndToStartSpread = goingForward
						&& a.pageInSpread == 0;
				boolean goingFromStartToEndSpread = !goingForward
						&& b.pageInSpread == 0;

				if (!goingFromEndToStartSpread && !goingFromStartToEndSpread) {
					// Not coming from/to a start/end
					// of spread
					Page tmp = current.toItem(false).page;
					if (isSpread(tmp))
						current.pageInSpread = ((Spread) tmp).getPages().size() - 1;
				}
			}
		}
		private boolean isSameSection() {
			return start.sectionIndex == end.sectionIndex;
		}
		
		/**
		 * Returns the item at current and then advances current, so hasNext must be checked before
		 * each call.
		 */
		public PageItem nextItem() {
			PageItem result = current.toItem(spreadAsUnit);

			if (isSameSection()) {
				current.pageIndex++;
				// With start 0, end 20 and maxPageDelta 4, current jumps from 2 to 18, giving
				// items 0, 1, 18, 19 and 20.
				if (Math.abs(end.pageIndex - start.pageIndex) > maxPageDelta
						&& Math.abs(current.pageIndex - start.pageIndex) == maxPageDelta / 2) {
					current.pageIndex = end.pageIndex - maxPageDelta / 2;
				}
			} else {
				// In landscape, or at a position that is not inside a split spread, the walk moves
				// a whole section at a time.
				if (!spreadAsUnit || result.spread == null) {
					current.sectionIndex += 1;
					current.pageInSpread = 0;
					Page tmp = current.toItem(false).page;
					if (rightToLeft && isSpread(tmp))
						current.pageInSpread = ((Spread) tmp).getPages().size() - 1;
				} else {
					// Right-to-left counts pageInSpread down and enters the next section at its
					// spread's last page; left-to-right counts up and enters the next section at
					// 0.
					if (rightToLeft) {
						current.pageInSpread--;
						if (current.pageInSpread < 0) {
							current.sectionIndex += 1;
							current.pageInSpread = 0;
							Page tmp = current.toItem(false).page;
							if (isSpread(tmp))
								current.pageInSpread = ((Spread) tmp).getPages().size() - 1;
						}
					} else {
						current.pageInSpread++;
						if (current.pageInSpread >= result.spread.getPages()
								.size()) {
							current.sectionIndex += 1;
							current.pageInSpread = 0;
						}
					}
				}

				// Sections are shortened the same way: a run from section 0 to 10 shows sections 0
				// and 1, then jumps to 8.
				if (Math.abs(end.sectionIndex - start.sectionIndex) > maxPageDelta
						&& Math.abs(current.sectionIndex - start.sectionIndex) == maxPageDelta / 2) {
					current.sectionIndex = end.sectionIndex - maxPageDelta / 2;
				}

				// Only the target section uses the target's page index; sections passed through
				// show their page 0.
				if (current.sectionIndex == end.sectionIndex)
					current.pageIndex = end.pageIndex;
				else
					current.pageIndex = 0;
			}

			return result;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException(
					"You can't delete page from the model with this iterator..");
		}

		/**
		 * Mirrors nextItem's stepping: in the target section of a split spread, right-to-left
		 * stops once pageInSpread drops below the target's, and left-to-right stops once it rises
		 * above it.
		 */
		@Override
		public boolean hasNext() {
			boolean result;

			if (isSameSection()) {
				result = current.pageIndex <= end.pageIndex;
			} else {
				if (!spreadAsUnit) {
					result = current.sectionIndex <= end.sectionIndex;
				} else {
					if (rightToLeft) {
						if (current.sectionIndex == end.sectionIndex)
							result = current.pageInSpread >= end.pageInSpread;
						else 
							result = current.sectionIndex <= end.sectionIndex;
					} else {
						if (current.sectionIndex == end.sectionIndex)
							result = current.pageInSpread <= end.pageInSpread;
						else
							result = current.sectionIndex <= end.sectionIndex;
					}
				}
			}
			return result;
		}
	}

	/**
	 * Loads a page's thumbnail file asynchronously and positions it with an image matrix worked
	 * out from the page's size and layout.
	 */
	protected static class AsyncThumbnail extends AsyncImageView implements PageItemBinder {
		PageItem item;
		/**
		 * Null means alignment comes from the page's alignment position; a fixed value overrides
		 * it and also decides clipping in onDraw.
		 */
		Matrix.ScaleToFit scaleToFit;
		public AsyncThumbnail(Context context, Matrix.ScaleToFit scaleToFit) {
			super(context, EngineResources.DrawableIds.afdpreader_default_cover);
			setLayoutParams(
					new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
			// MATRIX scale type is needed for the matrix set in safeSetDrawable to take effect.
			setScaleType(ScaleType.MATRIX);
			this.scaleToFit = scaleToFit;
		}

		public AsyncThumbnail(Context context) {
			this(context, null);
		}

		@Override
		public void bind(PageItem item) {
			this.item = item;

			String fullPath = null;
			// A member of a split spread normally shows its slice of the spread's side-by-side
			// image; with a concatenated spread path it loads its own thumbnail instead.
			if (item.spread != null) {
				fullPath = getThumbnailPath(item.spread);
				if (isConcatPath(fullPath))
					fullPath = getThumbnailPath(item.page);
			} else {
				fullPath = getThumbnailPath(item.page);
			}

			if (!TextUtils.isEmpty(fullPath)) {
				setImageFile(new File(fullPath));
			} else {
				pause();
			}
		}

		/**
		 * Touches are swallowed here as well, so thumbnails never react to them.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return true;
		}

		/**
		 * A scaleToFit fixed in the constructor takes precedence over the alignment position.
		 */
		private Matrix.ScaleToFit scaleToFitFor(int av) {
			if (scaleToFit == null) {
				// Positions 0, 3, 6 align to the start, 2, 5, 8 to the end, the rest is centered
				switch (av) {
				case 0:
				case 3:
				case 6:
					return Matrix.ScaleToFit.START;
				case 2:
				case 5:
				case 8:
					return Matrix.ScaleToFit.END;
				default:
					return Matrix.ScaleToFit.CENTER;
				}
			}
			return scaleToFit;
		}

		/**
		 * Maps the bitmap, or this page's slice of it, into view coordinates; without a page or a
		 * bitmap it returns the identity matrix.
		 */
		private Matrix computeImageMatrix(Bitmap bitmap) {
			Page page = item.page;
			Spread spread = item.spread;
			if (page != null && bitmap != null) {
				Matrix inverseViewZoom = new Matrix();
				Matrix contentZoom = new Matrix();

				LayoutDescription layout = page
						.getBestLayout(this.getContext());
				int pageContentMode = page
						.getPageContentMode();

				int alignmentPosition = page.getAlignmentPosition();
				int spreadBmpWidth = bitmap.getWidth();
				int spreadXOffset = 0;
				// For example, a 1200 px wide spread image with 2 pages gives each page 600 px,
				// and the page at index 1 starts at x 600.
				if (spread != null && !getThumbnailPath(spread).contains(";")) {
					// If it's a spread
					// rendered side by side,
					// find our thumbnail,
					// width, etc.
					int indexInSpread = spread.getIndexForPage(page);
					int pageCount = spread.getPages().size();
					spreadBmpWidth = bitmap.getWidth() / pageCount;
					spreadXOffset = spreadBmpWidth * indexInSpread;
				}

				RectF spreadBmpRect = new RectF(spreadXOffset, 0,
						spreadXOffset + spreadBmpWidth, bitmap.getHeight());
				RectF actualRect = new RectF(0, 0, getWidth(),
						getHeight());
				RectF pageRect = new RectF(0, 0, (int) page
						.getSize().width, (int) page.getSize().height);
				RectF layoutRect = new RectF(0, 0, (int) layout
						.getSize().width, (int) layout.getSize().height);

				// With content mode -1 and an empty layout, the slice fills the view and then
				// passes through the layout-to-view zoom. With mode 2 and fit-in-best-layout, the
				// slice fills the view directly. Otherwise the slice is placed in page coordinates
				// and the layout is centered in the view.
				if (pageContentMode == -1
						&& layoutRect.width() * layoutRect.height() == 0f) {
					inverseViewZoom.setRectToRect(layoutRect, actualRect,
							Matrix.ScaleToFit.CENTER);
					contentZoom.setRectToRect(spreadBmpRect, actualRect,
							scaleToFitFor(alignmentPosition));
					contentZoom.postConcat(inverseViewZoom);
				} else if (pageContentMode == 2
						&& page.getReaderSettings()
								.isFitInBestLayout()) {
					contentZoom.setRectToRect(spreadBmpRect, actualRect,
							scaleToFitFor(alignmentPosition));
				} else {
					inverseViewZoom.setRectToRect(layoutRect, actualRect,
							Matrix.ScaleToFit.CENTER);
					contentZoom.setRectToRect(spreadBmpRect, pageRect,
							scaleToFitFor(alignmentPosition));
					contentZoom.postConcat(inverseViewZoom);
				}
				return contentZoom;
			} else {
				return new Matrix();
			}
		}

		@Override
		protected void safeSetDrawable(Drawable drawable) {
			super.safeSetDrawable(drawable);
			// Only bitmap drawables get a new matrix; any other drawable keeps the previous one.
			if (drawable instanceof BitmapDrawable) {
				final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
				final Matrix m = computeImageMatrix(bitmap);
				// The loader may deliver on another thread, so the matrix and visibility changes
				// are posted to the UI thread when not already on it.
				if (Looper.getMainLooper() == Looper.myLooper()) {
					setImageMatrix(m);
					setVisibility(VISIBLE);
				} else {
					post(new Runnable() {
						@Override
						public void run() {
							setImageMatrix(m);
							setVisibility(VISIBLE);
						}
					});
				}
			}
		}

		/**
		 * Reused on every draw so reading the image matrix allocates nothing.
		 */
		float[] matrixValues = new float[9];
		final TextPaint debugPaint = new TextPaint() {
			{
				setTextSize(60);
				setColor(0xFF0000FF);
			}
		};

		@Override
		protected void onDraw(Canvas canvas) {
			if (debugEnabled)
				canvas.drawColor(0xFFFF0000);
			getImageMatrix().getValues(matrixValues);
			// Trims the translation off the right and bottom edges: with a 100 px x translation on
			// a 600 px wide view, drawing stops at x 500. END-aligned thumbnails are not clipped.
			if (this.scaleToFit != Matrix.ScaleToFit.END)
				canvas.clipRect(0, 0, getWidth() - matrixValues[Matrix.MTRANS_X], getHeight() - matrixValues[Matrix.MTRANS_Y]);
			if (debugEnabled)
				canvas.drawColor(0xFF00FF00);
			super.onDraw(canvas);
			// Prints page and spread identifiers in a column near the left edge.
			if (debugEnabled) {
				float size = debugPaint.getTextSize();
				String str = dKey.toString();
				str = str.substring(str.lastIndexOf('/')+8);
				canvas.drawText(item.page.getIndex(), 100f, size, debugPaint);
				canvas.drawText(item.page.getPageIndex(), 100f, size * 2f, debugPaint);
				canvas.drawText(String.valueOf(item.page.getIndexInPDF()), 100f, size * 3f, debugPaint);
				if (item.spread != null) {
					canvas.drawText(item.spread.getIndex(), 100f, size * 4f, debugPaint);
					canvas.drawText(item.spread.getPageIndex(), 100f, size * 5f, debugPaint);
					canvas.drawText(String.valueOf(item.spread.getIndexInPDF()), 100f, size * 6f, debugPaint);
				}
				
				canvas.drawText(str, 100f, size * 9f, debugPaint);
			}
		}
	}

	/**
	 * Shows each page of a spread as its own AsyncThumbnail in one row; used when thumbnail paths
	 * are concatenated.
	 */
	protected static class AsyncConcatSpreadThumbnail extends LinearLayout implements PageItemBinder {

		public AsyncConcatSpreadThumbnail(Context context) {
			super(context);
			setGravity(Gravity.CENTER);
		}

		@Override
		public void bind(PageItem item) {
			// A plain page that is not a Spread is shown as a single thumbnail.
			List<Page> pages = (item.page instanceof Spread) ? ((Spread) item.page).getPages()
					: Collections.singletonList(item.page);
			// Children are only ever added, so a recycled view keeps the thumbnails, and the
			// scaleToFit, they were created with.
			for (int i = getChildCount(); i < pages.size(); ++i) {
				Matrix.ScaleToFit scaleToFit;
				if (pages.size() > 1) {
					// In a multi-page row the first page aligns to its end and the others to their
					// start, so the pages meet where they touch; a single page is centered.
					if (i == 0) {
						scaleToFit = Matrix.ScaleToFit.END;
					} else {
						scaleToFit = Matrix.ScaleToFit.START;
					}
				} else {
					scaleToFit = Matrix.ScaleToFit.CENTER;
				}
				AsyncThumbnail page = new AsyncThumbnail(getContext(), scaleToFit);
				page.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
				addView(page);
			}

			// Surplus children left from a larger earlier spread are hidden.
			for (int i = pages.size(); i < getChildCount(); ++i) {
				getChildAt(i).setVisibility(View.GONE);
			}

			for (int i = 0; i < pages.size(); ++i) {
				AsyncThumbnail page = (AsyncThumbnail) getChildAt(i);
				// Each page is bound alone with no spread, so it loads its own thumbnail rather
				// than a slice of a side-by-side image.
				page.bind(new PageItem(pages.get(i), null));
			}
		}
	}
}
