/*
 * Stand-in for MobileAppTracking's com.mobileapptracker.MATEvent (not served by Maven Central): a
 * named event with the values the with* calls give it.
 */
package com.mobileapptracker;

import java.util.Date;
import java.util.List;

public class MATEvent {

    private final String _name;
    private Date _date1;
    private String _attribute1;
    private String _attribute2;
    private double _revenue;
    private String _currencyCode;
    private List<MATEventItem> _eventItems;

    public MATEvent(String name) {
        _name = name;
    }

    public MATEvent withDate1(Date date1) {
        _date1 = date1;
        return this;
    }

    public MATEvent withAttribute1(String attribute1) {
        _attribute1 = attribute1;
        return this;
    }

    public MATEvent withAttribute2(String attribute2) {
        _attribute2 = attribute2;
        return this;
    }

    public MATEvent withRevenue(double revenue) {
        _revenue = revenue;
        return this;
    }

    public MATEvent withCurrencyCode(String currencyCode) {
        _currencyCode = currencyCode;
        return this;
    }

    public MATEvent withEventItems(List<MATEventItem> eventItems) {
        _eventItems = eventItems;
        return this;
    }

    public String getName() {
        return _name;
    }

    public Date getDate1() {
        return _date1;
    }

    public String getAttribute1() {
        return _attribute1;
    }

    public String getAttribute2() {
        return _attribute2;
    }

    public double getRevenue() {
        return _revenue;
    }

    public String getCurrencyCode() {
        return _currencyCode;
    }

    public List<MATEventItem> getEventItems() {
        return _eventItems;
    }
}
