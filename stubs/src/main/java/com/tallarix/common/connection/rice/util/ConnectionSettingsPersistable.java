package com.tallarix.common.connection.rice.util;

import com.tallarix.common.connection.ConnectionSettings;

import java.util.Map;

import org.eclipse.ui.IMemento;

/**
 * Stand-in for the shared library's ConnectionSettingsPersistable: saves the persistent settings
 * (one memento attribute each) and reads them back into new settings.
 */
public class ConnectionSettingsPersistable {
	private ConnectionSettings settings;

	public ConnectionSettingsPersistable() {
	}

	public ConnectionSettingsPersistable(ConnectionSettings settings) {
		this.settings = settings;
	}

	public void saveState(IMemento memento) {
		for (Map.Entry<String, String> e : settings.getPersistentSettings().entrySet()) {
			memento.putString(e.getKey(), e.getValue());
		}
	}

	public void restoreState(IMemento memento) {
		settings = new ConnectionSettings(new String[0][]);
		for (String key : memento.getAttributeKeys()) {
			settings.setPersistentSetting(key, memento.getString(key));
		}
	}

	public ConnectionSettings getConnectionSettings() {
		return settings;
	}
}
