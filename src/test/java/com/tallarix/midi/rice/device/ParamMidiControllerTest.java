/*
 * Checks both directions between the virtual controller and the device's parameters. Lines played
 * into the input file move the mapped audiomixer parameters, and parameter writes appear as lines
 * in the output file. setUp starts a device in slot 1 on the virtual controller, and tearDown
 * closes it. Input is handled asynchronously, so checks after play wait with awaitValue, or with
 * sync when nothing should change.
 */
package com.tallarix.midi.rice.device;

import static com.tallarix.midi.rice.MidiTestSupport.VIRTUAL_ID;
import static com.tallarix.midi.rice.MidiTestSupport.await;
import static com.tallarix.midi.rice.MidiTestSupport.play;
import static com.tallarix.midi.rice.MidiTestSupport.sent;
import static com.tallarix.midi.rice.MidiTestSupport.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.gear.param.Param.UpdateType;
import com.tallarix.midi.rice.MidiTestSupport;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Input played on the stand-in controller, and writes that go back to it.
 */
class ParamMidiControllerTest {
	private static final String MAPPING7 = "params.joy.axis.6.mappings.0.";
	private static final String BUTTON60 = "params.joy.button.59.mappings.0.";

	private final MidiControllerFrame frame = new MidiControllerFrame();
	private MidiControllerDevice device;
	/**
	 * Rises on every sync, so each sync waits for a value not seen before.
	 */
	private int marker;

	@BeforeEach
	void setUp() throws Exception {
		MidiTestSupport.setUp();
		device = new MidiControllerDevice(1, frame, settings("Desk", 1, VIRTUAL_ID));
	}

	@AfterEach
	void tearDown() {
		frame.closeAllDevices();
	}

	private void set(String oid, Object value) throws Exception {
		device.requestParamChange(device.locateParam(oid), value);
	}

	private String value(String oid) {
		return MidiTestSupport.value(device, oid);
	}

	private void awaitValue(String oid, String expected) throws InterruptedException {
		await(oid + " = " + expected, () -> expected.equals(value(oid)));
	}

	private void assertRange(String min, String max, String sensitivity) {
		assertEquals(min, value(MAPPING7 + "min"));
		assertEquals(max, value(MAPPING7 + "max"));
		assertEquals(sensitivity, value(MAPPING7 + "sensitivity"));
	}

	/** Returns once all that was played before has been handled. */
	private void sync() throws Exception {
		// Relies on lines being handled in the order they were played: once controller 120 shows
		// the new marker, everything played earlier is done.
		play("cc 0 120 " + ++marker);
		awaitValue("audiomixer.control.120", Integer.toString(marker));
	}

	private static int count(String line) {
		// A split with limit -1 keeps trailing empty pieces, so n occurrences give n+1 pieces;
		// splitting "cc 0 7 64\ncc 0 7 64\n" on "cc 0 7 64\n" gives three empty strings, a count
		// of 2.
		return sent().split(line + "\n", -1).length - 1;
	}

	@Test
	void playingMovesTheMappedParameters() throws Exception {
		play("cc 0 7 127");
		awaitValue("audiomixer.control.7", "127");
		play("cc 0 7 0");
		awaitValue("audiomixer.control.7", "0");
		play("note 0 60 100");
		awaitValue("audiomixer.button.60", "1");
		play("note 0 60 0");
		awaitValue("audiomixer.button.60", "0");
	}

	@Test
	void transformationsShapeTheRangeBothWays() throws Exception {
		set(MAPPING7 + "transformation", 1);
		// Transformation 1 changes the range to -1280..100 with sensitivity 552; a cc value of 64
		// reads as -98, and writing -98 sends 64 back.
		assertRange("-1280", "100", "552");
		play("cc 0 7 64");
		awaitValue("audiomixer.control.7", "-98");
		set("audiomixer.control.7", -98);
		await("cc 64 sent", () -> sent().contains("cc 0 7 64\n"));

		set(MAPPING7 + "transformation", 2);
		// Transformation 2 gives -100..100, where 64 reads as 0; transformation 0 returns to
		// 0..127 with sensitivity 128.
		assertRange("-100", "100", "201");
		play("cc 0 7 64");
		awaitValue("audiomixer.control.7", "0");

		set(MAPPING7 + "transformation", 0);
		assertRange("0", "127", "128");
	}

