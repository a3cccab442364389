/*
 * Plays an animated comic full screen: onCreate reads the comic description from the folder given
 * in the intent, picks the cinematic named by ComicConstants.current() for this screen, and hands
 * it to a PageSceneRenderer drawn on a GLSurfaceView, with AFAvePlayerControlLayout stacked above
 * it in one FrameLayout. The controller and renderer hold references to each other, and the
 * controller also receives the settings read from the "AFAvePlayer" preferences, which the
 * settings dialog writes back and reloads. The article viewer and product panel are created on
 * first use and added over the player. Back, keypad and touch input go to those overlays or to the
 * controller. Static fields (handler, spinner, resolution) are replaced by each new onCreate.
 */
package com.ralvavan.playeranime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralvavan.cinematic.model.Cinematic;
import com.ralvavan.cinematic.model.Comic;
import com.ralvavan.cinematic.model.ComicConstants;
import com.ralvavan.cinematic.model.ComicXmlHandler;
import com.ralvavan.cinematic.model.PageGroup;
import com.ralvavan.playeranime.localization.LocalizedStrings;
import com.ralvavan.playeranime.textmode.AFAveArticleViewer;

import java.io.File;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The animated comic player. Started with the comic's folder (extra "AvePath") and the reader's
 * id ("UserID"); plays the comic's cinematic for the screen's orientation on a GL surface,
 * shot by shot, with the controls, menus, article viewer and product panel over it.
 */
public class MainPlayerGL extends Activity
{
	/**
	 * Item ids shared by onCreateOptionsMenu and the switch in onOptionsItemSelected; they must
	 * stay distinct.
	 */
	private static final int MENU_INSTRUCTIONS = 1;
	private static final int MENU_GO_TO = 2;
	private static final int MENU_SETTINGS = 3;
	private static final int MENU_PAGES = 4;
	private static final int MENU_SCENES = 5;

	/**
	 * Created in onCreate on the main thread; wakeLockScreen posts through it, so it must not be
	 * used before onCreate runs.
	 */
	public static Handler _myHandler;
	/**
	 * showSpinner reuses this dialog while it is a showing ProgressDialog; dismissSpinner sets it
	 * to null so the next call builds a new one.
	 */
	public static Dialog _mySpinner;
	/** 1 for small screens, 2 for medium ones, 3 for large ones (2048 pixel textures). */
	public static int CURRENT_RESOLUTION = 2;

	public GLSurfaceView _GLSurfaceView;
	public Cinematic _cinematic;
	/**
	 * Given the renderer after the renderer is built, so the controller and the renderer refer to
	 * each other.
	 */
	public AFAvePlayerControlLayout playerController;
	/**
	 * The comic folder from the "AvePath" extra; comicInfo and the cover image are looked up under
	 * it.
	 */
	public String avePath;
	/** 1 when the comic is read as a sample on sale: the product panel offers to buy it. */
	public int currentPlayerMode = 0;

	/**
	 * Stays null when the comic can't be loaded, which is why onDestroy checks it.
	 */
	PageSceneRenderer renderer;
	private String userId;
	Comic comic;
	private FrameLayout rootLayout;
	private AFAveArticleViewer articleViewer;
	private AFAveInPlayerSelection selection;
	/**
	 * Read from preferences; the D-pad keys drive the player only while it is true.
	 */
	private boolean useKeypad = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		_myHandler = new Handler();
		avePath = getIntent().getStringExtra("AvePath");
		userId = getIntent().getStringExtra("UserID");

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The screen size is handed to ComicConstants before current() is read below to choose the
		// cinematic.
		ComicConstants.setScreenSize(metrics.widthPixels, metrics.heightPixels);
		int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
		// Chosen from the longer side: 1280x800 gives 3, 1024x600 gives 2, 800x480 gives 2,
		// 480x320 gives 1.
		CURRENT_RESOLUTION = longSide >= 1280 ? 3 : (longSide >= 800 ? 2 : 1);

		rootLayout = new FrameLayout(this);
		setContentView(rootLayout);
		// Shown before the synchronous load so there is feedback while the XML is parsed.
		showSpinner(LocalizedStrings.getInstance().getString("loading_comic_data"), false, null);

		comic = loadComic(avePath);
		// A missing comic or a missing cinematic for this screen ends the activity before any view
		// or renderer exists, which is why onPause, onResume and onDestroy guard against null.
		if (comic == null || comic.getCinematic(ComicConstants.current().getName()) == null)
		{
			Log.e("MainPlayerGL", "can't read the comic in " + avePath);
			dismissSpinner();
			finish();
			return;
		}
		String key = ComicConstants.current().getName();
		_cinematic = comic.getCinematic(key);

