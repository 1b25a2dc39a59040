package com.tallarix.rice.dashboardsuite.tree;

/**
 * Stand-in for the dashboard host's mark of tree objects the user may remove.
 */
public interface IRemovableTreeObject {
	boolean isRemoveEnabled();
}
