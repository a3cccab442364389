/*
 * Creates MatStatOperation instances for a stats type; the params overload always ends in the
 * constructor's UnsupportedOperationException, so MAT operations can only be built from an event
 * and settings.
 */
package com.ralvavan.stats;

import android.content.Context;

import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.model.stats.StatsType;

import java.util.HashMap;

public class MatStatOperationFactory extends StatOperationFactory
{
    
    @Override
    protected StatOperation createOperation(Context context, StatsType type, StatEvent event, StatSettings settings)
    {
        return new MatStatOperation(context, event, type, settings);
    }
    
    @Override
    protected StatOperation createOperation(Context context, StatsType statsType, HashMap<String, Object> params)
    {
        return new MatStatOperation(context, statsType, params);
    }
    
}
