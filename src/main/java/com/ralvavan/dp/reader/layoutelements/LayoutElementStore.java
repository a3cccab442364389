package com.ralvavan.dp.reader.layoutelements;

import android.content.Context;

import com.ralvavan.dp.reader.persistence.ReaderPersistenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Persistence store for layout element and group values.
 */
public class LayoutElementStore {

	/**
	 * Lazily created singleton without synchronization. The Context from the first call is the one
	 * kept until reset().
	 */
	private static LayoutElementStore instance;
	private ReaderPersistenceStore dataStore;

	private LayoutElementStore(Context context) {
		dataStore = ReaderPersistenceStore.getInstance(context);
	}
	
	public static LayoutElementStore getInstance(Context context) {
    	if (instance == null) {
    		instance = new LayoutElementStore(context);
    	}
    	return instance;
    }

	/**
	 * Puts the store given (null for none) in place of the current one, which it returns.
	 */
	public static LayoutElementStore setInstance(LayoutElementStore store) {
		LayoutElementStore previous = instance;
		instance = store;
		return previous;
	}

	public void setLayoutElementValue(String leid, String key, Object value) {
		// Element and group values live in separate sections, keyed as a prefix plus the id, for
		// example "AFGroupID_" + "g1". Stored values are converted to text with String.valueOf.
		putValue("AFLayoutElementID_" + leid, key, value);
	}

	public void setGroupValue(String groupId, String key, Object value) {
		putValue("AFGroupID_" + groupId, key, value);
	}
	
    private void putValue(String persistenceID, String key, Object value) {
        Map<String, String> map = dataStore.getSection(persistenceID);
        if (map == null) {
            map = new HashMap<String, String>();
            dataStore.putSection(persistenceID, map);
        }

        // The map is written after it has been registered with putSection. The change reaches the
        // store only if the store keeps that same map instance.
        map.put(key, String.valueOf(value));
    }

    public boolean getGroupBoolean(List<String> groups, String key, boolean defaultValue) {
    	return resolveValue("AFGroupID_", groups, key, defaultValue);
    }
    
    public boolean getLayoutElementBoolean(String leid, String key, boolean defaultValue) {
    	List<String> ids = new ArrayList<String>();
    	ids.add(leid);
    	return resolveValue("AFLayoutElementID_", ids, key, defaultValue);
    }

	public int getGroupInt(List<String> groups, String key, int defaultValue) {
		return resolveValue("AFGroupID_", groups, key, defaultValue);
	}

	public int getLayoutElementInt(String leid, String key, int defaultValue) {
		List<String> ids = new ArrayList<String>();
    	ids.add(leid);
    	return resolveValue("AFLayoutElementID_", ids, key, defaultValue);
	}

	public <T> T getLayoutElementValue(String leid, String key, T t) {
		List<String> ids = new ArrayList<String>();
		ids.add(leid);
		return resolveValue("AFLayoutElementID_", ids, key, t);
	}

	/**
	 * Each id with a stored value overwrites the result, so the last such id in the list wins. For
	 * groups [a, b], the value comes from b, else from a, else the default. An empty list returns
	 * defaultValue.
	 */
	private <T> T resolveValue(String prefix, List<String> ids, String key, T defaultValue) {
		Object value = defaultValue;
    	for (String id : ids) {
	    	String persistenceId = prefix + id;
	    	value = dataStore.getValue(persistenceId, key, value);
		}

    	// The cast is unchecked. A stored value of another type fails only where the caller uses
    	// it.
    	return value == null ? defaultValue : (T) value;
	}

    
	public static void reset() {
    	instance = null;
    }

}
