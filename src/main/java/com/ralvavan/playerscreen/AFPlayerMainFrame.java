package com.ralvavan.playerscreen;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.FrameLayout;

import com.ralvavan.comics.ComicInfo;
import com.ralvavan.playerscreen.pagesview.AFViewerPages;
import com.ralvavan.playerscreen.screenview.AFPlayerView;
import com.ralvavan.playerscreen.screenview.information.AFPlayerInformation;
import com.ralvavan.utils.players.PlayerSettings;

/**
 * 
 * Holds multiple views such as the {@link AFPlayerView} for viewing the comic and the {@link AFViewerPages}
 * for the Pages Key Mode.
 *
 */
public class AFPlayerMainFrame extends FrameLayout implements View.OnClickListener, AFViewerPages.OnPageSelectionListener, 
    AFPlayerView.ViewerPageListener, PlayerSettings.OnPlayerSettingsListener
{
    private ComicInfo comic;
	private String comicId;
	private AFPlayerView playerView;
	private AFViewerPages pagesView;
	private AFPlayerInformation informationView;
	private Context context;
	private boolean inPagesMode;      // In Pages Key Mode or not

	public AFPlayerMainFrame(Context context)
	{
		super(context);
		this.context = context;
		inPagesMode = false;
		setupViews();
	}
	
	private void setupViews()
	{
		playerView = new AFPlayerView(context);
		playerView.setOnViewerPageListener(this);
		
		pagesView = new AFViewerPages(context);
		pagesView.setOnPageSelectionListener(this);
		
		informationView = new AFPlayerInformation(context);
		informationView.setOnClickListener(this);
		
		addView(playerView);
		addView(informationView);
	}
		
	/**
	 * Set the {@link ComicInfo} that the player will read.
	 * @param comic Comic that the player will read.
	 * @param directory
	 */
	public void setComic(ComicInfo comic, String directory, String pageId, String sceneId)
	{
		this.comic = comic;
		this.comicId = directory;

		pagesView.setComic(this.comic, comicId);
		playerView.setComic(this.comic, comicId, pageId, sceneId);
		playerView.refreshPage();
	}

	/* Return the coordinate according to the X axis relative to the origin of the scaled page. */
	public float getXInFreeNavigation()
	{
		return playerView.getXInFreeNavigation();
	}
	
	/* Return the coordinate according to the Y axis relative to the origin of the scaled page. */
	public float getYInFreeNavigation()
	{
		return playerView.getYInFreeNavigation();
	}
	
	/* Return the zoom level in free navigation. */
	public float getZoomInFreeNavigation()
	{
		return playerView.getZoomInFreeNavigation();
	}

	public String getCurrentPageID()
	{
		return playerView.getCurrentPageID();
	}
	
	public String getCurrentSceneID()
	{
		return playerView.getCurrentSceneID();
	}
	
	public String getCurrentComicTitle()
	{
		return (comic != null) ? comic.getTitle() : null;
	}
	
	public PlayerState.NavigationMode getPlayerState()
	{
		// Free navigation takes precedence over pages mode, which takes precedence over guided
		// navigation.
		PlayerState.NavigationMode state = PlayerState.NavigationMode.GuidedNavigation;

		if (this.isInPagesMode())
		{
			state = PlayerState.NavigationMode.Pages;
		}

		if (playerView.isFreeNavigation())
		{
			state = PlayerState.NavigationMode.FreeNavigation;
		}
		
		return state;
	}
	
	public void recycle()
	{
		PlayerUtils.logMemoryUsage(getClass());
		playerView.recycle();
		pagesView.clearPages();
		System.gc();
		PlayerUtils.logMemoryUsage(getClass());
	}

	public boolean isInPagesMode()
	{
		return inPagesMode;
	}
	
	/**
	 * Return whether a comic is loaded and being viewed in the Player.
	 */
	public boolean isPlayerActive()
	{
		return playerView.isComicChanged();
	}
	
	@Override
	public Parcelable onSaveInstanceState()
	{
		// The superclass state is nested inside the bundle under "viewState", so
		// onRestoreInstanceState must unwrap it the same way before passing it up.
		Parcelable parcelable = super.onSaveInstanceState();
		
		Bundle bundle = new Bundle();
		bundle.putString("pageID", playerView.getCurrentPageID());
		bundle.putString("sceneID", playerView.getCurrentSceneID());
		bundle.putParcelable("viewState", parcelable);
		
		return bundle;
	}
	
	@Override
	public void onRestoreInstanceState(Parcelable state)
	{		
		// Expects the Bundle made by onSaveInstanceState; any other Parcelable type would fail the
		// cast.
		Bundle bundle = (Bundle)state;
		String pageID = bundle.getString("pageID");
		String sceneID = bundle.getString("sceneID");
				
		playerView.setPositionInComic(pageID, sceneID);

		super.onRestoreInstanceState(bundle.getParcelable("viewState"));
	}

	public void showPages(String pageId)
	{
		if (!this.isInPagesMode())
		{
			// The player is suspended and memory reclaimed before the pages view is rebuilt, to
			// keep the two from holding bitmaps at the same time.
			playerView.suspendDisplay();
			System.gc();
			// Despite the name, this reloads pages that recycle() cleared, so setPosition has
			// pages to work on.
			hidePages();
			pagesView.setPosition(pageId);

			// Only the pages view stays attached while in pages mode; showPlayer re-adds the
			// player.
			removeView(informationView);
			removeView(playerView);
			addView(pagesView);
			
			inPagesMode = true;
		}
	}
	
    public void showPlayer()
    {
        if (this.isInPagesMode())
        {
        	System.gc();
            removeView(informationView);
            addView(playerView);
            // The pages view stays on top while it fades out over the player and is expected to
            // detach itself afterward. The information view is not re-added here.
            pagesView.bringToFront();
            pagesView.startFadeOut();
            inPagesMode = false;
        }
    }

    /**
     * Manage what to do when entering in paused mode
     */
    public void pausePlayer()
    {
        // Pausing frees the page's image, which the player view reads again when next drawn.
        playerView.beginComicLoad();
    }

	/* If pages have been deleted, reinstantiate them. */
	public void hidePages()
	{ 		
		if (pagesView.isPagesCleared())
		{ 	
			pagesView.reloadPages();
		}
	}
	
	@Override
	public void onPageSelected(String pageID, String sceneID)
	{
		playerView.setPositionInComic(pageID, sceneID);
		showPlayer();
	}

	@Override
	public void onPositionChanged(String pageID, String sceneID)
	{
		// A position change in the player switches to the pages mode for that page.
		showPages(pageID);
	}

    @Override
    public void onPlayerSettingsChanged(PlayerSettings playerSettings)
    {
        playerView.setDisplayMask(playerSettings.isDisplayMask());
        playerView.setTrackballActivate(playerSettings.isKeypadActivated());
        playerView.invalidate();
    }

    @Override
    public void onClick(View view)
    {
        if (view == informationView) 
        {
            informationView.bringToFront();
            informationView.hide();
        }
    }
}
