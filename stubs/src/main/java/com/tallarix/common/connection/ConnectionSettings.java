package com.tallarix.common.connection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the shared library's ConnectionSettings: persistent settings, which are saved, and
 * temporary ones, which are not and take precedence when read.
 */
public class ConnectionSettings {
	private final Map<String, String> persistent = new ConcurrentHashMap<>();
	private final Map<String, String> temporary = new ConcurrentHashMap<>();

	/**
	 * The source (for example "MANUAL") is kept as the temporary setting "source".
	 */
	public ConnectionSettings(String source) {
		setTemporarySetting("source", source);
	}

	public ConnectionSettings(String[][] pairs) {
		for (String[] pair : pairs) {
			setPersistentSetting(pair[0], pair[1]);
		}
	}

	public String getSetting(String key) {
		String value = temporary.get(key);
		return value != null ? value : persistent.get(key);
	}

	public String getPersistentSetting(String key) {
		return persistent.get(key);
	}

	public Map<String, String> getPersistentSettings() {
		return persistent;
	}

	public void setPersistentSetting(String key, String value) {
		persistent.put(key, value);
	}

	public void setTemporarySetting(String key, String value) {
		temporary.put(key, value);
	}
}
