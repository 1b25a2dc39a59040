/*
 * Turns connection settings into the one shared MIDI controller tree object, either directly or
 * from saved mementos. getTreeObject hands the settings to the shared tree object's
 * addMidiController and returns that object. createElement restores each saved controller's
 * settings and feeds them through getTreeObject, so every restored controller lands in the same
 * tree object.
 */
package com.tallarix.midi.rice.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.rice.util.ConnectionSettingsPersistable;
import com.tallarix.rice.dashboardsuite.tree.ICSTreeObjectFactory;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

public class MidiControllerFrameFactory implements ICSTreeObjectFactory, IElementFactory {
	public static final String ID = "com.tallarix.midi.rice.tree.MidiControllerFrameFactory";
	
	private static MidiControllerFrameFactory single;
	
	/**
	 * Created on the first call and reused for every later call.
	 */
	public static MidiControllerFrameFactory getDefault() {
		if (single == null) {
			single = new MidiControllerFrameFactory();
		}
		return single;
	}

	/**
	 * Gets the tree object adapter for a MIDI controller connection
	 * @see com.tallarix.rice.dashboardsuite.tree.ICSTreeObjectFactory#getTreeObject(com.tallarix.common.connection.ConnectionSettings)
	 */
	@Override
	public TreeObject getTreeObject(ConnectionSettings cs) {
		MidiControllerTreeObject treeObject = MidiControllerTreeObject.getDefault();
		treeObject.addMidiController(cs);
		return treeObject;
	}

	@Override
	public IAdaptable createElement(IMemento memento) {
		TreeObject retObject = null;
		// Reads the layout that MidiControllerTreeObject.saveState writes: one "midicontroller"
		// child per device, each holding a "connectionSettings" child. Every pass returns the same
		// shared tree object, so the result is that object, or null when the memento has no such
		// children.
		for (IMemento child : memento.getChildren("midicontroller")) {
			ConnectionSettingsPersistable csp = new ConnectionSettingsPersistable();
			csp.restoreState(child.getChild("connectionSettings"));
			retObject = getTreeObject(csp.getConnectionSettings());
		}
		return retObject;
	}

}
