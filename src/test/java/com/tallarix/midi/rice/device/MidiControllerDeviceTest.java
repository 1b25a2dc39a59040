/*
 * Drives a MidiControllerDevice in slot 1 through start, parameter edits, saving and restoring.
 * Each test calls start, either with the virtual controller or with one that is absent, then
 * changes parameters through requestParamChange and reads them back as strings. tearDown closes
 * every device of the frame so the controller is released before the next test. Saved settings
 * live in a file named by slot and controller id, which the next start reads.
 */
package com.tallarix.midi.rice.device;

import static com.tallarix.midi.rice.MidiTestSupport.UNPLUGGED_ID;
import static com.tallarix.midi.rice.MidiTestSupport.VIRTUAL_ID;
import static com.tallarix.midi.rice.MidiTestSupport.await;
import static com.tallarix.midi.rice.MidiTestSupport.play;
import static com.tallarix.midi.rice.MidiTestSupport.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceListener;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.structs.ParamStruct;
import com.tallarix.midi.rice.Activator;
import com.tallarix.midi.rice.MidiTestSupport;
import com.tallarix.rice.fileaccess.utils.IOUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MidiControllerDeviceTest {
	/**
	 * Entry 6 of the axis struct, which the first test shows is named CC7.
	 */
	private static final String AXIS7 = "params.joy.axis.6.";
	/**
	 * Built the same way as the file the unplugged test writes: slot 1, then the id with each ':'
	 * replaced by '_'.
	 */
	private static final String SAVED = "midi-1-" + VIRTUAL_ID.replace(':', '_') + ".controller";

	/**
	 * JUnit makes a new test instance for each test method, so every test gets its own frame.
	 */
	private final MidiControllerFrame frame = new MidiControllerFrame();
	private MidiControllerDevice device;

	@BeforeEach
	void setUp() throws Exception {
		MidiTestSupport.setUp();
	}

	@AfterEach
	void tearDown() {
		frame.closeAllDevices();
	}

	private MidiControllerDevice start(String id) {
		// Also stores the device in the field that set and value use, so start must come first.
		return device = new MidiControllerDevice(1, frame, settings("Desk", 1, id));
	}

	private void set(String oid, Object value) throws Exception {
		device.requestParamChange(device.locateParam(oid), value);
	}

	private String value(String oid) {
		return MidiTestSupport.value(device, oid);
	}

	@Test
	void startsOnlineWithItsParametersForTheConnectedController() throws Exception {
		start(VIRTUAL_ID);

		for (String oid : List.of("0xFF01", "0xFF16", "params.send_all", "params.settings_restore", "params.joy.axis",
				"params.joy.button")) {
			assertNotNull(device.locateParam(oid), oid);
		}
		assertEquals("Desk", value("0xFF01"));
		assertTrue(device.isInitialized());
		assertTrue(device.isOnline());
		assertTrue(DashboardSettings.getFrameConnectionManager().getDevices().contains(device));
		assertTrue(MidiTestSupport.virtualController().isOpen());
		assertEquals("Ok", frame.getStatusText());
		assertEquals(127, ((ParamStruct) device.locateParam("params.joy.axis")).getValue().length);
		assertEquals("CC7", value(AXIS7 + "name"));
		assertEquals("C3", value("params.joy.button.59.name"));
		assertNotNull(device.locateParam("audiomixer.control.7"));
		assertNotNull(device.locateParam("audiomixer.button.60"));
	}

	@Test
	void withoutItsControllerStaysOfflineAndStillRestoresTheSavedFile() throws Exception {
		// The file is written before start, so a device that finds no controller can still read
		// it; both checked values come from the file.
		try (OutputStream os = IOUtils.openOutputStreamSafeUserPlugin(
				"midi-1-" + UNPLUGGED_ID.replace(':', '_') + ".controller", Activator.getDefault())) {
			os.write("{\"params.send_all\": {\"value\": 250}, \"0xFF16\": {\"value\": \"mine\"}}".getBytes());
		}
		start(UNPLUGGED_ID);

		assertFalse(device.isOnline());
		assertTrue(device.isInitialized());
		assertEquals("No connected controllers", frame.getStatusText());
		assertEquals("250", value("params.send_all"));
		assertEquals("mine", value("0xFF16"));
	}

	@Test
	void acceptedEditsAreSavedAndComeBackOnTheNextStart() throws Exception {
		start(VIRTUAL_ID);
		set(AXIS7 + "mappings.0.sensitivity", 64);
		set("0xFF16", "notes");
		set(AXIS7 + "name", "Volume");
		// Closing and starting again shows the edits were saved, because the new device can only
		// get them from the file.
		frame.closeAllDevices();

		start(VIRTUAL_ID);
		assertEquals("Volume", value(AXIS7 + "name"));
		assertEquals("64", value(AXIS7 + "mappings.0.sensitivity"));
		assertEquals("notes", value("0xFF16"));
	}

	@Test
	void minStaysBelowMaxAndMaxAboveMin() throws Exception {
		start(VIRTUAL_ID);
		String m = AXIS7 + "mappings.0.";

		set(m + "min", 127);
		// With max at 127, min 127 would not be below max, so the write is refused and min stays
		// 0.
		assertEquals("0", value(m + "min"));
		set(m + "min", 20);
		assertEquals("20", value(m + "min"));
		set(m + "max", 20);
		// Max 20 would equal min 20, so it is refused and stays 127; 21 is accepted because it is
		// above min.
		assertEquals("127", value(m + "max"));
		set(m + "max", 21);
		assertEquals("21", value(m + "max"));
	}

	@Test
	void aWriteThatIsNeitherASettingNorMappedIsEchoedUnchanged() throws Exception {
		start(VIRTUAL_ID);
		List<String> heard = new CopyOnWriteArrayList<>();
		device.addDeviceListener(new DeviceListener() {
			@Override
			public void paramChanged(Device d, Param<?> p) {
				heard.add(p.getOid() + "=" + p);
			}
		});

		set(AXIS7 + "mappings.0.type", 5);
		// Type 5 is not accepted and the value stays 1, yet listeners still hear the parameter
		// with its unchanged value; that notice can come later, hence the wait.
		assertEquals("1", value(AXIS7 + "mappings.0.type"));
		await("the echo", () -> heard.contains(AXIS7 + "mappings.0.type=1"));
	}

	@Test
	void remappingDropsTheOldParameterAndDrivesTheNewOne() throws Exception {
		start(VIRTUAL_ID);

		set(AXIS7 + "mappings.0.mapping", "fader.main");
		// Remapping removes the old audiomixer.control.7 parameter, and input on controller 7 then
		// drives fader.main instead.
		assertNull(device.locateParam("audiomixer.control.7"));
		play("cc 0 7 127");
		await("fader.main", () -> "127".equals(value("fader.main")));

		set(AXIS7 + "mappings.0.mapping", " ");
		// Mapping a blank string drops fader.main again.
		assertNull(device.locateParam("fader.main"));
	}

	@Test
	void settingsRestoreResetsImportsKeepsTheSavedOnBadJsonOrOnlyClears() throws Exception {
		start(VIRTUAL_ID);
		set(AXIS7 + "name", "Volume");

		set("params.settings_restore", "default");
		// "default" resets the name to CC7 and a JSON object imports its values. Malformed JSON
		// changes nothing and the device stays initialized. Any other text leaves the settings
		// alone, and the restore parameter reads back empty.
		assertEquals("CC7", value(AXIS7 + "name"));
		set("params.settings_restore", "{\"0xFF16\": {\"value\": \"imported\"}}");
		assertEquals("imported", value("0xFF16"));
		set("params.settings_restore", "{not json}");
		assertEquals("imported", value("0xFF16"));
		assertTrue(device.isInitialized());
		set(AXIS7 + "name", "Kept");
		set("params.settings_restore", "anything else");
		assertEquals("", value("params.settings_restore"));
		assertEquals("Kept", value(AXIS7 + "name"));
	}

	@Test
	void exportsTheSavedSettingsThePanelAndTheIcon() throws Exception {
		start(VIRTUAL_ID);
		set("params.send_all", 0);
		// The send_all write just before makes the device save, so the file read here holds the
		// current values.
		String saved;
		try (InputStream is = IOUtils.openInputStreamSafeUserPlugin(SAVED, Activator.getDefault())) {
			saved = new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}

		// Object 243 returns exactly the saved file, and object 7 gives null rather than throwing.
		assertEquals(saved, new String(device.getExternalObject(243).getData(), StandardCharsets.UTF_8));
		assertTrue(new String(device.getExternalObject(2).getData(), StandardCharsets.UTF_8).contains("params.send_all"));
		assertTrue(device.getExternalObject(241).isShowStatus());
		assertNull(device.getExternalObject(7));
	}
}
