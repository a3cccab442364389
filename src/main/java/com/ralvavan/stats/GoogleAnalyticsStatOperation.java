/*
 * Sends StatEvents to Google Analytics by passing values built with nested classes of b to the
 * tracker field. Each send first makes sure the tracker exists and then sets "userId", falling
 * back to "anonymous". The event type decides what is sent. Page and content views set a page and
 * then send. A completed purchase sends three values. Kiosk actions send one value built from a
 * fixed first string or the issue id, the type label and the user id. Any other type is sent only
 * when it carries stats info.
 */
package com.ralvavan.stats;

import android.content.Context;
import android.text.TextUtils;

import com.ralvavan.dp.reader.model.stats.GoogleStatSettings;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.model.stats.StatsType;
import com.ralvavan.utils.StringUtils;
import com.google.android.gms.analytics.a_2;
import com.google.android.gms.analytics.b;
import com.google.android.gms.analytics.d;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashMap;

/**
 * Sends events to Google Analytics. The tracker belongs to each instance, but lastSettings is static
 * and is replaced each time a new tracker is built.
 */
public class GoogleAnalyticsStatOperation extends StatOperation
{
    
    private static GoogleStatSettings lastSettings = null;
    
    /**
     * Built by the first sendEvent on this instance and reused by its later sends.
     */
    private d tracker;
    
    public GoogleAnalyticsStatOperation(Context context, StatEvent event, StatsType statsType, StatSettings settings)
    {
        super(context, event, statsType, settings);
    }
    
    public GoogleAnalyticsStatOperation(Context context, StatsType statsType, HashMap<String, Object> params)
    {
        super(context, statsType, params);
    }
    
    @Override
    protected Boolean process(String param) throws Exception
    {
        return sendEvent((String)param);
    }
    
    private void initTracker(Context context, StatSettings settings)
    {
        if (tracker == null)
        {
            lastSettings = (GoogleStatSettings)settings;
            tracker = a_2.a(context).a(lastSettings.getAccountID());
            // GooglePlayServicesUtil returns 0, ConnectionResult.SUCCESS, when Play services are
            // usable; a(true) is called on the tracker only in that case.
            int chkRes = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            if (chkRes == 0)
                tracker.a(true);
        }
    }
    
    protected Boolean sendEvent(String params) throws Exception
    {
        
        initTracker(this.context, this.settings);
        
        // The same fallback as the base defaultUserId; it is also the third value of the kiosk
        // events below.
        String userid = TextUtils.isEmpty(event.getUserId()) ? "anonymous" : event.getUserId();
        if (!TextUtils.isEmpty(event.getApplicationName()))
        {
            event.getApplicationName();
        }
        tracker.a("userId", userid);
        
        if (this.event.getType() == StatEventType.READ || this.event.getType() == StatEventType.SUBLAYOUT)
        {
            String page = this.event.getPageName(settings.getPagePattern());
            if (page != null)
            {
                tracker.a(page);
            }
            // Sent even when the page name is null, in which case a is not called with a page
            // first.
            tracker.a(new b.d().a());
            
        }
        else if (this.event.getType() == StatEventType.CONTENT_VIEW)
        {
            tracker.a(this.event.getPageId());
            tracker.a(new b.d().a());
        }
        else if (this.event.getType() == StatEventType.KIOSKBUYCANCELED)
        {
            tracker.a(new b.a().a("Order").b(this.event.getType().toString()).c(userid).a());
        }
        else if (this.event.getType() == StatEventType.KIOSKBUYCOMPLETED)
        {
            // Transaction
            String pproductId = StringUtils.getStringNotNull(this.event.getTransactionId());
            String storeName = StringUtils.getStringNotNull(this.event.getStoreName());
            
            // Items
            String productID = StringUtils.getStringNotNull(this.event.getSku());
            String productName = StringUtils.getStringNotNull(this.event.getItemName());
            
            // Stays 0 when the price is null or cannot be parsed: Double.valueOf throws, the catch
            // prints the trace, and "4,99" is sent as 0.0.
            double freePrice = 0;
            
            try
            {
                freePrice = Double.valueOf(this.event.getPrice());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            
            // Three values are sent: one from b.e with the transaction id, price and store, one
            // from b.c adding the sku, item name and 1L, and the "Order" one from b.a.
            tracker.a(new b.e().a(pproductId).a(freePrice).b(storeName).a());
            
            tracker.a(new b.c().a(pproductId).c(productID).a(freePrice).b(productName).a(1l).a());
            
            tracker.a(new b.a().a("Order").b(this.event.getType().toString()).c(userid).a());
        }
        else if (this.event.getType() == StatEventType.KIOSKDOWNLOADISSUE)
        {
            // Issue events put the issue id where other kiosk events put a fixed string, so
            // download, read and remove differ only by the type label.
            tracker.a(new b.a().a(this.event.getIssueId()).b(this.event.getType().toString()).c(userid).a());
        }
        else if (this.event.getType() == StatEventType.KIOSKREADISSUE)
        {
            tracker.a(new b.a().a(this.event.getIssueId()).b(this.event.getType().toString()).c(userid).a());
        }
        else if (this.event.getType() == StatEventType.KIOSKREMOVEISSUE)
        {
            tracker.a(new b.a().a(this.event.getIssueId()).b(this.event.getType().toString()).c(userid).a());
        }
        else if (this.event.getType() == StatEventType.KIOSKLAUNCHAPP)
        {
            tracker.a(new b.a().a("Application").b(this.event.getType().toString()).c(userid).a());
        }
        else if (this.event.getType() == StatEventType.KIOSKUSERLOGOUT)
        {
            tracker.a(new b.a().a("Account").b(this.event.getType().toString()).c(userid).a());
            
        }
        else if (this.event.getType() == StatEventType.KIOSKUSERLOGIN)
        {
            tracker.a(new b.a().a("Account").b(this.event.getType().toString()).c(userid).a());
            
        }
        else if (!TextUtils.isEmpty(this.event.getStatsInfo()))
        {
            
            // Add duration if necessary
            int duration = 0;
            // The duration defaults to 0; "dur" must be a Long, and a value above
            // Integer.MAX_VALUE wraps when intValue narrows it.
            if (event.getExtraInfos() != null && event.getExtraInfos().containsKey("dur"))
            {
                duration = ((Long)event.getExtraInfos().get("dur")).intValue();
            }
            
            // The configured issue id is used first, then the event's; here the stats info takes
            // the third place that the user id holds elsewhere.
            String idIssue = lastSettings.getIssueId();
            if (TextUtils.isEmpty(idIssue))
            {
                idIssue = this.event.getIssueId();
            }
            
            tracker.a(new b.a().a(idIssue).b(this.event.getType().toString()).c(this.event.getStatsInfo()).a(duration).a());
        }
        
        return true;
        
    }
    
}
