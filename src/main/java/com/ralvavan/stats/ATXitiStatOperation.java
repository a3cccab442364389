/*
 * Sends one StatEvent per operation to a tracker built through g, filling a c object according to
 * the event type and then sending it. The tracker and the settings it was built from are static,
 * so all instances share them. A new tracker is built only when an operation arrives with settings
 * that differ by equals. sendEvent calls initTracker first because several branches read tags and
 * the issue id from lastSettings rather than from this.settings.
 */
package com.ralvavan.stats;

import android.content.Context;
import android.text.TextUtils;

import com.a.c;
import com.a.g;
import com.ralvavan.dp.reader.model.stats.ATXitiStatSettings;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.model.stats.StatsType;
import com.ralvavan.utils.StringUtils;

import java.util.HashMap;

public class ATXitiStatOperation extends StatOperation
{
    
    /**
     * Shared by every instance and replaced together with lastSettings whenever the settings
     * change.
     */
    private static g tracker = null;
    private static ATXitiStatSettings lastSettings = null;
    
    public ATXitiStatOperation(Context context, StatEvent event, StatsType statsType, StatSettings settings)
    {
        super(context, event, statsType, settings);
    }
    
    public ATXitiStatOperation(Context context, StatsType statsType, HashMap<String, Object> params)
    {
        super(context, statsType, params);
    }
    
    @Override
    protected Boolean process(String param) throws Exception
    {
        return sendEvent((String)param);
    }
    
    /**
     * Keeps the static tracker while the settings are equal; the cast means the settings must be
     * an ATXitiStatSettings, or a ClassCastException is thrown.
     */
    private void initTracker(Context context, StatSettings settings)
    {
        if (tracker == null || lastSettings == null || !lastSettings.equals(settings))
        {
            lastSettings = (ATXitiStatSettings)settings;
            tracker = g.a(context, lastSettings.getSubDomain(), lastSettings.getSiteId(), lastSettings.getSubSiteId());
        }
    }
    
    protected Boolean sendEvent(String params) throws Exception
    {
        c event = new c();
        
        initTracker(this.context, this.settings);
        
        // Page and sublayout events are named by the event's page name under the configured page
        // pattern.
        if (this.event.getType() == StatEventType.READ || this.event.getType() == StatEventType.SUBLAYOUT)
        {
            event.f(this.event.getPageName(settings.getPagePattern()));
        }
        else if (this.event.getType() == StatEventType.CONTENT_VIEW)
        {
            event.f(this.event.getPageId());
        }
        else if (this.event.getType() == StatEventType.KIOSKBUYCANCELED)
        {
            
            // A canceled purchase passes the transaction id twice, to d and to c, and gives "2" to
            // h where a completed purchase gives "3".
            event.d(this.event.getTransactionId());
            event.c(this.event.getTransactionId());
            event.h("2");
        }
        else if (this.event.getType() == StatEventType.KIOSKBUYCOMPLETED)
        {
            // Transaction
            String pproductId = StringUtils.getStringNotNull(this.event.getTransactionId());
            String storeName = StringUtils.getStringNotNull(this.event.getStoreName());
            String productName = StringUtils.getStringNotNull(this.event.getSku());
            String price = StringUtils.getStringNotNull(this.event.getPrice());
            
            event.put("tp", "conf1");
            event.b("8");
            event.d(productName);
            event.c(pproductId);
            event.g(storeName);
            event.e(price);
            event.h("3");
        }
        else if (this.event.getType() == StatEventType.KIOSKDOWNLOADISSUE)
        {
            // The tag and the issue name are joined with "::", so a download tag "dl" and an issue
            // "May" give "dl::May".
            event.a("", lastSettings.getDowloadTag() + "::" + this.event.getIssueName() , c.b.download);
        }
        else if (this.event.getType() == StatEventType.KIOSKREADISSUE)
        {
            event.a("", lastSettings.getReadTag() + "::" + this.event.getIssueName(), c.b.action);
        }
        else if (this.event.getType() == StatEventType.KIOSKLAUNCHAPP)
        {
            // When the launch tag is set, it is used as the name in place of the app id.
            if (TextUtils.isEmpty(lastSettings.getLaunchTag()))
            {
                event.f(this.event.getAppId());
            }
            else
            {
                event.f(lastSettings.getLaunchTag());
            }
        }
        else if (!TextUtils.isEmpty(this.event.getStatsInfo()))
        {
            // The configured issue id takes precedence over the event's; the result is
            // "issueId;typeLabel;statsInfo", for example "42;watchVideo;clip1" for a VIDEO event.
            String idIssue = lastSettings.getIssueId();
            if (TextUtils.isEmpty(idIssue))
            {
                idIssue = this.event.getIssueId();
            }
            
            String stringInfo = String.format("%s;%s;%s", idIssue, this.event.getType().toString(), this.event.getStatsInfo());
            
            event.a("", stringInfo, c.b.action);
        }
        
        // Reached for every type, so a type with no branch and empty stats info still sends an
        // empty c.
        event.b();
        g.a();
        
        return true;
    }
    
    /**
     * False: this operation is not restored when the server cannot be reached.
     */
    @Override
    public boolean restoreIfNoService()
    {
        return false;
    }
    
}
