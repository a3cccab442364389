/*
 * Plain mutable holder for the fields of one push message: every field starts null or false and
 * changes only through its setter, and no setter checks or converts its argument.
 */
package com.ralvavan.store.push.model;

import java.util.Date;
import java.util.HashMap;

/**
 * A push message decoded by PushManager.decodePushData.
 */
public class PushData {

    private String _message;
    /**
     * These flags, like _subscriber, read false until their setter is called.
     */
    private boolean _contentAvailable;
    private boolean _newContent;
    private String _issueName;
    private boolean _subscriber;
    private String _titleId;
    private String _issueId;
    /**
     * The Date is kept and returned as the same object, so changing it through getSendingDate
     * changes this message too.
     */
    private Date _sendingDate;
    /**
     * Stored as given by setAdditionalFields and returned as that same map, so callers share it;
     * it stays null until set.
     */
    private HashMap<String, String> _additionalFields;

    public String getMessage() {
        return _message;
    }

    public void setMessage(String message) {
        _message = message;
    }

    public boolean isContentAvailable() {
        return _contentAvailable;
    }

    public void setContentAvailable(boolean contentAvailable) {
        _contentAvailable = contentAvailable;
    }

    public boolean isNewContent() {
        return _newContent;
    }

    public void setNewContent(boolean newContent) {
        _newContent = newContent;
    }

    public String getIssueName() {
        return _issueName;
    }

    public void setIssueName(String issueName) {
        _issueName = issueName;
    }

    public boolean isSubscriber() {
        return _subscriber;
    }

    public void setSubscriber(boolean subscriber) {
        _subscriber = subscriber;
    }

    public String getTitleId() {
        return _titleId;
    }

    public void setTitleId(String titleId) {
        _titleId = titleId;
    }

    public String getIssueId() {
        return _issueId;
    }

    public void setIssueId(String issueId) {
        _issueId = issueId;
    }

    public Date getSendingDate() {
        return _sendingDate;
    }

    public void setSendingDate(Date sendingDate) {
        _sendingDate = sendingDate;
    }

    public HashMap<String, String> getAdditionalFields() {
        return _additionalFields;
    }

    public void setAdditionalFields(HashMap<String, String> additionalFields) {
        _additionalFields = additionalFields;
    }
}
