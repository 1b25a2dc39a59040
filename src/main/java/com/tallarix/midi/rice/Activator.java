package com.tallarix.midi.rice;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The plug-in's activator. The framework creates it once; that instance is the shared one.
 */
public class Activator extends AbstractUIPlugin {

	private static Activator plugin;

	public Activator() {
		plugin = this;
	}

	public static Activator getDefault() {
		return plugin;
	}
}
