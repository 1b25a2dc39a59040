package com.tallarix.rice.dashboardsuite.tree;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the dashboard host's tree node with children; a child that closes leaves.
 */
public abstract class TreeParent extends TreeObject {
	private final CopyOnWriteArrayList<TreeObject> children = new CopyOnWriteArrayList<>();

	/**
	 * A child already here is not added twice.
	 */
	public void addChild(TreeObject child) {
		if (children.addIfAbsent(child)) {
			child.addCloseListener(children::remove);
		}
	}

	public List<TreeObject> getChildren() {
		return children;
	}
}
