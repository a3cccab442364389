package com.ralvavan.playeranime;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.os.Handler;
import android.util.Log;

import com.ralvavan.cinematic.model.Cinematic;
import com.ralvavan.cinematic.model.ComicConstants;
import com.ralvavan.cinematic.model.Comic;
import com.ralvavan.cinematic.model.Page2;
import com.ralvavan.cinematic.model.Page3;
import com.ralvavan.cinematic.model.PageGroup;
import com.ralvavan.cinematic.model.PageInfo;
import com.ralvavan.cinematic.model.SceneTransition;
import com.ralvavan.cinematic.model.Transition;
import com.ralvavan.playeranime.localization.LocalizedStrings;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * As a GLSurfaceView.Renderer, onSurfaceCreated, onSurfaceChanged and onDrawFrame are called on
 * the GL thread; waitFrame, wakeRenderer, runTransition and showLoading are synchronized on this
 * renderer, so they share one monitor.
 */
public class PageSceneRenderer implements GLSurfaceView.Renderer
{ 
	/**
	 * The chapterList entry at sceneIndex; its getScene(pageIndex) gives currentScene, and its
	 * getSceneCount() is the page count used to decide when to move on to the next entry.
	 */
	private PageInfo currentChapter;
	/**
	 * The page being played; its shots list, indexed by frameIndex, supplies the camera positions,
	 * durations and movement types used by prepareStep and runTransition.
	 */
	private Page3 currentScene;
	private Cinematic chapterList;
	/**
	 * sceneIndex selects the chapterList entry and is also turned into a string key ("" +
	 * sceneIndex) for bookData.getPages() and bookData.pageLayouts; pageIndex selects the page
	 * inside it and frameIndex the shot inside that page.
	 */
	private int sceneIndex = 0;
	private int pageIndex = 0;
	private int frameIndex = 0;
	private Context context;
	/**
	 * Set to true whenever the constructor or jumpToPage enqueues new tiles; while it stays true
	 * and no hold is armed, each frame calls showLoading, and only finishLoading clears it.
	 */
	public boolean sceneLoading;
	/**
	 * The frame clock: elapsedTime is the number of milliseconds between the two latest
	 * onDrawFrame calls, and every animation step divides it by a duration in milliseconds to get
	 * how far its progress moves.
	 */
	private long lastFrameTime = 0; 
	private long currentTime = System.currentTimeMillis();
	private float elapsedTime = 0;
	/**
	 * transitionSpeedZ is the zoom duration and transitionDurationA the move duration of the
	 * current shot or page transition, both in milliseconds; transitionDurationB is the duration
	 * of the incoming part of a two-part page transition.
	 */
	private float transitionSpeedZ = 0f;
	private float transitionDurationA = 0f;
	private float transitionDurationB= 0f;
	private String bookId;
	/**
	 * How long the current shot is held after its animation ends, in milliseconds before waitFrame
	 * divides it by the playback speed.
	 */
	private float sceneDuration = 0f;
	/**
	 * When true, the next runTransition call zeroes both progress counters, so the current shot
	 * jumps straight to its end position instead of animating.
	 */
	private boolean needsRedraw = false;
	/**
	 * start*, offset* and target* are shared by every animation routine (shot, page transition,
	 * settle, swipe, snap-back, bounce, zoom to page); each routine overwrites them when it
	 * begins, so only one animation may use them at a time.
	 */
	private float startX = 0f;
	private float startY = 0f;
	private float startZ = 0f;
	/**
	 * Camera position passed to gluLookAt; offsetZ is the distance from the eye to the page plane
	 * at z = 0 and offsetX/offsetY the pan.
	 */
	private float offsetX = 0f;
	private float offsetY = 0f;
	private float offsetZ = 0f;
	private float targetZ = 0f;
	private float targetX = 0f;
	private float targetY = 0f;
	/**
	 * Progress counters. Shot and page-transition steps count them down from 1 to 0, while swipe,
	 * bounce and overview zoom count them up; progressP carries the zoom part of a shot so it can
	 * run on its own timing.
	 */
	private float progressO = 1.0f;
	private float progressP = 1.0f;
	/**
	 * Set by finishLoading so that the next frame only redraws the current view, without advancing
	 * any animation or handling input.
	 */
	private boolean pendingReload = false;
	/**
	 * RGB colours in the range 0 to 1. glClearColor uses backgroundColor, which page transitions
	 * blend from fromColor toward toColor.
	 */
	private float[] fromColor = new float[3];
	private float[] backgroundColor = new float[3];
	private float[] toColor = new float[3];
	/**
	 * False means prepareStep has to compute the endpoints of the shot at frameIndex before
	 * runTransition may animate it; every change of frameIndex or page clears it.
	 */
	private boolean prepared = false;
	/**
	 * True from initTransition until stepTransition finishes, so initTransition runs only once per
	 * page change.
	 */
	private boolean inTransition = false;
	/**
	 * While true, guided mode plays the page-change transition (initTransition and stepTransition)
	 * instead of shots; advanceScene sets it and stepTransition clears it when done.
	 */
	private boolean atSceneStart = true;
	private boolean swiping = false;
	/**
	 * Slot 0 is the previous page, slot 1 the current page and slots 2 and 3 the next two pages; a
	 * slot is null when no such page exists or its tile reports itself not visible.
	 */
	private TileRenderer[] nearPages;
	/**
	 * Kept from onSurfaceCreated and used by the draw helpers and the texture calls, so every
	 * method that touches it has to run on the GL thread.
	 */
	private GL11 gl = null;
	/**
	 * Shared with the UI: input handlers set its request flags and fields, and this renderer reads
	 * and clears them once per frame.
	 */
	private AFAvePlayerControlLayout controls;
	private Transition transition = null;
	private Transition nextTransition = null;
	/**
	 * fadeAlpha is the alpha of the previous page and transitionAlpha that of the current page
	 * while drawCurrentPage draws a page transition; nextFadeAlpha counts the incoming part of a
	 * two-part transition down from 1 to 0.
	 */
	private float fadeAlpha = 1f;
	private float transitionAlpha = 1f;
	private float nextFadeAlpha;
	/**
	 * In overview mode, false makes the next frame call resetPageOffsets once; each guided frame
	 * clears it, so entering overview again resets the strip again.
	 */
	private boolean sceneReset = false;
	/**
	 * True while stepMoveToPage is animating the zoom into a double-tapped shot;
	 * computeTransitionTargets sets it and the final step clears it.
	 */
	private boolean zoomActive = false;
	// -1 = previous, 1 = next, 0 = none
	private int swipeDirection = 0;
	/**
	 * Set while a sequential page transition plays its parts, so drawCurrentPage skips the
	 * previous page.
	 */
	private boolean hidePages = false; 
	TextureLoader textureLoader;
	/**
	 * Set by advanceScene once it runs past the last chapter; guided playback then stops
	 * advancing, and previous-page navigation and movePrevious clear it.
	 */
	public boolean atChapterEnd=false;
	/**
	 * bounceActive and snapActive mark the manual-mode animations stepped each frame by stepBounce
	 * and stepSnapBack.
	 */
	private boolean bounceActive = false;
	private boolean snapActive = false;
	/**
	 * Alternates with every redraw request so that onDrawFrame calls itself again at most once per
	 * two frames.
	 */
	private boolean skipRedraw = true;
	/**
	 * True while stepSettle eases offsetX of the overview strip back to 0.
	 */
	private boolean settling = false;
	/**
	 * -1 means no zoom target; beginBounce and stepBounce touch the depth only when it holds
	 * another value.
	 */
	private float zoomTarget = -1f;
	/**
	 * offset is an extra translation applied to the drawn tiles on top of the camera (manual pan
	 * and zoom, the previous page during transitions, the overview's vertical shift);
	 * transitionOffset moves the incoming page during a page transition.
	 */
	private Vec3 offset;
	private Vec3 transitionOffset;
	/**
	 * A Handler created on the thread that constructs the renderer; this class itself posts
	 * through MainPlayerGL._myHandler instead.
	 */
	public Handler handler = new Handler();
	private Vec3 tempPoint;
	/**
	 * Start and distance of transitionOffset for the incoming page in a two-part transition;
	 * initTransition fills them from the next transition's name.
	 */
	private float prevSceneStartX, prevSceneStartY, prevSceneOffsetX, prevSceneOffsetY;
	/**
	 * Offset captured when a drag or fling starts or stops; drag positions are computed as these
	 * values minus the finger's movement, so they must be updated whenever offset is changed by
	 * other means.
	 */
	private float savedX, savedY, savedZ;
	/**
	 * Set when the user asks for the next shot during a page transition; the next stepTransition
	 * call takes its end branch, and the flag is cleared at the end of every stepTransition.
	 */
	private boolean skipTransition = false;
	PageGroup currentArticle;
	/**
	 * The group found under the "previous;current" id key; stepTransition casts it to
	 * SceneTransition and its type picks simultaneous or sequential playback of the two transition
	 * parts.
	 */
	private SceneTransition pendingTransition;
	private Comic bookData;
	/**
	 * Ids of the page before and the current page; joined as "previousId;currentId" they form the
	 * key used to look up groups in chapterList.
	 */
	private String previousSceneId = "";
	private String currentSceneId = "";
	/**
	 * Posted to the main thread once advanceScene runs past the last chapter; set through
	 * setOnFinished.
	 */
	private Runnable onFinished = null;

	/**
	 * Five whole-page tiles with slot 2 at sceneIndex and slots 0 to 4 covering sceneIndex-2 to
	 * sceneIndex+2; a slot is null when its page is out of range.
	 */
	private TileRenderer[] pageWindow;
	float clearAlpha = 1;
	/**
	 * While false, onDrawFrame runs its input handling, animation and drawing; when true, a frame
	 * only clears the screen, sets the camera and uploads textures.
	 */
	public boolean ready = false;
	
	/**
	 * Progress of the overview zoom into a shot, from 0 to 1 in steps of 0.03 per frame.
	 */
	public float transitionProgress = 0;
	/**
	 * Lets initTransition use the group stored under the previous page's id alone only once in the
	 * renderer's lifetime.
	 */
	boolean firstTransition  = true;


	/**
	 * Starts the texture thread, picks the start position from controls and enqueues every tile of
	 * both windows; the first frames then show the loading spinner until showLoading sees textures
	 * ready.
	 */
	public PageSceneRenderer(Context context2, Comic bookData, AFAvePlayerControlLayout avePlayerControlLayout,String uuid, String bookId) 
	{
		this.context = context2;
		this.controls = avePlayerControlLayout;
		this.bookData = bookData;
		this.chapterList = bookData.getCinematic(uuid);
		this.bookId = bookId;
		textureLoader = new TextureLoader();
		textureLoader.setPriority(4);
		textureLoader.start();
		
		// Any start other than the very first page is moved back by one page index; when that
		// gives a page for which getScene returns null, page 0 of the chapter is used and controls
		// is updated to match.
		nearPages = new TileRenderer[4];
		sceneIndex = controls.sceneIndex;
		pageIndex = controls.pageIndex;
		frameIndex = 0;
		if(sceneIndex != 0 || pageIndex != 0){
			pageIndex--;
		}

		currentChapter = chapterList.getScene(sceneIndex);
		// Skips forward past null or empty chapterList entries; there is no upper bound, so at
		// least one non-empty entry must follow.
		while(currentChapter == null || currentChapter.getSceneCount() == 0){
			sceneIndex++;
			currentChapter = chapterList.getScene(sceneIndex);
		}
		currentScene = currentChapter.getScene(pageIndex);
		if(currentScene==null){
			pageIndex=0;
			controls.pageIndex= pageIndex;
			currentScene = currentChapter.getScene(pageIndex);
		}
		if(currentScene != null){
			backgroundColor = currentScene.getBackgroundColor();
		}
		else {
			backgroundColor[0] = backgroundColor[1] = backgroundColor[2] = 0;
		}
		// All three colour fields now refer to the same array; later code replaces these
		// references rather than writing into the array, which keeps them from changing each
		// other.
		fromColor = toColor = backgroundColor;

		// The previous page is the page before in this chapter or, on a chapter's first page, the
		// last page of the chapter before; it is null only at the very first page.
		if((pageIndex-1) >= 0)
		{
			nearPages[0] = new TileRenderer(this.bookData, sceneIndex, pageIndex-1);
			textureLoader.enqueue(nearPages[0], false);
		}
		else 
		{
			if(sceneIndex-1 >= 0)
			{
				nearPages[0] = new TileRenderer(this.bookData, sceneIndex-1, (this.chapterList.getScene(sceneIndex-1)).getSceneCount()-1);
				textureLoader.enqueue(nearPages[0], false);
			}
			else 
			{
				nearPages[0] = null;
			}
		}
		nearPages[1] = new TileRenderer(this.bookData, sceneIndex, pageIndex);
		textureLoader.enqueue(nearPages[1], false);
		// The two pages after the current one are built speculatively and kept only when isVisible
		// reports true.
		nearPages[2] = new TileRenderer(this.bookData, sceneIndex, pageIndex+1);
		if(nearPages[2].isVisible()){
			textureLoader.enqueue(nearPages[2], false);
		}else {
			nearPages[2] = null;
		}
		nearPages[3] = new TileRenderer(this.bookData, sceneIndex, pageIndex+2);
		if(nearPages[3].isVisible())
		{
			textureLoader.enqueue(nearPages[3], false); 
		}else 
		{
			nearPages[3]=null;
		}

		offset = new Vec3(0,0,0);
		transitionOffset = new Vec3(0,0,0);


		// The two-argument TileRenderer form builds a whole-page tile for one chapterList entry,
		// used by the overview strip.
		pageWindow = new TileRenderer[5];
		pageWindow[2] = new TileRenderer(this.bookData, sceneIndex);
		textureLoader.enqueue(pageWindow[2], false); 
		if((sceneIndex-2) >= 0)
		{
			pageWindow[0] = new TileRenderer(this.bookData, sceneIndex-2);
			textureLoader.enqueue(pageWindow[0], false); 
		}
		else 
		{
			pageWindow[0] = null;
		}
		if((sceneIndex-1) >= 0)
		{
			pageWindow[1] = new TileRenderer(this.bookData, sceneIndex-1);
			textureLoader.enqueue(pageWindow[1], false); 
		}
		else 
		{
			pageWindow[1] = null;
		}
		// The forward slots are bounded by the size of bookData.getPages(), whereas moveNext and
		// shiftPagesForward use chapterList.getSceneCount().
		if((bookData.getPages().size()) > sceneIndex+1)
		{
			pageWindow[3] = new TileRenderer(this.bookData, sceneIndex+1);
			textureLoader.enqueue(pageWindow[3], false); 
		}
		else
		{
			pageWindow[3] = null;
		}
		if((bookData.getPages().size()) > sceneIndex+2)
		{
			pageWindow[4] = new TileRenderer(this.bookData, sceneIndex+2);
			textureLoader.enqueue(pageWindow[4], false); 
		}
		else
		{
			pageWindow[4] = null;
		}
		// Each frame now calls showLoading until finishLoading sees every near tile textured or
		// the spinner is cancelled.
		sceneLoading = true;
	}
	