	@Test
	void toggleButtonsFlipOnEachPressAndOtherShiftStatesAreLeftAlone() throws Exception {
		set(BUTTON60 + "action", 1);
		play("note 0 60 100");
		awaitValue("audiomixer.button.60", "1");
		play("note 0 60 0");
		// The release changes nothing to wait for, so sync shows it was handled before the value
		// is checked.
		sync();
		assertEquals("1", value("audiomixer.button.60"));
		play("note 0 60 100");
		awaitValue("audiomixer.button.60", "0");

		// The shift state is set directly with UpdateType.Init, not through requestParamChange;
		// once the mapping is in the "shift" state, input on controller 7 leaves the parameter at
		// 0.
		device.locateParam(MAPPING7 + "shift_state").setValue(device, "shift", 0, UpdateType.Init);
		play("cc 0 7 100");
		sync();
		assertEquals("0", value("audiomixer.control.7"));
	}

	@Test
	void aControlWithoutAnEntryIsCreatedOnDemand() throws Exception {
		play("cc 0 0 90");
		awaitValue("audiomixer.control.0", "90");
		// Controller 0 has no entry among the first 127, so its input appends entry 127, named
		// CC0.
		assertEquals("CC0", value("params.joy.axis.127.name"));
	}

	@Test
	void writingAMappedParameterMovesTheControllersFader() throws Exception {
		Thread.sleep(250);
		set("audiomixer.control.7", 64);
		// The output must hold exactly this one line, so nothing else was sent since the device
		// started.
		assertEquals("cc 0 7 64\n", sent());
	}

	@Test
	void writesRightAfterInputOnThatControlAreHeldBack() throws Exception {
		play("cc 0 7 10");
		awaitValue("audiomixer.control.7", "10");
		set("audiomixer.control.7", 64);
		// Checked straight after the write: right after input on controller 7 the line is held
		// back, and it only appears later.
		assertFalse(sent().contains("cc 0 7 64"));
		await("the held-back write", () -> sent().contains("cc 0 7 64\n"));
	}

	@Test
	void buttonWritesAreSentAsNotesOnlyForToggleButtons() throws Exception {
		set("audiomixer.button.60", 1);
		set(BUTTON60 + "action", 1);
		set("audiomixer.button.60", 1);
		set("audiomixer.button.60", 0);
		// The first write, made while the button is not a toggle, sends nothing; after action 1
		// the values 1 and 0 go out as note 127 and note 0.
		assertEquals("note 0 60 127\nnote 0 60 0\n", sent());
	}

	@Test
	void sendAllResendsTheLastValuesUntilInputOnThatControlOrOff() throws Exception {
		Thread.sleep(250);
		set("audiomixer.control.7", 64);
		set("audiomixer.control.8", 30);
		set("params.send_all", 300);
		await("resends", () -> count("cc 0 7 64") >= 3 && count("cc 0 8 30") >= 3);

		play("cc 0 7 1");
		awaitValue("audiomixer.control.7", "1");
		// Input on controller 7 stops its resends, while controller 8 keeps being resent.
		int sevens = count("cc 0 7 64");
		int eights = count("cc 0 8 30");
		await("more resends", () -> count("cc 0 8 30") >= eights + 2);
		assertEquals(sevens, count("cc 0 7 64"));

		set("params.send_all", 0);
		// After a short settle, 700 ms with no new output shows that send_all 0 stopped every
		// resend; the output still starts with the two original writes.
		Thread.sleep(100);
		String before = sent();
		Thread.sleep(700);
		assertEquals(before, sent());
		assertTrue(before.startsWith("cc 0 7 64\ncc 0 8 30\n"));
	}
}
