/*
 * Reports each voucher use through one of two callbacks, success or failure, both carrying the
 * voucher code.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told of the use of a voucher code.
 */
public interface KioskKitVoucherListener {

    void onUseVoucherCompleted(String voucherCode);

    void onUseVoucherFailed(String voucherCode, ConnectionError error);
}
