/*
 * Shows one Page in a LayoutContainer, with an overlay above it from a factory shared by all
 * instances. Lifecycle calls go to the container, and load and unload also add and remove the
 * container's event-well listener. After start (posted) and after each non-zero resize, the page's
 * marker descriptions are matched to marker elements by ID and grouped by channel. In each channel
 * the first marker with a visible area becomes active: the previous one runs its leave actions and
 * the new one its enter actions. unload runs leave actions on every active marker before unloading
 * the container.
 */
package com.ralvavan.dp.reader.engine.navigation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.navigation.overlay.AbsLayoutPagerPageOverlay;
import com.ralvavan.dp.reader.engine.navigation.overlay.DefaultPageOverlayFactory;
import com.ralvavan.dp.reader.engine.navigation.overlay.PageOverlayFactory;
import com.ralvavan.dp.reader.layoutelements.ActionDescriptionListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.marker.LEMarker;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.layoutelements.LEMarkerDescription;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.adapter.AFIGenItem;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class LayoutPagerPage extends FrameLayout implements LayoutContainer.LayoutLoadListener, LayoutPagerControl, AFIGenItem
{

	/**
	 * Static, so setOverlayFactory affects every overlay created afterwards; an overlay already
	 * made is kept and only gets new pages.
	 */
	protected static PageOverlayFactory defaultOverlayFactory = new DefaultPageOverlayFactory();

	protected LayoutContainer container;
	protected AbsLayoutPagerPageOverlay overlay;
	protected Page page;
	private ModelLoadListener loadListener;
	private int pagerIndex;
	/**
	 * Channel ID to its marker elements in page order; an entry is null when no element matches a
	 * description. The map is null after loadMarkers rejects the grouping.
	 */
	protected Hashtable<String, ArrayList<LEMarker>> markersByChannel;
	/**
	 * Marker currently entered for each channel; its leave actions run when it is replaced or on
	 * unload.
	 */
	private Hashtable<String, LEMarker> activeMarkers = new Hashtable<String, LEMarker>();
	protected Handler handler;

	public LayoutPagerPage(Context context)
	{
		super(context);
		handler = SafeHandler.getInstance().createHandler();
		this.initContainer();
	}

	@SuppressLint("NewApi")
	public void initContainer()
	{
		container = new LayoutContainer(getContext());
		container.setLayoutLoadListener(this);
		addView(container);
	}

	protected void updateOverlay()
	{
		if (defaultOverlayFactory != null)
		{
			if (overlay == null)
			{
				overlay = defaultOverlayFactory.createOverlay(getContext(), page);
				addView(overlay);
			}
			else
			{
				overlay.setModel(page);
			}
			overlay.setVisibility(View.VISIBLE);
		}
	}

	public void loadMarkers()
	{
		// Rebuilt from scratch on each call.
		markersByChannel = new Hashtable<String, ArrayList<LEMarker>>();
		if (page != null && page.getMarkers() != null)
		{
			// Decided by the first marker of the last new channel
			boolean hasMarker = true;
			for (LEMarkerDescription markerDesc : page.getMarkers())
			{
				String channelID = markerDesc.getChannelID();
				// Marker descriptions without a channel ID are skipped.
				if (!TextUtils.isEmpty(channelID))
				{
					if (!markersByChannel.containsKey(channelID))
					{
						ArrayList<LEMarker> markers = new ArrayList<LEMarker>();
						LEMarker marker = findMarker(markerDesc);
						hasMarker = marker != null && !marker.getBounds().isEmpty();
						markers.add(marker);
						markersByChannel.put(markerDesc.getChannelID(), markers);
					}
					else
					{
						markersByChannel.get(channelID).add(findMarker(markerDesc));
					}
				}
			}
			// If the deciding marker is missing or has empty bounds the grouping is dropped, and
			// bindChannelMarkers does nothing until the next loadMarkers.
			if (hasMarker)
			{
				this.onMarkersReady();
				bindChannelMarkers();
			}
			else
			{
				markersByChannel = null;
			}
		}
	}

	@Override
	public int getPagerIndex()
	{
		return pagerIndex;
	}

	@Override
	public void setPagerIndex(int pagerIndex)
	{
		this.pagerIndex = pagerIndex;
	}
	
	public void onMarkersReady()
	{
	}

	public void bindChannelMarkers()
	{
		// Called after markers load and after each resize, since which markers have a visible area
		// depends on layout.
		if (markersByChannel != null)
		{
			Enumeration<String> channelIds = markersByChannel.keys();
			while (channelIds.hasMoreElements())
			{
				updateChannelMarker(channelIds.nextElement());
			}
		}
	}

	private void updateChannelMarker(String channelId)
	{
		LEMarker newMarker = findActiveMarker(channelId);
		LEMarker activeMarker = activeMarkers.get(channelId);
		ActionDescriptionListener newAction = newMarker != null ? (ActionDescriptionListener) newMarker
				.getAveActionListener() : null;
		// A channel switches only to null or to a marker with an action listener. With A active, a
		// visible B with a listener makes A leave and B enter. A visible C without one keeps A,
		// and no visible marker makes A leave and clears the channel.
		if (activeMarker != newMarker)
		{
			if (newMarker == null || newAction != null)
			{
				if (activeMarker != null)
				{
					activeMarker.performLeaveActions();
				}
				if (newMarker != null)
				{
					newMarker.performEnterActions();
					activeMarkers.put(channelId, newMarker);
				}
				else
				{
					activeMarkers.remove(channelId);
				}
			}
		}
	}

	protected LEMarker findActiveMarker(String channelId)
	{
		LEMarker found = null;

		ArrayList<LEMarker> markers = markersByChannel.get(channelId);

		// Both branches return the first non-null marker with a visible area, or null if there is
		// none.
		if (markers.size() == 1)
		{
			found = markers.get(0) != null && markers.get(0).hasVisibleArea() ? (LEMarker) markers.get(0) : null;
		}
		else
		{
			int i = 0;

			while (found == null && i < markers.size())
			{
				found = markers.get(i) != null && markers.get(i).hasVisibleArea() ? markers.get(i) : found;
				i++;
			}
		}
		return found;
	}

	private LEMarker findMarker(LEMarkerDescription markerDescription)
	{
		LEMarker found = null;

		String s = markerDescription.getID();
		int i = 0;

		// Linear scan for the first LEMarker whose description ID matches; null if none does.
		while (found == null && i < container.getLayoutElements().size())
		{
			LayoutElement<?> e = (LayoutElement<?>) container.getLayoutElements().get(i);
			if (e instanceof LEMarker)
			{
				found = (LEMarker) e;
				if (!((LEMarkerDescription) found.getLayoutElementDescription()).getID().contentEquals(s))
				{
					found = null;
				}
			}
			i++;
		}

		return found;
	}

	@Override
	public ComponentStateType getComponentStateType()
	{
		return container.getComponentStateType();
	}

	@SuppressLint("NewApi")
	public void setPage(Page page)
	{
		// Setting the same page again is ignored, so the overlay and container are not reset.
		if (this.page != page)
		{
			this.page = page;
			updateOverlay();
			container.setPage(this.page);
		}
	}

	@Override
	public void prepare()
	{
		container.prepare();
	}

	@Override
	public void release()
	{
		container.release();
	}

	@Override
	public void start()
	{
		// Any loading in progress is stopped before the container starts.
		container.stopLoading();
		container.start();
		// The page now shown binds its markers (again once sized), as a sub-layout's page does as it scrolls,
		// after its elements' posted visibility restore, which would undo what a marker's action shows.
		handler.post(new Runnable() {
			@Override
			public void run()
			{
				loadMarkers();
			}
		});
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		// Zero width or height is skipped.
		if ((w != 0) && (h != 0))
		{
			// The container is laid out to fill this view; the layout request, making it visible
			// and rebinding markers are posted to run afterwards.
			container.layoutInRect(new Constants.Rect(0, 0, w, h));
			container.setLayoutDirty(true);
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					container.requestLayout();
					container.setVisibility(VISIBLE);
					bindChannelMarkers();
				}
			});
		}
	}

	@Override
	public LayoutContainer getLayoutContainer()
	{
		return container;
	}

	@Override
	public Pager getPager()
	{
		return null;
	}

	@Override
	public void preload(PageDirection pageDirection)
	{
		container.setEntryDirection(pageDirection);
	}

	@Override
	public void load()
	{
		EventWellLayout.forContext(getContext()).addReceiverFirst(container.getEventWellListener());
		container.load();
	}

	@Override
	public void pause()
	{
		container.freezeLayout();
		container.pauseElements();
	}

	@Override
	public void unload(PageDirection pageDirection)
	{
		// Leave actions run for every entered marker before the container unloads, and the map is
		// emptied so a later load starts fresh.
		if (activeMarkers != null)
		{
			Enumeration<String> channels = activeMarkers.keys();
			String channel;
			while (channels.hasMoreElements())
			{
				channel = channels.nextElement();
				if (activeMarkers.get(channel) != null)
				{
					activeMarkers.get(channel).performLeaveActions();
				}
			}
			activeMarkers.clear();
		}
		container.unload(pageDirection);
		// Mirrors load, which adds the container's event well listener first.
		EventWellLayout.forContext(getContext()).removeReceiver(container.getEventWellListener());
	}

	@Override
	@SuppressLint("NewApi")
	public void destroy()
	{
		container.destroy();
		if (overlay != null)
		{
			overlay.release();
			removeView(overlay);
		}
		// With page cleared, a later setPage with the same page applies again.
		overlay = null;
		page = null;
	}

	@Override
	public void setLayoutPagerLoadListener(ModelLoadListener loadListener)
	{
		this.loadListener = loadListener;
	}

	public void notifyLoadListener()
	{
		if (loadListener != null)
		{
			loadListener.onModelLoaded(container);
		}
	}

	@Override
	public void onFinishedLECreated(LayoutContainer container,
			List<LayoutElement<? extends LayoutElementDescription>> createdLayoutElements)
	{
	}

	@Override
	public void onFinishedLELoading(LayoutContainer container,
			List<LayoutElement<? extends LayoutElementDescription>> contentLayoutElements)
	{
		// The load listener is told, with the container, when the container's elements finish
		// loading.
		this.notifyLoadListener();
	}

	@Override
	@SuppressLint("NewApi")
	public void updateModel(Object model)
	{
		this.setPage((Page) model);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}

	@Override
	public void onPagerStateChanged(Pager pager, int nextLayoutPagerIndex, int loadingLayoutPagerIndex, int cancelLayoutPagerIndex,
			int removedLayoutPagerIndex, int deletedLayoutPagerIndex, int pagerIndexTop, int pagerIndexBottom)
	{
		container.onPagerStateChanged(pager, nextLayoutPagerIndex, loadingLayoutPagerIndex, cancelLayoutPagerIndex, removedLayoutPagerIndex, deletedLayoutPagerIndex, pagerIndexTop, pagerIndexBottom);

	}

	public static PageOverlayFactory getOverlayFactory()
	{
		return defaultOverlayFactory;
	}

	public static void setOverlayFactory(PageOverlayFactory factory)
	{
		// Null is ignored, so this setter never clears the factory.
		if (factory != null)
		{
			defaultOverlayFactory = factory;
		}
	}

	@Override
	public void setFactorScale(double factorScale) {
		container.setScale(factorScale, 0, 0, true, true);
		
	}
	
	@Override
	public void layoutInRect(Constants.Rect rect) {
		container.layoutInRect(rect);
	}
	
}
