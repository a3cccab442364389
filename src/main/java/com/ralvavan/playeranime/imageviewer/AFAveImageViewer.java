package com.ralvavan.playeranime.imageviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvavan.AFDebugTools.Log;
import com.ralvavan.cinematic.model.ImageShot;
import com.ralvavan.playeranime.MainPlayerGL;
import com.ralvavan.playeranime.Task2;
import com.ralvavan.playeranime.WorkQueue;
import com.ralvavan.playeranime.textmode.AFAveArticleViewer;
import com.ralvavan.utils.BitmapUtils;

import java.util.Vector;

/**
 * Paged image strip that keeps three pages (previous, current, next) laid out side by side and
 * moves them with padding offsets while dragging, flinging or using the D-pad. An orientation of 2
 * pages vertically; any other value pages horizontally.
 */
public class AFAveImageViewer extends FrameLayout {

	Context context = null;
	int orientation = LinearLayout.VERTICAL;
	int align = 1;
	int height = 0;
	int width = 0;
	int spacing = 10;
	private Vector<ImageShot> pictures = null;
	int currentIndex = 0;
	PageAnimator animator = null;
	int offset = 0;
	int dragStartOffset = 0;
	int backgroundColor = 0;
	ImageView[] neighborViews = null;

	/**
	 * Static, so a call to setOrientation on one viewer changes the swipe threshold for every
	 * instance.
	 */
	private static int swipeThreshold = 120;
	private boolean animating = false;
	private MotionEvent downEvent = null;

	String label;
	boolean fullScreen;

	private GestureDetector gestureDetector;
	Handler handler;

	public AFAveImageViewer(Context context, boolean fullScreen,
			String articleUri) {
		super(context);
		Log.d("PlayerAnime", "ImageViewer instanciation.");
		this.context = context;
		this.label = articleUri;
		this.fullScreen = fullScreen;
		this.handler = new Handler();
		this.pictures = new Vector<ImageShot>();
		gestureDetector = new GestureDetector(new GestureListener());
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
	}

	/**
	 * A null params keeps the current width and height, so setOrientation can re-apply the layout
	 * for the new axis.
	 */
	public void setGlobalLayoutParams(LinearLayout.LayoutParams params) {
		if (params != null) {
			this.width = params.width;
			this.height = params.height;
		}

		// With no pictures the view collapses to 0x0 and no pages are loaded or laid out.
		if (this.pictures.isEmpty()) {
			this.width = 0;
			this.height = 0;
			super.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
		} else {

			switch (orientation) {
			default: {
				// Three pages plus two gaps wide, pulled back by negative margins so the middle
				// page lands in the visible slot. With width 300 and spacing 10 the view is 920
				// wide with margins of -310 on each side.
				MarginLayoutParams marginParams = new MarginLayoutParams(
						width * 3 + spacing * 2, height);
				marginParams.setMargins(-width - spacing, 0, -width - spacing,
						0);
				super.setLayoutParams(new LinearLayout.LayoutParams(
						marginParams));
				break;
			}
			case 2: {
				MarginLayoutParams marginParams = new MarginLayoutParams(
						width, height * 3 + spacing * 2);
				marginParams.setMargins(0, -height - spacing, 0, -height
						- spacing);
				super.setLayoutParams(new LinearLayout.LayoutParams(
						marginParams));
				break;
			}
			}

			// Only rebuild pages when real params were passed; an orientation change alone just
			// resizes the container.
			if (params != null && pictures != null) {
				loadPictures();
				updateNeighbors();
				layoutPages();
			}
		}
	}

	// The article viewer calls this clearPictures.
	public void clearPictures() {
		pictures.removeAllElements();
		orientation = LinearLayout.VERTICAL;
		align = 1;
		height = 0;
		width = 0;
		spacing = 10;
		currentIndex = 0;
		animator = null;
		offset = 0;
		dragStartOffset = 0;
		backgroundColor = 0;
	}

