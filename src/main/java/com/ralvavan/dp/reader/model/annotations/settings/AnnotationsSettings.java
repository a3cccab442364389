/*
 * A serializable bundle of the synchronization choices; the getters return the live maps, so
 * callers fill the distant and local settings in place.
 */
package com.ralvavan.dp.reader.model.annotations.settings;

import java.io.Serializable;
import java.util.HashMap;

/**
 * How a reader's annotations are synchronized: the SynchronizationServiceFactory class to create
 * and the settings of its distant and local stores. Passed to the reader in its extras.
 */
public class AnnotationsSettings implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * No default; stays null until set.
	 */
	private String _synchServiceClassName;
	/**
	 * Values are typed Object, so serializing the settings, as passing them in extras does, needs
	 * each value to be Serializable.
	 */
	private HashMap<String, Object> _distantSettings = new HashMap<String, Object>();
	private HashMap<String, Object> _localSettings = new HashMap<String, Object>();

	public String getSynchServiceClassName() {
		return _synchServiceClassName;
	}

	public void setSynchServiceClassName(String synchServiceClassName) {
		_synchServiceClassName = synchServiceClassName;
	}

	public HashMap<String, Object> getDistantSettings() {
		return _distantSettings;
	}

	public void setDistantSettings(HashMap<String, Object> distantSettings) {
		_distantSettings = distantSettings;
	}

	public HashMap<String, Object> getLocalSettings() {
		return _localSettings;
	}
}
