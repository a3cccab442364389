/*
 * Media layout element that shows a sequence of image files as an animation in an
 * AnimatedImageView that fills the element. onPreload gathers the file paths, either from a folder
 * sorted by name or from the description's list, and sets step size, direction, frame rate and
 * looping before initializing the view. Playback is then driven by media calls, generic actions
 * and gestures from AnimatedImageEventWell. A "start" or "812" action goes through an
 * ActionExecutor whose result can change duration and looping before a restart from frame 0, and
 * at each loop end the sending element, if it is a LayoutElement, gets a "notifyEndOfLoop" action.
 */
package com.ralvavan.dp.reader.layoutelements.animatedimage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvavan.dp.reader.layoutelements.ActionExecutor;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.layoutelements.LayoutElementMedia;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.actions.AveActionMediaGoTo;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LEAnimatedImageDescription;
import com.ralvavan.utils.widgets.AnimatedImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Layout element allowing to set an animated image in the document.
 * 
 */
public class LEAnimatedImage extends LayoutElementMedia<LEAnimatedImageDescription> implements AnimatedImageView.AnimationLoopListener {

    /**
     * AnimationImageView to manage the animation.
     */
    private AnimatedImageView imageView;
    
    /** Indicates if the resolution has already been set. */
    private boolean resolutionSet = false;
    
    /**
     * Gesture handler bound to this element and returned by getEventWellListener.
     */
    private AnimatedImageEventWell eventWellListener = new AnimatedImageEventWell(this);
    
    /**
     * Set by onGenAction for a "start" or "812" action; while null, loop-end notifications are
     * skipped.
     */
    private View actionSourceView;
    
    public LEAnimatedImage(Context context) {
        super(context);
        
        imageView = new AnimatedImageView(context);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        
        // Registering as loop listener is what makes the view call onAnimationLoopFinished.
        imageView.setLoopListener(this);

        addView(imageView);
    }
    
	@SuppressLint("NewApi")
	@Override
    public void onPreload() {
		
        try {
        	// A folder source takes priority; the list of file sources is used only when it is
        	// absent.
        	if (_layoutElementDescription.getFileSource() != null)
        	{
        		File dir = new File(_layoutElementDescription.getFileSource().getAbsoluteFilePath());
        		
        		String[] fileList = dir.list();

        	    // Name order becomes frame order, so "frame10.png" sorts before "frame2.png";
        	    // names need zero padding such as "frame02" to play in numeric order.
        	    Arrays.sort(fileList);

        	    // dir.list() gives bare names; the view decodes paths, so each is put in its folder.
        	    ArrayList<String> filePaths = new ArrayList<String>();
        	    for (String fileName : fileList) {
        	        filePaths.add(new File(dir, fileName).getAbsolutePath());
        	    }
        	    imageView.setFilePaths(filePaths);
        	}
        	// Use fileSources instead
        	else if (_layoutElementDescription.getFileSources() != null && !_layoutElementDescription.getFileSources().isEmpty())
            {
        		imageView.setFilePaths(_layoutElementDescription.getFilePaths());
            }

        	// These settings are applied even when neither source is set.
        	imageView.setScrollStepSize(_layoutElementDescription.getScrollStepSize());
            imageView.setDirection(_layoutElementDescription.getDirection(), _layoutElementDescription.getIndicatorStyle());
        	imageView.setAnimationFrameRate(_layoutElementDescription.getAnimationFrameRate());
            imageView.setLoop(_layoutElementDescription.isLoop());

            // initializeComponent runs after every setter, so it sees the paths and settings.
            imageView.initializeComponent();

            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        
        } catch (Exception e) {
            // An exception during setup is printed and preload returns normally.
            e.printStackTrace();
        }
    }
    
	@Override
    public void onLoad() {
		
    }

    /**
     * Starts the animation if auto-play is set and the view is visible.
     */
    @Override
    public void onStart()
	{
		// Also runs after each visibility change via setVisibility, so showing an auto-play
		// element starts it again.
		if ((_layoutElementDescription.isAutoPlay()) && (getVisibility() == View.VISIBLE))
		{
			imageView.start();
		}
	}
    
    @Override
    public void setVisibility(int visibility)
    {
        super.setVisibility(visibility);
        // Hiding the element does not stop the view here; onStart only ever starts it.
        onStart();
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        // Only the first size is given to the view as bitmap resolution; later size changes keep
        // it.
        if (imageView != null && !resolutionSet){
            imageView.setBitmapResolution(new Point(w, h));
            resolutionSet = true;
        }
    }
    
    /**
     * On pause, stop the animation.
     */
    @Override
    public void onPause()
	{
		imageView.stop();
	}

    @Override
    public void onUnload() {
    	
    	imageView.stop();
    	
        // Non-persistent elements rewind to the first frame when unloaded, so they start over when
        // seen again.
        if (!_layoutElementDescription.isPersistent()) {
        	imageView.selectFrame(0);
        }
        
    }

