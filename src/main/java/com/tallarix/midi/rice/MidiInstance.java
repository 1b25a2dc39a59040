/*
 * Connects to a MIDI output and input device pair chosen by an id string. Incoming short messages
 * are passed to the abstract updateAxis and updateButton callbacks, and control-change and note
 * messages are sent back out. initMidiDevice or setMidiDevices must succeed first; until then
 * setControlValue and setNoteValue return false. Each sent value is remembered by channel and
 * control until any message for that pair comes back, and while sends are idle the optional
 * send-all timer resends whatever is still remembered. close stops both timers and closes the
 * receivers and devices.
 */
package com.tallarix.midi.rice;

import com.tallarix.common.util.IMustBeClosed;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;

public abstract class MidiInstance implements IMustBeClosed {

	public static final String ID_PREFIX = "com.tallarix.midi";

	/**
	 * Hooked to the input device's transmitter in setMidiDevices, so every incoming message
	 * reaches decodeMessage; its own close does nothing.
	 */
	private Receiver rx = new Receiver() {
		@Override
		public void send(MidiMessage message, long timeStamp) {
			decodeMessage(message, timeStamp);
		}

		@Override
		public void close() {
		}
	};

	private MidiDevice outputDevice;
	private MidiDevice inputDevice;
	/**
	 * Receiver of the output device, null until setMidiDevices obtains it, which is what the send
	 * guards check.
	 */
	private Receiver tx;
    private String name;
    /**
     * Compared with the id string that initMidiDevice builds for each candidate device.
     */
    private String id;
    
	public MidiInstance(String id, String name) {
        this.id = id;
        this.name = name;
	}
	
	public String getName() {
		return name;
	}

