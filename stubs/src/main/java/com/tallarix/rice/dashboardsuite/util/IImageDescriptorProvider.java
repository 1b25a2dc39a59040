package com.tallarix.rice.dashboardsuite.util;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Stand-in for the dashboard host's provider of a node's icon.
 */
public interface IImageDescriptorProvider {
	ImageDescriptor getImageDescriptor(int size);
}
