package garnotro;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * The row of OK, Apply, Save, Save As and Cancel buttons at the bottom of a CMWindow; each button
 * calls the window's handler of the same name.
 */
class CMApplySavePanel extends JPanel implements ActionListener {

	private CMWindow window;

	private JButton okButton = new JButton("OK");

	private JButton applyButton = new JButton("Apply");

	private JButton saveButton = new JButton("Save");

	private JButton saveAsButton = new JButton("Save As");

	private JButton cancelButton = new JButton("Cancel");

	/**
	 * Creates the panel whose buttons call the handlers of the window.
	 *
	 * @param window
	 */
	CMApplySavePanel(CMWindow window) {
		this.window = window;
		JButton[] buttons = {okButton, applyButton, saveButton, saveAsButton, cancelButton};
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].addActionListener(this);
			add(buttons[i]);
		}
	}

	/**
	 * Calls the window's handler of the pressed button.
	 *
	 * @param e
	 */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == okButton) {
			window.okClicked();
		} else if (source == applyButton) {
			window.applyClicked();
		} else if (source == saveButton) {
			window.saveClicked();
		} else if (source == saveAsButton) {
			window.saveAsClicked();
		} else if (source == cancelButton) {
			window.cancelClicked();
		}
	}

	/**
	 * Enables or disables all the buttons.
	 *
	 * @param enabled
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		enableButtons(enabled, enabled, enabled, enabled);
	}

	/**
	 * Enables Save, Save As and Cancel, and disables OK and Apply.
	 */
	void enableOnlyCancelAndTwoSaveButtons() {
		enableButtons(false, true, true, true);
	}

	/**
	 * Enables Save As and Cancel, and disables OK, Apply and Save.
	 */
	void enableOnlySaveAsAndCancelButtons() {
		enableButtons(false, false, true, true);
	}

	private void enableButtons(boolean ookAndApply, boolean osave, boolean osaveAs, boolean ocancel) {
		okButton.setEnabled(ookAndApply);
		applyButton.setEnabled(ookAndApply);
		saveButton.setEnabled(osave);
		saveAsButton.setEnabled(osaveAs);
		cancelButton.setEnabled(ocancel);
	}
}