	/**
	 * Moves playback to a chapter and page and rebuilds both tile windows around it; each old tile
	 * releases its texture before the slot is replaced, so the slots never lose track of a texture
	 * that is still held.
	 */
	public void jumpToPage(int chapter, int page){
		prepared = false;
		inTransition = false;
		atSceneStart = false;
		this.sceneIndex = chapter;
		this.pageIndex = page;
		// Here empty entries are skipped only while they are non-null; a null entry ends the loop
		// with currentChapter null.
		currentChapter = chapterList.getScene(sceneIndex);
		while(currentChapter != null && currentChapter.getSceneCount() == 0){
			sceneIndex++;
			currentChapter = chapterList.getScene(sceneIndex);
		}
		// When the requested page is missing, the NullPointerException from getBackgroundColor is
		// caught and playback falls back to page 0 of the chapter.
		try{
			currentScene = currentChapter.getScene(pageIndex);
			backgroundColor = currentScene.getBackgroundColor();
			fromColor = toColor = backgroundColor;
		}catch(NullPointerException e){
			if(currentScene == null){
				Log.e("reinit","currentScene = null");
				currentScene = currentChapter.getScene(0);
				pageIndex = 0;
				backgroundColor = currentScene.getBackgroundColor();
				fromColor = toColor = backgroundColor;
			}
			else{
				Log.e("reinit","currentScene != null");
				e.printStackTrace();
			}
		}

		// Unlike the constructor, the old previous and current tiles release their textures first,
		// because jumpToPage is called on a renderer that already holds them.
		if(nearPages[0] != null){
			nearPages[0].releaseTexture(textureLoader);
		}
		if((pageIndex-1) >= 0)
		{
			nearPages[0] = new TileRenderer(this.bookData, sceneIndex, pageIndex-1);
			textureLoader.enqueue(nearPages[0], false);
		}
		else 
		{
			if(sceneIndex-1 >= 0)
			{
				nearPages[0] = new TileRenderer(this.bookData, sceneIndex-1, (this.chapterList.getScene(sceneIndex-1)).getSceneCount()-1);
				textureLoader.enqueue(nearPages[0], false); 
			}
			else 
			{
				nearPages[0] = null;
			}
		}
		if(nearPages[1] != null){
			nearPages[1].releaseTexture(textureLoader);
		}
		nearPages[1] = new TileRenderer(this.bookData, sceneIndex, pageIndex);
		textureLoader.enqueue(nearPages[1], false);
		nearPages[2] = new TileRenderer(this.bookData, sceneIndex, pageIndex+1);
		if(nearPages[2].isVisible()){
			textureLoader.enqueue(nearPages[2], false);
		}else {
			nearPages[2] = null;
		}
		nearPages[3] = new TileRenderer(this.bookData, sceneIndex, pageIndex+2);
		if(nearPages[3].isVisible())
		{
			textureLoader.enqueue(nearPages[3], false); 
		}else 
		{
			nearPages[3]=null;
		}
		offset = new Vec3(0,0,0);
		transitionOffset = new Vec3(0,0,0);

		// All five strip tiles release their textures before a new array replaces the old one.
		for(int i = 0; i < pageWindow.length; i++){
			if(pageWindow[i] != null){
				pageWindow[i].releaseTexture(textureLoader);
			}
		}
		pageWindow = new TileRenderer[5];

		pageWindow[2] = new TileRenderer(this.bookData, sceneIndex);
		textureLoader.enqueue(pageWindow[2], false); 
		if((sceneIndex-1) >= 0)
		{
			pageWindow[1] = new TileRenderer(this.bookData, sceneIndex-1);
			textureLoader.enqueue(pageWindow[1], false); 
		}
		else 
		{
			pageWindow[1] = null;
		}
		if((bookData.getPages().size()) > sceneIndex+1)
		{
			pageWindow[3] = new TileRenderer(this.bookData, sceneIndex+1);
			textureLoader.enqueue(pageWindow[3], false); 
		}
		else
		{
			pageWindow[3] = null;
		}
		if((bookData.getPages().size()) > sceneIndex+2)
		{
			pageWindow[4] = new TileRenderer(this.bookData, sceneIndex+2);
			textureLoader.enqueue(pageWindow[4], false); 
		}
		else
		{
			pageWindow[4] = null;
		}

		if((sceneIndex-2) >= 0)
		{
			pageWindow[0] = new TileRenderer(this.bookData, sceneIndex-2);
			textureLoader.enqueue(pageWindow[0], false);
		}
		else 
		{
			pageWindow[0] = null;
		}
		// Raising sceneLoading again makes the next frames check texture readiness and show the
		// spinner while the new tiles load.
		sceneLoading = true;
	}

