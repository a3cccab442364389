// Stand-in for the Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing, not served by
// Maven Central); see PurchasingManager for how the stand-in store answers.
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {

    public enum GetUserIdRequestStatus {
        SUCCESSFUL, FAILED
    }

    private final String _userId;
    private final GetUserIdRequestStatus _status;

    GetUserIdResponse(String userId, GetUserIdRequestStatus status) {
        _userId = userId;
        _status = status;
    }

    public String getUserId() {
        return _userId;
    }

    public GetUserIdRequestStatus getUserIdRequestStatus() {
        return _status;
    }
}
