package garnotro;

import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * A panel with a "true" and a "false" button that shows the value of a BooleanCMProperty;
 * subclasses decide how the two buttons combine into a value.
 */
abstract class CMBooleanPanel extends JPanel {

	/**
	 * The button for true.
	 */
	protected JRadioButton trueButton = new JRadioButton("true");

	/**
	 * The button for false.
	 */
	protected JRadioButton falseButton = new JRadioButton("false");

	/**
	 * Creates the panel with its two buttons.
	 */
	CMBooleanPanel() {
		add(trueButton);
		add(falseButton);
	}

	/**
	 * @return the value the buttons show, or null for none
	 */
	public abstract Boolean getValue();

	/**
	 * Shows the value on the buttons.
	 *
	 * @param value
	 */
	public abstract void setValue(Boolean value);

	/**
	 * Enables or disables the panel together with its two buttons.
	 *
	 * @param enabled
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		trueButton.setEnabled(enabled);
		falseButton.setEnabled(enabled);
	}
}
