/*
 * Callback through which a stripe is moved on to its stored next state.
 */
package com.ralvavan.dp.reader.layoutelements.slice;

/**
 * Told when a stripe of the slice game is to take the state it was given (its next state).
 */
public interface StripeListener {

	void advanceStripe(PartialImageView stripe);
}
