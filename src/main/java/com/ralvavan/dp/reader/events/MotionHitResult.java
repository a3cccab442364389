/*
 * Carries the outcome of a MotionHitTester search to listeners: which motion and zone were hit,
 * where, in which container, and how the hit was found. The container is fixed at construction,
 * and MotionHitTester.createResult sets everything else.
 */
package com.ralvavan.dp.reader.events;

import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.Constants.Point;
import com.ralvavan.dp.reader.model.ReadingMotion;

public class MotionHitResult
{
	private Point point;
	/**
	 * A position in the tester's motion list, not an id.
	 */
	private int motionIndex;
	private int zoneIndex;
	/**
	 * True when the hit came from a tap in selectMotionAt; false when findBestMotion chose it by
	 * visibility.
	 */
	private boolean flagged;
	private LayoutContainer container;
	private ReadingMotion motion;
	
	public MotionHitResult(final LayoutContainer container)
	{
		this.container = container;
	}
	
	public LayoutContainer getContainer()
	{
		return container;
	}
	
	public void setPoint(final Point point)
	{
		this.point = point;
	}
	
	public Point getPoint()
	{
		return point;
	}
	
	public void setMotionIndex(final int motionIndex)
	{
		this.motionIndex = motionIndex;
	}
	
	public int getMotionIndex()
	{
		return motionIndex;
	}
	
	public void setZoneIndex(final int zoneIndex)
	{
		this.zoneIndex = zoneIndex;
	}
	
	public void setFlagged(final boolean flag)
	{
		this.flagged = flag;
	}
	
	public boolean isFlagged()
	{
		return flagged;
	}

	public void setMotion(ReadingMotion motion) {
		this.motion = motion;
	}

	public ReadingMotion getMotion(){
		return this.motion;
	}
	
}
