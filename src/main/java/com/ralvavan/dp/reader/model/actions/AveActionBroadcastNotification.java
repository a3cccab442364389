/*
 * Action of code TYPE_BROADCAST_NOTIFICATION whose name and parameter are set only in the
 * constructor. There are no setters, so they never change after construction.
 */
package com.ralvavan.dp.reader.model.actions;

/**
 * Sends the application a broadcast with a notification name and parameter.
 */
public class AveActionBroadcastNotification extends AveActionDescription {
    private static final long serialVersionUID = 1L;

    private String notificationName;
    private String parameter;

    /**
     * Either argument may be null, since nothing here checks them.
     */
    public AveActionBroadcastNotification(String notificationName, String parameter) {
        super(TYPE_BROADCAST_NOTIFICATION);
        this.notificationName = notificationName;
        this.parameter = parameter;
    }

    public String getNotificationName() {
        return notificationName;
    }

    public String getParameter() {
        return parameter;
    }
}
