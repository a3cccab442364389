/*
 * One callback that receives the redeemed code back, together with the request's error.
 */
package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told when a voucher code has been redeemed.
 */
public interface VoucherListener {
    void onVoucherFinished(String code, ConnectionError error);
}
