package com.tallarix.rice.dashboardsuite.tree;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.eclipse.core.runtime.PlatformObject;

/**
 * Stand-in for the dashboard host's tree node: a display name, and listeners told when it closes.
 */
public abstract class TreeObject extends PlatformObject {
	private final List<Consumer<TreeObject>> closeListeners = new CopyOnWriteArrayList<>();

	public abstract String getDisplayName();

	public void addCloseListener(Consumer<TreeObject> listener) {
		closeListeners.add(listener);
	}

	public void fireClosed(TreeObject closed) {
		for (Consumer<TreeObject> l : closeListeners) {
			l.accept(closed);
		}
	}
}
