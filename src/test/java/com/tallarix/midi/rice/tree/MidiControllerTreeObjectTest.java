/*
 * Checks the node that holds the MIDI controllers in the product tree. It covers saving the node
 * and rebuilding it through the factory registered in plugin.xml, choosing slots when controllers
 * are added, and releasing everything on close. getDefault returns the same node in every test,
 * even after close, so tearDown's close is what empties its device table between tests.
 */
package com.tallarix.midi.rice.tree;

import static com.tallarix.midi.rice.MidiTestSupport.UNPLUGGED_ID;
import static com.tallarix.midi.rice.MidiTestSupport.VIRTUAL_ID;
import static com.tallarix.midi.rice.MidiTestSupport.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.util.NamedChoice;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceTable;
import com.tallarix.midi.rice.MidiTestSupport;
import com.tallarix.rice.dashboardsuite.Activator;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.XMLMemento;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MidiControllerTreeObjectTest {
	private final MidiControllerTreeObject node = MidiControllerTreeObject.getDefault();
	/**
	 * The shared node's device table, looked up by slot.
	 */
	private final DeviceTable devices = node.getMidiController().getDevices();

	@BeforeEach
	void setUp() throws Exception {
		MidiTestSupport.setUp();
	}

	@AfterEach
	void tearDown() {
		node.close();
	}

	private static boolean offered(String id) {
		return Arrays.stream(MidiControllerTreeObject.getUnassignedControllers())
			.map(NamedChoice::getValueString).anyMatch(id::equals);
	}

	@Test
	void aSavedTreeIsRebuiltByTheRegisteredFactory() throws Exception {
		ConnectionSettings desk = settings("Desk", 1, VIRTUAL_ID);
		// A temporary setting, which the saved XML must not contain.
		desk.setTemporarySetting("valid", "true");
		// The factory hands back the shared node and adds the device to it.
		assertSame(node, MidiControllerFrameFactory.getDefault().getTreeObject(desk));
		MidiControllerFrameFactory.getDefault().getTreeObject(settings("Spare", 2, UNPLUGGED_ID));
		XMLMemento saved = XMLMemento.createWriteRoot("item");
		node.saveState(saved);
		StringWriter xml = new StringWriter();
		saved.save(xml);
		// Closing before the rebuild means any devices found afterwards come only from the saved
		// XML.
		node.close();

		assertFalse(xml.toString().contains("valid"));
		// Looked up the way the host would do it, from plugin.xml under the node's factory id.
		IElementFactory factory = (IElementFactory) MidiTestSupport.registered("org.eclipse.ui.elementFactories",
			"factory", node.getFactoryId());
		assertSame(node, factory.createElement(XMLMemento.createReadRoot(new StringReader(xml.toString()))));
		assertEquals(VIRTUAL_ID, devices.get(1).getPrimaryIdentifier());
		assertEquals("Desk", MidiTestSupport.value(devices.get(1), "0xFF01"));
		assertEquals(UNPLUGGED_ID, devices.get(2).getPrimaryIdentifier());
		assertEquals("Spare", MidiTestSupport.value(devices.get(2), "0xFF01"));
	}

	@Test
	void addingWalksUpFromTakenSlotsReusesTheSameControllerAndStopsOfferingIt() {
		assertTrue(offered(VIRTUAL_ID));
		node.addMidiController(settings("Spare", 1, UNPLUGGED_ID));
		// The absent controller already holds slot 1, so the virtual controller requested for slot
		// 1 ends up in slot 2.
		node.addMidiController(settings("Desk", 1, VIRTUAL_ID));
		assertEquals(VIRTUAL_ID, devices.get(2).getPrimaryIdentifier());

		// A second request for the same controller adds nothing at slot 3, and that controller is
		// no longer offered as unassigned.
		node.addMidiController(settings("Desk again", 1, VIRTUAL_ID));
		assertNull(devices.get(3));
		assertFalse(offered(VIRTUAL_ID));
	}

	@Test
	void removingTheNodeClosesItsControllers() throws Exception {
		// Records the threads alive before the test, so that only timers started by it are checked
		// later.
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		TreeParent root = Activator.getDefault().getProductTreeManager().getProductTreeRoot();
		root.addChild(MidiControllerFrameFactory.getDefault().getTreeObject(settings("Desk", 1, VIRTUAL_ID)));
		Device device = devices.get(1);

		node.close();
		assertTrue(device.isClosed());
		assertNull(devices.get(1));
		// Closing the node also closes the MIDI device, unregisters the device from the connection
		// manager and removes the node from the tree root.
		assertFalse(MidiTestSupport.virtualController().isOpen());
		assertFalse(DashboardSettings.getFrameConnectionManager().getDevices().contains(device));
		assertFalse(root.getChildren().contains(node));
		for (Thread timer : Thread.getAllStackTraces().keySet()) {
			// java.util.Timer names its threads "Timer-" followed by a number; each new one must
			// end within a second of the close.
			if (!before.contains(timer) && timer.getName().startsWith("Timer-")) {
				timer.join(1000);
				assertFalse(timer.isAlive(), timer.getName());
			}
		}
	}
}