		// The work queue is made here, on the main thread, before the loaders use it. Its worker is
		// held while the renderer is made: the image tasks hand what they read back to the renderer,
		// so none may run before it is known here.
		WorkQueue queue = WorkQueue.getInstance();
		// Built before loadSettings, which writes the controller's fields.
		playerController = new AFAvePlayerControlLayout(this);
		loadSettings();
		synchronized (queue.worker)
		{
			renderer = new PageSceneRenderer(this, comic, playerController, key, comic.getId());
		}
		// When the comic ends, the panel for the comic just read is shown.
		renderer.setOnFinished(new Runnable()
		{
			public void run()
			{
				showComicSelection();
			}
		});
		playerController.renderer = renderer;

		_GLSurfaceView = new GLSurfaceView(this);
		_GLSurfaceView.setRenderer(renderer);
		// FrameLayout draws children in the order they were added, so the controls added next lie
		// over the GL surface.
		rootLayout.addView(_GLSurfaceView);
		rootLayout.addView(playerController);
		Log.d("MainPlayerGL", "playing " + comic.getTitle() + " for " + userId);
	}

	/**
	 * Reads comicInfo.proj, or else comicInfo.xml.
	 *
	 * @return null when neither can be read
	 */
	static Comic loadComic(String path)
	{
		// The .proj file is preferred. If neither file exists, parse throws and the catch returns
		// null.
		File file = new File(path, "comicInfo.proj");
		if (!file.exists())
			file = new File(path, "comicInfo.xml");
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// The handler reads local names, which only a namespace-aware parser gives.
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			ComicXmlHandler handler = new ComicXmlHandler();
			reader.setContentHandler(handler);
			// A file URI as the system id also lets the parser resolve relative references against
			// the comic folder.
			reader.parse(new InputSource(file.toURI().toString()));
			return handler.getComic();
		}
		catch (Exception e)
		{
			// Any failure, whether a missing file, bad XML or an exception in the handler, gives
			// null, and onCreate then finishes.
			Log.e("MainPlayerGL", "parsing " + file + ": " + e);
			return null;
		}
	}

	private void loadSettings()
	{
		SharedPreferences prefs = getSharedPreferences("AFAvePlayer", MODE_PRIVATE);
		// The defaults are speed 1, swipe on and keypad off. Quality is on for resolutions 2 and
		// 3, not for small screens.
		AFAvePlayerControlLayout.playbackSpeed = prefs.getFloat("readingSpeed", 1f);
		playerController.swipeToAnimate = prefs.getBoolean("swipeToAnimate", true);
		useKeypad = prefs.getBoolean("useKeypad", false);
		playerController.quality = CURRENT_RESOLUTION > 1;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// GLSurfaceView must be paused and resumed with its activity so its render thread stops
		// and its context is rebuilt.
		if (_GLSurfaceView != null)
			_GLSurfaceView.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (_GLSurfaceView != null)
			_GLSurfaceView.onResume();
	}

	@Override
	protected void onDestroy()
	{
		// The spinner is dismissed so it does not outlive the window, the renderer's texture
		// loader thread is interrupted, and the work queue made in onCreate is torn down.
		dismissSpinner();
		if (renderer != null)
			renderer.textureLoader.interrupt();
		WorkQueue.destroy();
		super.onDestroy();
	}

	/**
	 * Shows the spinner with this message, or changes the message of the one shown.
	 */
	public void showSpinner(String message, boolean cancelable, DialogInterface.OnCancelListener onCancel)
	{
		// While a ProgressDialog is showing, only its message and cancel settings change, so no
		// second dialog is stacked on it.
		if (_mySpinner != null && _mySpinner.isShowing() && _mySpinner instanceof ProgressDialog)
		{
			((ProgressDialog) _mySpinner).setMessage(message);
			_mySpinner.setCancelable(cancelable);
			_mySpinner.setOnCancelListener(onCancel);
			return;
		}
		// A dialog is not opened on an activity that is finishing.
		if (isFinishing())
			return;
		_mySpinner = ProgressDialog.show(this, "", message, true, cancelable, onCancel);
	}

	private void dismissSpinner()
	{
		if (_mySpinner != null && _mySpinner.isShowing())
			_mySpinner.dismiss();
		// Nulled even when the dialog was not showing, so the next showSpinner makes a fresh one.
		_mySpinner = null;
	}

	/**
	 * Shows a page group's text and images over the player, which pauses until it is closed.
	 */
	public void showArticle(PageGroup article)
	{
		// Asking again for the article already on screen does nothing.
		if (articleViewer != null && articleViewer.isDisplaying(article))
			return;
		// The viewer is made once. Its close callback unpauses the player and keeps the screen
		// awake.
		if (articleViewer == null)
		{
			articleViewer = new AFAveArticleViewer(this, null, false, comic.getId());
			articleViewer.setOnClose(new Runnable()
			{
				public void run()
				{
					playerController.paused = false;
					wakeLockScreen();
				}
			});
		}
		playerController.paused = true;
		articleViewer.setArticle(article);
		// The view is added once. toggleVisibility is called only when the view is GONE, so a
		// second call does not hide a viewer already shown.
		if (articleViewer.getParent() == null)
			rootLayout.addView(articleViewer);
		if (articleViewer.getVisibility() == View.GONE)
			articleViewer.toggleVisibility();
	}

	/**
	 * The action run at the end of the comic: the panel of the comic just read.
	 */
	private void showComicSelection()
	{
		String cover = comic.getInfo("Cover");
		// Resolved against the comic folder as a file URI, or null when the comic has no "Cover"
		// info.
		String coverUrl = cover == null ? null : new File(avePath, cover).toURI().toString();
		ProductInfo2 product = new ProductInfo2(comic.getId(), null, comic.getId(), comic.getTitle(),
				comic.getInfo("Publisher"), coverUrl, 0f, comic.getPages().size());
		showSelection(product, "");
	}

	/**
	 * Shows the product panel over the player.
	 */
	public void showSelection(ProductInfo2 product, String text)
	{
		// The panel is made once and reused, with new content set on each call.
		if (selection == null)
		{
			selection = new AFAveInPlayerSelection(this);
		}
		selection.setSelection(product, text);
		if (selection.getParent() == null)
			rootLayout.addView(selection);
		// hideSelection removes the panel from the layout rather than hiding it, so it is added
		// and made visible again here.
		selection.setVisibility(View.VISIBLE);
		selection.displaySelection();
	}

	public void hideSelection()
	{
		if (selection != null && selection.getParent() != null)
			rootLayout.removeView(selection);
	}

	/**
	 * Leaves the player for the library, where the product given is to be shown; the result code
	 * has been set by the caller.
	 */
	public void backToLibrary(String productId)
	{
		Log.d("MainPlayerGL", "back to the library with " + productId);
		finish();
	}

	/**
	 * Keeps the screen on while the comic plays, and asks for a frame.
	 */
	public void wakeLockScreen()
	{
		// Window flags and views must be changed on the UI thread, so the work is posted to the
		// main handler and the method can be called from other threads.
		_myHandler.post(new Runnable()
		{
			public void run()
			{
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				if (_GLSurfaceView != null)
					_GLSurfaceView.requestRender();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Touches the article viewer passes on drive the player as if made on it.
		if (playerController != null)
			return playerController.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first closes an enlarged picture in the article viewer, or else the viewer itself,
		// then leaves overview mode. Only when neither applies does the default (leaving the
		// activity) run.
		if (keyCode == KeyEvent.KEYCODE_BACK && articleViewer != null && articleViewer.isShown())
		{
			if (!articleViewer.closePictureIfShown())
				articleViewer.tryToClose();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK && playerController != null && playerController.overviewMode)
		{
			playerController.setOverviewMode(false);
			return true;
		}
		// With the keypad on, right and down go forward, left and up go back, and center toggles
		// pause. Other keys go to the default handler.
		if (useKeypad && playerController != null)
		{
			if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
			{
				playerController.requestNext();
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_UP)
			{
				playerController.requestPrevious();
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
			{
				playerController.togglePause();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		LocalizedStrings strings = LocalizedStrings.getInstance();
		menu.add(0, MENU_INSTRUCTIONS, 0, strings.getString("menu_Instructions"));
		menu.add(0, MENU_GO_TO, 1, strings.getString("menu_go_to"));
		menu.add(0, MENU_SETTINGS, 2, strings.getString("menu_settings"));
		menu.add(0, MENU_PAGES, 3, strings.getString("menu_pages"));
		menu.add(0, MENU_SCENES, 4, strings.getString("menu_scenes"));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case MENU_INSTRUCTIONS:
			showInstructions();
			return true;
		case MENU_GO_TO:
			showGoTo();
			return true;
		case MENU_SETTINGS:
			showSettings();
			return true;
		// Pages turns overview mode on, and Scenes turns it off.
		case MENU_PAGES:
			playerController.setOverviewMode(true);
			return true;
		case MENU_SCENES:
			playerController.setOverviewMode(false);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showInstructions()
	{
		LocalizedStrings strings = LocalizedStrings.getInstance();
		new AlertDialog.Builder(this).setTitle(strings.getString("menu_Instructions"))
				.setMessage(strings.getString("info_touchez_les_zones_pour") + "\n" + strings.getString("info_1_2_3_zone"))
				.setPositiveButton(strings.getString("OK"), null).show();
	}

	/**
	 * Asks for a page group and a scene in it, numbered from 1, and goes there.
	 */
	private void showGoTo()
	{
		LocalizedStrings strings = LocalizedStrings.getInstance();
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		// The pickers count from 1 while the controller's indices start at 0.
		final NumberPicker scenePicker = addPicker(layout, strings.getString("dialog_scene"), _cinematic.getSceneCount(),
				playerController.sceneIndex);
		final NumberPicker pagePicker = addPicker(layout, strings.getString("dialog_page"),
				_cinematic.getScene(playerController.sceneIndex).getPageCount(), playerController.pageIndex);
		scenePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
		{
			public void onValueChange(NumberPicker picker, int oldVal, int newVal)
			{
				// Changing the scene resets the page to 1 and limits it to that scene's page
				// count, at least 1.
				pagePicker.setValue(1);
				pagePicker.setMaxValue(Math.max(1, _cinematic.getScene(newVal - 1).getPageCount()));
			}
		});
		new AlertDialog.Builder(this).setTitle(strings.getString("menu_go_to")).setView(layout)
				.setPositiveButton(strings.getString("OK"), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Converted back to 0-based indices. The request flag and the frame asked
						// for next let the renderer act on the jump.
						playerController.sceneIndex = scenePicker.getValue() - 1;
						playerController.pageIndex = pagePicker.getValue() - 1;
						playerController.goToPageRequested = true;
						_GLSurfaceView.requestRender();
					}
				}).setNegativeButton(strings.getString("dialog_button_cancel"), null).show();
	}

	private NumberPicker addPicker(LinearLayout layout, String label, int count, int index)
	{
		LinearLayout column = new LinearLayout(this);
		column.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(this);
		text.setText(label);
		column.addView(text);
		NumberPicker picker = new NumberPicker(this);
		picker.setMinValue(1);
		// A count of 0 still gives a range of 1..1. The value is clamped, so index 5 with count 3
		// shows 3.
		picker.setMaxValue(Math.max(1, count));
		picker.setValue(Math.min(Math.max(1, count), index + 1));
		column.addView(picker);
		layout.addView(column);
		return picker;
	}

	/**
	 * Reading speed (hold times are divided by it, 0.5 to 3), swiping to animate, and the keypad.
	 */
	private void showSettings()
	{
		LocalizedStrings strings = LocalizedStrings.getInstance();
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView speedLabel = new TextView(this);
		speedLabel.setText(strings.getString("prefs_readingSpeed"));
		layout.addView(speedLabel);
		final SeekBar speed = new SeekBar(this);
		// Progress 0..25 maps to speeds 0.5..3.0 in steps of 0.1. A speed of 1.0 gives (1.0 - 0.5)
		// * 10 = 5.
		speed.setMax(25);
		speed.setProgress((int) ((AFAvePlayerControlLayout.playbackSpeed - 0.5f) * 10));
		layout.addView(speed);
		final CheckBox swipe = new CheckBox(this);
		swipe.setText(strings.getString("prefs_swap_to_anim"));
		swipe.setChecked(playerController.swipeToAnimate);
		layout.addView(swipe);
		final CheckBox keypad = new CheckBox(this);
		keypad.setText(strings.getString("prefs_use_trackball"));
		keypad.setChecked(useKeypad);
		layout.addView(keypad);
		new AlertDialog.Builder(this).setTitle(strings.getString("menu_settings")).setView(layout)
				.setPositiveButton(strings.getString("OK"), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// apply() updates the in-memory preferences at once, so the loadSettings
						// call after it reads the new values.
						getSharedPreferences("AFAvePlayer", MODE_PRIVATE).edit()
								.putFloat("readingSpeed", 0.5f + speed.getProgress() / 10f)
								.putBoolean("swipeToAnimate", swipe.isChecked())
								.putBoolean("useKeypad", keypad.isChecked()).apply();
						loadSettings();
					}
				}).setNegativeButton(strings.getString("dialog_button_cancel"), null).show();
	}
}
