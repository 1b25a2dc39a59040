package com.tallarix.rice.dashboardsuite;

import com.tallarix.rice.dashboardsuite.tree.ProductTreeManager;

/**
 * Stand-in for the dashboard host's activator: holds the host's product tree.
 */
public class Activator {
	private static final Activator DEFAULT = new Activator();

	private final ProductTreeManager productTreeManager = new ProductTreeManager();

	public static Activator getDefault() {
		return DEFAULT;
	}

	public ProductTreeManager getProductTreeManager() {
		return productTreeManager;
	}
}
