package com.tallarix.rice.dashboardsuite.tree;

import com.tallarix.common.connection.ConnectionSettings;

/**
 * Stand-in for the dashboard host's factory of tree objects from connection settings.
 */
public interface ICSTreeObjectFactory {
	TreeObject getTreeObject(ConnectionSettings cs);
}
