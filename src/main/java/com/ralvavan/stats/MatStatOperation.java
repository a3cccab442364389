/*
 * Reports a StatEvent to MobileAppTracker as a MATEvent whose name, attributes, revenue and items
 * come from whichever event fields are set. The constructor initialises the tracker with the
 * advertiser id and conversion key and measures a session, so every new operation does both before
 * it sends. Only the constructor that takes an event and settings works; the params constructor
 * throws.
 */
package com.ralvavan.stats;

import android.content.Context;
import android.text.TextUtils;

import com.ralvavan.dp.reader.model.stats.MatStatSettings;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.model.stats.StatsType;
import com.mobileapptracker.MATEvent;
import com.mobileapptracker.MATEventItem;
import com.mobileapptracker.MobileAppTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MatStatOperation extends StatOperation
{
    
    public MobileAppTracker _tracker;
    public MatStatSettings _settings;
    
    public MatStatOperation(Context context, StatEvent event, StatsType statsType, StatSettings settings)
    {
        super(context, event, statsType, settings);
        // The cast requires MatStatSettings; with null settings, the next line throws a
        // NullPointerException.
        this._settings = (MatStatSettings)settings;
        
        String advId = _settings.getAdvertizerID();
        String convKey = _settings.getConversionKey();
        this._tracker = MobileAppTracker.init(context.getApplicationContext(), advId, convKey);
        this._tracker.measureSession();
    }
    
    public MatStatOperation(Context context, StatsType statsType, HashMap<String, Object> params)
    {
        super(context, statsType, params);
        throw new UnsupportedOperationException("Not compatible, we need settings");
    }
    
    @Override
    protected Boolean process(String param) throws Exception
    {
        return sendEvent((String)param);
    }
    
    protected Boolean sendEvent(String params) throws Exception
    {
        
        // An empty user id is sent as null, not as "anonymous" as in the other operations.
        String userId = TextUtils.isEmpty(event.getUserId()) ? null : event.getUserId();
        this._tracker.setUserId(userId);
        
        // A page name is derived only when a page id is set; without one, or when the derived name
        // is null, the type label, such as "buy", names the event.
        String matEventName = TextUtils.isEmpty(event.getPageId()) ? null : event.getPageName(settings.getPagePattern());
        if (matEventName == null || event.getType() == StatEventType.READ && event.getType() == StatEventType.SUBLAYOUT)
        {
            matEventName = event.getType().toString();
        }
        
        MATEvent matEvent = new MATEvent(matEventName);
        
        if (event.getDate() != null)
        {
            matEvent.withDate1(event.getDate());
        }
        
        String sku = event.getSku();
        String issueId = event.getIssueId();
        
        // A sku takes attribute1 and leaves attribute2 free for the item name; without a sku, the
        // issue id and the issue name fill attributes 1 and 2.
        if (!TextUtils.isEmpty(sku))
        {
            matEvent.withAttribute1(sku);
        }
        else if (!TextUtils.isEmpty(issueId))
        {
            matEvent.withAttribute2(event.getIssueName());
            matEvent.withAttribute1(issueId);
        }
        
        String revenue = event.getPrice();
        if (!TextUtils.isEmpty(revenue))
        {
            // If parsing fails, the currency code is not set either, because it comes after the
            // parse.
            try
            {
                matEvent.withRevenue(Double.parseDouble(revenue));
                matEvent.withCurrencyCode(event.getCurrency());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        String itemName = event.getItemName();
        if (!TextUtils.isEmpty(itemName))
        {
            List<MATEventItem> items = new ArrayList<MATEventItem>();
            items.add(new MATEventItem(itemName));
            matEvent.withEventItems(items);
            
            // With sku "ABC" and item "Mag", attribute1 is "ABC" and attribute2 becomes "Mag".
            if (matEvent.getAttribute2() == null)
            {
                matEvent.withAttribute2(itemName);
            }
        }
        
        this._tracker.measureEvent(matEvent);
        return true;
    }
    
}
