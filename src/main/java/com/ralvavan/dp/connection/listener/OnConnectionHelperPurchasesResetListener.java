/*
 * An adapter: subclasses implement only onPurchasesReset, and the inherited ResetPurchasesListener
 * callback forwards its error to it.
 */
package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.issue.ResetPurchasesListener;

/**
 * Told when the user's purchases have been reset. It is a ResetPurchasesListener, the type the
 * ConnectionHelper's resetPurchases takes, that hands the result on to onPurchasesReset.
 */
public abstract class OnConnectionHelperPurchasesResetListener implements ResetPurchasesListener {

    /**
     * Called once for each onResetPurchasesWithError call, with exactly the same error object.
     */
    public abstract void onPurchasesReset(ConnectionError error);

    @Override
    public void onResetPurchasesWithError(ConnectionError error) {
        onPurchasesReset(error);
    }
}
