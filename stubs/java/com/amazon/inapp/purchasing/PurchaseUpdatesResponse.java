// Stand-in for the Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing, not served by
// Maven Central); see PurchasingManager for how the stand-in store answers.
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse {

    public enum PurchaseUpdatesRequestStatus {
        SUCCESSFUL, FAILED
    }

    private final String _userId;
    private final PurchaseUpdatesRequestStatus _status;
    private final Set<Receipt> _receipts;
    private final Offset _offset;
    private final boolean _isMore;

    PurchaseUpdatesResponse(String userId, PurchaseUpdatesRequestStatus status, Set<Receipt> receipts, Offset offset, boolean isMore) {
        _userId = userId;
        _status = status;
        _receipts = receipts;
        _offset = offset;
        _isMore = isMore;
    }

    public String getUserId() {
        return _userId;
    }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
        return _status;
    }

    public Set<Receipt> getReceipts() {
        return _receipts;
    }

    /**
     * @return where the next page starts when isMore() is true.
     */
    public Offset getOffset() {
        return _offset;
    }

    public boolean isMore() {
        return _isMore;
    }

    @Override
    public String toString() {
        return "PurchaseUpdatesResponse(" + _status + ", " + _receipts.size() + " receipts)";
    }
}
