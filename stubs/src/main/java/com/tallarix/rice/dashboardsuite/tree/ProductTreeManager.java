package com.tallarix.rice.dashboardsuite.tree;

/**
 * Stand-in for the dashboard host's product tree: one root whose children are the products.
 */
public class ProductTreeManager {
	private final TreeParent root = new TreeParent() {
		@Override
		public String getDisplayName() {
			return "Products";
		}
	};

	public TreeParent getProductTreeRoot() {
		return root;
	}
}
