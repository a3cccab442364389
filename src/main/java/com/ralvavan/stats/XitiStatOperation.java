/*
 * Adds no behaviour to URLBasedStatOperation; it is a distinct type so that
 * XitiStatOperationFactory can build it, and both constructors pass their arguments straight to
 * the parent.
 */
package com.ralvavan.stats;

import android.content.Context;

import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.model.stats.StatsType;

import java.util.HashMap;

/**
 * Sends a Xiti hit: a document's Xiti stat tags are whole hit URLs, so the hit is the GET of the
 * event's stats info, as URL-based stats are sent.
 */
public class XitiStatOperation extends URLBasedStatOperation
{
    
    public XitiStatOperation(Context context, StatsType statsType, HashMap<String, Object> params)
    {
        super(context, statsType, params);
    }
    
    public XitiStatOperation(Context context, StatEvent event, StatsType statsType, StatSettings settings)
    {
        super(context, event, statsType, settings);
    }
    
}
