/*
 * The restore's steps as three callbacks: the full transaction list with its retrieval error, then
 * one call for each transaction being restored with its position, then a last call with the
 * overall error.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.store.inapp.model.TransactionData;

import java.util.List;

/**
 * Told, on the main thread, of the steps of a restore of the in-app transactions.
 */
public interface KioskKitRestoreTransactionsListener {

    void onAllTransactionsRetrieved(List<TransactionData> transactions, ConnectionError error);

    /**
     * @param index the transaction's index, from 0
     * @param total the number of transactions to restore
     */
    void onTransactionRestoring(TransactionData transaction, int index, int total);

    void onAllTransactionsRestored(ConnectionError error);
}
