/*
 * Shows an article as an overlay: a horizontal row holds an image column and a white WebView whose
 * HTML is the text of each of the article's layers joined together. A full-screen picture overlay
 * sits behind the row until a bitmap is given; it is then scaled to fit, brought to front, and
 * rotated when the device turns to landscape. toggleVisibility fades the view in or out. The end
 * of the first fade-in asks the player to jump to the page matching the article label. The end of
 * the fade-out hides the view, notifies onClose and detaches it. The hosting Context must be
 * MainPlayerGL, since many calls cast it.
 */
package com.ralvavan.playeranime.textmode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvavan.AFDebugTools.Log;
import com.ralvavan.cinematic.model.ComicConstants;
import com.ralvavan.cinematic.model.PageGroup;
import com.ralvavan.cinematic.model.TextShot;
import com.ralvavan.playeranime.MainPlayerGL;
import com.ralvavan.playeranime.imageviewer.AFAveImageViewer;

/**
 * <p>
 * <B>Classes requises:</B>
 * <BR>
 * <UL>
 * <LI>AFAveImageViewer
 * </UL>
 * <BR>
 * <B>Evenements emis:</B>
 * <BR>
 * <UL>
 * <LI>on Close
 * </UL>
 * 
 */
public class AFAveArticleViewer extends FrameLayout
{
	private static int LANDSCAPE_STATE = 0;
	private static int PORTRAIT_STATE = 1;

	/**
	 * Changed only by applyOrientation, and only while the picture overlay is visible with a
	 * bitmap, so without a picture the listener keeps requesting the same transition with no
	 * effect.
	 */
	private int orientation = PORTRAIT_STATE;
	private PageGroup articleData = null;
	private AFAveImageViewer imageViewer = null;
	private WebView webView = null;

	private OrientationEventListener orientationListener;

	/** when null, close the instance. */
	private Runnable onTryToClose;
	private Runnable onClose;

	/**
	 * originalBitmap holds the scaled copy made by setPictureBitmap; rotatedBitmap is built on the
	 * first landscape switch and reused until clearPicture recycles both.
	 */
	private Bitmap originalBitmap = null;
	private Bitmap rotatedBitmap = null;

	private ImageView pictureView = null;

	/**
	 * Set on ACTION_DOWN and compared with later events to tell a mostly vertical gesture from a
	 * horizontal one.
	 */
	private int touchStartX;
	private int touchStartY;

	/**
	 * Set when the fade-in ends and cleared in notifyClosed; it lets the page jump be posted once
	 * per opening and makes tryToClose ignore calls until the view has fully appeared.
	 */
	private boolean fadeInDone = false;
	private String htmlText = "";

	private AlphaAnimation fadeInAnimation;
	private AlphaAnimation fadeOutAnimation;

