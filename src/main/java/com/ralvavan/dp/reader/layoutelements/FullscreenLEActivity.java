package com.ralvavan.dp.reader.layoutelements;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.layoutelements.states.LayoutElementState;
import com.ralvavan.events.DispatchEvent1;
import com.ralvavan.events.DispatchListenersManager;

/**
 * Activity in charge of showing a LE in fullscreen.
 */
public class FullscreenLEActivity extends Activity {
	public static final String LOG_TAG = "FullscreenLEActivity";
	public static final String EXTRA_DESCRIPTION = "leDescription";

	private LayoutElement<?> _layoutElement;
	private EventWellLayout _eventWell;

	private LayoutElementDescription _description;

	private boolean _leStarted = false;




	/**
	 * Notified with the saved state of the LE when the activity finishes.
	 */
	public interface FinishListener {
		/**
		 * @param savedStated May be null
		 */
		void onStateSaved(final LayoutElementState savedStated);
	}

	/**
	 * Interface to be notified of stuff happening in the Fullscreen activity.
	 */
	public interface ResultListener {

		/**
		 * @param layoutElement The LE first built in the fullscreen activity.
		 */
		void onLayoutElementReady(LayoutElement<?> layoutElement);


		/**
		 * The LE asks to be shown in fullscreen by its own activity: its snapshot, at most imageSize
		 * pixels a side, flies to the screen over duration ms, then the intent starts.
		 */
		void onActivityResult(LayoutElement<?> layoutElement, Intent intent, int imageSize, int duration);
	}




	/**
	 * Builds the event well and the LE inside it. If the factory throws, the activity finishes and
	 * _layoutElement stays null, so every later step must check for null.
	 */
	private void buildUI() {
		_eventWell = new EventWellLayout(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		lp.weight = 1.0f;
		_eventWell.setLayoutParams(lp);
		
		try {
			_layoutElement = LayoutElementFactory.create(_description, this);
		}
		catch (Exception exception) {
			Log.d(LOG_TAG, "Couldn't launch the specified LE in fullscreen, aborting fullscreen. Caused by:");
			exception.printStackTrace();
			finish();
			return;
		}
		_layoutElement.setInFullscreen(true);
		_layoutElement.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));

		// Fires on every layout pass, so the bounds stay in sync with the view's real position and
		// size. loadManually runs only on the first pass, guarded by _leStarted, once the LE has
		// real dimensions.
		_layoutElement.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				/**
				 * Getting bounds
				 */
				Constants.Rect leBound = _layoutElement.getBounds();
				leBound.origin.x = _layoutElement.getLeft();
				leBound.origin.y = _layoutElement.getTop();
				leBound.size.width = _layoutElement.getWidth();
				leBound.size.height = _layoutElement.getHeight();

				if (!_leStarted) {
					_layoutElement.loadManually();
					_leStarted = true;
				}
			}
		});

		// The LE's listener is added first, so it receives events from the well before any other
		// receiver.
		_eventWell.addReceiverFirst(_layoutElement.getEventWellListener());
		_eventWell.addView(_layoutElement);
		setContentView(_eventWell);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		_description = (LayoutElementDescription) intent.getSerializableExtra(EXTRA_DESCRIPTION);
		buildUI();
		// buildUI already called finish() on failure, so the animation setup is skipped.
		if (_layoutElement == null) {
			return;
		}

		// The LE will be hidden first, then appear with an animation.
		_layoutElement.setVisibility(View.INVISIBLE);
		_layoutElement.setVisibilityWithAnimation(View.VISIBLE, 500L);
	}

	@Override
	public void onDestroy() {
		if (_layoutElement != null) {
			_layoutElement.onUnload();
			_layoutElement.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0,0); // Disable the default animation
        DispatchListenersManager.getInstance().perform(new DispatchEvent1(FinishListener.class) {

			@Override
			public void dispatch(Object o, Object layoutElementState) {
	            notifyListener((FinishListener) o, (LayoutElementState) layoutElementState);
			}

			public void notifyListener(FinishListener finishListener, LayoutElementState layoutElementState) {
				finishListener.onStateSaved(layoutElementState);
			}
		}, _layoutElement == null ? null : _layoutElement.saveInstanceState());
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Uses _layoutElement without a null check, unlike the other lifecycle methods. Resetting
        // the layout params and forcing a layout makes the LE fill the new screen size.
        _layoutElement.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        _layoutElement.forceLayout();
    }
}
