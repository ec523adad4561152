/*
 * Shows a given person panel in its own non-modal dialog and tells the FamilyTreeController
 * through detachPersonDetails(false) when the dialog is disposed, unless setNotifyOnClose(false)
 * turned that off first.
 */
package familytree.gui.detail;

import arcommon.ui.window.AbstractSettingsJDialog;

import familytree.gui.FamilyTreeController;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class DetachPersonDetailsDialog extends AbstractSettingsJDialog {
	private static final long serialVersionUID = -2725021825273847621L;

	private FamilyTreeController familyTreeController;
	
	private boolean notifyOnClose = true;
	
	public DetachPersonDetailsDialog(FamilyTreeController familyTreeController, JPanel personJPanel) {
		super("Person details");
		this.familyTreeController = familyTreeController;
		setModal(false);

		getContentPane().setLayout(new BorderLayout());

		getContentPane().add(personJPanel, BorderLayout.CENTER);
	}
	
	@Override
	public void dispose() {
		super.dispose();
		
		// Clearing the flag before calling the controller means a later dispose, including one
		// reached while the controller handles this call, does not notify again.
		if (notifyOnClose) {
			notifyOnClose = false;
			familyTreeController.detachPersonDetails(false);
		}
	}
	
	/**
	 * Passing false lets a caller dispose the dialog itself without the controller being called
	 * back.
	 */
	public void setNotifyOnClose(boolean notifyOnClose) {
		this.notifyOnClose = notifyOnClose;
	}
}
