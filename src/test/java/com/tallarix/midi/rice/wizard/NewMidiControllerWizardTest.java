/*
 * Drives the new-controller wizard through its real dialog. setUp creates the wizard from
 * plugin.xml as the host would, builds its dialog on a new shell and takes the first page, whose
 * direct children include the name text, the slot spinner and the controller combo. Finish adds
 * the node to the product tree. tearDown disposes the shell and closes the shared node so no
 * device carries over into the next test.
 */
package com.tallarix.midi.rice.wizard;

import static com.tallarix.midi.rice.MidiTestSupport.VIRTUAL_ID;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.gear.device.Device;
import com.tallarix.midi.rice.MidiTestSupport;
import com.tallarix.midi.rice.tree.MidiControllerDeviceWrapper;
import com.tallarix.midi.rice.tree.MidiControllerTreeObject;
import com.tallarix.rice.dashboardsuite.Activator;

import java.util.Arrays;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.INewWizard;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NewMidiControllerWizardTest {
	private Shell shell;
	private INewWizard wizard;
	private Dialog dialog;
	private WizardPage page;

	/** The wizard's dialog, with its controls created, and Finish at hand. */
	private static class Dialog extends WizardDialog {
		/**
		 * create builds the shell and the page controls without opening the dialog, which find
		 * needs; finishPressed is protected, so finish exposes it.
		 */
		Dialog(Shell shell, IWizard wizard) {
			super(shell, wizard);
			create();
		}

		void finish() {
			finishPressed();
		}
	}

	@BeforeEach
	void setUp() throws Exception {
		MidiTestSupport.setUp();
		shell = new Shell(Display.getDefault());
		wizard = (INewWizard) MidiTestSupport.registered("org.eclipse.ui.newWizards", "wizard",
			NewMidiControllerWizard.ID);
		wizard.init(null, StructuredSelection.EMPTY);
		dialog = new Dialog(shell, wizard);
		page = (WizardPage) wizard.getPages()[0];
	}

	@AfterEach
	void tearDown() {
		shell.dispose();
		MidiControllerTreeObject.getDefault().close();
	}

	private <T extends Control> T find(Class<T> type) {
		// Only the page control's direct children are searched, and the first one of the type
		// wins; get throws when there is none.
		return Arrays.stream(((org.eclipse.swt.widgets.Composite) page.getControl()).getChildren())
			.filter(type::isInstance).map(type::cast).findFirst().get();
	}

	@Test
	void finishAddsTheChosenControllerToTheProductTree() {
		find(Text.class).setText("Desk");
		find(Spinner.class).setSelection(2);
		// The combo is set by the controller's shown name, not by its id.
		find(Combo.class).setText("Virtual MIDI Controller");
		dialog.finish();

		MidiControllerTreeObject node = MidiControllerTreeObject.getDefault();
		assertTrue(Activator.getDefault().getProductTreeManager().getProductTreeRoot().getChildren().contains(node));
		// The spinner value 2 is the slot the device lands in.
		Device device = node.getMidiController().getDevices().get(2);
		assertEquals(VIRTUAL_ID, device.getPrimaryIdentifier());
		assertTrue(device.isOnline());
		assertEquals("Desk", MidiTestSupport.value(device, "0xFF01"));
		// The node also gets a child that wraps exactly that device object.
		assertTrue(node.getChildren().stream()
			.anyMatch(c -> c instanceof MidiControllerDeviceWrapper && ((MidiControllerDeviceWrapper) c).getDevice() == device));
	}

	@Test
	void finishNeedsANameAndAListedController() {
		// The defaults before any input: this name, slot 1 and the virtual controller among the
		// choices, with Finish already allowed.
		assertEquals("Midi Controller", find(Text.class).getText());
		assertEquals(1, find(Spinner.class).getSelection());
		assertTrue(Arrays.asList(find(Combo.class).getItems()).contains("Virtual MIDI Controller"));
		assertNull(page.getErrorMessage());
		assertTrue(wizard.canFinish());

		// A name made only of spaces counts as empty, so the page is incomplete.
		find(Text.class).setText("  ");
		assertFalse(page.isPageComplete());
		assertFalse(wizard.canFinish());

		find(Text.class).setText("Desk");
		find(Combo.class).setText("No such controller");
		// Text that matches no listed controller sets this error and blocks Finish.
		assertEquals("Invalid midi controller selection.", page.getErrorMessage());
		assertFalse(wizard.canFinish());
	}
}
