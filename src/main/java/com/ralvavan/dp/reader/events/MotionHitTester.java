/*
 * Finds which reading motion on a page a touch or the current viewport points at, and reports it
 * to registered listeners. Each zone rectangle of a ReadingMotion is relative to the content
 * rectangle: it is multiplied by contentRect's size and offset by its origin before testing.
 * findBestMotion picks the zone with the largest visible share of visibleRect, while
 * selectMotionAt and findMotionAt pick a zone containing a point. Hits go out through
 * notifyMotionSelected as a MotionHitResult, and a miss in findBestMotion goes out through
 * notifyNoMotion. setMotions supplies the list; with no motions every search finds nothing.
 */
package com.ralvavan.dp.reader.events;

import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.Constants.Point;
import com.ralvavan.dp.reader.model.Constants.Rect;
import com.ralvavan.dp.reader.model.Constants.Size;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.ReadingZone;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class is responsible for getting feedbacks when a user is interacting with the screen
 */
public class MotionHitTester
{
	/**
	 * The tester's own copy; indices in results are positions in this list.
	 */
	private List<ReadingMotion> motions;
	/**
	 * hitRect, zoneRect and scaledRect are scratch rectangles reused on every zone test instead of
	 * being allocated, so their contents only mean something during a call.
	 */
	private Rect hitRect;
	private int currentMotionIndex;
	private LayoutContainer container;
	/**
	 * Copy-on-write, so listeners can be added or cleared while a notification loop runs; each
	 * loop walks a snapshot.
	 */
	private CopyOnWriteArrayList<ReaderEventListener> listeners;
	private Rect zoneRect;
    private Rect scaledRect;
	
	public MotionHitTester()
	{
		hitRect = new Rect();
		motions = new ArrayList<ReadingMotion>();
		listeners = new CopyOnWriteArrayList<ReaderEventListener>();
		zoneRect = new Rect();
        scaledRect = new Rect();
	}

	/**
	 * Clears before copying, so each call replaces the previous set instead of appending, and
	 * later changes to the caller's list are not seen.
	 */
	public void setMotions(final List<ReadingMotion> motions)
	{
		this.motions.clear();
		this.motions.addAll(motions);
	}

	/**
	 * The strict comparison with a starting best of 0 means a zone must be at least partly visible
	 * to win, and among equally visible zones the first one found keeps the win.
	 */
	public void findBestMotion(final LayoutContainer container, Rect contentRect, final Rect visibleRect, final Size pageOffset)
	{
		this.container = container;
		int bestMotionIndex = -1;
		int bestZoneIndex = -1;
		double bestZoneVisible = 0;
		int motionIndex = 0;
		int zoneIndex = 0;
		Point hitPoint = new Point(0.0, 0.0);
        int size = motions.size();
        for (int i = 0; i < size; i++) {
            ReadingMotion readingMotion = motions.get(i);
            int sizeZone = readingMotion.getReadingZones().size();
            for (int j = 0; j < sizeZone; j++) {
                ReadingZone readingZone = readingMotion.getReadingZones().get(j);
                // Example: contentRect at (10,20) sized 1000x500 and a zone at (0.1,0.2) sized
                // 0.5x0.4 give scaledRect at (110,120) sized 500x200.
                scaledRect.origin.x = contentRect.origin.x + readingZone.getZone().origin.x * contentRect.size.width;
                scaledRect.origin.y = contentRect.origin.y + readingZone.getZone().origin.y * contentRect.size.height;
                scaledRect.size.width = readingZone.getZone().size.width * contentRect.size.width;
                scaledRect.size.height = readingZone.getZone().size.height * contentRect.size.height;

                zoneRect.set(scaledRect);
                // zoneRect becomes the visible part of the zone. A zero-area zone divides 0 by 0,
                // giving NaN, which never wins.
                zoneRect.intersect(visibleRect);
                // percentage of the zone that remains visible
                double zoneVisible = zoneRect.size.width * zoneRect.size.height / (scaledRect.size.width * scaledRect.size.height) * 100;

                // If only 250x200 of that zone stays inside visibleRect, zoneVisible is
                // 250*200/(500*200)*100 = 50, and the zone wins unless an earlier zone exceeded
                // 50.
                if (zoneVisible > bestZoneVisible) {
                    bestZoneVisible = zoneVisible;
                    // The center is taken before zoneRect is shifted below, so hitPoint stays in
                    // the same coordinates as contentRect and visibleRect.
                    hitPoint = zoneRect.getCenter();

                    // Moves the visible part into page coordinates (relative to the content origin
                    // plus pageOffset) for the container's debug rectangle. A clone is passed
                    // because zoneRect is overwritten from scaledRect on the next zone.
                    zoneRect.origin.x = (zoneRect.origin.x - contentRect.origin.x + pageOffset.width);
                    zoneRect.origin.y = (zoneRect.origin.y - contentRect.origin.y + pageOffset.height);
                    zoneRect.size.width = (zoneRect.size.width);
                    zoneRect.size.height = (zoneRect.size.height);

                    this.container.setDebugReadingMotion((Rect) zoneRect.clone());
                    zoneIndex = j;
                    bestZoneIndex = zoneIndex;
                    motionIndex = i;
                    bestMotionIndex = motionIndex;
                }
            }
        }
		
		// Calls invalidate on the container before notifying; the false flag marks the result as
		// chosen by visibility rather than by a tap.
		if (bestMotionIndex != -1 && bestZoneIndex != -1)
		{
			currentMotionIndex = bestMotionIndex;
			this.container.invalidate();
			
			final ReadingMotion selectedMotion = motions.get(bestMotionIndex);
			notifyMotionSelected(this.container, hitPoint, bestMotionIndex, bestZoneIndex, motions.get(bestMotionIndex), false);
		}
		else
		{
			notifyNoMotion();
		}
	}


