/*
 * Holds a marker's name, channel id, colour and leave actions as plain bean fields, filled through
 * the setters and through the list the getter returns; no logic runs here.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * A marker: a named place on a page or in a sub-layout. Among the markers of a channel, the one
 * shown runs its actions (all its triggers) when it becomes the channel's, and its leave actions
 * when another takes its place.
 */
public class LEMarkerDescription extends LayoutElementDescription {
    private static final long serialVersionUID = 1L;

    private String markerName;
    private String channelID;
    /**
     * An int that stays 0 until setColor is called and is returned unchanged.
     */
    private int color;
    /**
     * Never null: created empty with the object and, having no setter, filled by adding to the
     * live list the getter returns.
     */
    private List<AveActionDescription> onLeaveMarkerActions = new ArrayList<AveActionDescription>();

    public String getMarkerName() {
        return markerName;
    }

    public void setMarkerName(String markerName) {
        this.markerName = markerName;
    }

    public String getChannelID() {
        return channelID;
    }

    public void setChannelID(String channelID) {
        this.channelID = channelID;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public List<AveActionDescription> getOnLeaveMarkerActions() {
        return onLeaveMarkerActions;
    }
}
