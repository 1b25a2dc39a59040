package standin.midi;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.spi.MidiDeviceProvider;

/**
 * Stand-in for a plugged-in MIDI controller: offers the one VirtualMidiController to MidiSystem,
 * beside the JDK's own devices.
 */
public class VirtualMidiDeviceProvider extends MidiDeviceProvider {

	@Override
	public MidiDevice.Info[] getDeviceInfo() {
		return new MidiDevice.Info[] { VirtualMidiController.INSTANCE.getDeviceInfo() };
	}

	@Override
	public MidiDevice getDevice(MidiDevice.Info info) {
		if (!isDeviceSupported(info)) {
			throw new IllegalArgumentException("Not offered here: " + info);
		}
		return VirtualMidiController.INSTANCE;
	}
}
