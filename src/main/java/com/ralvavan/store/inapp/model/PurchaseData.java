/*
 * Extends TransactionData with what a live purchase adds. GoogleInAppManager stores the store's
 * order id as the request id. It reads the issue, subscription and title ids back from the payload
 * it sent, and keeps that JSON payload itself. Ids absent from the payload stay null.
 */
package com.ralvavan.store.inapp.model;

/**
 * A purchase made through the store: the transaction plus the request it answers and the kiosk
 * ids (issue, or subscription and title) saved with the request.
 */
public class PurchaseData extends TransactionData {

    /**
     * GoogleInAppManager sets this to the order id of the purchase.
     */
    private String _requestId;
    private String _issueId;
    private String _subscriptionId;
    private String _titleId;
    /**
     * The JSON payload sent with the purchase request.
     */
    private String _payload;

    public String getRequestId() {
        return _requestId;
    }

    public void setRequestId(String requestId) {
        _requestId = requestId;
    }

    public String getIssueId() {
        return _issueId;
    }

    public void setIssueId(String issueId) {
        _issueId = issueId;
    }

    public String getSubscriptionId() {
        return _subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        _subscriptionId = subscriptionId;
    }

    public String getTitleId() {
        return _titleId;
    }

    public void setTitleId(String titleId) {
        _titleId = titleId;
    }

    public String getPayload() {
        return _payload;
    }

    public void setPayload(String payload) {
        _payload = payload;
    }
}
