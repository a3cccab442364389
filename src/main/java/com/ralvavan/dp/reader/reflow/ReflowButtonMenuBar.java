/*
 * Shows a small toggle button over the reader view that slides down to reveal the reader's menu
 * bar and slides back up to hide it. The button is a frame holding two stacked icons with one
 * visible at a time, and a click picks the direction from which icon is showing. Each slide is a
 * 100 ms translation by the height that ReaderBarManager reports. When the slide ends, the top
 * margin is set so the button stays where the animation left it, and the icons swap. The button
 * starts GONE and appears only after enableButton(true).
 */
package com.ralvavan.dp.reader.reflow;

import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.ralvavan.dp.reader.AppResources;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.utils.DisplayStateType;

/**
 * The ReflowButtonMenuBar displays the reflow button which opens the reflow menu
 */
public class ReflowButtonMenuBar{

	private ReaderActivity _controller;
	private ImageView _openMenuBrowseBar;
	private ImageView _closeMenuBrowseBar;
	private TranslateAnimation translateAnimation;
	private FrameLayout _menuBarButton;
	private ReaderView _readerView;
	private ReflowUiManager _reflowManager;
	/**
	 * Obtained from the reflow manager in the constructor; it supplies the slide distance and
	 * shows or hides the rest of the reader UI.
	 */
	private ReaderBarManager _readerBarManager;
	
	/**
	 * Callback the button uses to show or hide the reader bars and to learn their height in
	 * pixels. That height is both the slide distance and the top margin while the bar is open.
	 */
	public interface ReaderBarManager
	{
		public void setReaderUIVisibility(boolean state);
		
		public int getMenuBarHeight();
	}

	/**
	 * Constructor
	 * @param controller
	 * @param readerView
	 * @param reflowManager
	 */
	public ReflowButtonMenuBar(ReaderActivity controller, ReaderView readerView, ReflowUiManager reflowManager)
	{
		_controller = controller;
		_readerView = readerView;
		_reflowManager = reflowManager;
		// Must be assigned before buildMenuBarButton, because the click handler and both slide
		// methods call it.
		_readerBarManager = reflowManager.getMenuListener();
		buildMenuBarButton();
	}

	/**
	 * Build the menu button.
	 */
	private void buildMenuBarButton() 
	{
		// Create the switch button
		_openMenuBrowseBar = new ImageView(_controller);
		_openMenuBrowseBar.setImageResource(AppResources.DrawableResources.afdpreader_reflow_open_browser_bar);
		_openMenuBrowseBar.setScaleType(ScaleType.FIT_CENTER);
		LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
		_openMenuBrowseBar.setLayoutParams(params);

		_closeMenuBrowseBar = new ImageView(_controller);
		_closeMenuBrowseBar.setImageResource(AppResources.DrawableResources.afdpreader_reflow_close_browser_bar);
		_closeMenuBrowseBar.setScaleType(ScaleType.FIT_CENTER);
		params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
		_closeMenuBrowseBar.setLayoutParams(params);
		// Starts hidden so only the open icon shows; the click handler depends on exactly one icon
		// being visible.
		_closeMenuBrowseBar.setVisibility(View.INVISIBLE);

		_menuBarButton = new FrameLayout(_controller);
		params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.NO_GRAVITY);
		// Left inset of 20 px, which onAnimationEnd in both slide methods reapplies so it survives
		// the margin changes.
		params.setMargins(20, 0, 0, 0);
		_menuBarButton.setLayoutParams(params);
		_menuBarButton.addView(_openMenuBrowseBar);
		_menuBarButton.addView(_closeMenuBrowseBar);
		_menuBarButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// isShown is true only while the open icon and all its ancestors are visible, so a
				// visible open icon means the bar is closed and this click opens it.
				if(_openMenuBrowseBar.isShown())
				{
					showBrowserBar(DisplayStateType.REMOVED);
				}
				else
				{
					hideBrowserBar(DisplayStateType.ADDING);
				}
			}
		});
		// Added to the reader view but kept out of layout until enableButton(true).
		_menuBarButton.setVisibility(View.GONE);
		_readerView.addView(_menuBarButton);
	}

	/**
	 * Hide the Menu bar redirection Button
	 */
	public void hideBrowserBar(DisplayStateType stateType) {
		
		// Only ADDING hides the reader UI; any other state type slides the button without touching
		// the bars.
		if(stateType == DisplayStateType.ADDING)
		{
			_readerBarManager.setReaderUIVisibility(false);
		}
		if(_menuBarButton != null)
		{
			// Moves the drawn button up by the bar height from where it sits. From an open top
			// margin of, say, 120 px it ends at the top edge, which matches the margin of 0 set in
			// onAnimationEnd.
			translateAnimation = new TranslateAnimation(
					0, 0,
					0, -_readerBarManager.getMenuBarHeight());
			translateAnimation.setDuration(100);
			translateAnimation.setFillEnabled(true);
			_menuBarButton.startAnimation(translateAnimation);
			
			// Attaches the end listener to the animation that was just started, so the layout
			// change and icon swap happen once the slide finishes.
			_menuBarButton.getAnimation().setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// A TranslateAnimation moves only what is drawn, so the final position is
					// committed through the margins; otherwise the button would jump back to its
					// old place when the animation ends.
					FrameLayout.LayoutParams prms = (FrameLayout.LayoutParams) _menuBarButton.getLayoutParams();
					prms.setMargins(20, 0, 0, 0);
					_menuBarButton.setLayoutParams(prms);

					_closeMenuBrowseBar.setVisibility(View.INVISIBLE);
					_openMenuBrowseBar.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * Show the Menu bar redirection Button
	 */
	public void showBrowserBar(DisplayStateType stateType) 
	{
		if(_menuBarButton != null)
		{
			// Shows the reader bars and disables the reflow layout panel before sliding; stateType
			// is not read in this method.
			_readerBarManager.setReaderUIVisibility(true);
			_reflowManager.setLayoutPanelEnabled(false);
			
			translateAnimation = new TranslateAnimation(
					0, 0,
					0, _readerBarManager.getMenuBarHeight());
			translateAnimation.setDuration(100);
			translateAnimation.setFillEnabled(true);
			_menuBarButton.startAnimation(translateAnimation);

			_menuBarButton.getAnimation().setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					FrameLayout.LayoutParams prms = (FrameLayout.LayoutParams) _menuBarButton.getLayoutParams();
					// The top margin equals the bar height so the button sits just below the open
					// bar; a 120 px bar gives margins (20, 120, 0, 0).
					prms.setMargins(20, _readerBarManager.getMenuBarHeight(), 0, 0);
					_menuBarButton.setLayoutParams(prms);

					_openMenuBrowseBar.setVisibility(View.INVISIBLE);
					_closeMenuBrowseBar.setVisibility(View.VISIBLE);
				}
			});
		}
	}
	
	/**
	 * Enables or Disables the button
	 * @param value
	 */
	public void enableButton(boolean value)
	{
		// Uses GONE rather than INVISIBLE so the hidden button takes no space in the reader view.
		if(value)
		{
			_menuBarButton.setVisibility(View.VISIBLE);						
		}
		else
		{
			_menuBarButton.setVisibility(View.GONE);
		}
	}
}
