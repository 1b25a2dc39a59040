/*
 * Holds the single MIDI controller frame as a tree node and ties Java Sound ports, frame slots and
 * saved state together. getUnassignedControllers lists ports that can both receive and transmit
 * and that no device in the frame uses yet. addMidiController places a device for given connection
 * settings in a free slot, and a frame listener wraps each added MidiControllerDevice in a tree
 * node. saveState writes each device's connection settings so MidiControllerFrameFactory can
 * rebuild them.
 */
package com.tallarix.midi.rice.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.rice.util.ConnectionSettingsPersistable;
import com.tallarix.common.util.NamedChoice;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceTable;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.GearFrameListener;
import com.tallarix.gear.rice.tree.DefaultFrameWrapper;
import com.tallarix.midi.rice.Activator;
import com.tallarix.midi.rice.MidiInstance;
import com.tallarix.midi.rice.device.MidiControllerDevice;
import com.tallarix.midi.rice.device.MidiControllerFrame;
import com.tallarix.rice.dashboardsuite.tree.IRemovableTreeObject;
import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;

/**
 * Holds the MIDI controller frame display settings
 */
public class MidiControllerTreeObject extends DefaultFrameWrapper
		implements IImageDescriptorProvider, IPersistableElement, IRemovableTreeObject {

	/**
	 * Keyed by controller ID; an added device with an ID already present replaces the earlier
	 * entry.
	 */
	private Map<String, MidiControllerDevice> devices =
			new ConcurrentHashMap<String, MidiControllerDevice>();
	private static MidiControllerTreeObject single;

	public static MidiControllerTreeObject getDefault() {
		if (single == null) {
			single = new MidiControllerTreeObject();
		}
		return single;
	}

	/**
	 * When no shared instance exists yet, assignedControllers stays null and no port is filtered
	 * out.
	 */
	public static NamedChoice[] getUnassignedControllers() {
		Collection<String> assignedControllers = null;
		if (single != null) {
			assignedControllers = new LinkedList<String>();
			MidiControllerFrame frame = single.getMidiController();
			if (frame != null) {
				DeviceTable dt = frame.getDevices();
				if (dt != null) {
					for (Device d : dt) {
						assignedControllers.add(d.getPrimaryIdentifier());
					}
				}
			}
		}
		MidiDevice.Info[] infos = MidiSystem.getMidiDeviceInfo();
		Collection<NamedChoice> choices = new LinkedList<NamedChoice>();
		for (MidiDevice.Info info : infos) {
			try {
				MidiDevice device = MidiSystem.getMidiDevice(info);
				// Java Sound reports -1 for an unlimited count; masking with 0xFF turns -1 into
				// 255 so unlimited counts as available, while 0 stays 0.
				if ((0xFF & device.getMaxReceivers()) > 0) {
					// the device takes messages, it needs a matching transmitter
					MidiDevice inputDevice = getInputMatch(infos, device);
					if (inputDevice != null) {
						// grab an identifying key
						String key = MidiInstance.ID_PREFIX + ":" + info.getName() + ":" +
								info.getVendor() + ":" + info.getVersion();
						if (assignedControllers == null ||
								!assignedControllers.contains(key)) {
							// The choice's value is the key and its label is the port name.
							choices.add(new NamedChoice(key, info.getName()));
						}
					}
				}
			} catch (MidiUnavailableException e) {
				// no device
				e.printStackTrace();
			} // end of try/catch
		}

		return choices.toArray(new NamedChoice[choices.size()]);
	}

	/**
	 * Returns the device itself when it can transmit; otherwise the first port whose name contains
	 * this device's name and can transmit, or null when none does. Example: a receive-only port
	 * "Pad" would pair with a transmitting port named "Pad In".
	 */
	private static MidiDevice getInputMatch(MidiDevice.Info[] infos,
			MidiDevice device) {
		// check for output source
		if ((0xFF & device.getMaxTransmitters()) > 0) {
			return device;
		}

		// look for closest match
		String nameMatch = device.getDeviceInfo().getName();
		for (MidiDevice.Info info : infos) {
			try {
				if (info.getName().contains(nameMatch)) {
					MidiDevice checkD = MidiSystem.getMidiDevice(info);
					if ((0xFF & checkD.getMaxTransmitters()) > 0) {
						return checkD;
					}
				}
			} catch (MidiUnavailableException e) {
				// device not available
				e.printStackTrace();
			} // end of try/catch
		} // end of infos for()

		return null;
	}

	private MidiControllerFrame cf;

	/**
	 * Creates a new MIDI controller dashboard tab
	 */
	public MidiControllerTreeObject() {
		// The frame is built here, and the listener below makes sure every MidiControllerDevice
		// added to it also gets a tree node.
		super(new MidiControllerFrame(), false);
		cf = (MidiControllerFrame)super.getFrame();
		cf.addGearFrameListener(new GearFrameListener() {
			@Override
			public void deviceAdded(GearFrame frame, Device device) {
				if (device instanceof MidiControllerDevice) {
					MidiControllerTreeObject.this
						.addController((MidiControllerDevice)device);
				}
			}
			@Override
			public void deviceRemoved(GearFrame frame, Device device) {}
			@Override
			public void frameClosed(GearFrame frame, final int closeReason) {}
			@Override
			public void statusChanged(GearFrame frame, int newStatus,
					String message) {}
		});
	}

	/**
	 * The wrapper object is not kept; only this object is passed to it as its parent.
	 */
	public void addController(MidiControllerDevice d) {
		devices.put(d.getControllerID(), d);
		new MidiControllerDeviceWrapper(this, d);
	}

	/**
	 * Gets the MIDI controller frame
	 * @return the controller frame
	 */
	public MidiControllerFrame getMidiController() {
		return cf;
	}

	/**
	 * Adds a MIDI controller to the frame
	 * @param cs the connection settings to adapt a MIDI controller to parameter
	 * frame
	 */
	public void addMidiController(ConnectionSettings cs) {
		// Searches upward from the requested slot, "1" by default; a non-numeric slot makes
		// parseInt throw. An empty slot gets a new device, a slot whose device already has the
		// node-id of these settings means the controller exists and nothing happens, and any other
		// occupant moves on to the next slot. Example: slot 2 holds another controller and slot 3
		// is empty, so the device is made in slot 3.
		String slot = cs.getSetting("slot");
		if (slot == null) {
			slot = "1";
		}
		DeviceTable dt = cf.getDevices();
		int slotNum = Integer.parseInt(slot);
		MidiControllerDevice d;
		do {
			// A slot holding a device of another type makes this cast throw.
			d = (MidiControllerDevice) dt.get(slotNum);
			if (d == null) {
				// new controller, make a new device
				new MidiControllerDevice(slotNum, cf, cs);
				return;
			} else if (d.getPrimaryIdentifier()
					.equals(cs.getSetting("node-id"))) {
				// existing device
				return;
			} else {
				slotNum++;
			}
		} while (d != null);
	}

	/* *******************************************************
	 * IDisplayTreeObject Methods
	 * *******************************************************
	 */

	@Override
	public String getDisplayName() {
		return cf.getName();
	}

	/* (non-Javadoc)
	 * @see com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider#getImageDescriptor(int)
	 */
	@Override
	public ImageDescriptor getImageDescriptor(int size) {
		return Activator.imageDescriptorFromPlugin("com.tallarix.midi.rice", "icons/ui_icon.png");
	}

	/* *******************************************************
	 * IFrameWrapper Methods
	 * *******************************************************
	 */

	public void close() {
		// Devices are closed before listeners learn that this node closed.
		cf.closeAllDevices();
		fireClosed(this);
	}

	/* *******************************************************
	 * IRemovable Methods
	 * *******************************************************
	 */

	@Override
	public boolean isRemoveEnabled() {
		return true;
	}

	/* *******************************************************
	 * IPersistable Methods
	 * *******************************************************
	 */

	@Override
	public String getCategory() {
		return "Midi Controller";
	}

	@Override
	public void restoreServerState(IMemento memento) {}

	@Override
	public void saveState(IMemento memento) {
		if (cf == null || cf.getDevices() == null) {
			return;
		}
		DeviceTable dt = cf.getDevices();
		for (Device dev : dt) {

			if (dev instanceof MidiControllerDevice) {
				ConnectionSettings cs = ((MidiControllerDevice)dev)
					.getConnectionSettings();
				if (cs != null) {
					ConnectionSettingsPersistable csp =
							new ConnectionSettingsPersistable(cs);
					// Each device gets its own "midicontroller" child, matching what createElement
					// reads back.
					csp.saveState(memento.createChild("midicontroller")
							.createChild("connectionSettings"));
				}
			}

		}
	}

	@Override
	public String getFactoryId() {
		// Ties the saved state to MidiControllerFrameFactory, which rebuilds the controllers from
		// it.
		return MidiControllerFrameFactory.ID;
	}

}
