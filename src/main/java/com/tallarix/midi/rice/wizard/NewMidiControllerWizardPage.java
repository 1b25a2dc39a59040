/*
 * Wizard page with a name field, a slot spinner and an editable controller combo. createControl
 * builds the widgets, attaches a modify listener to each and calls initialize to fill in defaults.
 * Every edit goes through dialogChanged to updateStatus, which sets the error message and page
 * completeness that the wizard's canFinish relies on. The combo shows controller names, and
 * getValControllerID maps the chosen name back to that controller's value string. The public
 * getters read the widgets directly, so they are usable only after createControl has run.
 */
package com.tallarix.midi.rice.wizard;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.util.NamedChoice;
import com.tallarix.midi.rice.Activator;
import com.tallarix.midi.rice.tree.MidiControllerTreeObject;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * New midi controller wizard page.
 * 
 * 
 */
public class NewMidiControllerWizardPage extends WizardPage {

	/** Controller Display name */
	private Text nameText;
	
	/**
	 * Controller display name label
	 */
	private Label nameLabel;
	
	/**
	 * Controller ID chooser 
	 */
	private Combo controllerID;
	
	/**
	 * Slot number chooser.
	 */
	private Spinner slotNumber;
	
	/**
	 * Controller ID label
	 */
	private Label controllerLabel;
	
	/**
	 * Midi controller connection settings
	 */
	private ConnectionSettings settings;
	
	/**
	 * Choices behind the combo, in the same order as its items; null until initialize runs, and
	 * getValControllerID returns "" while it is null.
	 */
	private NamedChoice[] controllers;
	
	/**
	 * Constructor for NewMidiControllerWizardPage.
	 * 
	 * @param selection the workbench selection (not used)
	 */
	public NewMidiControllerWizardPage(ISelection selection) {
		super("wizardPage");
		setTitle("Midi Controller Connection");
		setDescription("This wizard allows you to create a connection to a midi controller device.");
		setImageDescriptor(Activator.imageDescriptorFromPlugin("com.tallarix.midi.rice", "icons/joystick_wizard.png"));
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	@Override
    public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		layout.numColumns = 2;
		layout.verticalSpacing = 9;
		
		GridData gd;
		
		Label label;
		
		nameLabel = new Label(container, SWT.NULL);
		nameLabel.setText("&Display Name:");
		nameText = new Text(container, SWT.BORDER | SWT.SINGLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		nameText.setLayoutData(gd);

		nameText.addModifyListener(new ModifyListener() {
			@Override
            public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});
		label = new Label(container, SWT.NULL);
		label.setText("&Slot:");

		slotNumber = new Spinner(container, SWT.BORDER);
		// The spinner therefore starts at 1 and accepts only 1 to 240.
		slotNumber.setSelection(1);
		slotNumber.setMinimum(1);
		slotNumber.setMaximum(240);
		gd = new GridData(SWT.LEFT);
		gd.horizontalSpan = 1;
		slotNumber.setLayoutData(gd);

		slotNumber.addModifyListener(new ModifyListener() {
			@Override
            public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});
		
		controllerLabel = new Label(container, SWT.NULL);
		controllerLabel.setText("&Controller:");

		controllerID = new Combo(container, SWT.BORDER);
		gd = new GridData(SWT.LEFT);
		gd.horizontalSpan = 1;
		controllerID.setLayoutData(gd);
		controllerID.addModifyListener(new ModifyListener() {
			@Override
            public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});
		
		// Runs after the listeners are attached, so setting the default texts already triggers
		// dialogChanged.
		initialize();
		setControl(container);
	}

    /**
     * Re-dispatches itself to the UI thread when called from another thread;
     * otherwise does nothing.
     * 
     * @param enableIfPossible
     * @param selectIfPossible
     */
    protected void updateAutoDetectButton(final boolean enableIfPossible, final boolean selectIfPossible) {
        if (Display.getCurrent() == null) {
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    // The disposed check skips the re-dispatched call if the page was closed
                    // before the queued runnable executed.
                    if (!NewMidiControllerWizardPage.this.getControl().isDisposed()) {
                        updateAutoDetectButton(enableIfPossible, selectIfPossible);
                    }
                }
            });

