/*
 * Eclipse "new" wizard that collects a display name, slot and controller on a single page and, on
 * Finish, adds a matching node to the product tree. The workbench calls init first, which stores
 * the selection that addPages then hands to the page constructor. canFinish and performFinish both
 * read the page's widgets, so they depend on addPages and the page's createControl having run.
 * Finish is offered only when the trimmed name and controller ID are non-blank and the base wizard
 * reports every page complete.
 */
package com.tallarix.midi.rice.wizard;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.midi.rice.tree.MidiControllerFrameFactory;
import com.tallarix.rice.dashboardsuite.Activator;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * New midi controller wizard
 *
 */
public class NewMidiControllerWizard extends Wizard implements INewWizard {
	private NewMidiControllerWizardPage page;
	private ISelection selection;

	/**
	 * Wizard ID
	 */
	public static final String ID = "com.tallarix.midi.rice.wizard.NewMidiControllerWizard";

	/**
	 * Constructor for NewMidiControllerWizard.
	 */
	public NewMidiControllerWizard() {
		super();
		setNeedsProgressMonitor(true);
	}

	/**
	 * Adding the pages to the wizard.
	 */
	@Override
	public void addPages() {
		page = new NewMidiControllerWizardPage(selection);
		addPage(page);
	}

	/**
	 * This method is called when 'Finish' button is pressed in the wizard. It
	 * adds a new midi controller to the product tree.
	 */
	@Override
	public boolean performFinish() {
		// The settings are built as a manual connection and filled only from the page's values;
		// node-id receives the controller's value string rather than the name shown in the combo.
		ConnectionSettings cs = new ConnectionSettings("MANUAL");
		cs.setPersistentSetting("equipmentType","midi-controller");
		cs.setPersistentSetting("connectionType","USB");
		cs.setPersistentSetting("access","full");
		cs.setPersistentSetting("node-name",page.getValName());
		// The slot is stored as decimal text, so a spinner value of 3 is saved as "3".
		cs.setPersistentSetting("slot",Integer.toString(page.getValSlot()));
		cs.setPersistentSetting("node-id",page.getValControllerID());
		cs.setTemporarySetting("valid", String.valueOf(true));
		TreeObject to = MidiControllerFrameFactory.getDefault().getTreeObject(cs);
		// The tree object created from the settings is attached directly under the product tree
		// root.
		Activator.getDefault().getProductTreeManager().getProductTreeRoot().addChild(to);
		// Returning true always closes the wizard; no failure path is reported back to the dialog.
		return true;
	}

	/**
	 * Stores the workbench selection for the wizard page.
	 * 
	 * @see IWorkbenchWizard#init(IWorkbench, IStructuredSelection)
	 */
	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
	}

	@Override
	public boolean canFinish() {
		// getValControllerID returns "" when the combo text matches no known controller, so typing
		// an unknown name keeps Finish disabled.
		boolean internalCanFinish = page.getValName().trim().length() > 0 && page.getValControllerID().trim().length() > 0;
		if(internalCanFinish && super.canFinish())
			return true;
		return false;
	}
	
	@Override
	public void createPageControls(Composite pageContainer) {
		super.createPageControls(pageContainer);
		setWindowTitle("New Midi Controller Connection");
		// The shell is resized only after the base class has created the page controls.
		getContainer().getShell().setSize(625, 450);
	}
}
