/*
 * Base task that sends one statistics event to one analytics service, taking a String and
 * returning a Boolean. The event-and-settings constructor replaces %u in the stats info with the
 * user id. The params constructor takes a map like the one getParameters returns and leaves event
 * and settings null, for subclasses that can rebuild from it.
 */
package com.ralvavan.stats;

import android.content.Context;
import android.text.TextUtils;

import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.model.stats.StatsType;
import com.ralvavan.tasks.SimpleProgress;
import com.ralvavan.tasks.Task;

import java.util.HashMap;

public abstract class StatOperation extends Task<String, SimpleProgress, Boolean>
{
    
    /**
     * Also used for the %u replacement when the event has no user id.
     */
    protected final String defaultUserId = "anonymous";
    
    protected StatsType statsType;
    
    protected HashMap<String, Object> params;
    
    protected Context context;
    
    protected StatEvent event;
    
    protected StatSettings settings;
    
    public StatOperation(Context context, StatsType statsType, HashMap<String, Object> params)
    {
        this.statsType = statsType;
        this.params = params;
        this.context = context;
    }
    
    public StatOperation(Context context, StatEvent event, StatsType statsType, StatSettings settings)
    {
        this.event = event;
        // Changes the passed event itself, so anything else holding it sees the new text; a stats
        // info of "p;%u" with no user id becomes "p;anonymous".
        applyUserId(this.event);
        this.statsType = statsType;
        this.settings = settings;
        this.context = context;
    }
    
    private void applyUserId(StatEvent event)
    {
        if (event != null)
        {
            String userId = TextUtils.isEmpty(event.getUserId()) ? defaultUserId : event.getUserId();
            
            if (!TextUtils.isEmpty(event.getStatsInfo()))
            {
                event.setStatsInfo(event.getStatsInfo().replace("%u", userId));
            }
        }
    }
    
    public void release()
    {
        
    }
    
    /**
     * Subclasses add their own keys on top of statsType.
     */
    protected HashMap<String, Object> toParameters()
    {
        
        HashMap<String, Object> params = new HashMap<String, Object>();
        
        params.put("statsType", this.statsType);
        
        return params;
    }
    
    /**
     * The parameters a failed operation is queued with, to be rebuilt from later.
     */
    protected HashMap<String, Object> getParameters()
    {
        return toParameters();
    }
    
    /**
     * Indicate if the operation shall restoring if it can not connect to the server
     */
    public boolean restoreIfNoService()
    {
        return false;
    }
    
}
