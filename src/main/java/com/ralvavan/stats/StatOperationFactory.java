/*
 * Keeps one shared registry from StatsType to a concrete factory and sends both kinds of creation
 * through it. Each factory must be registered for a type with registerFactory before create is
 * called for that type. Subclasses only implement the two createOperation overloads: one builds an
 * operation from a live event, the other rebuilds it from a saved map.
 */
package com.ralvavan.stats;

import android.content.Context;

import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.model.stats.StatsType;

import java.util.HashMap;

/**
 * Builds the {@link StatOperation} of a {@link StatsType}, through the factory registered for it:
 * from a live event and its settings, or from the parameter map a queued operation was saved as.
 */
public abstract class StatOperationFactory
{
    
    /**
     * Static and unsynchronized, so registration is shared by the whole process. Registering a
     * type a second time replaces the earlier factory.
     */
    private static final HashMap<StatsType, StatOperationFactory> factories = new HashMap<StatsType, StatOperationFactory>();
    
    public static void registerFactory(StatsType type, StatOperationFactory factory)
    {
        factories.put(type, factory);
    }
    
    public static StatOperation create(Context context, StatsType type, StatEvent event, StatSettings settings)
    {
        // If no factory is registered for the type, get returns null and this line throws a
        // NullPointerException.
        return factories.get(type).createOperation(context, type, event, settings);
    }
    
    /**
     * @param params a map made by the operation's toParameters, whose "statsType" picks the factory
     */
    public static StatOperation create(Context context, HashMap<String, Object> params)
    {
        // The map must hold the StatsType object itself under "statsType"; any other value type
        // makes this cast throw a ClassCastException.
        StatsType type = (StatsType) params.get("statsType");
        return factories.get(type).createOperation(context, type, params);
    }
    
    protected abstract StatOperation createOperation(Context context, StatsType type, StatEvent event, StatSettings settings);
    
    protected abstract StatOperation createOperation(Context context, StatsType statsType, HashMap<String, Object> params);
    
}