	/**
	 * Appends to the existing list rather than replacing it. Pages are built only once both
	 * dimensions are known.
	 */
	public void setPictures(Vector<ImageShot> pictures) {
		this.pictures.addAll(pictures);

		if (height != 0 && width != 0) {
			loadPictures();
			updateNeighbors();
			layoutPages();
		}
	}

	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
		backgroundColor = color;
	}

	public void setOrientation(int orientation) {
		// Vertical paging uses a smaller drag threshold (80) than horizontal paging (120).
		if (orientation == 2)
			swipeThreshold = 80;
		else
			swipeThreshold = 120;
		if (orientation != this.orientation) {
			this.orientation = orientation;
			setGlobalLayoutParams(null);
		}
	}

	public void setAlign(int align) {
		this.align = align;
	}

	/**
	 * Discards all child views and rebuilds one ImageView per picture. Each view's id is its
	 * index, and each view is stored back on its ImageShot so updateNeighbors can find it.
	 */
	private void loadPictures() {
		if (pictures == null) {
			Log.e("AFAveViewer", " pictures aren't set  !");
			return;
		}

		if (!pictures.isEmpty()) {
			// remove the pre existing views
			if (getChildCount() != 0)
				removeAllViews();

			// add each picture to the layout
			for (int i = 0; i < pictures.size(); i++) {
				ImageView img = new ImageView(context);

					Task2 task = new Task2(context, pictures.get(i).getImageId(), fullScreen, label);
					task.avePath = ((MainPlayerGL) context).avePath;

					// load the image into the byte cache synchronously
					task.run();

					byte[] imageBA = WorkQueue.getInstance().byteCache .get(pictures.get(i).getImageId());
					Bitmap img_bitmap = BitmapFactory.decodeByteArray(imageBA, 0,
							imageBA.length);

					if (img_bitmap != null) {
						// Fits the bitmap inside width x height while keeping its aspect ratio. A
						// 1000x500 image in a 300x400 slot is wider, so it becomes 300x150;
						// otherwise it is scaled to the full height.
						if (img_bitmap.getWidth() * 1.0f / img_bitmap.getHeight() >= this.width
								* 1.0f / this.height) {
							 img.setImageBitmap(BitmapUtils.createScaledBitmapNRecycle(img_bitmap,
									width, (int) (width * (img_bitmap
											.getHeight() * 1.0f / img_bitmap
											.getWidth())), true));
						} else {
							img.setImageBitmap(Bitmap.createScaledBitmap(
									img_bitmap,
									(int) (height * (img_bitmap.getWidth() * 1.0f)
											/ img_bitmap.getHeight()), height,
									true));
						}
					}

					img.setLayoutParams(new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT));
					img.setBackgroundColor(backgroundColor);

					pictures.get(i).setImage(img);
					img.setId(i);
					addView(img);
			}
		}
	}

	/**
	 * A call made while animating only clears the flag, so the first layout after a slide starts
	 * is skipped. Requires updateNeighbors to have filled neighborViews.
	 */
	public void layoutPages() {
		if (animating || pictures.isEmpty()) {
			animating = false;
			return;
		}

		// the case of the vertical orientation
		if (orientation == 2) {
			// margin
			int m = 0;

			// if there is a view after the current one then define the padding
			// according to its dimensions, the current offset and the spacing
			if (neighborViews[2] != null) {
				// Face Z index issue
				bringChildToFront(neighborViews[2]);
				if (align == 1) {
					// top position = centered vertically
					m = (this.height - (neighborViews[2].getHeight() - neighborViews[2]
							.getPaddingTop())) / 2;
				} else if (align == 0) {
					// top position = 0
					m = 0;
				} else if (align == 2) {
					// top position = on the bottom
					m = (this.height - (neighborViews[2].getHeight() - neighborViews[2]
							.getPaddingTop()));
				}
				// The next page sits two page lengths plus two gaps down, shifted by the drag
				// offset, plus m for alignment within its slot.
				neighborViews[2].setPadding(0, this.height * 2 + m
						+ this.spacing * 2 + offset, 0, 0);
			}

			// Face Z index issue
			bringChildToFront(neighborViews[1]);
			// View moved
			if (align == 1) {
				m = (this.height - (neighborViews[1].getHeight() - neighborViews[1]
						.getPaddingTop())) / 2;
				if (m == this.height / 2) {
					m = 59;
				}
			} else if (align == 0) {

			} else if (align == 2) {
				m = (this.height - (neighborViews[1].getHeight() - neighborViews[1]
						.getPaddingTop()));
			}
			// The current page starts one page length plus one gap in, which is the visible slot
			// given the container's negative margins.
			neighborViews[1].setPadding(0, this.height + this.spacing + offset
					+ m, 0, 0);

			if (neighborViews[0] != null) {
				if (align == 1) {
					m = (this.height - (neighborViews[0].getHeight() - neighborViews[0]
							.getPaddingTop())) / 2;
				} else if (align == 0) {

				} else if (align == 2) {
					m = (this.height - (neighborViews[0].getHeight() - neighborViews[0]
							.getPaddingTop()));
				}
				// View moved
				// Face Z index issue
				bringChildToFront(neighborViews[0]);
				// The previous page occupies the first slot, so only the drag offset moves it.
				neighborViews[0].setPadding(0, offset, 0, 0);
			}

		}
		// the case of the horizontal orientation
		else {
			// margin
			int m = 0;
			// if there is a view after the current one then define the padding
			// according to its dimensions, the current offset and the spacing
			if (neighborViews[2] != null) {
				// Face Z index issue
				bringChildToFront(neighborViews[2]);

				if (align == 1) {
					// left position = centered horizontally
					m = (this.width - (neighborViews[2].getWidth() - neighborViews[2]
							.getPaddingLeft())) / 2;
				} else if (align == 0) {
					// left position = 0
					m = 0;
				} else if (align == 2) {
					// left position = on the right
					m = (this.width - (neighborViews[2].getWidth() - neighborViews[2]
							.getPaddingLeft()));
				}

				neighborViews[2].setPadding(this.width * 2 + m + this.spacing
						* 2 + offset, 0, 0, 0);
			}
			// Face Z index issue
			bringChildToFront(neighborViews[1]);
			// View moved

			if (align == 1) {
				m = (this.width - (neighborViews[1].getWidth() - neighborViews[1]
						.getPaddingLeft())) / 2;
			} else if (align == 0) {

			} else if (align == 2) {
				m = (this.width - (neighborViews[1].getWidth() - neighborViews[1]
						.getPaddingLeft()));
			}
			neighborViews[1].setPadding(this.width + this.spacing + offset + m,
					0, 0, 0);

			if (neighborViews[0] != null) {
				if (align == 1) {
					m = (this.width - (neighborViews[0].getWidth() - neighborViews[0]
							.getPaddingLeft())) / 2;
				} else if (align == 0) {

				} else if (align == 2) {
					m = (this.width - (neighborViews[0].getWidth() - neighborViews[0]
							.getPaddingLeft()));
				}
				// Face Z index issue
				bringChildToFront(neighborViews[0]);
				// View moved
				neighborViews[0].setPadding(offset, 0, 0, 0);
			}
		}
	}

	/**
	 * this method is called every time we get an event, it manages
	 * touch/interaction
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean consumed = false;

		if (!isShown()) {
			consumed = false;
		}

		else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Remembered so the matching ACTION_UP can be tested for a tap. onScroll clears it
			// once a drag begins.
			downEvent = event;
			consumed = true;
		}

		// if gestureDetector has worked
		else if (gestureDetector.onTouchEvent(event)) {
			consumed = true;
		} else {
			// if the touch is released
			if (event.getAction() == MotionEvent.ACTION_UP) {

				// if the down event is not null and the difference between
				// the down and up event is less than 5 then is a click event
				if (downEvent != null
						&& Math.abs(event.getX() - downEvent.getX()) < 5
						&& Math.abs(event.getY() - downEvent.getY()) < 5) {
					Task2 task = new Task2(context, pictures.get(currentIndex)
							.getImageId(), fullScreen, label);
					task.avePath = ((MainPlayerGL) getContext()).avePath;
					task.run();

					byte[] imageBA = WorkQueue.getInstance().byteCache.get(pictures
							.get(currentIndex).getImageId());
					Bitmap bitmap = BitmapFactory.decodeByteArray(imageBA, 0,
							imageBA.length);

					((AFAveArticleViewer) getParent().getParent())
							.setPictureBitmap(bitmap);
					consumed = true;
				}

				else {
					// if the offset is below the negative threshold and there
					// is another page then move to the next one
					if (offset < -swipeThreshold) {
						// At the first or last page a drag past the threshold falls through to
						// snapBack.
						if (currentIndex < pictures.size() - 1) {
							slideToNext(0);
							return true;
						}
					}
					// if the offset is greater than threshold and there is
					// another page then move to the previous one
					else if (offset > swipeThreshold) {
						if (currentIndex > 0) {
							slideToPrevious(0);
							return true;
						}
					}
					// if none of the two cases then cancel the action
					snapBack();
					consumed = true;
				}
			}
		}

		return consumed;
	}

	/**
	 * Arrow keys page only along the current axis. Other keys are passed on.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
				&& this.orientation == LinearLayout.VERTICAL
				&& this.currentIndex != this.pictures.size() - 1) {
			slideToNext(0);
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
				&& this.orientation == LinearLayout.VERTICAL
				&& this.currentIndex != 0) {
			slideToPrevious(0);
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN
				&& this.orientation == 2
				&& this.currentIndex != this.pictures.size() - 1) {
			slideToNext(0);
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP
				&& this.orientation == 2
				&& this.currentIndex != 0) {
			slideToPrevious(0);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * set the neighbors views for the current index
	 */
	public void updateNeighbors() {
		if (!pictures.isEmpty()) {
			ImageView[] views = new ImageView[3];
			views[1] = pictures.get(currentIndex).getImage();
			if (currentIndex > 0)
				views[0] = pictures.get(currentIndex - 1).getImage();
			else
				views[0] = null;

			if (currentIndex < pictures.size() - 1)
				views[2] = pictures.get(currentIndex + 1).getImage();
			else
				views[2] = null;
			neighborViews = views;
		}
	}

	/**
	 * starts an animation towards the next element
	 * 
	 * @param velocity
	 */
	public void slideToNext(float velocity) {
		// A zero or negative velocity is replaced by 0.1 so the animator always advances.
		if (velocity <= 0)
			velocity = 0.1f;

		int size = width;
		if (orientation == 2)
			size = height;

		dragStartOffset = 0;
		if (animator != null)
			animator.stop();
		// the velocity contributes to the speed by scaling the animator's
		// "step"
		animator = new PageAnimator(this, offset, -size - spacing + 10,
				velocity);
		animator.setOnFinished(new Runnable() {
			public void run() {
				animator = null;
				moveToNext();
			}
		});
		animating = true;
		animator.start();
	}

	/**
	 * starts an animation towards the previous element
	 * 
	 * @param velocity
	 */
	public void slideToPrevious(float velocity) {
		if (velocity <= 0)
			velocity = 0.1f;

		int size = width;
		if (orientation == 2)
			size = height;
		dragStartOffset = 0;
		if (animator != null)
			animator.stop();
		// the velocity contributes to the speed by scaling the animator's
		// "step"
		animator = new PageAnimator(this, offset, size + spacing, velocity);
		animator.setOnFinished(new Runnable() {
			public void run() {
				animator = null;
				moveToPrevious();
			}
		});
		animating = true;
		animator.start();
	}

	/**
	 * this method is invoked when the current slide has been released its
	 * position must be reset
	 */
	private void snapBack() {
		dragStartOffset = 0;
		if (animator != null)
			animator.stop();
		animator = new PageAnimator(this, offset, 0, 0.1f);
		animating = true;
		animator.setOnFinished(new Runnable() {
			public void run() {
				animator = null;
			}
		});
		animator.start();
	}

	/**
	 * this method is invoked when we have moved to the next slide
	 */
	public void moveToNext() {
		// The bounds check makes a late or repeated onFinished a no-op at the last page.
		if (currentIndex < pictures.size() - 1) {
			currentIndex++;
			updateNeighbors();
			offset = 0;
			dragStartOffset = 0;
			layoutPages();
		}
	}

	/**
	 * this method is invoked when we have moved to the previous slide
	 */
	public void moveToPrevious() {
		if (currentIndex > 0) {
			currentIndex--;
			updateNeighbors();
			offset = 0;
			dragStartOffset = 0;
			layoutPages();
		}
	}

	/**
	 * the gesture listener is used to detect the movement when the user
	 * scrolls the screen and helps to decide if the current slide should be
	 * scrolled around or moved to previous or next
	 */
	class GestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * user makes a fling
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// if we have a vertical movement then abort horizontal movement
			if (Math.abs(e1.getY() - e2.getY()) > 250) {
				return false;
			}

			// if there is a movement to the left
			if (e1.getX() - e2.getX() > swipeThreshold
					&& Math.abs(velocityX) > 200) {
				// if there is another element
				if (currentIndex < pictures.size() - 1) {
					// the velocity of the slide animation is a function of the
					// current velocity
					float velocity = 0.02f;
					float weight = Math.abs(velocityX);
					// Maps fling speed to the animator step: 200 px/s gives 0.02, 900 gives 0.1,
					// and 4000 gives 0.5. For example, 550 gives 0.02 + 0.5 * 0.08 = 0.06.
					if (weight <= 900)
						velocity += (((weight - 200) / 700) * 0.08f);
					else
						velocity = 0.1f + (((weight - 900) / 3100) * 0.4f);

					slideToNext(velocity);
					return true;
				}
			}
			// if there is a movement to the right
			else if (e2.getX() - e1.getX() > swipeThreshold
					&& Math.abs(velocityX) > 200) {
				// if there is another element
				if (currentIndex > 0) {
					// the velocity of the slide animation is a function of the
					// current velocity
					float velocity = 0.02f;
					float weight = Math.abs(velocityX);
					if (weight <= 900)
						velocity += (((weight - 200) / 700) * 0.08f);
					else
						velocity = 0.1f + (((weight - 900) / 3100) * 0.4f);
					slideToPrevious(velocity);
					return true;
				}
			}
			snapBack();
			return false;
		}

		/**
		 * user makes a scroll
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				final float distanceX, final float distanceY) {

			// Once scrolling starts, the release can no longer be treated as a tap.
			downEvent = null;

			// distanceX and distanceY are measured since the previous scroll event, so subtracting
			// them from dragStartOffset accumulates the total drag.
			final int dx = (int) distanceX;
			final int dy = (int) distanceY;

			// Posted to the handler so the offset and layout change on the thread that owns it.
			handler.post(new Runnable() {
				public void run() {
					if (orientation == LinearLayout.VERTICAL) {
						offset = dragStartOffset - dx;
					} else {
						offset = dragStartOffset - dy;
					}
					dragStartOffset = offset;
					layoutPages();
				}
			});
			return true;
		}
	}
}
