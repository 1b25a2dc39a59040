/*
 * Sets up each test's surroundings and provides the helpers the tests share. setUp creates a
 * temporary folder, points user.home at it, publishes an input and an output text file as system
 * properties and makes sure the activator exists. play then appends to the input file and sent
 * reads the output file, so setUp has to run first. The other helpers poll conditions, build
 * connection settings, read parameter values, find the virtual MIDI device and create what
 * plugin.xml registers.
 */
package com.tallarix.midi.rice;

import static org.junit.jupiter.api.Assertions.fail;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.Param;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.function.BooleanSupplier;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;

import org.eclipse.ui.IMemento;
import org.eclipse.ui.XMLMemento;

/**
 * Per test: a fresh settings folder and fresh files for the stand-in controller, and the plug-in's
 * activator as the host creates it.
 */
public final class MidiTestSupport {
	public static final String VIRTUAL_ID = "com.tallarix.midi:Virtual MIDI Controller:Stand-in:1.0";
	public static final String UNPLUGGED_ID = "com.tallarix.midi:Unplugged:Nobody:1.0";
	/**
	 * Replaced by every setUp, so play and sent work on the latest test's files.
	 */
	private static Path in;
	private static Path out;

	public static void setUp() throws IOException {
		Path dir = Files.createTempDirectory("midi-test");
		in = Files.createFile(dir.resolve("in.txt"));
		// This file is only resolved, not created, so sent reads it as empty until something
		// writes it.
		out = dir.resolve("out.txt");
		System.setProperty("user.home", dir.toString());
		System.setProperty("virtual.midi.in", in.toString());
		System.setProperty("virtual.midi.out", out.toString());
		// The constructor stores the instance in a static field, so the first test creates it and
		// later tests in the same JVM reuse it.
		if (Activator.getDefault() == null) {
			new Activator();
		}
	}

	public static ConnectionSettings settings(String name, int slot, String id) {
		ConnectionSettings cs = new ConnectionSettings("MANUAL");
		// All three values go in as persistent settings, with the slot as a decimal string.
		cs.setPersistentSetting("node-name", name);
		cs.setPersistentSetting("slot", Integer.toString(slot));
		cs.setPersistentSetting("node-id", id);
		return cs;
	}

	/** Plays one line on the stand-in controller. */
	public static void play(String line) throws IOException {
		Files.writeString(in, line + "\n", StandardOpenOption.APPEND);
	}

	/** What the stand-in controller has received. */
	public static String sent() {
		try {
			return Files.exists(out) ? Files.readString(out) : "";
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before every 10 ms sleep, so one that already holds returns at
		// once; after 5 s the next false check fails the test, because fail throws.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}

	public static String value(Device device, String oid) {
		Param<?> p = device.locateParam(oid);
		return p == null ? null : p.getValueAsString();
	}

	public static MidiDevice virtualController() throws Exception {
		for (MidiDevice.Info info : MidiSystem.getMidiDeviceInfo()) {
			// Only the first device listed under that exact name is returned, and getMidiDevice
			// does not open it.
			if (info.getName().equals("Virtual MIDI Controller")) {
				return MidiSystem.getMidiDevice(info);
			}
		}
		throw new AssertionError("the stand-in controller is not listed");
	}

	/** A new instance of the class that plugin.xml registers under id, as the host makes it. */
	public static Object registered(String point, String element, String id) throws Exception {
		try (Reader r = new InputStreamReader(MidiTestSupport.class.getResourceAsStream("/plugin.xml"),
				StandardCharsets.UTF_8)) {
			for (IMemento extension : XMLMemento.createReadRoot(r).getChildren("extension")) {
				for (IMemento e : extension.getChildren(element)) {
					// Both the extension's point and the element's id must match; the class is
					// loaded by name and built with its no-argument constructor.
					if (point.equals(extension.getString("point")) && id.equals(e.getString("id"))) {
						return Class.forName(e.getString("class")).getDeclaredConstructor().newInstance();
					}
				}
			}
		}
		throw new AssertionError("plugin.xml registers no " + id);
	}
}
