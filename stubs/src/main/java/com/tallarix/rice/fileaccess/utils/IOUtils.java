package com.tallarix.rice.fileaccess.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.runtime.Plugin;

/**
 * Stand-in for the host's file access: files in the plug-in's own folder of the user's settings,
 * ~/.tallarix/plug-in package/name. Failures give null instead of an exception.
 */
public class IOUtils {

	public static OutputStream openOutputStreamSafeUserPlugin(String name, Plugin plugin) {
		File file = file(name, plugin);
		try {
			file.getParentFile().mkdirs();
			return new FileOutputStream(file);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * null when there is no such file.
	 */
	public static InputStream openInputStreamSafeUserPlugin(String name, Plugin plugin) {
		try {
			return new FileInputStream(file(name, plugin));
		} catch (IOException e) {
			return null;
		}
	}

	private static File file(String name, Plugin plugin) {
		return new File(System.getProperty("user.home"),
			".tallarix" + File.separator + plugin.getClass().getPackageName() + File.separator + name);
	}
}