	/**
	 * Unlike findBestMotion, this adds pageOffset to the zone origin, so location must be in those
	 * offset coordinates. The break only leaves the zone loop and the outer loop keeps scanning,
	 * so when zones of several motions contain the point, the last such motion is returned.
	 * Returns null when no zone contains it.
	 */
	public ReadingMotion findMotionAt(final LayoutContainer container, Rect contentRect, final Point location, final Size pageOffset)
	{
		this.container = container;
		int motionIndex = 0;
		ReadingMotion motion=null;
		for (final ReadingMotion motion1 : motions)
		{
			for (final ReadingZone readingZone : motion1.getReadingZones())
			{
				hitRect.origin.x = (contentRect.origin.x + readingZone.getZone().origin.x * contentRect.size.width+ pageOffset.width);
				hitRect.origin.y = (contentRect.origin.y + readingZone.getZone().origin.y* contentRect.size.height+ pageOffset.height);

				hitRect.size.width = (readingZone.getZone().size.width * contentRect.size.width);
				hitRect.size.height = (readingZone.getZone().size.height* contentRect.size.height);
				
				if (hitRect.contains(location))
				{
					motion = motions.get(motionIndex);
					break;
				}
				
			}
			
			currentMotionIndex = motionIndex;
			motionIndex++;
		}
		
		return motion;
	}

	/**
	 * Has no early exit: every zone is tested and a later containing zone overwrites an earlier
	 * one, so the last match in list order is reported. zoneIndex restarts at 0 for each motion so
	 * that it indexes within that motion's zones. On a hit, listeners are notified with
	 * selectMotion true and the method returns true; otherwise it returns false and notifies
	 * nobody.
	 */
	public boolean selectMotionAt(final LayoutContainer container, Rect contentRect, final Point location, final Size pageOffset)
	{
		this.container = container;
		int bestMotionIndex = -1;
		int bestZoneIndex = -1;
		int motionIndex = 0;
		int zoneIndex = 0;
		
		for (final ReadingMotion motion : motions)
		{
			for (final ReadingZone readingZone : motion.getReadingZones())
			{
				hitRect.origin.x = (contentRect.origin.x + readingZone.getZone().origin.x * contentRect.size.width+ pageOffset.width);
				hitRect.origin.y = (contentRect.origin.y + readingZone.getZone().origin.y* contentRect.size.height+ pageOffset.height);

                hitRect.size.width = (readingZone.getZone().size.width * contentRect.size.width);
                hitRect.size.height = (readingZone.getZone().size.height* contentRect.size.height);
				
				if (hitRect.contains(location))
				{
					bestZoneIndex = zoneIndex;
					bestMotionIndex = motionIndex;
				}
				
				zoneIndex++;
			}
			
			motionIndex++;
			zoneIndex = 0;
		}
		
		if (bestMotionIndex != -1 && bestZoneIndex != -1)
		{
			this.container.invalidate();
			notifyMotionSelected(this.container, location, bestMotionIndex, bestZoneIndex, motions.get(bestMotionIndex), true);
			return true;
	
		}
		
		return false;
	}

	public void addListener(final ReaderEventListener listener)
	{
		listeners.add(listener);
	}
	
	public void clearListeners()
	{
		listeners.clear();
	}
	
	/**
	 * Builds one MotionHitResult only when someone is listening, and hands that same instance to
	 * every listener.
	 */
	public void notifyMotionSelected(final LayoutContainer container, final Point whereTap, final int motionIndex, final int zoneIndex, final ReadingMotion motion, boolean selectMotion)
	{
		if (listeners != null && listeners.size() > 0){
			final MotionHitResult result = createResult(container, whereTap, motionIndex, zoneIndex, motion, selectMotion);
			
			for (final ReaderEventListener listener : listeners)
			{
				if (listener != null)
				{
					listener.onEventWithResult(MotionHitTester.this, result);
				}
			}
		}
	}
	
	/**
	 * Sends a plain onEvent with this tester as sender; listeners tell a miss from a hit by which
	 * callback fires.
	 */
	public void notifyNoMotion()
	{
		if (listeners != null && listeners.size() > 0)
		{
			for (final ReaderEventListener listener : listeners)
			{
				if (listener != null)
				{
					listener.onEvent(this);
				}
			}
		}
	}
	
	/**
	 * Builds a MotionHitResult.
	 */
	public static MotionHitResult createResult(final LayoutContainer container, final Point whereTap, final int motionIndex, final int zoneIndex, final ReadingMotion motion, boolean selectMotion)
	{
		final MotionHitResult result = new MotionHitResult(container);
		result.setPoint(whereTap);
		result.setMotionIndex(motionIndex);
		result.setZoneIndex(zoneIndex);
		// flagged carries selectMotion: true from selectMotionAt, false from findBestMotion.
		result.setFlagged(selectMotion);
		result.setMotion(motion);
		return result;
	}
}