	/**
	 * Default constructor
	 * 
	 * @param context
	 * @param onTryToClose
	 *            {@link #onTryToClose}
	 * @param isDotCanvas
	 * @param imagesSubPath
	 *            {@link AFAveImageViewer#AFAveImageViewer(Context, boolean, String)}
	 */
	public AFAveArticleViewer(final Context context, final Runnable onTryToClose, final boolean isDotCanvas, final String imagesSubPath)
	{
		super(context);
		Log.d("PlayerAnime", "Image ArticleViewer instanciation.");

		// Starting GONE makes the first toggleVisibility call take the fade-in branch.
		setVisibility(View.GONE);

		setLayoutParams(new LinearLayout.LayoutParams(ComicConstants.SCREEN_WIDTH, ComicConstants.SCREEN_HEIGHT));

		LinearLayout ll = new LinearLayout(context);
		ll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		ll.setOrientation(LinearLayout.HORIZONTAL);

		this.onTryToClose = onTryToClose;

		imageViewer = new AFAveImageViewer(context, isDotCanvas, imagesSubPath);
		touchStartX = touchStartY = 0;

		// Wiget de texte
		webView = new WebView(context);
		// Weight 1 lets the text take whatever width the image column leaves; setArticle gives
		// that column a third of the screen width.
		webView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setBackgroundColor(Color.WHITE);
		webView.setOnTouchListener(new OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					touchStartY = (int) event.getY();
					touchStartX = (int) event.getX();
				}

				// ACTION_MOVE always goes to the activity. Other events go only if the vertical
				// distance from the touch start is not larger than the horizontal one. For
				// example, a down at (100,100) and an up at (110,200) stays with the WebView,
				// while an up at (200,110) is forwarded. The down event itself has 0 against 0 and
				// is forwarded.
				if (event.getAction() == MotionEvent.ACTION_MOVE)
				{
					((MainPlayerGL) v.getContext()).onTouchEvent(event);
				}
				else if (!(Math.abs(event.getY() - touchStartY) > Math.abs(event.getX() - touchStartX)))
				{
					((MainPlayerGL) v.getContext()).onTouchEvent(event);
				}

				// Returning false lets the WebView still handle every event, forwarded or not.
				return false;
			}
		});

		// Ajout du texte et de l'image au layout de base
		ll.addView(imageViewer);
		ll.addView(webView);

		pictureView = new ImageView(context);
		pictureView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		pictureView.setVisibility(View.GONE);
		pictureView.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// The parent cast holds because pictureView is added directly to this frame.
				if (v.isShown())
				{
					((AFAveArticleViewer) v.getParent()).clearPicture();
				}
			}
		});

		// Added before the row, so the picture starts underneath it until setPictureBitmap brings
		// it to the front.
		addView(pictureView);
		addView(ll);

		fadeInAnimation = new AlphaAnimation(0, 1);
		fadeInAnimation.setStartOffset(0);
		fadeInAnimation.setDuration(400);
		fadeInAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// The jump runs on the handler after the animation callback returns, and
				// articleData must be set by then; the flag keeps it from being posted again until
				// notifyClosed clears it.
				if (!fadeInDone)
				{
					MainPlayerGL._myHandler.post(new Runnable()
					{
						public void run()
						{
							goToPage(articleData.getLabel());
						}
					});
					fadeInDone = true;
				}
			}
		});

		fadeOutAnimation = new AlphaAnimation(1, 0);
		fadeOutAnimation.setStartOffset(0);
		fadeOutAnimation.setDuration(400);
		// Fill-after keeps the view at zero alpha between the end of the fade and the GONE state.
		fadeOutAnimation.setFillAfter(true);
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				setVisibility(GONE);
				notifyClosed();
				// Removal from the parent is posted so it runs after this animation callback has
				// returned, not while the view is still inside it.
				MainPlayerGL._myHandler.post(new Runnable()
				{
					public void run()
					{
						((ViewGroup) getParent()).removeView(AFAveArticleViewer.this);
					}
				});
			}
		});

		setAnimation(fadeInAnimation);

		orientationListener = new OrientationEventListener(getContext())
		{
			@Override
			public void onOrientationChanged(int orientation)
			{
				// Angles from 91 to 304 count as portrait; angles below 90 or above 305 count as
				// landscape, and 90 or 305 change nothing. For example, 100 gives portrait and 320
				// gives landscape. The value -1 that the listener reports when the device lies
				// flat is below 90, so it also counts as landscape.
				if (AFAveArticleViewer.this.orientation == LANDSCAPE_STATE && orientation < 305 && orientation > 90)
				{
					applyOrientation(PORTRAIT_STATE);
				}

				if (AFAveArticleViewer.this.orientation == PORTRAIT_STATE && (orientation > 305 || orientation < 90))
				{
					applyOrientation(LANDSCAPE_STATE);
				}
			}
		};

		orientationListener.enable();
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Re-enabled on each attach because onDetachedFromWindow disables it.
		orientationListener.enable();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		orientationListener.disable();
		super.onDetachedFromWindow();
	}

	public void goToPage(String label)
	{
		// Cinematic.findPageSceneIndex gives {page in scene, scene}.
		int[] scPg = ((MainPlayerGL) getContext())._cinematic.findPageSceneIndex(label);

		// A result of {0, 0} is treated as "not found", so the jump request is skipped, while a
		// render is still requested. The renderer takes a jump from the controls' scene and page
		// indexes and goToPageRequested.
		if (scPg[0] != 0 || scPg[1] != 0)
		{
			((MainPlayerGL) getContext()).playerController.sceneIndex = scPg[1];
			((MainPlayerGL) getContext()).playerController.pageIndex = scPg[0];
			((MainPlayerGL) getContext()).playerController.goToPageRequested = true;
		}

		((MainPlayerGL) getContext())._GLSurfaceView.requestRender();
		((MainPlayerGL) getContext()).playerController.redrawRequested = true;
	}

	/**
	 * 
	 * @return the actual gallery page.
	 */
	public int[] getScenePage()
	{
		// Looks the article up by id, whereas goToPage looks it up by label; it returns null when
		// no article is set.
		return articleData == null ? null : ((MainPlayerGL) getContext())._cinematic.findPageSceneIndex(articleData.getId());
	}

	@Override
	public void setBackgroundColor(int couleur)
	{
		// The argument is ignored: the frame is always white, and the WebView is made transparent
		// so that white shows through it.
		super.setBackgroundColor(Color.WHITE);
		webView.setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * Use to set another article.
	 * 
	 * @param articleData
	 */
	public void setArticle(PageGroup articleData)
	{
		if (articleData == null)
		{
			Log.e("", "trying to display an article = null");
			return;
		}

		// Pictures are cleared only when replacing an earlier article.
		if (this.articleData != null)
		{
			imageViewer.clearPictures();
		}

		setBackgroundColor(0xFFFFFFFF);
		setArticleData(articleData);

		imageViewer.setPictures(this.articleData.getImages());
		imageViewer.setOrientation(2);
		// The image column takes a third of the screen width at full height; a screen 480 wide
		// gives 160.
		imageViewer.setGlobalLayoutParams(new LinearLayout.LayoutParams(ComicConstants.SCREEN_WIDTH / 3, ComicConstants.SCREEN_HEIGHT));
		imageViewer.setBackgroundColor(0xFFFFFFFF);

		htmlText = "";
		// With no layers, a placeholder paragraph is shown. Otherwise each layer must be a
		// TextShot, and its text is appended in list order.
		if (this.articleData.getLayers().isEmpty())
		{
			Log.e("setArticle", "pkoi y a rien la ?");
			htmlText = "<P ALIGN=\"LEFT\"><FONT FACE=\"Arial\" SIZE=\"4\" COLOR=\"#000000\" LETTERSPACING=\"0\" KERNING=\"0\">No text to be display.</FONT></P>";
		}
		else
		{
			for (int i = 0; i < this.articleData.getLayers().size(); i++)
			{
				htmlText = htmlText.concat(((TextShot)this.articleData.getLayers().get(i)).getText());
			}
		}

		webView.loadDataWithBaseURL("fake://this/is/not/real", htmlText, "text/html", "utf-8", "fake://this/is/not/real");
		// Resetting the touch origin stops the previous article's last touch from deciding how the
		// first new gesture is forwarded.
		touchStartX = touchStartY = 0;
	}

	/**
	 * Apply the orientation value to the image. If the picture is null, nothing will happen.
	 * 
	 * @param orientation
	 *            the wanted orientation for the image.
	 */
	public void applyOrientation(int orientation)
	{
		if (pictureView.getVisibility() == View.VISIBLE)
		{
			if (originalBitmap != null)
			{
				if (orientation == LANDSCAPE_STATE)
				{
					if (rotatedBitmap == null)
					{
						Matrix matrix = new Matrix();
						matrix.postRotate(-90);

						int newWidth;
						int newHeight;

						// In landscape the picture is turned -90 degrees, so its width must fit
						// the screen height. Take a 480x800 screen. A 1000x500 bitmap has ratio 2,
						// which is at least 800/480, so it becomes 800x400 and ends up 400 wide
						// and 800 tall. A 600x600 bitmap has ratio 1, which is below that, so it
						// becomes 480x480.
						if ((float) originalBitmap.getWidth() / originalBitmap.getHeight() >= (float) ComicConstants.SCREEN_HEIGHT / ComicConstants.SCREEN_WIDTH)
						{
							newWidth = ComicConstants.SCREEN_HEIGHT;
							newHeight = (int) (ComicConstants.SCREEN_HEIGHT * ((1f * originalBitmap.getHeight()) / originalBitmap.getWidth()));
							pictureView.setPadding(0, 0, 0, 0);
						}
						else
						{
							newHeight = ComicConstants.SCREEN_WIDTH;
							newWidth = (int) (ComicConstants.SCREEN_WIDTH * (1f * originalBitmap.getWidth()) / originalBitmap.getHeight());
							pictureView.setPadding(0, 0, 0, 0);
						}

						// Aspect is kept, so both factors are equal up to rounding; the order of
						// rotation and scaling therefore does not change the fitted size.
						matrix.postScale(((float) newWidth) / originalBitmap.getWidth(), ((float) newHeight) / originalBitmap.getHeight());

						rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
					}
					pictureView.setImageBitmap(rotatedBitmap);
					this.orientation = LANDSCAPE_STATE;
				}
				else
				{
					this.orientation = PORTRAIT_STATE;
					pictureView.setImageBitmap(originalBitmap);
				}
			}
		}
	}

	/**
	 * Sets the picture in the viewer. No other operations are needed as the viewer take care of itself ( buttons, recycling, etc...) You may call
	 * applyOrientation(PORTRAIT) if you call this method after being in landscape orientation or use pictureView.setImageBitmap(pictureBitmap)...
	 * 
	 * @param pictureBitmap
	 *            the bitmap rendering the picture to show.
	 */
	public void setPictureBitmap(Bitmap pictureBitmap)
	{
		originalBitmap = pictureBitmap;
		// In portrait the bitmap is fitted inside the screen and centered with padding. On a
		// 480x800 screen, a 1000x500 bitmap has ratio 2, which is at least 0.6, so it becomes
		// 480x240 with 280 of padding above and below. A 300x1000 bitmap becomes 240x800 with 120
		// on each side.
		if ((float) originalBitmap.getWidth() / originalBitmap.getHeight() >= (float) ComicConstants.SCREEN_WIDTH / ComicConstants.SCREEN_HEIGHT)
		{
			int newWidth = ComicConstants.SCREEN_WIDTH;
			int newHeight = (int) (ComicConstants.SCREEN_WIDTH * ((1f * originalBitmap.getHeight()) / originalBitmap.getWidth()));

			originalBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);

			pictureView.setPadding(0, (ComicConstants.SCREEN_HEIGHT - newHeight) / 2, 0, (ComicConstants.SCREEN_HEIGHT - newHeight) / 2);
		}
		else
		{
			int newHeight = ComicConstants.SCREEN_HEIGHT;
			int newWidth = (int) (ComicConstants.SCREEN_HEIGHT * (1f * originalBitmap.getWidth()) / originalBitmap.getHeight());

			originalBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);

			pictureView.setPadding((ComicConstants.SCREEN_WIDTH - newWidth) / 2, 0, (ComicConstants.SCREEN_WIDTH - newWidth) / 2, 0);
		}

		pictureView.setImageBitmap(originalBitmap);

		pictureView.setVisibility(View.VISIBLE);
		// The translucent gray fills the padding around the fitted picture.
		pictureView.setBackgroundColor(0xcc555555);
		bringChildToFront(pictureView);
	}

	/**
	 * Clear the picture from screen.
	 */
	public void clearPicture()
	{
		pictureView.setVisibility(View.GONE);

		bringChildToFront(webView);
		bringChildToFront(imageViewer);

		// originalBitmap must be non-null here. Both callers reach this only while the overlay is
		// shown, and setPictureBitmap set the bitmap before showing it.
		originalBitmap.recycle();
		originalBitmap = null;

		if (rotatedBitmap != null)
		{
			rotatedBitmap.recycle();
			rotatedBitmap = null;
		}
	}

	/**
	 * To use in order to show or hide this instance.
	 */
	public void toggleVisibility()
	{
		// When visible, only the fade-out starts; hiding, notification and removal wait for it to
		// end.
		if (this.getVisibility() == View.GONE)
		{
			setVisibility(VISIBLE);
			startAnimation(fadeInAnimation);
		}
		else
		{
			startAnimation(fadeOutAnimation);
		}
	}

	public void setArticleData(PageGroup articleData)
	{
		this.articleData = articleData;
	}

	/**
	 * Once the fade-in is done, triggers the onTryToClose listener, or proceeds to a graphic closing (a fade animate) if there is none.
	 */
	public void tryToClose()
	{
		// Before the fade-in has finished, the call does nothing. Afterwards, a set listener
		// decides what happens; with no listener, the view fades out.
		if (fadeInDone)
		{
			if (onTryToClose != null)
			{
				onTryToClose.run();
			}
			else
			{
				toggleVisibility();
			}
		}
	}

	/**
	 * To do when closed. mainly cleaning the viewer and notify the listener (if any).
	 */
	protected void notifyClosed()
	{
		if (onClose != null)
		{
			onClose.run();
		}

		imageViewer.clearPictures();
		// Cleared so that the next opening's fade-in posts the page jump again.
		fadeInDone = false;
		((MainPlayerGL) getContext())._GLSurfaceView.requestRender();
	}

	public PageGroup getArticleData()
	{
		return articleData;
	}

	public Runnable getOnClose()
	{
		return onClose;
	}

	public void setOnClose(Runnable onClose)
	{
		this.onClose = onClose;
	}

	public Runnable getOnTryToClose()
	{
		return onTryToClose;
	}

	public void setOnTryToClose(Runnable onTryToClose)
	{
		this.onTryToClose = onTryToClose;
	}

	public boolean isDisplaying(PageGroup article)
	{
		// The article must be the same instance as the displayed one, and this view and all its
		// ancestors must be visible.
		return isShown() && article != null && articleData == article;
	}

	public boolean closePictureIfShown()
	{
		// isShown also requires this frame and its ancestors to be visible, not just the overlay.
		if (pictureView.isShown())
		{
			clearPicture();
			return true;
		}

		return false;
	}
}