            return;
        }
    }

    /**
     * Show an error dialog with the passed in message.
     * 
     * @param message
     * @param e
     */
    protected void showErrorDialog(final String message, final Exception e) {
        if (Display.getCurrent() == null) {
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    // Same guard as the auto-detect helper: a closed page must not open a dialog
                    // on a disposed control.
                    if (!NewMidiControllerWizardPage.this.getControl().isDisposed()) {
                        showErrorDialog(message, e);
                    }
                }
            });

            return;
        }

        // Message only gives a warning; message plus an exception with text gives "message", a
        // blank line, "Error details:" and the exception text; an exception whose getMessage is
        // null falls through to the message alone, or to "No message provided" when both are null.
        if ((e == null) && (message != null)) {
            MessageDialog.openWarning(getShell(), "Warning", message);
        } else if ((message != null) && (e != null) && (e.getMessage() != null)) {
            MessageDialog.openError(getShell(), "Error", message + "\n\nError details:\n" + e.getMessage());
        } else if ((e != null) && (e.getMessage() != null)) {
            MessageDialog.openError(getShell(), "Error", e.getMessage());
        } else if (message != null) {
            MessageDialog.openError(getShell(), "Error", message);
        } else {
            MessageDialog.openError(getShell(), "Error", "No message provided");
        }
    }
    
	/**
	 * Fills in the default display name and the unassigned controllers.
	 */
	private void initialize() {
	    nameText.setText("Midi Controller");
	    // If no controllers are unassigned, ids is empty and the combo text is set to "", which
	    // leaves the page incomplete.
	    controllers = MidiControllerTreeObject.getUnassignedControllers();
	    String[] ids = new String[controllers.length];
	    for (int i = 0; i < controllers.length; i++) {
	        ids[i] = controllers[i].getName();
	    }
	    controllerID.setItems(ids);
	    controllerID.setText(ids.length > 0 ? ids[0] : "");
	    // Earlier modify events can fire while controllers is still null, so the controller
	    // briefly reads as invalid; this final call clears that error and recomputes completeness.
	    updateStatus(null);
	}

	/**
	 * Ensures that a valid controller is selected.
	 */
	private void dialogChanged() {
	    // Only the controller produces an error text; a blank name makes the page incomplete in
	    // updateStatus without showing any message.
	    String cID = getValControllerID();
	    if (cID == null || cID.trim().isEmpty()) {
	        updateStatus("Invalid midi controller selection.");
	        return;
	    }
		updateStatus(null);
	}

	private void updateStatus(String message) {
		setErrorMessage(message);
		// Complete means no error, a non-blank trimmed name and a non-blank controller ID.
		setPageComplete(message == null && getValName().trim().length() > 0 && getValControllerID() != null && getValControllerID().trim().length() > 0 );
	}

	public String getValName() {
		return nameText.getText();
	}
	
	public String getValControllerID() {
	    // Text is compared exactly, with no trimming and case-sensitive, against each choice name,
	    // and the first match wins; for example, the text "Pad A" returns that choice's value
	    // string, while any unlisted text returns "".
	    String txt = controllerID.getText();
	    if (controllers != null) {
	        for (NamedChoice controller : controllers) {
	            if (controller.getName().equals(txt)) {
	                return controller.getValueString();
	            }
	        }
	        return "";
	    } else {
	        return "";
	    }
	}
	
	public int getValSlot() {
		// The value lies between 1 and 240 because of the spinner's bounds.
		return slotNumber.getSelection();
	}

	/**
	 * Focuses and selects the display name when the page is shown.
	 */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// Focus and select-all run on every call, whether the page is being shown or hidden, so
		// typing immediately replaces the default name.
		nameText.setFocus();
		nameText.selectAll();
	}
}
