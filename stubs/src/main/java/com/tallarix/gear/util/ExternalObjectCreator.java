/*
 * Reads a stream's or URL's bytes into an external object; only the URL's stream gets closed.
 */
package com.tallarix.gear.util;

import com.tallarix.gear.device.ExternalObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Stand-in for the host library's ExternalObjectCreator: reads the bytes of an external object.
 */
public class ExternalObjectCreator {
	private static final ExternalObjectCreator DEFAULT = new ExternalObjectCreator();

	public static ExternalObjectCreator getDefault() {
		return DEFAULT;
	}

	public ExternalObject createExternalObject(int oid, String type, URL source) throws IOException {
		try (InputStream in = source.openStream()) {
			return createExternalObject(oid, type, in);
		}
	}

	public ExternalObject createExternalObject(int oid, String type, InputStream source) throws IOException {
		return new ExternalObject(oid, type, source.readAllBytes());
	}

	public void setShowStatus(ExternalObject eo, boolean showStatus) {
		eo.setShowStatus(showStatus);
	}
}