	/**
	 * Returns a device that can transmit, to pair with an output device: the device itself if it
	 * has transmitters, else the first device in infos whose name contains its name and has
	 * transmitters, else null.
	 */
	private MidiDevice getInputMatch(MidiDevice.Info[] infos, MidiDevice device) throws MidiUnavailableException {
		// return device if it is already okay
		if ((0xff & device.getMaxTransmitters()) > 0) {
			return device;
		} else {
			String nameMatch = device.getDeviceInfo().getName();
			for (MidiDevice.Info info : infos) {
				// go through devices to see if any could be an input match
				if (info.getName().contains(nameMatch)) {
					MidiDevice checkD = MidiSystem.getMidiDevice(info);
					if ((0xff & checkD.getMaxTransmitters()) > 0) {
						return checkD;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns true after opening the first receiving device whose built id equals this.id,
	 * together with its input match. Returns false when nothing matches, or as soon as any lookup
	 * or open throws MidiUnavailableException, which also ends the scan.
	 */
	protected boolean initMidiDevice() {
		final MidiDevice.Info[] infos = MidiSystem.getMidiDeviceInfo();
		for (final MidiDevice.Info info : infos) {
			try {
				final MidiDevice device = MidiSystem.getMidiDevice(info);
				// Same 0xff masking as getInputMatch, here skipping devices that accept no
				// messages.
				if ((0xff & device.getMaxReceivers()) <= 0) {
					continue;
				}
				MidiDevice inputDevice = getInputMatch(infos, device);
				if (inputDevice == null) {
					continue;
				}
				// This must build the same format the instance id was created with, for example
				// "com.tallarix.midi:<name>:<vendor>:<version>".
				String id = MidiInstance.ID_PREFIX + ":" + info.getName() + ":" + info.getVendor() + ":" + info.getVersion();
				if (id.equals(this.id)) {
					// match found!!!
					setMidiDevices(device, inputDevice);
					return true;
				}
			} catch (MidiUnavailableException e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	/**
	 * The fields are assigned before opening so that the catch can clear them again. A failure
	 * closes both devices, leaves both device fields null and rethrows.
	 */
	public void setMidiDevices(MidiDevice outputDevice, MidiDevice inputDevice) throws MidiUnavailableException {
		this.outputDevice = outputDevice;
		this.inputDevice = inputDevice;
		try {
			outputDevice.open();
			inputDevice.open();
			this.tx = outputDevice.getReceiver();
			// Incoming messages can arrive from here on, even before the reset below runs.
			inputDevice.getTransmitter().setReceiver(this.rx);
			// set all values to zero
			resetControlValues(0);
		} catch (MidiUnavailableException ex) {
			outputDevice.close();
			inputDevice.close();
			this.outputDevice = null;
			this.inputDevice = null;
			throw ex;
		}
	}

	public void decodeMessage(MidiMessage message, long timeStamp) {
		if (message instanceof ShortMessage) {
			ShortMessage sm = (ShortMessage) message;
			final int channel = sm.getChannel();
			final int cmd = sm.getCommand();
			final int control = sm.getData1();
			final int value = sm.getData2();
			
			MessageId messageId = new MessageId(channel, control);
			// Any reply for the same channel and first data byte clears the remembered sent value,
			// whatever its command, so the send-all task stops repeating it.
			sentMessages.remove(messageId);
			
			if (cmd == ShortMessage.CONTROL_CHANGE) {
				updateControlValue(channel, control, value);
			} else if (cmd == ShortMessage.NOTE_ON || cmd == ShortMessage.NOTE_OFF) {
				updateNoteValue(channel, control, value);
			}
		}
	}

	/**
	 * Controls 1 to 127 only; control 0 is left untouched, and the result is always true.
	 */
	public boolean resetControlValues(int channel) {
		for (int i = 1; i <= 127; i++) {
			updateControlValue(channel, i, 0);
			updateNoteValue(channel, i, 0);
		}
		return true;
	}

	/**
	 * updates the button midi value
	 */
	public abstract boolean updateButton(int channel, int control, boolean pressed);
	/**
	 * updates the slider midi value
	 */
	public abstract boolean updateAxis(int channel, int control, int value);

	public void updateControlValue(int channel, int control, int value) {
		// This receive time drives the 200 ms deferral check in setControlValue.
		lastRxMap.put(new AbstractMap.SimpleImmutableEntry<Integer, Integer>(channel, control), System.currentTimeMillis());
		updateAxis(channel, control, value);
	}
	public void updateNoteValue(int channel, int control, int value) {
		updateButton(channel, control, value != 0);
	}

	Timer lastUpdateTimer = new Timer();
	/**
	 * Only one deferred update is held; a new one cancels the pending one, even when it is for
	 * another control.
	 */
	LastUpdateTask lastUpdateTask;
	private final long LAST_UPDATE_INTERVAL = 500;
	private final long SKIP_UPDATE_INTERVAL = 200;

	private class LastUpdateTask extends TimerTask {
		private final int channel;
		private final int control;
		private final int value;

		public LastUpdateTask(int channel, int control, int value) {
			this.channel = channel;
			this.control = control;
			this.value = value;
		}

		@Override
		public void run() {
			setControlValue(channel, control, value);
		}
	}

	/**
	 * Concurrent maps because they are touched from the receive path and from timer tasks.
	 */
	Map<AbstractMap.SimpleImmutableEntry<Integer, Integer>, Long> lastRxMap = new ConcurrentHashMap<AbstractMap.SimpleImmutableEntry<Integer, Integer>, Long>();
	Map<MessageId, MessageData> sentMessages = new ConcurrentHashMap<MessageId, MessageData>();

	Timer updateAllTimer = null;
	private long lastUpdateTime = 0;
	private final long UPDATE_ALL_INTERVAL = 500;
	private long updateInterval = UPDATE_ALL_INTERVAL;

	/**
	 * The command is not part of the key, so a note and a control change with the same number and
	 * channel share one entry, and the later send replaces it.
	 */
	private class MessageId {
		public final int channel;
		public final int control;
		public MessageId(int channel, int control) {
			this.channel = channel;
			this.control = control;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + channel;
			result = prime * result + control;
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			MessageId other = (MessageId) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (channel != other.channel)
				return false;
			if (control != other.control)
				return false;
			return true;
		}
		private MidiInstance getOuterType() {
			return MidiInstance.this;
		}
	}
	private class MessageData {
		public final int cmd;
		public final int value;
		public MessageData(int cmd, int value) {
			this.cmd = cmd;
			this.value = value;
		}
	}

	/**
	 * Requires tx to be set, which both public callers check; lastUpdateTime is also what
	 * updateAll uses to detect idle periods.
	 */
	void sendMessage(ShortMessage sm) {
		this.lastUpdateTime = System.currentTimeMillis();
		this.tx.send(sm, this.lastUpdateTime);
		sentMessages.put(new MessageId(sm.getChannel(), sm.getData1()), new MessageData(sm.getCommand(), sm.getData2()));
	}

	public void enableSendAll() {
		enableSendAll(UPDATE_ALL_INTERVAL);
	}

	/**
	 * Replaces any running task; the first run comes one interval after this call.
	 */
	public void enableSendAll(long interval) {
		disableSendAll();
		updateAllTimer = new Timer();
		updateAllTimer.schedule(new UpdateAllTask(this), interval, interval);
		updateInterval = interval;
	}

	public void disableSendAll() {
		if (updateAllTimer != null) {
			updateAllTimer.cancel();
			updateAllTimer.purge();
			updateAllTimer = null;
		}
	}

	private class UpdateAllTask extends TimerTask {
		MidiInstance controller;
		UpdateAllTask(MidiInstance controller) {
			this.controller = controller;
		}
		public void run() {
			controller.updateAll();
		}
	}

	/**
	 * Resends go straight to tx rather than through sendMessage, so lastUpdateTime is not
	 * refreshed and the resends repeat on every tick while nothing new is sent.
	 */
	private void updateAll() {
		if (System.currentTimeMillis() - lastUpdateTime < updateInterval) {
			return;	// if last update was recent, skip
		}

		for (Map.Entry<MessageId, MessageData> sent : sentMessages.entrySet()) {
			ShortMessage sm = new ShortMessage();
			try {
				final MessageId messageId = sent.getKey();
				final MessageData messageData = sent.getValue();
				sm.setMessage(messageData.cmd, messageId.channel, messageId.control, messageData.value);
				this.tx.send(sm, System.currentTimeMillis());
			} catch (InvalidMidiDataException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * True means sent or deferred; false means no open output, or data that setMessage rejects.
	 */
	public boolean setControlValue(int channel, int control, int value) {
		if (this.tx == null || this.outputDevice == null || this.outputDevice.isOpen() == false) {
			return false;	// false means we can't set these values right now (not available)
		}
		Long lastRX = lastRxMap.get(new AbstractMap.SimpleImmutableEntry<Integer, Integer>(channel, control));
		// Example: a receive at t=1000 and a set at t=1150 gives 150 < 200, so the send is retried
		// at 1650, where the check runs again.
		if (lastRX != null && System.currentTimeMillis() - lastRX < SKIP_UPDATE_INTERVAL) {
			if (lastUpdateTask != null) {
				lastUpdateTask.cancel();
			}
			lastUpdateTask = new LastUpdateTask(channel, control, value);
			// We got the last recieved message recently, schedule an update the next time
			lastUpdateTimer.schedule(lastUpdateTask, LAST_UPDATE_INTERVAL);
			return true;	// true means we handled this (set, or scheduled)
		}
		ShortMessage sm = new ShortMessage();
		try {
			// setMessage throws InvalidMidiDataException for out-of-range data, such as a value
			// above 127.
			sm.setMessage(ShortMessage.CONTROL_CHANGE, channel, control, value);
			sendMessage(sm);
		} catch (InvalidMidiDataException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean setNoteValue(int channel, int control, int value) {
		if (this.tx == null || this.outputDevice == null || this.outputDevice.isOpen() == false) {
			return false;	// false means we can't set these values right now (not available)
		}
		ShortMessage sm = new ShortMessage();
		try {
			// A value of 0 sends NOTE_OFF; any other value is sent as the NOTE_ON velocity.
			sm.setMessage(value == 0 ? ShortMessage.NOTE_OFF : ShortMessage.NOTE_ON, channel, control, value);
			sendMessage(sm);
		} catch (InvalidMidiDataException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public static String getNoteName(int value) {
		String[] note = new String[] {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
		// Example: 60 gives 60 % 12 = 0 for "C" and 60 / 12 - 2 = 3, so "C3"; 61 gives "C#3".
		return note[value % 12] + (value / 12 - 2);
	}

	public static String getControlName(int value) {
		return "CC" + value;
	}

	/**
	 * The timers are stopped before the devices close, so no task sends on a closed receiver
	 * afterwards.
	 */
	public void close() {
		disableSendAll();
		lastUpdateTimer.cancel();
		if (rx != null) {
			rx.close();
		}
		if (tx != null) {
			tx.close();
		}
		if (inputDevice != null) {
			inputDevice.close();
		}
		if (outputDevice != null) {
			outputDevice.close();
		}
	}
}
