/*
 * Logs StatEvents through the static FlurryAgent under one session that all instances share
 * through the static lastSettings. A session is ended and a new one started only when an operation
 * brings settings that differ by equals. release ends the session and clears lastSettings, so the
 * next send starts a new one. Page events are logged by name and content views by page id. Any
 * other event with stats info is logged under an issue id with its label, action and optional
 * duration.
 */
package com.ralvavan.stats;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.reader.model.stats.FlurryStatSettings;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.model.stats.StatsType;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class FlurryAnalyticsStatOperation extends StatOperation
{
    
    private static FlurryStatSettings lastSettings = null;
    
    public FlurryAnalyticsStatOperation(Context context, StatEvent event, StatsType statsType, StatSettings settings)
    {
        super(context, event, statsType, settings);
    }
    
    public FlurryAnalyticsStatOperation(Context context, StatsType statsType, HashMap<String, Object> params)
    {
        super(context, statsType, params);
    }
    
    @Override
    protected Boolean process(String param) throws Exception
    {
        return sendEvent((String)param);
    }
    
    /**
     * The cast requires FlurryStatSettings; onStartSession reads the API key from this.settings,
     * the same object the caller passed in.
     */
    private void initSession(Context context, StatSettings settings)
    {
        if (lastSettings == null || !lastSettings.equals(settings))
        {
            if (lastSettings != null)
            {
                FlurryAgent.onEndSession(context);
            }
            
            // record the last settings used
            lastSettings = (FlurryStatSettings)settings;
            
            FlurryAgent.setReportLocation(false);
            FlurryAgent.setUseHttps(true);
            FlurryAgent.setLogEnabled(true);
            FlurryAgent.setLogEvents(true);
            FlurryAgent.setLogLevel(Log.VERBOSE);
            FlurryAgent.onStartSession(this.context, ((FlurryStatSettings)this.settings).getApiKey());
            
        }
    }
    
    protected Boolean sendEvent(String params) throws Exception
    {
        
        initSession(this.context, settings);
        
        if (settings != null)
        {
            
            if (event.getType() == StatEventType.READ || event.getType() == StatEventType.SUBLAYOUT)
            {
                // This local variable hides the event field, which is why the other branches write
                // this.event.
                String event = this.event.getPageName(settings.getPagePattern());
                if (event != null)
                {
                    FlurryAgent.logEvent(event);
                }
            }
            else if (this.event.getType() == StatEventType.CONTENT_VIEW)
            {
                FlurryAgent.logEvent(this.event.getPageId());
            }
            else if (!TextUtils.isEmpty(event.getStatsInfo()))
            {
                
                // Label holds the stats info, with %u already replaced by the base constructor,
                // and action holds the type label, for example "watchVideo".
                HashMap<String, String> infos = new HashMap<String, String>()
                {
                    {
                        put("label", event.getStatsInfo());
                        put("action", event.getType().toString());
                    }
                };
                
                // Add duration if necessary
                if (event.getExtraInfos() != null && event.getExtraInfos().containsKey("dur"))
                {
                    // "dur" must be stored as a Long or the cast throws; 90000L is sent as
                    // "90000".
                    infos.put("value", Integer.toString(((Long)event.getExtraInfos().get("dur")).intValue()));
                }
                
                // The configured issue id takes precedence over the event's and becomes the name
                // the map is logged under.
                String issueID = lastSettings.getIssueId();
                if (TextUtils.isEmpty(issueID))
                {
                    issueID = this.event.getIssueId();
                }
                
                FlurryAgent.logEvent(issueID, infos);
            }
        }
        
        return true;
        
    }
    
    @Override
    public void release()
    {
        super.release();
        
        FlurryAgent.onEndSession(this.context);
        
        // Clearing it makes initSession start a new session on the next send.
        lastSettings = null;
    }
    
}
