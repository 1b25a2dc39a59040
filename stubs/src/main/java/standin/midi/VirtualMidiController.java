package standin.midi;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Transmitter;

/**
 * Stand-in for a MIDI controller with receivers and transmitters. What a hand plays on it is read
 * from the file named by the system property virtual.midi.in, one message a line ("cc CHANNEL
 * CONTROL VALUE", "note CHANNEL NOTE VELOCITY", velocity 0 being a release), following the lines
 * appended after the device opens. What it receives it appends in the same form to the file named
 * by virtual.midi.out.
 */
final class VirtualMidiController implements MidiDevice {
	static final VirtualMidiController INSTANCE = new VirtualMidiController();

	private static final MidiDevice.Info INFO = new MidiDevice.Info("Virtual MIDI Controller", "Stand-in",
		"A MIDI controller played through files", "1.0") {
	};

	private final List<Transmitter> transmitters = new CopyOnWriteArrayList<>();
	private final List<Receiver> receivers = new CopyOnWriteArrayList<>();
	private Thread follower;

	private VirtualMidiController() {
	}

	@Override
	public Info getDeviceInfo() {
		return INFO;
	}

	/**
	 * Opening an open device does nothing.
	 */
	@Override
	public synchronized void open() {
		if (follower == null) {
			String in = System.getProperty("virtual.midi.in");
			follower = new Thread(() -> follow(in), "Virtual MIDI Controller input");
			follower.setDaemon(true);
			follower.start();
		}
	}

	@Override
	public synchronized void close() {
		if (follower != null) {
			follower.interrupt();
			follower = null;
		}
		// Closing empties both lists without closing the receivers and transmitters already handed
		// out, so a receiver a caller still holds keeps appending to virtual.midi.out; in the Java
		// Sound API, closing a device closes every receiver and transmitter opened from it.
		transmitters.clear();
		receivers.clear();
	}

	@Override
	public synchronized boolean isOpen() {
		return follower != null;
	}

	private void follow(String path) {
		if (path == null) {
			return;
		}
		File file = new File(path);
		long position = file.length();
		StringBuilder line = new StringBuilder();
		try {
			while (!Thread.currentThread().isInterrupted()) {
				if (file.length() > position) {
					try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
						raf.seek(position);
						byte[] added = new byte[(int) (raf.length() - position)];
						raf.readFully(added);
						position += added.length;
						for (char c : new String(added, StandardCharsets.UTF_8).toCharArray()) {
							if (c != '\n') {
								line.append(c);
							} else if (!line.toString().isBlank()) {
								play(line.toString().trim());
								line.setLength(0);
							}
						}
					}
				}
				Thread.sleep(20);
			}
		} catch (InterruptedException e) {
			// closed
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void play(String line) {
		String[] words = line.split("\\s+");
		try {
			if (words.length != 4 || !words[0].matches("cc|note")) {
				throw new InvalidMidiDataException("not cc or note with three numbers");
			}
			int command = "cc".equals(words[0]) ? ShortMessage.CONTROL_CHANGE : ShortMessage.NOTE_ON;
			ShortMessage message = new ShortMessage(command, Integer.parseInt(words[1]), Integer.parseInt(words[2]),
				Integer.parseInt(words[3]));
			for (Transmitter t : transmitters) {
				if (t.getReceiver() != null) {
					t.getReceiver().send(message, -1);
				}
			}
		} catch (InvalidMidiDataException | NumberFormatException e) {
			System.err.println("Virtual MIDI Controller skips \"" + line + "\": " + e.getMessage());
		}
	}

	private synchronized void write(MidiMessage message) {
		String out = System.getProperty("virtual.midi.out");
		if (out == null || !(message instanceof ShortMessage)) {
			return;
		}
		ShortMessage sm = (ShortMessage) message;
		String kind = sm.getCommand() == ShortMessage.CONTROL_CHANGE ? "cc" : "note";
		try {
			Files.writeString(Paths.get(out), kind + " " + sm.getChannel() + " " + sm.getData1() + " " + sm.getData2() + "\n",
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public long getMicrosecondPosition() {
		return -1;
	}

	@Override
	public int getMaxReceivers() {
		return -1;
	}

	@Override
	public int getMaxTransmitters() {
		return -1;
	}

	@Override
	public Receiver getReceiver() {
		Receiver receiver = new Receiver() {
			@Override
			public void send(MidiMessage message, long timeStamp) {
				// This receiver goes on writing after its close, unlike the Java Sound API, where
				// send on a closed receiver throws IllegalStateException.
				write(message);
			}

			@Override
			public void close() {
				receivers.remove(this);
			}
		};
		receivers.add(receiver);
		return receiver;
	}

	@Override
	public List<Receiver> getReceivers() {
		return receivers;
	}

	@Override
	public Transmitter getTransmitter() {
		Transmitter transmitter = new Transmitter() {
			private volatile Receiver receiver;

			@Override
			public void setReceiver(Receiver receiver) {
				this.receiver = receiver;
			}

			@Override
			public Receiver getReceiver() {
				return receiver;
			}

			@Override
			public void close() {
				transmitters.remove(this);
			}
		};
		transmitters.add(transmitter);
		return transmitter;
	}

	@Override
	public List<Transmitter> getTransmitters() {
		return transmitters;
	}
}