	/**
	 * On destroy LE
	 */
    @Override
    public void onDestroy()
	{
		imageView.freeMemory();
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public void pauseMedia(){
    	imageView.stop();
    	notifyPaused();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startMedia(){
    	// The frame is not reset here, unlike restartFromStart, so playback resumes from the
    	// current frame.
    	imageView.stop();
    	imageView.start();
    	notifyStarted();
    }
    
    public void restartFromStart() {
    	imageView.stop();
    	// Frame 0 is selected between stop and start so playback begins at the first frame.
    	imageView.selectFrame(0);
    	imageView.start();
    	notifyStarted();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void applyGoToAction(AveActionMediaGoTo action){
    	
    	// Rewinds before choosing play or stop, so both branches leave the animation at frame 0.
    	seekTo(0);
        if(action.isPlaying())
        {
            // Play Action
            setAllowedStart(true);
            startMedia();
        }
        else
        {
            // Stop Action
            setAllowedStart(false);
            pauseMedia();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void toggle(){
        imageView.togglePlayPause();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void seekTo(int msecInt){
    	// The argument goes straight to selectFrame, so it is used as a frame index: seekTo(0)
    	// selects the first frame.
    	imageView.selectFrame(msecInt);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop() {
        imageView.stop();
        // After a reset, auto-play elements keep running and the others stay stopped.
        if (_layoutElementDescription.isAutoPlay())
        	imageView.start();
        notifyReset();
    }

    /**
     * Plays one loop of the animation unless auto-play is set, then notifies the start.
     */
    public void playOneLoop()
    {
    	// With auto-play, only the start notification is sent; the view is not asked for a single
    	// loop.
    	if(!_layoutElementDescription.isAutoPlay())
    	{
            imageView.startOneLoop();    		
    	}    	
		notifyStarted();
    }
    
    @Override
	public LayoutElementGestureHandler<?> getEventWellListener()
	{
		return eventWellListener;
	}
    
    @Override
    protected void onRestoreLEState()
    {
    	super.onRestoreLEState();
        if (!_layoutElementDescription.isPersistent()) {
        	imageView.selectFrame(0);
        }
    }
    
    @Override
    public void performGenAction(final AveGenAction action)
    {
    	// "812" is handled exactly like "start". Each branch posts its work to _handler, so it
    	// runs later, outside the caller's frame.
    	if(action.getActionName().equals("start") || action.getActionName().equals("812"))
		{
    		Runnable runnable = new Runnable()
            {
                @Override
                public void run() {
                    ActionExecutor executor = new ActionExecutor(action);
                    executor.setListener(LEAnimatedImage.this);
                    executor.execute();
                }
            };

            _handler.post(runnable);

			
		}
		else if(action.getActionName().equals("stop"))
    	{
    		_handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					LEAnimatedImage.this.stop();
				}
			});
    	}
		else if (action.getActionName().equals("resetSelection"))
		{
			_handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// stop restarts auto-play elements, then seekTo selects frame 0.
					LEAnimatedImage.this.stop();
					LEAnimatedImage.this.seekTo(0);
				}
			});
		}
    	else
    	{
    		// Any other action name falls through to the base element.
    		super.performGenAction(action);
    	}
    }

    @Override
    public void onGenAction(View view, AveGenAction action)
    {
    	if(action.getActionName().equals("start") || action.getActionName().equals("812"))
		{
    		// Remembers the sender so the loop-end notification can be sent back to it.
    		actionSourceView = view;
			
		}
    	performGenAction(action);
    }
    
	@Override
	public void onActionResult(AveGenAction action, List<Map<String, String>> data) {
    	if(action.getActionName().equals("start") || action.getActionName().equals("812"))
		{
    		// Parameters come from the first result map only; with no data or missing keys the
    		// current duration and loop stay, and the animation restarts from frame 0 either way.
    		if (data != null && data.size() > 0)
    		{
	    		Map<String, String> paramsMap = data.get(0);
	    		if (paramsMap != null && paramsMap.size() > 0)
	    		{
	    			if (paramsMap.get("duration") != null)
	    			{
	    				// Duration is read in seconds and passed on in milliseconds; for example
	    				// "1.5" becomes 1500, and non-numeric text makes parseFloat throw.
	    				imageView.changeDuration((long) (Float.parseFloat(paramsMap.get("duration")) * 1000));
	    			}
	    			if(paramsMap.get("loop") != null)
	        		{
	        			imageView.setLoop(Constants.parseBoolean(paramsMap.get("loop")));
	        		}
	    		}
    		}
    		restartFromStart();
		}
	}
    
    /**
     * These gesture entry points delegate straight to the view, and the handler uses their answers
     * as its results.
     */
    public boolean onDownEvent(MotionEvent ev) {
        return imageView.onDown(ev);
    }
    
    public boolean onFlingEvent(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return imageView.onFling(e1, e2, velocityX, velocityY);
    }
    
    public boolean onScrollEvent(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return imageView.onScroll(e1, e2, distanceX, distanceY);
    }
    
    public boolean isAtFirstImage()
    {
    	return imageView.isAtFirstImage();
    }
    
    public boolean isAtLastImage()
    {
    	return imageView.isAtLastImage();
    }

	@Override
	public void onAnimationLoopFinished() {
		// Only a LayoutElement sender is notified; its description ID becomes the content id of a
		// new "notifyEndOfLoop" action run through performOnAveAction.
		if (actionSourceView instanceof LayoutElement) {
			LayoutElement le = (LayoutElement) actionSourceView;
			AveGenAction genAction = new AveGenAction("notifyEndOfLoop");
			genAction.setContentId(le.getLayoutElementDescription().getID());
			genAction.setActionXml("<notifyEndOfLoop />");
			performOnAveAction(genAction);
		}
	}
}