	// sets up the GL state
	@Override
	public void onSurfaceCreated(GL10 glUnused, EGLConfig config) 
	{
		// Blending by source alpha makes the fades work, since tiles are drawn with alpha values
		// below 1; with depth testing off, draw order alone decides which tile appears on top.
		gl = (GL11) glUnused;
		gl.glDisable(GL10.GL_DITHER);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT,GL10.GL_FASTEST);
		gl.glDisable(GL10.GL_DEPTH_TEST);    // no depth-test

		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL10.GL_BLEND);
		gl.glEnable(GL10.GL_TEXTURE_2D);			

	}

	/**
	 * Runs once per rendered frame on the GL thread. It measures frame time, performs any armed
	 * shot hold, uploads newly loaded textures, then either redraws after loading, runs guided
	 * mode (manual pan and zoom, navigation, shot and page animation) or runs overview mode
	 * (swipe, fling, double-tap zoom), and finally may call itself once more for a pending redraw.
	 */
	@Override
	public void onDrawFrame(GL10 glUnused) 
	{
		lastFrameTime = currentTime;
		currentTime = System.currentTimeMillis();
		elapsedTime = currentTime - lastFrameTime;
		// A hold armed by waitFrame on the previous frame runs here and blocks this GL thread for
		// the shot's duration or until wakeRenderer; the loading check runs only when no hold is
		// armed.
		if(animating){
			waitFrame();	
		}
		else if(sceneLoading){
			showLoading();
		}
		// glClear uses the clear colour set on the previous frame, since glClearColor is called
		// after it.
		glUnused.glTexEnvx( GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,GL10.GL_MODULATE);
		glUnused.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		glUnused.glClearColor(backgroundColor[0], backgroundColor[1], backgroundColor[2], clearAlpha);
		glUnused.glMatrixMode(GL10.GL_MODELVIEW);
		glUnused.glLoadIdentity();
		// The eye sits at (offsetX, offsetY, offsetZ) and looks straight down the Z axis at the
		// same x and y on the page plane, with +Y up.
		GLU.gluLookAt(glUnused, offsetX, offsetY, offsetZ, offsetX, offsetY, 0, 0, 1.0f, 0.0f);

		glUnused.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		glUnused.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		glUnused.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
		glUnused.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);

		// The list is copied and cleared under its own lock so the loader thread can keep adding
		// entries; decoding and upload then run outside the lock on this thread, where the GL
		// context is current.
		if(!textureLoader.readyPages.isEmpty()){
			ArrayList<TileRenderer> tiles;
			synchronized(textureLoader.readyPages){
				tiles = new ArrayList<TileRenderer>(textureLoader.readyPages);
				textureLoader.readyPages.clear();
			}
			for(int i = 0; i < tiles.size(); i++){
				textureLoader.decodeBitmap(tiles.get(i));
			}
			// Another frame is requested so the newly uploaded textures appear even when the
			// surface renders only on request.
			if(((MainPlayerGL) context)._GLSurfaceView != null){
				((MainPlayerGL) context)._GLSurfaceView.requestRender();
			}
		}

		if(!ready){
			// The first frame after finishLoading only draws, so input flags and animations wait
			// one frame.
			if(pendingReload ){
				drawScene();
				pendingReload  = false;
			}
			else{
				// Guided mode: one page at a time, animated shot by shot unless the reader is
				// panning and zooming by hand.
				if(!controls.overviewMode)
				{
					// Clearing this makes the next switch into overview reset the strip offsets
					// once.
					sceneReset = false;
					/*Réinitialisation de la bd au niveau de la scene précédemment séléctionée*/
					if(controls.sceneSelected)
					{
						// A page chosen in overview (stepMoveToPage sets sceneSelected) is rebuilt
						// here and the camera is placed on its first shot; each of the three calls
						// computes the same position again.
						this.jumpToPage(sceneIndex, pageIndex);
						this.offsetX=this.currentScene.getFirstShot().getPosition(this.currentScene.getBounds(),(Page2)this.bookData.getPages().get(""+sceneIndex)).getX();
						this.offsetY=this.currentScene.getFirstShot().getPosition(this.currentScene.getBounds(),(Page2)this.bookData.getPages().get(""+sceneIndex)).getY();
						this.offsetZ=this.currentScene.getFirstShot().getPosition(this.currentScene.getBounds(),(Page2)this.bookData.getPages().get(""+sceneIndex)).getZ();

						textureLoader.requestNearPages();
						prepared = false;
						needsRedraw = true;
						((MainPlayerGL) context).wakeLockScreen();
					}

					/*Test de la zone des scenes en mode manual*/
					if(controls.manualMode)
					{
						// A fling that was stopped by touch freezes its velocity and stores the
						// current offset, so the next drag starts from where the motion ended.
						if(controls.stopFling)
						{    
							controls.velocityY=0;
							controls.flingTimer=null;
							savedX = offset.getX();
							savedY = offset.getY();
							savedZ = offset.getZ();
							controls.stopFling=false;
							if (((MainPlayerGL) context)._GLSurfaceView != null) {
								((MainPlayerGL) context)._GLSurfaceView.requestRender();
							}
						}
						// Fling in manual mode: each frame the offset moves by velocity / 70 times
						// -0.8 times a hundredth of the combined depth, so the pan speed grows
						// with distance; with velocityY 700 and depth 100 that is -8 units.
						// Velocity loses 5% per frame, and leaving the page bounds keeps a tenth
						// of it and reverses it.
						if(controls.flingTimer!=null)	
						{
							if(bounceActive)
							{
								controls.flingTimer=null;
							}

							else
							{
								// Combined camera depth passed to the tile's scaled-size methods,
								// which give the allowed pan range at that depth.
								float zLimit = offset.getZ()+offsetZ;

								if (Math.abs(controls.velocityY)>0.03f*Math.abs(controls.velocityY))
								{   
									offset.setY(offset.getY()+(controls.velocityY/70f*(-.8f*((offsetZ+offset.getZ())/100f))));

									if (Math.abs(offset.getY()+offsetY+(nearPages[1].getHeight()/2f)) > nearPages[1].getScaledWidth(zLimit))
									{    
										controls.velocityY-= 0.9f*controls.velocityY;
										controls.velocityY= -controls.velocityY;  
									}
									controls.velocityY-=0.05f*controls.velocityY;
								}
								if (Math.abs(controls.velocityX)>0.03f*Math.abs(controls.velocityX))
								{   
									offset.setX(offset.getX()+(controls.velocityX/70f*(-.8f*((offsetZ+offset.getZ())/100f))));
									if (Math.abs(offset.getX()+offsetX+(nearPages[1].getWidth()/2f)) > nearPages[1].getScaledHeight(zLimit))
									{    
										controls.velocityX-= 0.9f*controls.velocityX;
										controls.velocityX= -controls.velocityX;  
									}
									controls.velocityX-=0.05f*controls.velocityX;
								}
								// When both velocities are small enough the fling stops and the
								// drag base is saved from the current offset.
								if ((Math.abs(controls.velocityY)<=0.03f*controls.velocityY)&&(Math.abs(controls.velocityX)<=0.03f*Math.abs(controls.velocityY)))
								{
									controls.velocityY =0;
									controls.velocityX =0;
									controls.flingTimer=null;
									savedX = offset.getX();
									savedY = offset.getY();

								}

								if (((MainPlayerGL) context)._GLSurfaceView != null)
								{
									((MainPlayerGL) context)._GLSurfaceView.requestRender();
								}
							}

						}

						/*drags*/
						/*drag scene in zoom mode*/
						if((controls.zoomScale!=1)&&(controls.paused))  
						{
							// Pinch zoom adds 20 times (zoomScale - 1) to the saved depth;
							// zoomScale 1.5 moves 10 units. The try block only logs an exception
							// from values that change during the read.
							try{
								offset.setZ(savedZ+10f*2*(controls.zoomScale-1));
							}catch(Exception e) {
								Log.e("zoom Event", " events modified due to multithread process");
								e.printStackTrace();
							}

							// The combined depth is pulled back when it passes -1 on one side or
							// the tile's negated scale on the other.
							if((offset.getZ()+offsetZ)>-1)
							{  
								offset.setZ(Math.abs(offsetZ)-1);
							}
							else if((offset.getZ()+offsetZ)<-nearPages[1].getScale()){
								offset.setZ(-nearPages[1].getScale()-offsetZ);	
							}
							if (((MainPlayerGL) context)._GLSurfaceView != null) {
								((MainPlayerGL) context)._GLSurfaceView.requestRender();
							}
						}
						/*drag scene in dragging mode*/
						else if((controls.currentEvent!= null)&&(controls.downEvent!=null)&& controls.paused)
						{ 
							// Drag pans the offset by the finger movement from the down event
							// times 0.8 times the combined depth over 200; at depth 100, a
							// 100-pixel drag moves 40 units. Both events may be cleared by the UI
							// thread meanwhile, so a NullPointerException is logged and the frame
							// goes on.
							try{
								offset.setY(savedY -(controls.currentEvent.getY()-controls.downEvent.getY())*(.8f*((offsetZ+offset.getZ())/200f)));
								offset.setX(savedX -(controls.currentEvent.getX()-controls.downEvent.getX())*(.8f*((offsetZ+offset.getZ())/200f)));
							}catch(NullPointerException e) {
								Log.e("scroll Event", " events modified due to multithread process");
								e.printStackTrace();
							}

							if (((MainPlayerGL) context)._GLSurfaceView != null) {
								((MainPlayerGL) context)._GLSurfaceView.requestRender();
							}
						}
						/*test si on a atteint une limite de recadrement en mode manuel pour pas que la scene sorte de l'écran*/
						if((controls.touchReleased)&&(controls.manualMode)){
							// On release, leaving the allowed range on either axis starts a bounce
							// back; the drag state on controls is then cleared so the same release
							// is not handled twice.
							if(offset!=null&&nearPages[1]!=null)
							{
								if(((offset.getX()+offsetX)>(-((nearPages[1].getWidth()/2f))+nearPages[1].getScaledHeight(offset.getZ()+offsetZ))) 
										||   ((offset.getX()+offsetX)<(-((nearPages[1].getWidth()/2f))-nearPages[1].getScaledHeight(offset.getZ()+offsetZ))))
								{
									beginBounce();
									if (((MainPlayerGL) context)._GLSurfaceView != null)
									{
										((MainPlayerGL) context)._GLSurfaceView.requestRender();
									}	
								}

								if(((offset.getY()+offsetY)>(-((nearPages[1].getHeight()/2f))+nearPages[1].getScaledWidth(offset.getZ()+offsetZ)))
										||   ((offset.getY()+offsetY)<(-((nearPages[1].getHeight()/2f))-nearPages[1].getScaledWidth(offset.getZ()+offsetZ))))
								{
									beginBounce();
									if (((MainPlayerGL) context)._GLSurfaceView != null) {
										((MainPlayerGL) context)._GLSurfaceView.requestRender();
									}	
								}

								controls.dragging=false;
								controls.currentEvent=null;
								controls.downEvent=null;
								controls.touchReleased=false;
							}
						}
						/*Icon zoom Click*/
						if (controls.zoomIconClicked){
							// The zoom icon, a double tap or a next or previous request ends
							// manual mode through an animated snap back to the guided view.
							beginSnapBack();
							controls.zoomIconClicked=false;
						}
						/*snap back*/
						else if ((controls.doubleTapEvent!=null)||(controls.nextRequested)||(controls.previousRequested))
						{
							beginSnapBack();
							controls.previousRequested=false;
							controls.nextRequested=false;
							controls.doubleTapEvent=null;
						}

						// Both manual animations advance one step per frame once started.
						if (snapActive) {
							stepSnapBack();
						}
						if (bounceActive){
							stepBounce();
						}
					}

					/*Init de la scene en mode porte*/
					else {
						// At a page start any pending drag or reset is dropped; otherwise a reset
						// zeroes the manual offset and its saved base and tells controls on the
						// main thread through the activity handler.
						if(atSceneStart){
							controls.currentEvent=null;controls.resetRequested=false;
						}
						else if(controls.resetRequested)
						{
							offset.setZ(0f);
							offset.setX(0f);
							offset.setY(0f);
							savedX = 0f;
							savedY = 0f;
							savedZ = 0f;
							controls.touchReleased=false;
							if(MainPlayerGL._myHandler != null)
							{
								MainPlayerGL._myHandler.post(new Runnable() {
									@Override
									public void run() {
										controls.onManualModeReset();
									}
								});
							}
							controls.resetRequested=false;
						}
					}

					


					/*Event previous click when not in dragging mode scene*/
					if ((controls.previousRequested)&&(!controls.manualMode))
					{
						// Previous in guided mode steps back one shot; from a page's first shot it
						// goes to the last shot of the page before, and from a chapter's first
						// page to the last page of the chapter before, shifting both tile windows
						// by one slot.
						needsRedraw=true;

						if(frameIndex==0)
						{
							if(pageIndex ==0)
							{
								if(sceneIndex != 0){
									sceneIndex --;
									controls.sceneIndex = sceneIndex;
									// Provisional page index for building the tiles; it is
									// computed again once empty entries have been skipped.
									pageIndex = this.chapterList.getScene(sceneIndex).getSceneCount()-1;

									// The tile farthest ahead is dropped and its texture released,
									// the others move up one slot and slot 0 gets the page before
									// the new current page; enqueue ignores a null tile.
									if(nearPages[3] != null) nearPages[3].releaseTexture(textureLoader);
									nearPages[3] = nearPages[2];
									nearPages[2] = nearPages[1];
									nearPages[1] = nearPages[0];

									if( (pageIndex-1) >= 0 )
									{
										nearPages[0] = new TileRenderer(this.bookData, sceneIndex, pageIndex-1);
									}
									else 
									{
										if( (sceneIndex-1) >= 0 )
										{
											nearPages[0] = new TileRenderer(this.bookData, sceneIndex-1, (this.chapterList.getScene(sceneIndex-1)).getSceneCount()-1);
										}
									}

									textureLoader.enqueue(nearPages[0], false);

									//shift window

									if(pageWindow[4] != null){
										pageWindow[4].releaseTexture(textureLoader);
									}
									pageWindow[4] = pageWindow[3];
									pageWindow[3] = pageWindow[2];
									pageWindow[2] = pageWindow[1];
									pageWindow[1] = pageWindow[0];
									if( (sceneIndex-2) >= 0 )
									{
										pageWindow[0] = new TileRenderer(this.bookData, sceneIndex-2);
										textureLoader.enqueue(pageWindow[0], false);
									}
									else{
										pageWindow[0] = null;
									}


									currentChapter = this.chapterList.getScene(sceneIndex);
									// Skips forward past empty entries, which may move sceneIndex
									// back toward where it came from.
									while(currentChapter.getSceneCount() == 0){
										sceneIndex++;
										currentChapter = this.chapterList.getScene(sceneIndex);
									}
									pageIndex = this.chapterList.getScene(sceneIndex).getSceneCount()-1;
									currentScene = currentChapter.getScene(pageIndex);
									frameIndex = currentScene.getShotCount()-1;
									controls.pageIndex= pageIndex;
									prepared = false;
								}
								// At the very first page nothing moves, and only the manual offset
								// is cleared.
								offset  = new Vec3(0,0,0);
							}
							else{
								// Within a chapter only the near tiles shift; the overview strip
								// stays on the same chapter.
								pageIndex--;
								currentScene = currentChapter.getScene(pageIndex);
								frameIndex = currentScene.getShotCount()-1;

								if(nearPages[3] != null) nearPages[3].releaseTexture(textureLoader);
								nearPages[3] = nearPages[2];
								nearPages[2] = nearPages[1];
								nearPages[1] = nearPages[0];
								if((pageIndex-1) >= 0)
								{
									nearPages[0] = new TileRenderer(this.bookData, sceneIndex, pageIndex-1);
								}
								else {
									if((sceneIndex-1) >= 0)
									{
										nearPages[0] = new TileRenderer(this.bookData, sceneIndex-1, (this.chapterList.getScene(sceneIndex-1)).getSceneCount()-1);
									}
								}

								textureLoader.enqueue(nearPages[0], false);

								controls.pageIndex= pageIndex;
								prepared = false;
							}
						}
						else {frameIndex--;prepared = false;}

						controls.previousRequested=false;
						atChapterEnd = false;
						if (((MainPlayerGL) context)._GLSurfaceView != null) {
							((MainPlayerGL) context)._GLSurfaceView.requestRender();
						}
						// Requests one immediate extra pass of onDrawFrame at the end of this
						// frame so the new shot shows without waiting.
						controls.redrawRequested=true;
					}

					else{
						if(controls.manualMode)
						{
							controls.previousRequested=false;
						}
					}


					// Next in guided mode skips to the following shot and restarts the frame clock
					// so its animation starts from zero; during a page transition it instead makes
					// stepTransition jump to the end. Manual mode drops the request.
					if(controls.nextRequested&&!atChapterEnd&&!controls.manualMode)
					{
						if (!atSceneStart) {
							controls.nextRequested=false;
							frameIndex++;
							currentTime = System.currentTimeMillis();
							elapsedTime = 0f;
							prepared = false;
						}
						else {
							skipTransition = true;
							controls.nextRequested=false;
						}
					}
					else
					{	if(controls.manualMode){
						controls.nextRequested=false;	
					}
					}


					// A go-to-page request rebuilds both windows at the page in controls and
					// starts from its first shot.
					if(controls.goToPageRequested)//event aller à la page
					{

						jumpToPage(controls.sceneIndex, controls.pageIndex);
						frameIndex = 0;
						prepared = false;

						controls.goToPageRequested=false;
					}

					// Shot playback: prepareStep computes the endpoints of the shot at frameIndex
					// (or calls advanceScene once no shots remain), then runTransition moves the
					// camera; at a page start the page transition runs instead.
					if(!atChapterEnd&&!controls.manualMode&&!controls.sceneSelected){

						if(!atSceneStart){
							if(!prepared){ 
								prepareStep();
							}
							if(frameIndex < currentScene.getShotCount() && !atSceneStart&& !atChapterEnd){

								runTransition();
							}
						}



						if(atSceneStart&&!atChapterEnd)
						{
							if(!inTransition)
							{
								initTransition();
							}

							stepTransition();

						}
					}
					// Cleared every guided frame, so a page chosen in overview is repositioned
					// only once.
					controls.sceneSelected=false;
					drawCurrentPage();
				}
				else {
					// Overview mode: several whole pages side by side; leaving prepared false
					// makes guided mode compute its shot again when it resumes.
					prepared = false;
					/*previoustime*/
					if(controls.previousRequested && controls.flingTimer==null){
						// Previous and next swipe only when no fling is running and a neighbour
						// exists; the request is dropped in every case.
						controls.previousRequested=false;
						if(sceneIndex != 0)
							swipeToPrevious();

					}
					else if(controls.previousRequested&&controls.flingTimer!=null)
					{    
						controls.previousRequested=false;
					}

					/*nexttime*/
					if(controls.nextRequested &&controls.flingTimer==null){
						controls.nextRequested=false;
						if(sceneIndex != this.chapterList.getSceneCount()-1)
							swipeToNext();
					}
					else if(controls.nextRequested&&controls.flingTimer!=null){
						controls.nextRequested=false;
					}


					// evenement aller à la page
					if (controls.goToPageRequested &&controls.flingTimer==null){
						// Go to page in overview rebuilds both windows and requests every missing
						// texture; atSceneStart makes guided playback open with a page transition
						// when overview ends.
						frameIndex = 0;
						jumpToPage(controls.sceneIndex,controls.pageIndex);
						textureLoader.requestNearPages();
						textureLoader.requestWindowPages();
						prepared = false;
						this.atSceneStart = true;
						controls.goToPageRequested=false;
					}
					else if(controls.goToPageRequested &&controls.flingTimer!=null)
					{    
						controls.goToPageRequested=false;
					}

					/* Double Tap to go to the selected page on the view */

					if((controls.doubleTapEvent!=null  && controls.flingTimer==null)){
						// Double-tap hit test across the strip. Page widths in pixels are width
						// ratio times screen height; with screen height 1000, ratio 0.7 and screen
						// width 1200, the current page is 700 wide starting at 250, so a tap at x
						// = 600 hits it with normX (600 - 250) / 700 = 0.5. Neighbours sit past a
						// gap of 7% of the two pages' mean width, the same spacing drawPageStack
						// uses.
						if(controls.flingTimer==null && !swiping)
						{
							if(chapterList.getScene(sceneIndex) != null)
							{
								// Tap height as a fraction of the screen height, so findShotAt
								// receives page-relative coordinates on both axes.
								float normY = controls.doubleTapEvent.getY()*1.0f / ComicConstants.screenHeight;
								int pageWidth = (int)(chapterList.getScene(sceneIndex).getWidthRatio()*ComicConstants.screenHeight); 
								int prevWidth = -1;
								int nextWidth = -1;
								boolean shouldGo = false;
								float normX =  0.5f;
								if(sceneIndex > 0){
									if(chapterList.getScene(sceneIndex-1) != null){
										prevWidth = (int)(chapterList.getScene(sceneIndex-1).getWidthRatio()*ComicConstants.screenHeight);
									}	
								}
								if(sceneIndex < chapterList.getSceneCount() -1){
									if(chapterList.getScene(sceneIndex+1) != null){
										nextWidth = (int)(chapterList.getScene(sceneIndex+1).getWidthRatio()*ComicConstants.screenHeight);
									}
								}

								int pageLeft = (ComicConstants.screenWidth - pageWidth ) / 2;
								if(Math.abs(controls.doubleTapEvent.getX() - ComicConstants.screenWidth /2) <  pageWidth / 2){
									shouldGo = true;
									normX = (controls.doubleTapEvent.getX() - pageLeft) * 1.0f / pageWidth;
								}
								else if(sceneIndex > 0 && controls.doubleTapEvent.getX() - ComicConstants.screenWidth / 2 < - pageWidth / 2 - 0.07f*(pageWidth + prevWidth)/2f
										&& chapterList.getScene(sceneIndex-1) != null)
								{  
									// A tap left of the current page and past the gap targets the
									// page before; pageLeft becomes that page's left edge, so
									// normX is again relative to the tapped page.
									shouldGo = true;
									swipeDirection = -1;
									pageLeft = (int)(ComicConstants.screenWidth/2f -  pageWidth / 2 - 0.07f*(pageWidth + prevWidth)/2f - prevWidth);
									normX = (controls.doubleTapEvent.getX() - pageLeft) *1.0f / (prevWidth*1.0f);
								}
								else if (sceneIndex < chapterList.getSceneCount() - 1 && controls.doubleTapEvent.getX() - ComicConstants.screenWidth / 2 > (prevWidth + nextWidth) * 0.07f / 2 + pageWidth / 2
										&& chapterList.getScene(sceneIndex+1) != null)
								{
									// The same for the page after, with its left edge just past
									// the gap on the right.
									shouldGo = true;
									swipeDirection = 1;
									pageLeft = (int)(ComicConstants.screenWidth/2f +  pageWidth / 2 + 0.07f*(pageWidth + nextWidth)/2f);
									normX = (controls.doubleTapEvent.getX() - pageLeft) *1.0f / (nextWidth*1.0f);
								}

								if(shouldGo){

									// findShotAt returns {page, shot}; a page of -1 means no shot
									// was hit, and then the indices fall back to 0 and no zoom
									// starts, while a shot of -1 falls back to the page's first
									// shot.
									int[] results = chapterList.getScene(sceneIndex + swipeDirection).findShotAt(normX, normY );
									pageIndex = results[0];

									frameIndex =  results[1];
									if(pageIndex == -1){
										pageIndex = 0;
										frameIndex = 0;
									}
									else {
										if(frameIndex == -1){
											frameIndex = 0;
										}
										// Starts the zoom: the first call computes targets through
										// computeTransitionTargets, and later frames continue it
										// because zoomActive stays true.
										stepMoveToPage();
									}
									controls.pageIndex = pageIndex;
									controls.doubleTapEvent = null;
								}

							}
						}
					}
					else if(controls.doubleTapEvent!=null && controls.flingTimer!=null){
						controls.doubleTapEvent=null;
					}



					// Entering overview centres the strip and sets the overview camera depth once.
					if(!sceneReset){
						resetPageOffsets();
					}

					if(swiping){
						stepSwipe();
					}
					if(settling){
						stepSettle();
					}

					// stepSettle divides startX by its absolute value, so a settle started at 0
					// gives NaN; this guard puts the strip back at 0.
					if(Float.isNaN(offsetX)){
						offsetX = 0;
					}

					/*icon zoom Click*/
					if (controls.stopFling)
					{        
						// A touch that stops the fling keeps the current strip position as the
						// drag base.
						controls.velocityY=0;
						controls.flingTimer=null;
						savedX = offsetX;
						controls.stopFling=false;
					}
					if(controls.flingTimer!=null)	
					{
						controls.currentEvent=null;
						controls.touchReleased=false;
						// Flinging past half a page beyond the first or last chapter stops the
						// fling and settles back on the end page.
						if((controls.velocityX<0 && offsetX>pageWindow[2].getWidth()/2f && sceneIndex == (this.chapterList.getSceneCount() -1)) ||
								(controls.velocityX>0 && offsetX<-pageWindow[2].getWidth()/2f && sceneIndex == 0) )
						{

							controls.velocityX = 0;  
							offsetX = 0;
							controls.flingTimer=null;
							controls.sceneIndex = sceneIndex;
							controls.pageIndex = pageIndex = 0;
							startSettle();
						}
						else {
							// Above 30 units of velocity the strip pans by velocity / 70 times a
							// two-hundredth of the depth each frame; slower flings settle instead.
							if (Math.abs(controls.velocityX)>30)
							{

								offsetX-=(controls.velocityX/70f)*((offsetZ+offset.getZ())/200f);
							}
							else
							{
								stepSettle();
							}

							// The distance between page centres is half of each width plus 7% of
							// each; widths 100 and 80 give 50 + 40 + 7 + 5.6, cast to 102. Passing
							// it moves the window one chapter on, keeping the remainder as the new
							// offset so the motion continues smoothly.
							if(pageWindow[3] != null && offsetX > (int)(pageWindow[2].getWidth() / 2f + pageWindow[3].getWidth() / 2f + (7f*pageWindow[2].getWidth()/100f + 7f*pageWindow[3].getWidth()/100f)))
							{
								offsetX %= (int)(pageWindow[2].getWidth() / 2f + pageWindow[3].getWidth() / 2f + (7f*pageWindow[2].getWidth()/100f + 7f*pageWindow[3].getWidth()/100f));
								moveNext();
								if(sceneIndex >= this.chapterList.getSceneCount()){
									sceneIndex =  this.chapterList.getSceneCount()-1;
								}
								pageIndex = 0;
								controls.redrawRequested = true;
								controls.velocityX = 0;  
								controls.flingTimer=null;
							}
							else if(pageWindow[1] != null && offsetX < -(int)(pageWindow[2].getWidth() / 2f + pageWindow[1].getWidth() / 2f + (7f*pageWindow[2].getWidth()/100f + 7f*pageWindow[1].getWidth()/100f)))
							{
								// Java's % keeps the dividend's sign, so -110 % 102 is -8, and the
								// negation turns it into 8 after moving to the previous chapter.
								offsetX = -(offsetX %  (int)(pageWindow[2].getWidth() / 2f + pageWindow[1].getWidth() / 2f +  (7f*pageWindow[2].getWidth()/100f + 7f*pageWindow[1].getWidth()/100f) ));
								movePrevious();
								if(sceneIndex < 0){
									sceneIndex = 0;
								}
								pageIndex =0;
								controls.redrawRequested = true;
								controls.velocityX = 0;  
								controls.flingTimer=null;
							}
							if (((MainPlayerGL) context)._GLSurfaceView != null) {
								((MainPlayerGL) context)._GLSurfaceView.requestRender();
							}
						}
					}

					//Tracking My Finger On Screen

					if(controls.currentEvent!=null && controls.downEvent!=null ){

						// Finger tracking moves the strip by the drag distance times 0.8 times the
						// depth over 200.
						offsetX = savedX -(controls.currentEvent.getX()-controls.downEvent.getX())*(.8f*((offsetZ/200f)));     
					}

					if(controls.touchReleased){
						// On release, a drag beyond a quarter of the current page width swipes to
						// that neighbour when one exists; anything shorter settles back to centre.
						if (offsetX > pageWindow[2].getWidth()/4f && sceneIndex != this.chapterList.getSceneCount() -1){
							swipeToNext();
						}
						else if (offsetX < -pageWindow[2].getWidth()/4f&&sceneIndex!=0){
							swipeToPrevious();	
						}
						else {
							startSettle();
						} 
						controls.currentEvent=null;
						controls.velocityX=0;
						controls.flingTimer=null;
						controls.touchReleased=false;
					}	


					// zoom page
					if(zoomActive || controls.zoomToPageRequested){
						// Continues the double-tap zoom, or starts one when controls requests it.
						stepMoveToPage();
					}
					

					// Draw 
					drawPageStack();
				}
				// A pending redraw re-runs onDrawFrame at once on this thread; skipRedraw
				// alternates, so at most one nested call happens, and the nested call measures
				// almost no elapsed time.
				if(controls.redrawRequested && skipRedraw){
					controls.redrawRequested = false;
					skipRedraw = false;
					onDrawFrame(glUnused);
				}else{
					skipRedraw = true;
				}
			}
		}
	}

	/**
	 * Draws without advancing anything, choosing the strip or the single-page view from the
	 * current mode.
	 */
	private void drawScene(){
		if(controls.overviewMode)
		{
			drawPageStack();
		}
		else{
			drawCurrentPage();
		}
	}
	/**
	 * Draws up to five whole pages along X, spaced centre to centre by half of each width plus 7%
	 * of each; every glTranslatef is undone right after its draw, so the model-view matrix returns
	 * to the camera state. A tile whose draw returns false is enqueued again to load its texture.
	 */
	private void drawPageStack(){

		if(pageWindow[1] != null && sceneIndex-1 >=  0 ){
			int gap = (int)(pageWindow[2].getWidth() / 2f + pageWindow[1].getWidth() / 2f + (7f*pageWindow[2].getWidth()/100f + 7f*pageWindow[1].getWidth()/100f));
			gl.glTranslatef(-gap, 0f, 0f);
			if(pageWindow[0] != null && sceneIndex-2 >=  0){
				int closeGap  = (int)(pageWindow[1].getWidth() / 2f + pageWindow[0].getWidth() / 2f + (7f*pageWindow[1].getWidth()/100f + 7f*pageWindow[0].getWidth()/100f));
				gl.glTranslatef(-closeGap, 0f, 0f);

				if(!pageWindow[0].draw(gl, 1f)){
					textureLoader.enqueue(pageWindow[0], false);
				}
				gl.glTranslatef(closeGap, 0f, 0f);
			}
			if(!pageWindow[1].draw(gl, 1f)){
				textureLoader.enqueue(pageWindow[1], false);
			}
			gl.glTranslatef(gap, 0f, 0f);
		}
		
		// Only the centre page is shifted vertically by offset.y.
		gl.glTranslatef(0f ,offset.getY(), 0f);
		if(!pageWindow[2].draw(gl, 1f)){
			textureLoader.enqueue(pageWindow[2], false);
		}
		gl.glTranslatef(0f, -offset.getY(), 0f);

		if(pageWindow[3] != null && sceneIndex+1 <  this.chapterList.getSceneCount() )
		{
			int gap = (int)(pageWindow[2].getWidth() / 2f + pageWindow[3].getWidth() / 2f + (7f*pageWindow[2].getWidth()/100f + 7f*pageWindow[3].getWidth()/100f));
			
			gl.glTranslatef(gap, 0f, 0f);
			if(pageWindow[4] != null && sceneIndex+2 <  this.chapterList.getSceneCount()){
				int closeGap = (int)(pageWindow[3].getWidth() / 2f + pageWindow[4].getWidth() / 2f + (7f * pageWindow[3].getWidth() / 100f + 7f*pageWindow[4].getWidth()/100f));

				gl.glTranslatef(closeGap, 0f, 0f);
				if(!pageWindow[4].draw(gl, 1f)){
					textureLoader.enqueue(pageWindow[4], false);
				}
				gl.glTranslatef(-closeGap, 0f, 0f);

			}
			if(!pageWindow[3].draw(gl, 1f)){
				textureLoader.enqueue(pageWindow[3], false);
			}
			gl.glTranslatef(-gap, 0f, 0f);
		}
		
	}
	/**
	 * Draws the current page and, during a page transition, the previous page: the previous tile
	 * moves by offset with fadeAlpha, the current one by transitionOffset with transitionAlpha;
	 * manual mode draws the current tile shifted by the negated offset.
	 */
	private void drawCurrentPage(){


		if( atSceneStart && controls.manualMode==false)
		{
			// The previous page is skipped at the very first page and while a sequential
			// transition hides it.
			if( (pageIndex != 0 || sceneIndex != 0) &&  !hidePages && nearPages[0] != null)
			{

				gl.glTranslatef(offset.getX(), offset.getY(), offset.getZ());

				if(nearPages[0].isVisible()){
					if(!nearPages[0].draw(gl, fadeAlpha)){
						textureLoader.enqueue(nearPages[0], false);
					}	

				}
				gl.glTranslatef(-offset.getX(), -offset.getY(), -offset.getZ());
			}

			gl.glTranslatef(transitionOffset.getX(), transitionOffset.getY(), transitionOffset.getZ());

			// initTransition leaves slot 1 null when the last chapter is reached, so the
			// NullPointerException is caught and the current page is simply not drawn;
			// transitionAlpha is stored and restored around the draw.
			try
			{
				float clearclearAlphapha = transitionAlpha;
				if(nearPages[1].isVisible())
				{
					if(!nearPages[1].draw(gl, transitionAlpha)){
						textureLoader.enqueue(nearPages[1], false);
					} 
				}

				transitionAlpha = clearclearAlphapha;
			}catch(NullPointerException e){
			}

			gl.glTranslatef(-transitionOffset.getX(), -transitionOffset.getY(), -transitionOffset.getZ());
		}else{
			if(controls.manualMode){
				if(nearPages[1] != null && offset!=null)
				{
					// Manual mode moves the page opposite to the offset, so panning right shows
					// content further right.
					gl.glTranslatef(-offset.getX(), -offset.getY(), -offset.getZ());
					if(nearPages[1].isVisible()){
						if(!nearPages[1].draw(gl, 1f)){textureLoader.enqueue(nearPages[1], false);}
					}

					gl.glTranslatef(offset.getX(), offset.getY(), offset.getZ());
				}
				else {
					Log.e("drawManuel","sceneRends[1] || translate =null");
				}
			}
			else{
				if(nearPages[1] != null){
					try
					{
						if(nearPages[1].isVisible()){
							if(!nearPages[1].draw(gl, 1f)){
								textureLoader.enqueue(nearPages[1], false);
							}
						}else{
							// A current tile that reports itself not visible hands over to the
							// page's article instead.
							showSceneArticle();
						}
					}catch(NullPointerException e){
					}
				}else {
					// Without a current tile the frame asks for another pass in the hope it
					// appears.
					controls.redrawRequested = true;
				}
			}
		}
	}

	/**
	 * Takes the current manual offset as the start of the snap-back; progressO runs from 1 down to
	 * 0 in steps of 0.1, about ten frames.
	 */
	private void beginSnapBack() {

		fadeAlpha  = 1f;
		snapActive = true;
		targetX = offset.getX();
		targetY = offset.getY();
		targetZ = offset.getZ();
		progressO = 1.0f;
	}
	/**
	 * Eases the manual offset from its captured value toward zero; fadeAlpha follows the progress.
	 * When done it clears the offset and manual mode and either resumes playback (zoom icon) or
	 * tells controls on the main thread.
	 */
	private void stepSnapBack(){
		if(!snapActive){
			beginSnapBack();
		}
		if(progressO > 0){
			offset.setX(Easing2.easeSmooth(progressO, 0, targetX, 1f));
			offset.setY(Easing2.easeSmooth(progressO, 0, targetY, 1f));
			offset.setZ(Easing2.easeSmooth(progressO, 0, targetZ, 1f));
			progressO -= 0.1f;
			fadeAlpha = progressO;
		}
		else{
			// Exact zeros at the end avoid any rounding left over by the easing.
			offset.setZ(0f);
			offset.setX(0f);
			offset.setY(0f);
			fadeAlpha = 1f;
			snapActive = false;
			controls.manualMode = false;
			if(controls.zoomIconClicked)
			{
				controls.paused = false;
				((MainPlayerGL) context).wakeLockScreen();
			}
			else
			{
				if(MainPlayerGL._myHandler != null){
					MainPlayerGL._myHandler.post(new Runnable() {
						@Override
						public void run() {
							controls.onSnapBackFinished();
						}
					});
				}
			}
		}
		if (((MainPlayerGL) context)._GLSurfaceView != null) {
			((MainPlayerGL) context)._GLSurfaceView.requestRender();
		}
	}

	/**
	 * Captures the offset as the bounce start and stops the fling; progressO runs from 0 up to 1
	 * in steps of 0.1. The depth joins the bounce only when zoomTarget holds a value.
	 */
	private void beginBounce() {
		bounceActive = true;

		targetX = offset.getX();
		targetY = offset.getY();
		if(zoomTarget!=-1){
			targetZ = -nearPages[1].getScale() - offsetZ;
			startZ = offset.getZ();
		}
		progressO = 0f;
		controls.flingTimer=null;
	}
	/**
	 * Per frame, each axis that is outside its range eases from the captured start toward the
	 * nearer limit; the x range is -width/2 plus or minus getScaledHeight at the current depth,
	 * and the y range is -height/2 plus or minus getScaledWidth.
	 */
	private void stepBounce(){
		if(!bounceActive){
			beginBounce();
		}
		if(progressO < 1.0f){
			if((offset.getX()+offsetX)>(-((nearPages[1].getWidth()/2f))+nearPages[1].getScaledHeight(offset.getZ()+offsetZ))){
				offset.setX(Easing2.easeBounce(progressO, targetX, -((nearPages[1].getWidth()/2f))+nearPages[1].getScaledHeight(offset.getZ()+offsetZ)-offsetX-targetX, 1f));
			}
			else if((offset.getX()+offsetX)<(-((nearPages[1].getWidth()/2f))-nearPages[1].getScaledHeight(offset.getZ()+offsetZ))){
				offset.setX(Easing2.easeBounce(progressO, targetX, -((nearPages[1].getWidth()/2f))-nearPages[1].getScaledHeight(offset.getZ()+offsetZ)-offsetX-targetX, 1f));
			}

			if((offset.getY()+offsetY)>(-((nearPages[1].getHeight()/2f))+nearPages[1].getScaledWidth(offset.getZ()+offsetZ))){
				offset.setY(Easing2.easeBounce(progressO, targetY, -((nearPages[1].getHeight()/2f))+nearPages[1].getScaledWidth(offset.getZ()+offsetZ)-offsetY-targetY, 1f));
			}
			else if((offset.getY()+offsetY)<(-((nearPages[1].getHeight()/2f))-nearPages[1].getScaledWidth(offset.getZ()+offsetZ))){
				offset.setY(Easing2.easeBounce(progressO, targetY, -((nearPages[1].getHeight()/2f))-nearPages[1].getScaledWidth(offset.getZ()+offsetZ)-offsetY-targetY, 1f));
			}

			// The progress moves on before the depth step, so the depth uses the next frame's
			// progress.
			progressO  += 0.1f;
			if(zoomTarget!=-1){
				offset.setZ(Easing2.easeBounce(progressO, targetZ, startZ, 1f));	
			}
		}
		else{
			// With a zoom target, ending the bounce also places the camera on the page's first
			// shot and sets the offset to centre the tile at its full scale.
			bounceActive = false;
			if(zoomTarget != -1){
				frameIndex =  0; 
				tempPoint = currentScene.getFirstShot().getPosition(currentScene.getBounds(), (Page2)bookData.getPages().get(""+sceneIndex));
				offsetX = startX = tempPoint.getX();
				offsetY = startY = tempPoint.getY();
				offsetZ = startZ = tempPoint.getZ();

				offset.setZ(-nearPages[1].getScale()-offsetZ);
				offset.setX(-(nearPages[1].getWidth()/2f)-offsetX);
				offset.setY(-(nearPages[1].getHeight()/2f)-offsetY);
				controls.redrawRequested = true;
				zoomTarget = -1; 
			}
		}
		if (((MainPlayerGL) context)._GLSurfaceView != null) {
			((MainPlayerGL) context)._GLSurfaceView.requestRender();
		}
	}

	// called when the surface changes size
	@Override
	public void onSurfaceChanged(GL10 glUnused, int width, int height) 
	{
		// Sets a perspective frustum: the aspect is width over height (1080 x 1920 gives 0.5625)
		// and the near and far planes sit at 1 and 1500, so camera depth must stay in that range
		// to show the page.
		glUnused.glViewport(0, 0, width, height);        	

		float ratio = (float) width / height;
		glUnused.glMatrixMode(GL10.GL_PROJECTION);
		glUnused.glLoadIdentity(); 
		glUnused.glFrustumf(-ratio, ratio, -1f, 1f, 1f, 1500f);
	}
	/**
	 * Prepares the overview zoom into a shot: the shot position from getShotPosition is scaled by
	 * 0.1 with Y flipped, and the depth target is taken relative to the current depth.
	 */
	private void computeTransitionTargets(){
		transitionProgress = 0;
		offsetX = offsetY =0f; 
		float speed = 0.1f;
		float[] translate =  new float[] {0f,0f,0f};
		if(swipeDirection == 1){
			translate = chapterList.getScene(sceneIndex + 1).getShotPosition(pageIndex, frameIndex);
			targetX = translate[0]*speed;
			targetY = -translate[1]*speed;
			targetZ  = translate[2]*speed - offsetZ;
			float width = (chapterList.getScene(sceneIndex).width + chapterList.getScene(sceneIndex+1).width) *speed;
			// For the next page the target moves right by half the two scaled widths plus 7%;
			// widths 1000 and 800 give 180 and add (180 + 12.6) / 2 = 96.3, matching the strip
			// spacing.
			targetX = (width  + 0.07f * width) / 2 + targetX;
		}
		else if(swipeDirection == -1){
			translate = chapterList.getScene(sceneIndex-1).getShotPosition(pageIndex, frameIndex);
			targetX = translate[0]*speed;
			targetY = -translate[1]*speed;
			targetZ = translate[2]*speed - offsetZ;
			float width = (chapterList.getScene(sceneIndex).width + chapterList.getScene(sceneIndex-1).width) *speed;
			// For the page before, the same distance is taken away.
			targetX -= (width  + 0.07f * width) / 2 ;
			
		}else{
			
			translate = chapterList.getScene(sceneIndex).getShotPosition(pageIndex, frameIndex);
			targetX = translate[0]*speed;
			targetY = -translate[1]*speed;
			targetZ = translate[2]*speed - offsetZ;
		}
		
		// startZ keeps the overview depth, to which stepMoveToPage adds the eased depth target.
		startZ = offsetZ;
		zoomActive = true;
		controls.zoomToPageRequested = false;
	}
	
	/**
	 * Eases the camera toward the targets from computeTransitionTargets in steps of 0.03, about 34
	 * frames. At the end it leaves overview, moves sceneIndex onto the tapped page, starts
	 * playback and sets sceneSelected so the next guided frame rebuilds the tiles at that page;
	 * controls is told on the main thread.
	 */
	private void stepMoveToPage(){

		if(!zoomActive){
			computeTransitionTargets();
		}
		if(transitionProgress < 1){
			transitionProgress  += 0.03f;
			
			offsetX = Easing2.easeZoom(transitionProgress, 0, targetX, 1);
			offsetY = Easing2.easeZoom(transitionProgress, 0, targetY, 1);
			offsetZ = startZ + Easing2.easeZoom(transitionProgress, 0, targetZ, 1);
			
		}else{

			// Exact values at the end avoid overshoot from the last step past 1.
			transitionProgress = 1f; 
			zoomActive=false;
			offsetX = targetX;
			offsetY = targetY;
			offsetZ = targetZ;
			controls.overviewMode=false;
			

			controls.sceneSelected=true;
			// swipeDirection is reset after use, so a later tap on the centre page targets the
			// current chapter.
			sceneIndex  += swipeDirection;

			swipeDirection = 0;
			textureLoader.requestNearPages();
			prepared = false;

			needsRedraw = true;
			controls.paused = false;
			((MainPlayerGL) context).wakeLockScreen();
			if(MainPlayerGL._myHandler != null)
			{
				MainPlayerGL._myHandler.post(new Runnable() 
				{
					@Override
					public void run() 
					{
						controls.onZoomToPageFinished();
					}
				});
			} 
		}
		if (((MainPlayerGL) context)._GLSurfaceView != null) {
			((MainPlayerGL) context)._GLSurfaceView.requestRender();
		}

	}
	/**
	 * Centres the strip and picks the overview camera depth from the page's layout size: 5% of the
	 * width when the page is relatively wider than the screen, otherwise 8% of the height. A 1000
	 * x 1500 page (ratio 0.667) on a 0.5625 screen gets depth 50.
	 */
	private void resetPageOffsets(){
		// sceneIndex may have run past the end while moving forward, so it is clamped before the
		// layout lookup.
		if(sceneIndex > this.chapterList.getSceneCount() -1){
			sceneIndex =  this.chapterList.getSceneCount() - 1;
		}
		float coverPageW = 1f * this.bookData.pageLayouts.get(""+sceneIndex).getSize().getWidth();
		float coverPageH = 1f * this.bookData.pageLayouts.get(""+sceneIndex).getSize().getHeight();

		offsetX =offsetY =0f; 
		offset.setY(0);
		offset.setX(0);
		offset.setZ(0);
		offsetZ  = (ComicConstants.screenRatio < (coverPageW / coverPageH)) ? 0.05f * coverPageW  : coverPageH  *0.08f;
		sceneReset = true;
		swiping  = false;
		settling = false;

		// Any strip tile without its current texture is queued again.
		textureLoader.requestWindowPages();
		if (((MainPlayerGL) context)._GLSurfaceView != null) {
			((MainPlayerGL) context)._GLSurfaceView.requestRender();
		}
	}

	/**
	 * Shifts the strip one chapter forward after advanceScene has already increased sceneIndex,
	 * releasing the texture of the slot that drops off; slot 4 gets a new tile only while
	 * sceneIndex + 2 is in range.
	 */
	public void shiftPagesForward(){

		if(pageWindow[0] != null){
			pageWindow[0].releaseTexture(textureLoader);
		}
		
		pageWindow[0] = pageWindow[1];
		pageWindow[1] = pageWindow[2];
		pageWindow[2] = pageWindow[3];
		pageWindow[3] = pageWindow[4];

		if((sceneIndex+2) < this.chapterList.getSceneCount() ){
			pageWindow[4] = new TileRenderer(this.bookData, sceneIndex+2);
			textureLoader.enqueue(pageWindow[4], false);
		}
	}
	/**
	 * Starts easing the strip's horizontal offset back to 0 over about ten frames.
	 */
	public void startSettle(){
		targetX = 0;
		settling  = true;
		progressO = 1f;
		startX = offsetX; 
		if (((MainPlayerGL) context)._GLSurfaceView != null) {

			((MainPlayerGL) context)._GLSurfaceView.requestRender();
		}
	} 
	/**
	 * Eases the magnitude of startX and puts its sign back, so the easing always works on a
	 * positive range; a start of 0 gives NaN, which onDrawFrame resets.
	 */
	public void stepSettle(){
		progressO -= 0.1;
		if(progressO > 0){
			offsetX = (startX/ Math.abs(startX))  * Easing2.easeSmooth(progressO, 0, Math.abs(startX), 1);
		}else{
			progressO = 0;
			settling = false;
		}
		if (((MainPlayerGL) context)._GLSurfaceView != null) {

			((MainPlayerGL) context)._GLSurfaceView.requestRender();
		}
	}

	/**
	 * Starts a slide to the page before: targetX is the negative remaining distance, the centre
	 * spacing plus the current offset.
	 */
	public void swipeToPrevious(){
		swiping = true;
		progressO = 0f;
		targetX = -(pageWindow[2].getWidth()/2f + pageWindow[1].getWidth()/2f + 7f*pageWindow[2].getWidth()/100f +7f*pageWindow[1].getWidth()/100f  + offsetX);
		startX = offsetX;
		// A tiny negative start makes stepSwipe see startX < 0 and call movePrevious even when the
		// swipe begins centred.
		if(offsetX==0){
			startX = -0.0001f;
		}
		if (((MainPlayerGL) context)._GLSurfaceView != null) {
			((MainPlayerGL) context)._GLSurfaceView.requestRender();
		}
	}

	/**
	 * Starts a slide to the next page over the centre spacing minus the current offset; a start of
	 * 0 counts as forward in stepSwipe.
	 */
	public void swipeToNext(){
		swiping = true;
		progressO = 0f;
		targetX = pageWindow[2].getWidth()/2f + pageWindow[3].getWidth()/2f +  7f*pageWindow[2].getWidth()/100f 
				+7f*pageWindow[3].getWidth()/100f - offsetX;
		startX = offsetX;
		if (((MainPlayerGL) context)._GLSurfaceView != null) { 
		((MainPlayerGL) context)._GLSurfaceView.requestRender();
	}
	}
	/**
	 * Moves the strip by 0.1 of progress per frame; once progress reaches 1.1 (about eleven
	 * frames) it recentres and shifts the window one chapter, with the sign of startX deciding the
	 * direction.
	 */
	public void stepSwipe(){
		progressO += 0.1;

		if(targetX < 0){
			offsetX = startX - Easing2.easeSmooth(progressO, 0, Math.abs(targetX), 1);
		}else{
			offsetX = startX + Easing2.easeSmooth(progressO, 0, targetX, 1);
		}

		if(progressO >= 1.1f){
			controls.redrawRequested = true;
			swiping = false;
			progressO = 0f;
			offsetX  = 0f;
			offset.setY(0f);
			if(startX < 0){
				movePrevious();
			}else{
				moveNext();
			}

			targetX = 0f;
		}
		if (((MainPlayerGL) context)._GLSurfaceView != null)
		{
			((MainPlayerGL) context)._GLSurfaceView.requestRender();
		}
	}


	/**
	 * Steps the overview back one chapter to its first page and shot, shifting the strip window
	 * down and filling slot 0 two chapters back when that exists.
	 */
	public void movePrevious(){
		if(sceneIndex != 0){
			sceneIndex--;
			controls.sceneIndex = sceneIndex;
			controls.pageIndex = pageIndex;
			pageIndex = 0;
			frameIndex = 0;
			if(pageWindow[4] != null){
				pageWindow[4].releaseTexture(textureLoader);
			}
			pageWindow[4] = pageWindow[3];
			pageWindow[3] = pageWindow[2];
			pageWindow[2] = pageWindow[1];
			pageWindow[1] = pageWindow[0];
			int pDist = 2;
			if((sceneIndex - pDist) >= 0){
				pageWindow[0] = new TileRenderer(this.bookData, sceneIndex-pDist);
				textureLoader.enqueue(pageWindow[0], false); 
			}else {
				pageWindow[0] = null;
			}
			prepared=false;
			atChapterEnd=false;
		}
	}

	/**
	 * Steps the overview forward one chapter to its first page and shot; past the last chapter
	 * nothing changes.
	 */
	public void moveNext(){

		if(sceneIndex < this.chapterList.getSceneCount()-1 )
		{
			sceneIndex++;

			controls.sceneIndex = sceneIndex;
			pageIndex = 0;
			frameIndex = 0;
			controls.pageIndex = pageIndex;
			if(pageWindow[0] != null){
				pageWindow[0].releaseTexture(textureLoader);
			}
			pageWindow[0] = pageWindow[1];
			pageWindow[1] = pageWindow[2];
			pageWindow[2] = pageWindow[3];
			pageWindow[3] = pageWindow[4];
			int pDist  = 2;
			if((sceneIndex + pDist) < this.chapterList.getSceneCount()){
				pageWindow[4] = new TileRenderer(this.bookData, sceneIndex+pDist);
				textureLoader.enqueue(pageWindow[4], false);
			}else{
				pageWindow[4] = null;
			}
			prepared=false;
		}
	}

	/**
	 * Moves guided playback to the next page, or to the first non-empty page of the next chapter;
	 * past the last chapter it posts onFinished, keeps the last shot and sets atChapterEnd.
	 * Otherwise atSceneStart makes the next frame play the page transition.
	 */
	public void advanceScene( ){
		
		pageIndex++;
		frameIndex = 0;
		controls.redrawRequested = true;
		// All pages of this chapter are done, so playback moves on to the next chapter.
		if(pageIndex >= currentChapter.getSceneCount()  ){ // load next scene
			sceneIndex++;

			if(sceneIndex < this.chapterList.getSceneCount() && this.chapterList.getScene(sceneIndex) != null ){

				// Shift relevant pages forward in the buffer
				shiftPagesForward();

				// Start at beginning of new chapter
				controls.sceneIndex++;
				// Empty chapters are skipped; the strip has already shifted only once, for the
				// first new index.
				currentChapter = this.chapterList.getScene(sceneIndex);

				if(currentChapter == null){
					Log.e("", "PAGE NULL ! ");
				}

				while(currentChapter != null && currentChapter.getSceneCount() == 0){
					sceneIndex++;
					currentChapter = this.chapterList.getScene(sceneIndex);
				}
				pageIndex = 0;
			}
			else {
				Log.i("initScene","fin de la bd");
				// onFinished is posted to the main thread, where it runs after this frame.
				if(this.onFinished != null)	
				{
					// The finish callback runs on the main thread, not the GL thread.
					// A static MainPlayerGL.getMainThreadHandler would clash with Context's own;
					// the activity's handler runs on the main thread.
					MainPlayerGL._myHandler.post(onFinished);
				}

				// Stay on the last page
				this.sceneIndex = this.chapterList.getSceneCount()-1;
				// Indices stay on the last page and shot, so a previous request works from there.
				this.pageIndex = currentChapter.getSceneCount()-1;
				this.frameIndex = currentScene.getShotCount()-1;
				atChapterEnd = true;
				return;
			}
		}

		// Start at beginning of new page
		currentScene = currentChapter.getScene(pageIndex);

		// The page transition blends the background from the colour now shown to the new page's
		// colour.
		fromColor = backgroundColor;
		toColor = currentScene.getBackgroundColor();
		atSceneStart = true;
		controls.pageIndex = pageIndex;
		controls.sceneIndex = sceneIndex;
		// A page with an article also shows it on the main thread.
		if(currentScene.hasArticle())
		{
			showSceneArticle();
		}
	}
	/**
	 * Looks up the page group for the current page id and, when it exists, shows it from the main
	 * thread through the activity handler.
	 */
	private void showSceneArticle() {
		currentArticle = this.chapterList.findPageGroup((this.currentScene.getId()));
		if(currentArticle != null)	
		{
			MainPlayerGL._myHandler.post(new Runnable() 
			{
				@Override
				public void run() 
				{
					((MainPlayerGL)context).showArticle(currentArticle);
				}
			});
		}
	}
	/**
	 * Computes the endpoints of the shot at frameIndex: start* is where the camera ends and
	 * target* is the step from the previous shot, so start minus target is where the shot begins.
	 * Past the last shot it hands over to advanceScene.
	 */
	public void prepareStep(){
		// On-demand rendering means frames come only from requestRender, which every animation
		// step calls.
		if (((MainPlayerGL) context)._GLSurfaceView != null) {
			((MainPlayerGL) context)._GLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			((MainPlayerGL) context)._GLSurfaceView.requestRender();
		} 
		// Both progress counters restart at 1 and count down in runTransition.
		progressO = 1.0f;
		progressP = 1.0f;
		if(frameIndex < currentScene.getShotCount()){

			Vec3 fromPoint = null;
			if(frameIndex != 0){
				fromPoint = currentScene.shots.get(frameIndex - 1).
						getPosition(currentScene.getBounds(),  ((Page2)bookData.getPages().get(""+sceneIndex)));
			}
			tempPoint = (this.currentScene.shots.get(frameIndex).
					getPosition(currentScene.getBounds(), ((Page2)bookData.getPages().get(""+sceneIndex))));
			startX = tempPoint.getX();
			startY = tempPoint.getY();
			// The depth difference between the old camera depth and the new one is moved into
			// offset before offsetZ is replaced.
			offset.setZ(offsetZ - tempPoint.getZ());
			offsetZ = startZ = tempPoint.getZ();
			offsetX = startX;
			offsetY = startY;
			// Shot type 231 moves only, 232 zooms only, and 230, 234 and 235 do both (together,
			// zoom first, move first); other types keep the previous targets.
			sceneDuration = currentScene.shots.get(frameIndex).getDuration();
			if(this.currentScene.shots.get(frameIndex).getType() == 231) // Movement
			{
				transitionDurationA = currentScene.shots.get(frameIndex).getMoveDuration();
				targetX = tempPoint.getX() - fromPoint.getX();
				targetY = tempPoint.getY() - fromPoint.getY();
			}
			else if(this.currentScene.shots.get(frameIndex).getType() == 232) // Zoom
			{
				transitionSpeedZ= currentScene.shots.get(frameIndex).getZoomDuration();
				targetZ = tempPoint.getZ()-fromPoint.getZ();
			}
			else if(     this.currentScene.shots.get(frameIndex).getType() == 230
					||  this.currentScene.shots.get(frameIndex).getType() == 235
					||  this.currentScene.shots.get(frameIndex).getType() == 234) // Diagonal
			{
				transitionSpeedZ= currentScene.shots.get(frameIndex).getZoomDuration();
				transitionDurationA = currentScene.shots.get(frameIndex).getMoveDuration();
				targetZ = tempPoint.getZ()-fromPoint.getZ();
				targetX = tempPoint.getX() - fromPoint.getX();
				targetY = tempPoint.getY() - fromPoint.getY();
			}
			// Marked prepared, so the next frames animate instead of recomputing.
			prepared = true;
		}else {
			advanceScene();
		}

	}

	/**
	 * Advances the current shot by one frame. Each progress counter falls by elapsedTime /
	 * duration, so an 800 ms move at 16 ms frames falls by 0.02, about 50 frames. Interpolating
	 * from start with offset -target runs the camera between the previous shot (start - target)
	 * and this one (start). When done, the first waitFrame call only arms the hold, and frameIndex
	 * moves on at once.
	 */
	public synchronized void runTransition(){

		// A pending redraw makes the shot jump to its end this frame.
		if(needsRedraw){
			progressO  = 0f;
			progressP = 0f;
			needsRedraw = false;
		}

		// Becomes false when playback is paused at a shot's end, so no further frame is requested
		// and the loop stops until something else asks for one.
		boolean keepFrameLooping = true;
		switch(this.currentScene.shots.get(frameIndex).getType())
		{
		case 230: // diagonal

			// Move and zoom run at the same time, each clamped at 0 so neither passes its end.
			if(Math.max(progressO, progressP) > 0){
				progressO  -= (float)(elapsedTime*1/(double)transitionDurationA);
				progressP  -= (float)(elapsedTime*1/(double)transitionSpeedZ);
				if(progressO<0){
					progressO = 0f;
				}if(progressP<0){
					progressP = 0f;
				}

				int translateInterType = currentScene.shots.get(frameIndex).getMoveInterpolation();
				offsetX  = (Easing2.interpolate(translateInterType, progressO, startX,-targetX, 1f));
				offsetY  = (Easing2.interpolate(translateInterType, progressO, startY,-targetY, 1f));
				this.offsetZ  = Easing2.interpolate(this.currentScene.shots.get(frameIndex).getZoomInterpolation(), progressP, this.startZ, -targetZ, 1f);
			}else{
				// Exact end values prevent drift from the last eased step.
				offsetX = startX;
				offsetY = startY;
				offsetZ = startZ;
				// While paused, frameIndex stays put and the shot is repeated until playback
				// resumes.
				if(!controls.paused)waitFrame();
				if(!controls.paused){frameIndex++;  prepared = false;}
				else{keepFrameLooping = false;}
			}
			break;

		case 231://moving
			if(progressO  > 0){
				progressO  -= (float)(elapsedTime*1/(double)transitionDurationA);
				int translateInterType = currentScene.shots.get(frameIndex).getMoveInterpolation();
				offsetX = (Easing2.interpolate(translateInterType, progressO, startX,-targetX, 1f));
				offsetY = (Easing2.interpolate(translateInterType, progressO, startY,-targetY, 1f));
			}else{
				offsetX = startX;
				offsetY = startY;
				if(!controls.paused)waitFrame();
				if(!controls.paused){frameIndex++;  prepared = false;}
				else{keepFrameLooping = false;}
			}
			break;
		case 232://zooming

			if(progressP > 0){
				progressP -= (float)(elapsedTime * 1 /(double)transitionSpeedZ);
				this.offsetZ = Easing2.interpolate(this.currentScene.shots.get(frameIndex).getMoveInterpolation(), progressP , startZ, -targetZ, 1f);
			}else{
				this.offsetZ = startZ;
				if(!controls.paused)waitFrame();
				if(!controls.paused){frameIndex++; prepared = false;}
				else{keepFrameLooping = false;}
			}
			
			break;
		// A cut: no animation, straight to the hold and the next shot.
		case // transition with no animation
		233:
			if(!controls.paused)waitFrame();
			if(!controls.paused){frameIndex+=1;  prepared = false;}
			else{keepFrameLooping = false;}
			break;
		case //zOOm then moving
				234:

			if(progressP > 0){
				// Zoom first; the move starts only after progressP reaches 0.
				progressP -= (float)(elapsedTime * 1 /(double)transitionSpeedZ);
				this.offsetZ = Easing2.interpolate(this.currentScene.shots.get(frameIndex).getZoomInterpolation(), progressP , startZ, -targetZ, 1f);
			}
			else if( progressO  > 0){
				this.offsetZ = this.startZ;
				progressO  -= (float)(elapsedTime*1/(double)transitionDurationA);
				int travelInterType = this.currentScene.shots.get(frameIndex).getMoveInterpolation();
				this.offsetX  = (Easing2.interpolate(travelInterType, progressO, startX,-targetX, 1f));
				this.offsetY  = (Easing2.interpolate(travelInterType, progressO, startY,-targetY, 1f));
			}
			else{
				this.offsetX = startX;this.offsetY = startY;
				offsetZ = startZ;
				if(!controls.paused)waitFrame();
				if(!controls.paused){frameIndex+=1; prepared = false;}
				else{keepFrameLooping = false;}
			}
			break;
		case 235: //moving then zoom
			// Move first; the zoom starts only after progressO reaches 0.
			if(progressO  > 0){
				progressO  -= (float)(elapsedTime*1/(double)transitionDurationA);
				int translateInterType = currentScene.shots.get(frameIndex).getMoveInterpolation();
				offsetX  = (Easing2.interpolate(translateInterType, progressO, startX,-targetX, 1f));
				offsetY  = (Easing2.interpolate(translateInterType, progressO, startY,-targetY, 1f));
			}else if(progressP > 0){
				this.offsetX = startX;
				this.offsetY = startY;
				progressP -= (float)(elapsedTime * 1 /(double)transitionSpeedZ);
				this.offsetZ = Easing2.interpolate(this.currentScene.shots.get(frameIndex).getZoomInterpolation(), progressP , startZ, -targetZ, 1f);
			}else{
				this.offsetX = startX;this.offsetY = startY;
				offsetZ = startZ;
				if(!controls.paused)waitFrame();
				if(!controls.paused){  frameIndex+=1; prepared = false;}
				else{keepFrameLooping = false;}
			}
			break;
		// An unknown type leaves frameIndex unchanged, so the same shot is tried on every frame.
		default:
			Log.w("AnimShotTransition", "unknown transition type : "+ this.currentScene.shots.get(frameIndex).getType());

			break;
		}

		// Keeps playback running without a continuous render mode by requesting the next frame
		// itself.
		try{
			if(keepFrameLooping)
			{
				if (((MainPlayerGL) context)._GLSurfaceView != null)
				{	
					((MainPlayerGL) context)._GLSurfaceView.requestRender();
				}
			}
		}catch(Exception e){
			Log.e("AnimShotTransition", "player interuption : back to the library. error:"+e.toString());
		}

	}

	/**
	 * Set by the first waitFrame call and read by onDrawFrame at the start of each frame.
	 */
	private boolean animating = false;
	/**
	 * The first call only arms the pause; the next call blocks for the shot
	 * duration scaled by the playback speed, or until {@link #wakeRenderer()}.
	 * @return true if the renderer actually waited
	 */
	private synchronized boolean waitFrame()
	{
		if(!animating)
		{
			animating  = true;
			return false;
		}
		else
		{
			// controls.waiting tells the UI that the GL thread is blocked in a hold.
			controls.waiting = true;
			try {
				// Object.wait releases the renderer's monitor, so wakeRenderer can end the hold
				// early; 2000 ms at speed 2 waits 1000 ms. A timeout that is cast to 0 makes wait
				// block until notified.
				wait((long) (this.sceneDuration/AFAvePlayerControlLayout.playbackSpeed));
			} catch (InterruptedException e) {

				e.printStackTrace();
				controls.waiting = false;
				return false;
			}
			controls.waiting = false;
			// The frame clock restarts so the time spent waiting is not counted by the next
			// animation step.
			currentTime = System.currentTimeMillis();
			elapsedTime= 0;
			animating  = false;
			return true;	
		}
	}

	/**
	 * Ends a hold early: notify wakes the GL thread waiting in waitFrame on the same monitor.
	 */
	public synchronized void wakeRenderer(){
		notify();
	}



	/**
	 * Sets up the change from the page before to currentScene: it finds the transition objects,
	 * shifts nearPages forward, places the camera on the new page's first shot, and fills offset,
	 * transitionOffset, start*, target* and the alphas from the transition names.
	 */
	public void initTransition(){
		transitionOffset.setX(0); transitionOffset.setY(0); transitionOffset.setZ(0);
		offset.setX(0); offset.setY(0); offset.setZ(0);
		offsetX = offsetY =0f; offsetZ =0f;
		startX = 0f; startY = 0f; startZ =0f;progressO =1f;
		nextFadeAlpha = 1f;
		// The page before is the previous page in this chapter, the last page of the chapter
		// before, or at the very start the current page itself.
		if(pageIndex != 0){
			previousSceneId = currentChapter.getScene(pageIndex-1).getId();

		}
		else {
			if (sceneIndex != 0){
				previousSceneId = this.chapterList.getScene(sceneIndex - 1).getLastScene().getId();
			}
			else
			{
				previousSceneId = currentScene.getId();
			}
		}



		this.currentSceneId = currentScene.getId();

		// The group keyed by the previous id alone is used once, for the first transition onto a
		// chapter's first page.
		if(chapterList.getGroup(previousSceneId) != null && pageIndex == 0 && firstTransition == true){

			this.pendingTransition = chapterList.getGroup(previousSceneId);
			transition = this.chapterList.getAppearTransition(previousSceneId);
			this.firstTransition = false;


		}else{

			if(chapterList.getGroup(previousSceneId +";"+ currentSceneId) == null && pageIndex != currentChapter.getSceneCount()-1 )
			{
				pendingTransition = chapterList.getGroup(previousSceneId+";"+currentSceneId);
				transition = this.chapterList.getDisappearTransition(previousSceneId);

				nextTransition = chapterList.getAppearTransition(currentSceneId);

			}
			else if(chapterList.getGroup(previousSceneId + ";" + currentSceneId) == null && pageIndex == currentChapter.getSceneCount()-1)
			{
				// On the chapter's last page only the disappear transition is looked up.
				transition = this.chapterList.getDisappearTransition(previousSceneId);
			}

			else
			{//appear and disapear in the current scene, its always the same: disappear first, appear next
				this.pendingTransition = chapterList.getGroup(previousSceneId+";"+currentSceneId);
				transition = this.chapterList.getDisappearTransition(previousSceneId);
				nextTransition = this.chapterList.getAppearTransition(currentSceneId);
			}
		}

		// With no transition defined, a default Transition named after the previous id is used.
		if(transition == null){  
			transition = new  Transition(previousSceneId);
		}

		// The current tile becomes the previous one; slot 1 is refilled below depending on the
		// case, and a slot shared with slot 2 is copied, not rebuilt.
		if(nearPages[0]!=null){nearPages[0].releaseTexture(textureLoader);}
		nearPages[0] = nearPages[1];
		nearPages[1] = null;
		// The camera goes straight to the new page's shot at frameIndex.
		Vec3 translate = currentScene.shots.get(frameIndex).
				getPosition(currentScene.getBounds(), ((Page2)bookData.getPages().get(""+sceneIndex)));
		offsetX  = translate.getX();
		offsetY  = translate.getY();
		offsetZ  = translate.getZ();

		if(chapterList.getGroup(previousSceneId +";"+ currentSceneId) == null)
		{

			
			if(nearPages[1]!=null){nearPages[1].releaseTexture(textureLoader);}
			// At the first page of the book and the last page of the last chapter a fresh tile is
			// built instead of shifting.
			if( (sceneIndex == 0 && pageIndex == 0) || (sceneIndex == this.chapterList.getSceneCount()-1 && pageIndex == currentChapter.getSceneCount()-1) )
			{
				nearPages[1] = new TileRenderer(this.bookData, sceneIndex, pageIndex); 
				textureLoader.enqueue(nearPages[1], false);
			}
			else {
				nearPages[1] = nearPages[2];
				nearPages[2] = nearPages[3];
			}

			offset.setX(0);
			offset.setY(0);
			offset.setZ(0);
			transitionOffset.setX(0);
			transitionOffset.setY(0);
			transitionOffset.setZ(0);

			targetX = offset.getX();
			targetY = offset.getY(); 
			targetZ = offset.getZ();
		}
		else if( (pageIndex < currentChapter.getSceneCount())
				&& (pageIndex != 0))
		{
			if(nearPages[1]!=null){nearPages[1].releaseTexture(textureLoader);}
			
			nearPages[1] = nearPages[2];
			nearPages[2] = nearPages[3];
			// offset becomes the previous page's last shot minus this page's first shot;
			// drawCurrentPage moves the previous page by it.
			Vec3 previousBigPos = currentScene.getFirstShot().getPosition(currentScene.getBounds(), (((Page2)bookData.getPages().get(""+sceneIndex))));

			Vec3 nextBigPos =  (currentChapter.getScene(pageIndex-1).getLastShot()).getPosition(currentChapter.getScene(pageIndex-1).getBounds(), (((Page2)bookData.getPages().get(""+sceneIndex))));
			
			offset.setX(nextBigPos.getX() - previousBigPos.getX());
			offset.setY(nextBigPos.getY() - previousBigPos.getY());
			offset.setZ(nextBigPos.getZ() - previousBigPos.getZ());

		}

		else if(sceneIndex != 0 && pageIndex == 0)
		{
			if(nearPages[1]!=null){nearPages[1].releaseTexture(textureLoader);}
			nearPages[1] = nearPages[2];
			nearPages[2] = nearPages[3];
			Vec3 previousBigPos = currentScene.getFirstShot().getPosition(currentScene.getBounds(), (((Page2)bookData.getPages().get(""+sceneIndex))));
			
			// Across a chapter boundary the previous page comes from the chapter before,
			// positioned with that chapter's Page2.
			Vec3 nextBigPos = this.chapterList.getScene(sceneIndex - 1).getLastScene().getLastShot()
					.getPosition(this.chapterList.getScene(sceneIndex - 1).getLastScene().getBounds(), (((Page2)bookData.getPages().get(""+(sceneIndex-1)))));

			offset.setX(nextBigPos.getX() - previousBigPos.getX());
			offset.setY(nextBigPos.getY() - previousBigPos.getY());
			offset.setZ(nextBigPos.getZ() - previousBigPos.getZ());
		}
		else if( sceneIndex + 1 >= this.chapterList.getSceneCount())
		{
			// Past the last chapter only a warning is logged, and nearPages[1] stays null.
			Log.w("initTransition","err : fin de la bd");
		}
		else {
			if(nearPages[1]!=null){nearPages[1].releaseTexture(textureLoader);}
			nearPages[1] = nearPages[2];
			nearPages[2] = nearPages[3];
		}	

		// The outgoing transition's duration drives progressO in stepTransition.
		transitionDurationA = transition.getDuration();

		if(chapterList.getGroup(previousSceneId +";"+ currentSceneId) == null)
		{
			// Mode 0 slides the incoming page in: it eases from its place to one page width away,
			// either way by name; width 600 at scale 1.2 gives 720. Other names fade it in from
			// alpha 0.
			if( (transition != null && transition.getMode() == 0)) // If this is the beginning of the next scene
			{   
				startX  = offset.getX();
				startY = offset.getY();
				targetX = 0f;
				targetY = 0f;
				if(transition != null && transition.getName().equals("move_from_right"))
				{	

					targetX = (currentScene.getBounds().width() * (this.bookData.getPageFormat(currentChapter.getId()).getScale().x));
				}
				else if(transition != null && transition.getName().equals("move_from_left"))
				{
					targetX = -(currentScene.getBounds().width() *  (this.bookData.getPageFormat(currentChapter.getId()).getScale().x));
				}
				else if(transition != null && transition.getName().equals("move_from_top"))
				{

					targetY  = -(currentScene.getBounds().height() *  (this.bookData.getPageFormat(currentChapter.getId()).getScale().y));
				}
				else if(transition != null && transition.getName().equals("move_from_bottom"))
				{
					targetY  = (currentScene.getBounds().height() *  (this.bookData.getPageFormat(currentChapter.getId()).getScale().y));
				}
				else{ 
					transitionAlpha = 0f;
				}
			}
			else // If this is the end of the current scene
			{  
				// Other modes slide the outgoing page out, starting one page width away on the
				// named side.
				targetX = offset.getX();
				targetY = offset.getY();
				if(transition != null && transition.getName().equals("move_to_right"))
				{

					startX = (currentScene.getBounds().width() *  (this.bookData.getPageFormat(currentChapter.getId()).getScale().x));
				}
				else if(transition != null && transition.getName().equals("move_to_left"))
				{
					startX= -(currentScene.getBounds().width() *   (this.bookData.getPageFormat(currentChapter.getId()).getScale().x));
				}
				else if(transition != null && transition.getName().equals("move_to_top"))
				{
					startY = -(currentScene.getBounds().height() *  (this.bookData.getPageFormat(currentChapter.getId()).getScale().y));
				}
				else if(transition != null && transition.getName().equals("move_to_bottom"))
				{
					startY = (currentScene.getBounds().height() *  (this.bookData.getPageFormat(currentChapter.getId()).getScale().y));
				}
				else{
					fadeAlpha = 1f;
				}
			}
		}

		else {
			/*transition next & prev between scenes, 0.5 seconds by default*/
			transitionDurationB  = 500;


			// transitionDurationB defaults to 500 ms unless the next transition defines its own.
			if(nextTransition != null)
			{
				this.transitionDurationB = nextTransition.getDuration();
			}

			// transitionOffset was zeroed at the top, so the incoming page's start position is 0.
			this.prevSceneStartX = this.transitionOffset.getX();
			this.prevSceneStartY = this.transitionOffset.getY();

			// The incoming page starts one page width or height away on the side the name gives
			// and eases back toward prevSceneStart.
			if(nextTransition != null && nextTransition.getName().equals("move_from_right"))
			{	
				prevSceneOffsetX = (currentScene.getBounds().width()  * (this.bookData.getPageFormat(currentChapter.getId()).getScale().x));
				prevSceneOffsetY = 0;
				this.transitionOffset.setX(-prevSceneOffsetX);
				this.transitionOffset.setY(0);
			}
			else if(nextTransition != null  && nextTransition.getName().equals("move_from_left"))
			{
				prevSceneOffsetX = -(currentScene.getBounds().width()  * (this.bookData.getPageFormat(currentChapter.getId()).getScale().x));
				prevSceneOffsetY = 0;
				this.transitionOffset.setX(-prevSceneOffsetX);
				this.transitionOffset.setY(0);
			}
			else if(nextTransition != null && nextTransition.getName().equals("move_from_top"))
			{

				prevSceneOffsetY = -(currentScene.getBounds().height()  * (this.bookData.getPageFormat(currentChapter.getId()).getScale().y));
				prevSceneOffsetX = 0;
				this.transitionOffset.setX(0);
				this.transitionOffset.setY(-prevSceneOffsetY);

			}
			else if(nextTransition != null && nextTransition.getName().equals("move_from_bottom"))
			{
				prevSceneOffsetY = (currentScene.getBounds().height()  * (this.bookData.getPageFormat(currentChapter.getId()).getScale().y));
				prevSceneOffsetX  = 0;
				this.transitionOffset.setX(0);
				this.transitionOffset.setY(-prevSceneOffsetY);
			}
			else
			{
				fadeAlpha = 1f;
			}

			Page3 previousScene;
			if(pageIndex != 0){
				previousScene = currentChapter.getScene(pageIndex-1);
			}
			else{
				previousScene = this.chapterList.getScene(sceneIndex-1).getLastScene();
			}
			// The previous page's last shot position fixes where the previous page is drawn
			// relative to the new camera.
			float previousX = previousScene.getLastShot().getPosition(previousScene.getBounds(), ((Page2)bookData.getPages().get(""+sceneIndex))).getX();
			float previousY = previousScene.getLastShot().getPosition(previousScene.getBounds(), ((Page2)bookData.getPages().get(""+sceneIndex))).getY();
			float previousZ = previousScene.getLastShot().getPosition(previousScene.getBounds(), ((Page2)bookData.getPages().get(""+sceneIndex))).getZ();
			offset.setX(-previousX + offsetX);
			offset.setY(-previousY + offsetY);
			offset.setZ(-previousZ + offsetZ);
			startX = offset.getX();
			startY = offset.getY();
			// move_to_* names set the outgoing page's target one page away; vertical moves are
			// divided by the screen ratio.
			if(transition != null && transition.getName().equals("move_to_right"))
			{
				targetX = previousScene.getBounds().width() * this.bookData.getPageFormat(currentChapter.getId()).getScale().x;
				targetY = 0f;
				offset.setX(targetX);
				offset.setY(0f);
			}
			else if(transition != null && transition.getName().equals("move_to_left"))
			{
				targetX = -previousScene.getBounds().width() * this.bookData.getPageFormat(currentChapter.getId()).getScale().x;
				targetY = 0f;
				offset.setX(targetX);
				offset.setY(0f);
			}
			else if(transition != null && transition.getName().equals("move_to_top"))
			{
				targetY = -previousScene.getBounds().height() * this.bookData.getPageFormat(currentChapter.getId()).getScale().y * (1f / ComicConstants.screenRatio);
				targetX = 0f;
				offset.setX(0f);
				offset.setY(targetY);
			}
			else if(transition != null && transition.getName().equals("move_to_bottom"))
			{
				targetY = previousScene.getBounds().height() * this.bookData.getPageFormat(currentChapter.getId()).getScale().y * (1f / ComicConstants.screenRatio);
				targetX = 0f;
				offset.setX(0f);
				offset.setY(targetY);
			}
			else
			{
				// Any other outgoing name fades the current page in from alpha 0.
				transitionAlpha = 0f;
			}
		}

		// Marks setup done, so later frames only step the transition.
		inTransition = true;
	}

	/**
	 * Advances the page transition one frame along one of three paths: with no combined group a
	 * single transition runs; for a pending group type other than 302 and 303 the outgoing and
	 * incoming parts run together; otherwise they run one after the other. Each path ends by
	 * resetting offsets and alphas, starting shot 0 and calling prepareStep.
	 */
	public void stepTransition(){
		int transitionInterType = 1;
		// Kept only as a local reference; every branch assigns backgroundColor itself.
		float[] tempColor =( (backgroundColor)); 
		if(chapterList.getGroup(previousSceneId+";"+currentSceneId) == null)
		{
			// The single transition counts progressO down by elapsedTime over its duration;
			// skipTransition jumps to the end branch.
			if(progressO > 0  && !skipTransition){
				progressO -= (float)(elapsedTime*1/(double)transitionDurationA);
				if(!transition.getName().equals("disappear") && !transition.getName().equals("appear"))
				{
					// Names of the form move_* slide the incoming page while the background blends
					// toward the new colour.
					if(transition.getName().contains("_") && transition.getName().contains("_")
							&& transition.getName().substring(0,transition.getName().indexOf("_")).equals("move"))
					{
						int moveInterType = transition.getInterpolation();
						transitionOffset.setX(Easing2.interpolate(moveInterType, progressO, startX, -targetX, 1f));
						transitionOffset.setY(Easing2.interpolate(moveInterType, progressO, startY, -targetY, 1f));
						backgroundColor = blendColors(1f - progressO, fromColor, toColor);
					}
					else if(transition.getName().contains("_") && transition.getName().equals("fade_in")){ 
						// fade_in raises the incoming page's alpha from 0 to 1.
						float transitionProgress = 1f - progressO;
						transitionAlpha = Easing2.interpolate(transition.getInterpolation(), transitionProgress, 0f, 1f, 1f);
						backgroundColor = blendColors(progressO, fromColor, toColor);
					}
					else if(!transition.getName().contains("_")){
						// A name without an underscore is logged and ended at once.
						Log.w("AVEPlayer", "unknown transition type : "+transition.getName());
						progressO = 0;
						controls.redrawRequested = true;
					}
				}
				else
				{
					// appear and disappear end at once, without animation.
					progressO  = 0;
					controls.redrawRequested = true;
				}
			}else{
				// End: the incoming page is left at its start and full alpha, and shot playback
				// starts from shot 0.
				this.transitionOffset.setX(startX);
				offset.setY(startY);
				transitionAlpha= 1f;
				progressO = 0;

				backgroundColor = toColor;
				frameIndex = 0;
				inTransition = false;
				atSceneStart = false;
				if(!prepared)
				{ 
					prepareStep();
				}
			}
		}
		
		else if(((SceneTransition)pendingTransition).getType() != 302 && ((SceneTransition)pendingTransition).getType() != 303)
		{
			// Simultaneous path: both counters fall each frame, one by transitionDurationA and one
			// by transitionDurationB, and the loop runs while either is above 0.
			if(Math.max(progressO, nextFadeAlpha) > 0 && !skipTransition)
			{
				progressO -= (float)(elapsedTime*1/(double)transitionDurationA);
				nextFadeAlpha -= (float)(elapsedTime*1/(double)transitionDurationB);
				if(progressO < 0){
					progressO = 0;
				}
				else if(nextFadeAlpha < 0){
					nextFadeAlpha = 0;
				}
				float transitionProgress = 1f - progressO;
				if(!transition.getName().equals("disappear") && !transition.getName().equals("appear"))
				{
					if(transition.getName().contains("_") && transition.getName().contains("_")
							&& transition.getName().substring(0,transition.getName().indexOf("_")).equals("move"))
					{
						int moveInterType = transition.getInterpolation();
						offset.setX(Easing2.interpolate(moveInterType, transitionProgress, startX, -targetX, 1f));
						offset.setY(Easing2.interpolate(moveInterType, transitionProgress, startY, -targetY, 1f));
					}
					else
					{
						// A non-move outgoing transition fades the previous page out through
						// fadeAlpha.
						fadeAlpha = Easing2.interpolate(transition.getInterpolation(), progressO, 0f, 1f, 1f);
					}
				}
				else
				{
					progressO = 0;
					controls.redrawRequested = true;
				}
				// An appear or disappear incoming transition is finished at once.
				if(nextTransition != null && (nextTransition.getName().equals("disappear") || nextTransition.getName().equals("appear")))
				{
					nextFadeAlpha = 0;
					controls.redrawRequested = true;
				}
				else if(nextTransition != null && nextTransition.getName().contains("_") && nextTransition.getName().contains("_")
						&& nextTransition.getName().substring(0,nextTransition.getName().indexOf("_")).equals("move"))
				{
					transitionAlpha = 1f;
					if(nextTransition != null){
						transitionInterType = nextTransition.getInterpolation();
					}
					// A move incoming transition slides the new page from its offset start back to
					// prevSceneStart.
					transitionOffset.setX(Easing2.interpolate(transitionInterType, nextFadeAlpha, prevSceneStartX, -prevSceneOffsetX, 1f));
					transitionOffset.setY(Easing2.interpolate(transitionInterType, nextFadeAlpha, prevSceneStartY, -prevSceneOffsetY, 1f));
				}
				else
				{
					float nextProgress = 1f - nextFadeAlpha;
					if(nextTransition != null){
						nextTransition.getInterpolation();
					}
					// Any other incoming transition fades the new page in with interpolation type
					// 1.
					transitionAlpha = Easing2.interpolate(1, nextProgress, 0f, 1f, 1f);
				}
			}
			else
			{
				// End of the simultaneous path: both pages are back at their start positions with
				// full alpha.
				this.offset.setX(startX);
				this.offset.setY(startY);
				this.transitionOffset.setX(prevSceneStartX);
				this.transitionOffset.setY(prevSceneStartY);
				transitionAlpha= 1f;
				fadeAlpha  = 1f;
				frameIndex =  0;
				inTransition =false;
				atSceneStart = false;
				if(!prepared)
				{ 
					prepareStep();
				}
			}
		}
		else if(progressO > 0  && !skipTransition)
		{
			// Sequential, first part: the current page stays hidden while the previous page moves
			// or fades out; the background goes halfway toward the new colour.
			transitionAlpha = 0;
			progressO  -= (float)(elapsedTime*1/(double)transitionDurationA);
			float transitionProgress = 1f - progressO;
			if(!transition.getName().equals("disappear") && !transition.getName().equals("appear"))
			{
				if(transition.getName().contains("_") && transition.getName().substring(0,transition.getName().indexOf("_")).equals("move")){
					fadeAlpha = 1f;
					int moveInterType = transition.getInterpolation();
					offset.setX(Easing2.interpolate(moveInterType, transitionProgress, startX, -targetX, 1f));
					offset.setY(Easing2.interpolate(moveInterType, transitionProgress, startY, -targetY, 1f));
					backgroundColor = blendColors(transitionProgress/2f, fromColor, toColor);
				}
				else {
					fadeAlpha =  Easing2.interpolate(transition.getInterpolation(), progressO, 0f, 1f, 1f);
					backgroundColor = blendColors((1f-progressO)/2f, fromColor, toColor);
				}
			}
			else
			{
				// appear or disappear ends the first part at once and hides the previous page.
				hidePages = true;
				progressO= 0;
				controls.redrawRequested = true;
			}
		}
		else if(nextFadeAlpha > 0 && !skipTransition)
		{
			// Second part: fromColor is reset each frame to the colour just shown, so every step
			// blends on from it, while the new page moves or fades in.
			fromColor = backgroundColor;
			hidePages = true;
			offset.setX(startX);offset.setY(startY);
			nextFadeAlpha -=  (float)(elapsedTime*1/(double)transitionDurationB);

			if(!nextTransition.getName().equals("disappear") && !nextTransition.getName().equals("appear"))
			{
				if(nextTransition.getName().contains("_") && nextTransition.getName().substring(0,nextTransition.getName().indexOf("_")).equals("move")){
					transitionAlpha = 1f;
					int moveInterType = nextTransition.getInterpolation();
					this.transitionOffset.setX(Easing2.interpolate(moveInterType, nextFadeAlpha, prevSceneStartX, -prevSceneOffsetX, 1f));
					this.transitionOffset.setY(Easing2.interpolate(moveInterType, nextFadeAlpha, prevSceneStartY, -prevSceneOffsetY, 1f));
					backgroundColor = blendColors(1-nextFadeAlpha, fromColor, toColor);
				}
				else {
					float nextProgress = 1f - nextFadeAlpha;
					transitionAlpha = Easing2.interpolate(nextTransition.getInterpolation(), nextProgress, 0f, 1f, 1f);
					// The fade's colour blend starts at 0.5 because the first part already covered
					// the first half.
					backgroundColor = blendColors(nextProgress/2f + 0.5f, fromColor, toColor);
				}
			}
			else
			{
				// An appear or disappear incoming part ends at once with the final background.
				nextFadeAlpha  = 0;
				controls.redrawRequested = true;
				backgroundColor = toColor;
			}
		}
		else
		{
			// End of the sequential path: everything is back at its start with full alpha, and
			// shot playback begins.
			this.transitionOffset.setX(prevSceneStartX);
			this.transitionOffset.setY(prevSceneStartY);
			transitionAlpha= 1f;
			fadeAlpha  = 1f;
			frameIndex =  0;
			backgroundColor = toColor;
			inTransition =false;
			atSceneStart = false;
			hidePages = false;
			if(!prepared)
			{ 
				prepareStep();
			}
		}
		// A skip request lasts for one call only.
		skipTransition = false;
		if (((MainPlayerGL) context)._GLSurfaceView != null) {
			((MainPlayerGL) context)._GLSurfaceView.requestRender();
		}


		// Only the call that ends the transition reaches this, and it loads the page two ahead
		// into slot 3.
		if(!atSceneStart ){
			nearPages[3] = new TileRenderer(this.bookData, sceneIndex, pageIndex+2);
			if(nearPages[3].isVisible())
			{
				textureLoader.enqueue(nearPages[3], false); 
			}else{
				nearPages[3] = null;
			}
		}

	}

	/**
	 * Linear blend per channel into a new array, so the input arrays are never changed; progress
	 * 0.25 from (0, 0, 0) to (1, 0.5, 0) gives (0.25, 0.125, 0).
	 */
	public float[] blendColors(float progress, float[] fromColor, float[] toColor){
		float[] blendedColor = new float[3];
		float r1 = fromColor[0];
		float g1 = fromColor[1];
		float b1 = fromColor[2];
		float r2 = toColor[0];
		float g2 = toColor[1];
		float b2 = toColor[2];
		blendedColor[0] = r1*(1f - progress) + r2 * progress;
		blendedColor[1] = g1*(1f - progress) + g2 * progress;
		blendedColor[2] = b1*(1f - progress) + b2 * progress;
		return blendedColor;
	}

	/**
	 * While any near tile lacks its texture, the spinner is shown on the main thread and playback
	 * pauses; cancelling the spinner forces finishLoading.
	 */
	public synchronized void showLoading()
	{

		if(!allTexturesReady())
		{
			if(MainPlayerGL._myHandler != null)
			{
				MainPlayerGL._myHandler.post(new Runnable() 
				{
					@Override
					public void run() 
					{
						((MainPlayerGL)context).showSpinner(LocalizedStrings.getInstance().getString("loading_pictures"), true, new DialogInterface.OnCancelListener() 
						{

							@Override
							public void onCancel(DialogInterface dialog) 
							{
								finishLoading(true);
							}
						});
					}

				});
			}
			// pausedForLoading records that the pause came from loading, so finishLoading resumes
			// only pauses it caused itself.
			if(!controls.paused){
				controls.pausedForLoading = true;
			}
			controls.paused = true;
		}
	}
	/**
	 * Ends loading once every near tile is ready, or at once when forced (spinner cancelled);
	 * called on the GL thread after uploads and from enqueue, and on the main thread by the cancel
	 * listener.
	 */
	public void finishLoading(boolean forced){
		if(allTexturesReady() || forced)
		{
			sceneLoading = false;
			// Resumes only a pause caused by loading, leaving a pause by the user in place.
			if(controls.pausedForLoading) controls.paused = false;

			if(MainPlayerGL._myHandler != null)
			{
				MainPlayerGL._myHandler.post(new Runnable() {
					@Override
					public void run() {
						if(MainPlayerGL._mySpinner != null && MainPlayerGL._mySpinner.isShowing())
						{
							try{MainPlayerGL._mySpinner.dismiss();}
							catch(IllegalArgumentException e)
							{
								Log.w("AveComics.player", e.toString());
							}
						}
					}
				});
			}

			// pendingReload makes the next frame redraw without advancing.
			if (((MainPlayerGL) context)._GLSurfaceView != null) {
				pendingReload = true;
				((MainPlayerGL) context)._GLSurfaceView.requestRender();
			}

		}
		else{
			Log.w("", "sceneTexture not ready yet... ");
		}
	}

	/**
	 * Checks only the four near tiles. A visible tile without a texture counts as not ready unless
	 * its name has a cached id, it waits in readyPages, or its name was already checked; a tile
	 * bound to an outdated id is rebound to -1 and queued again.
	 */
	private boolean allTexturesReady() {
		// Names already counted, so a second tile with the same name is not counted again.
		Vector<String> checked = new Vector<String>();
		boolean ready = true;
		
		for(int i = 0; i < nearPages.length; i++){
			if(nearPages[i] != null){
				if(nearPages[i].isVisible() && nearPages[i].getTextureId()==-1){
					if(nearPages[i].name != null && textureLoader.textureIds.get(nearPages[i].name) == null  && !textureLoader.readyPages.contains(nearPages[i]) && !checked.contains(nearPages[i].name)){
						ready=false;
					}else{
						checked.add(nearPages[i].name);
					}
				}
				else if(nearPages[i].isVisible() && nearPages[i].name != null && textureLoader.textureIds.get(nearPages[i].name) != null && nearPages[i].getTextureId() != textureLoader.textureIds.get(nearPages[i].name) && !nearPages[i].disabled){
					
					nearPages[i].bindTexture(textureLoader, -1);
					textureLoader.enqueue(nearPages[i], false);
					ready = false;
					
				}
				else if(nearPages[i].isVisible() && nearPages[i].name != null && textureLoader.textureIds.get(nearPages[i].name) != null && nearPages[i].getTextureId() == textureLoader.textureIds.get(nearPages[i].name)){
					checked.add(nearPages[i].name);
				}
			}
		}
		// The local ready shadows the field of the same name and is only returned.
		return ready;
	}
	
	/**
	 * The runnable runs on the main thread once playback passes the last page.
	 */
	public void setOnFinished(Runnable onFinished) {
		this.onFinished = onFinished;
	}
	/**
	 * Turns a hex colour string into RGB from 0 to 1, padding to six digits with leading zeros:
	 * "FF" becomes "#0000FF", giving (0, 0, 1). Only the first six digits after '#' are used, a
	 * non-hex digit throws NumberFormatException, and an empty string throws from substring.
	 */
	public static float[] parseColor(String colorCode){
		float[] ansColor = new float[3];
		String hexCode = null;
		if(!colorCode.substring(0,1).equals("#"))
		{
			String colorFill0 = "#";
			for(int i = 0; i < 6-colorCode.length(); i++){
				colorFill0  += "0";
			}
			hexCode = colorFill0 + colorCode;
		}
		else if(colorCode.length() < 7)
		{
			// A short code with '#' is padded the same way: "#abc" becomes "#000abc".
			String minorcolorCode =  colorCode.substring(1);
			String colorFill0 = "#";
			for(int i = 0; i < 6 - minorcolorCode.length(); i++){
				colorFill0  += "0";
			}
			hexCode = colorFill0 + minorcolorCode;
		}
		else
		{
			hexCode = colorCode;
		}
		if(hexCode == null) hexCode = colorCode;
		// The all-zero forms give black without parsing.
		if(hexCode.equals("#0") || hexCode.equals("#00") || hexCode.equals("#000000")){
			ansColor[0] = 0f;
			ansColor[1] = 0f;
			ansColor[2] = 0f;
		}
		else{
			ansColor[0]  = Integer.parseInt(hexCode.substring(1,3),16)/255f;
			ansColor[1]  = Integer.parseInt(hexCode.substring(3,5),16)/255f;
			try
			{    
				ansColor[2]= Integer.parseInt(hexCode.substring(5,7),16)/255f;
			}catch(java.lang.StringIndexOutOfBoundsException e){
				Log.e("", " error : " + e.toString());
				Log.e("", " color was : " + hexCode);
				e.printStackTrace();
				ansColor[2] = 0f;
			}
		}
		return ansColor;
	}

	/**
	 * Background thread that decides how each tile gets a texture: a name whose GL texture already
	 * exists is bound at once, otherwise the tile is queued and run sends its load to WorkQueue.
	 * Tiles whose bytes are cached go into readyPages, which onDrawFrame drains on the GL thread
	 * through decodeBitmap and uploadTexture.
	 */
	public class TextureLoader extends Thread{
		public int maxTextureSize = 1024;
		/**
		 * Cache from tile name to GL texture id; tiles with the same name share one texture.
		 */
		Dictionary<String, Integer> textureIds = null;
		/**
		 * pendingQueue is the work list that run takes from the front; activeQueue holds tiles in
		 * flight from enqueue until their upload.
		 */
		Vector<TileRenderer> pendingQueue = null;
		Vector<TileRenderer> activeQueue = null;
		/**
		 * Tiles whose image bytes are in WorkQueue's byteCache, waiting for decoding on the GL
		 * thread; guarded by its own lock.
		 */
		ArrayList<TileRenderer> readyPages = null;
		private boolean running = true;
		/**
		 * Texture ids waiting to be passed to glDeleteTextures.
		 */
		ArrayList<Integer> freedTextureIds;
		public TextureLoader()  
		{  
			textureIds = new Hashtable<String, Integer>();
			pendingQueue  = new Vector<TileRenderer>();
			activeQueue = new Vector<TileRenderer>();
			readyPages = new ArrayList<TileRenderer>();
			freedTextureIds  = new ArrayList<Integer>();
		}
		/**
		 * Re-queues the active tile with this name (the last match if there are several), with
		 * moveToFront set, which appends it to pendingQueue once more.
		 */
		public void requestPageByName(String name){
			TileRenderer t = null;
			for(int i = 0; i < activeQueue.size(); i++){
				t = activeQueue.get(i).name.equals(name) ?  activeQueue.get(i): t;
			}
			if(t!=null){
				enqueue(t,true);
			}
		}
		/**
		 * Queues every strip tile that has no texture yet or is bound to an id other than the one
		 * cached for its name.
		 */
		public void requestWindowPages()
		{
			for(int i = 0; i < pageWindow.length; i++)
			{
				if(pageWindow[i] != null && 
						( pageWindow[i].getTextureId() == -1 || (textureIds.get(pageWindow[i].name) != null && pageWindow[i].getTextureId() != textureIds.get(pageWindow[i].name)) ))
				{
					enqueue(pageWindow[i],false);
				}
			}
		}

		/**
		 * The same check for the four near tiles.
		 */
		public void requestNearPages()
		{
			for(int i = 0; i < nearPages.length; i++)
			{
				if(nearPages[i] != null && 
						( nearPages[i].getTextureId() == -1 || (textureIds.get(nearPages[i].name) != null && nearPages[i].getTextureId() != textureIds.get(nearPages[i].name)) ))
				{
					enqueue(nearPages[i],false);
				}
			}
		}

		/**
		 * Synchronized on the loader, whose notify wakes run. A tile whose name already has a
		 * texture is bound at once and may end loading; otherwise it is queued once, and a tile
		 * with the same name that is already active is replaced in activeQueue.
		 */
		public synchronized void enqueue(TileRenderer tile, boolean moveToFront){
			if(tile!= null && tile.name != null)
			{
				if(!tile.disabled && textureIds.get(tile.name) != null){
					tile.bindTexture(textureLoader, textureIds.get(tile.name));
					finishLoading(false);
				}else {
					if(!activeQueue.contains(tile) && !moveToFront && !isQueued(tile.name)){
						pendingQueue.add(tile);
						activeQueue.add(tile);
					}
					else if(!activeQueue.contains(tile) && !moveToFront && isQueued(tile.name)){
						// This branch returns before notify, so it does not wake the loader
						// itself.
						activeQueue.remove(findQueued(tile.name));
						pendingQueue.add(tile);
						activeQueue.add(tile);

						return;
					}
					else if(moveToFront){
						pendingQueue.add(tile);
					}
				}
				notify();
			}
		}
		/**
		 * Names are compared with ==, so only the very same String instance counts as queued.
		 */
		private boolean isQueued(String name2) {
			boolean yes = false;
			for(int i = 0; i < activeQueue.size(); i++){
				yes = activeQueue.get(i).name == name2 ? true : yes;
			}
			return yes;
		}
		private TileRenderer findQueued(String n){
			TileRenderer c  = null;
			for(int i = 0; i < activeQueue.size(); i++){
				c = activeQueue.get(i).name == n ? activeQueue.get(i) : c;			
			}
			return c;
		}

		/**
		 * Loads tiles one at a time from pendingQueue, sleeping on the loader's monitor while the
		 * queue is empty; an interrupt ends the loop.
		 */
		@Override
		public void run() {
			super.run();
			while(running){

				// Sleeps until enqueue notifies; an interrupt (the player closing) ends the loader.
				if(pendingQueue.isEmpty()){
					synchronized(this){
						try {
							wait();
						} catch (InterruptedException e) {
							running = false;
						}
					}
				}

				else{
					loadPageTexture(pendingQueue.remove(0));
				}
			}
		}
		/**
		 * If WorkQueue already holds the tile's bytes, the tile goes to readyPages once (any
		 * earlier entry is removed first); otherwise a Task2 load is submitted. Either way a frame
		 * is requested so onDrawFrame can pick up ready tiles.
		 */
		private void loadPageTexture(TileRenderer tile){
			WorkQueue queue= WorkQueue.getInstance();
			if(queue.byteCache.get(tile.name) != null){
				synchronized(readyPages){
					if(readyPages.contains(tile)){
						readyPages.remove(tile);
					}
					readyPages.add(tile);
				}
			}else {
				Task2 task = new Task2(context, tile.name, controls.quality,bookId );
				// Task2 reads the comic's folder from avePath, as the image viewer sets it.
				task.avePath = ((MainPlayerGL)context).avePath;
				queue.submit(task);
			}  
			if (((MainPlayerGL) context)._GLSurfaceView != null){
				try{
				((MainPlayerGL) context)._GLSurfaceView.requestRender();
				}catch(NullPointerException e){
					Log.w("loadingPictures", "GLSurfaceView not ready yet");
				}
			}
		}

		/**
		 * Runs on the GL thread from onDrawFrame. It decodes the cached bytes as RGB_565, draws
		 * them at the top left of a square canvas of 512, 1024 or 2048 pixels over black, and
		 * uploads the result; a failed decode binds -1 and queues the tile again.
		 */
		public void decodeBitmap(TileRenderer tile){

			WorkQueue queue = WorkQueue.getInstance();
			Bitmap bitmap = null;
			try{
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inTempStorage = new byte[512];
				options.inSampleSize = 1;
				options.inPreferredConfig = Bitmap.Config.RGB_565;

				byte[] bytes = queue.byteCache.get(tile.name);
				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			}catch (Throwable e) {
				Log.e("", "  error creating bitmap : " + tile.name + ", " + e.toString());
				e.printStackTrace();
				tile.bindTexture(textureLoader, -1);
				enqueue(tile, false);
				return;
			}


			// Make sure assets were loaded properly
			if (bitmap == null) {
				tile.bindTexture(textureLoader, -1);
				enqueue(tile, false);
			}else  // Otherwise continue
			{
				int w = bitmap.getWidth();

				int h = bitmap.getHeight();
				// maxDim changes only in the low-memory fallback, where it becomes 512.
				int maxDim = 1024;

				Bitmap transformed=null;
				boolean thumb = true;
				float scale = 1f;
				try{
					// Images that fit keep scale 1; a larger image is scaled so its longer side
					// fits 1024 unless CURRENT_RESOLUTION is 3, which gives a 2048 canvas. 1500 x
					// 1200 scales by 1024 / 1500, about 0.683.
					if(w <= 512 && h  <= 512){
						transformed = Bitmap.createBitmap(512,512,Bitmap.Config.RGB_565);
					}else if(w <= 1024 && h <= 1024){
						transformed = Bitmap.createBitmap(1024,1024,Bitmap.Config.RGB_565);
					}else if(MainPlayerGL.CURRENT_RESOLUTION == 3){
						transformed = Bitmap.createBitmap(2048,2048,Bitmap.Config.RGB_565);
					}
					else{
						scale = scaleFactor(w, h, 1024);
						transformed = Bitmap.createBitmap(1024,1024,Bitmap.Config.RGB_565);
					}
					thumb = false;
					// The cached bytes are dropped only after the canvas was allocated, so a
					// failure can still retry from them.
					queue.byteCache.remove(tile.name);
					thumb = false;
				}catch(Throwable e){

					// If allocation fails, a tile already marked disabled is given up; otherwise a
					// 512 canvas with a fitted scale is used and the tile is marked disabled, as a
					// reduced copy.
					if(tile.disabled){
						Log.w("", "thumb loaded and real pict can't be display ( out of memory warning ) ");
						return;
					}

					Log.w("", " MEMORY WARNING => loading thumbnail.");
					if( w <= 1024 && h <= 1024){
						maxDim = 512;
						scale = scaleFactor(w, h, maxDim);
						Log.w("", "create Bitmap 512x512 SCALED x" + scale);
						transformed = Bitmap.createBitmap(512, 512, Bitmap.Config.RGB_565);
					}else{
						maxDim = 512; 
						scale = scaleFactor(w, h, maxDim);
						Log.w("", "create Bitmap 512x512 SCALED x" + scale);
						transformed = Bitmap.createBitmap(512,512,Bitmap.Config.RGB_565);
					} 
					tile.disabled = true;
				}
				// The source bitmap is recycled right after it is drawn, so only the canvas bitmap
				// stays in memory during upload.
				if(transformed != null){
					Canvas c = new Canvas(transformed);
					transformed.eraseColor(Color.BLACK);
					c.scale(scale,scale );
					c.drawBitmap(bitmap, 0,0,null);
					bitmap.recycle();
					bitmap = null;
					System.gc();
					uploadTexture(tile, transformed);
					// disabled ends up false after a full-size load and true after the 512
					// fallback.
					tile.disabled = thumb;
					c = null;
				}
			}
		}

		/**
		 * Scale that fits the longer side into maxDim: 2000 x 1000 into 512 gives 0.256.
		 */
		public float scaleFactor(int w, int h, int maxDim) {
			return w > h ? maxDim*1.0f / w : maxDim*1.0f / h;
		}
		/**
		 * Creates a GL texture from the bitmap on the GL thread, caches its id under the tile's
		 * name for later tiles with that name, takes the tile off the active list and checks
		 * whether loading is done.
		 */
		public void uploadTexture(TileRenderer tile, Bitmap bitmap){

			if(bitmap == null){
				enqueue(tile, false);
			}
			else
			{
				int[] texture = new int[1];
				// Ask for an OpenGL ID, which will be stored in the integer that we pass in
				gl.glGenTextures(1, texture, 0);
				// An id of 0 is only logged; the upload goes on with it.
				if(texture
						[0] == 0){
					Log.e("bindTexture", "returns 0 !");
				}
				// Tell OpenGL to render using this texture
				gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);

				// Set up texture filters
				gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST);
				// Nearest filtering when shrinking and linear when enlarging; clamping keeps edge
				// texels from wrapping to the opposite side.
				gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,GL10.GL_CLAMP_TO_EDGE);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,GL10.GL_CLAMP_TO_EDGE);
				gl.glTexEnvx(GL10.GL_TEXTURE_ENV,GL10.GL_TEXTURE_ENV_MODE,GL10.GL_MODULATE);

				// Use the Android GLUtils to specify a two-dimensional texture image from our bitmap
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

				// Clean up
				bitmap.recycle();
				// texImage2D has copied the pixels into GL, so the bitmap can be recycled right
				// away.
				bitmap = null;
				System.gc();
				tile.bindTexture(textureLoader, texture[0]);
				textureIds.put(tile.name, texture[0]);
				readyPages.remove(tile.name);
				activeQueue.remove(tile);

				// An upload may complete the near window, so loading is checked again.
				finishLoading(false);
				if (((MainPlayerGL) context)._GLSurfaceView != null) {
					((MainPlayerGL) context)._GLSurfaceView.requestRender();
				}
			}
		}

		/**
		 * Moves every cached texture id into the freed list and deletes them in one call; must run
		 * on the GL thread.
		 */
		public void releaseAllTextures() throws NullPointerException{
			for(Enumeration<Integer> e = textureIds.elements(); e.hasMoreElements();){
				this.freedTextureIds.add(e.nextElement());
			}
			deleteTexture(null);
		}
		/**
		 * Frees the tile's cached texture id, if any, together with every id already waiting, in
		 * one glDeleteTextures call on the GL thread; other tiles sharing the name lose the cached
		 * id as well.
		 */
		public void deleteTexture(TileRenderer tile) throws NullPointerException {
			int[] id = null;


			if(tile != null && tile.name != null && textureIds != null){
				if(textureIds.get(tile.name) != null){
					this.freedTextureIds.add(this.textureIds.remove(tile.name));
				}
			}

			id = new int[freedTextureIds.size()];
			for(int i =0; i < freedTextureIds.size(); i++){
				id[i] = freedTextureIds.get(i);
			}
			this.freedTextureIds.clear();

			// glDeleteTextures is skipped when nothing is waiting to be freed.
			if(id.length > 0){
				gl.glDeleteTextures(id.length, id, 0);
			}


		}

	}
}
