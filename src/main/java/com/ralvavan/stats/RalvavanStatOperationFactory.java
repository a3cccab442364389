/*
 * Turns the StatsType it is registered for into a RalvavanStatOperation, either from a live event
 * with its settings or from a saved parameter map. It keeps no state, so one instance can serve
 * any number of types.
 */
package com.ralvavan.stats;

import android.content.Context;

import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.model.stats.StatsType;

import java.util.HashMap;

/**
 * Builds RalvavanStatOperation instances.
 */
public class RalvavanStatOperationFactory extends StatOperationFactory
{
    
    @Override
    protected StatOperation createOperation(Context context, StatsType type, StatEvent event, StatSettings settings)
    {
        // The operation's constructor takes the event before the type, so the arguments are
        // reordered here.
        return new RalvavanStatOperation(context, event, type, settings);
    }
    
    @Override
    protected StatOperation createOperation(Context context, StatsType statsType, HashMap<String, Object> params)
    {
        return new RalvavanStatOperation(context, statsType, params);
    }
    
}
