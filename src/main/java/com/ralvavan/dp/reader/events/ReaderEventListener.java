package com.ralvavan.dp.reader.events;

/**
 * Callbacks from MotionHitTester: onEvent when no motion is found, onEventWithResult when a motion
 * is found.
 */
public interface ReaderEventListener
{
	/**
	 * A simple event
	 *
	 * @param sender The event sender AKA "The Guy who called me"
	 */
	void onEvent(final Object sender);
	
	/**
	 * An event with result
	 *
	 * @param sender The event sender AKA "The Guy who called me"
	 * @param result The result of the interaction
	 */
	void onEventWithResult(final Object sender, final MotionHitResult result);
}
