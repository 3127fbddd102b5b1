package garnotro;

import edu.ucsd.gui.ExtensionFileFilter;
import edu.ucsd.gui.FileAndDirectoryGUI;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

class CMPropertyPanel extends JPanel {

	private CMProperty property;
	private JLabel leftLabel;
	private JComponent valueField;
	private JLabel rightLabel;
	private JButton choosePathButton;

	CMPropertyPanel(CMProperty property) {

		//
		// Init
		//

		this.property = property;
		leftLabel = new JLabel("", SwingConstants.LEFT);
		// A required boolean gets a two-way panel with no unset state. Otherwise a three-way panel
		// lets the value be left null.
		if (property instanceof BooleanCMProperty) {
			if ((property.isRequired != null) &&
					property.isRequired.booleanValue()) {
				valueField = new TwoWayCMBooleanPanel();
			} else {
				valueField = new ThreeWayCMBooleanPanel();
			}
		} else if (property instanceof PathStringCMProperty) {
			// Path fields are wider (30 columns) than the generic text field (15).
			valueField = new JTextField("", CMWindow.PATH_TEXTFIELD_SIZE);
		} else if (property instanceof ComboBoxCMProperty &&
				((ComboBoxCMProperty)property).getAllOptions() != null) {
			valueField = new JComboBox(((ComboBoxCMProperty)property).getAllOptions());
			((JComboBox)valueField).setSelectedIndex(((ComboBoxCMProperty)property).getCurrentSelectionIndex());
		} else {
			valueField = new JTextField("", CMWindow.DEFAULT_TEXTFIELD_SIZE);
		}
		if (property instanceof PathStringCMProperty) {
			choosePathButton = new JButton("CHANGE");
			choosePathButton.addActionListener(
					new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							choosePath();
						}
					});
		} else {
			choosePathButton = null;
		}
		rightLabel = new JLabel("", SwingConstants.LEFT);
		GridBagLayout gridBag = new GridBagLayout();
		setLayout(gridBag);
		GridBagConstraints c = new GridBagConstraints();
		// The grid width matches the number of components in the row: label, field, optional
		// button and label.
		if (choosePathButton == null) {
			c.gridwidth = 3;
		} else {
			c.gridwidth = 4;
		}
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(0, 5, 0, 5);
		setAll();
		// A property is read-only unless allowUpdate is non-null and true. Read-only rows are
		// disabled here, and setEnabled never re-enables them.
		if (property.allowUpdate == null ||
				!property.allowUpdate.booleanValue()) {
			leftLabel.setEnabled(false);
			valueField.setEnabled(false);
			if (choosePathButton != null) {
				choosePathButton.setEnabled(false);
			}
			rightLabel.setEnabled(false);
		}
		gridBag.setConstraints(leftLabel, c);
		add(leftLabel);
		gridBag.setConstraints(valueField, c);
		add(valueField);
		if (choosePathButton != null) {
			gridBag.setConstraints(choosePathButton, c);
			add(choosePathButton);
		}
		gridBag.setConstraints(rightLabel, c);
		add(rightLabel);
	}

	/*
	 * If choosePathButton is pressed, then this is executed.
	 */
	private void choosePath() {
		// Init
		PathStringCMProperty pathProperty = (PathStringCMProperty)property;

		// Get the FileChooser
		JFileChooser fileChooser = null;
		if (pathProperty.initialDirectory != null) {
			fileChooser = new JFileChooser(pathProperty.initialDirectory);
		} else {
			File file = new File(FileAndDirectoryGUI.m_defaultDirectory);
			fileChooser = new JFileChooser(file.getAbsolutePath());
		}

		ExtensionFileFilter extensionFileFilter = null;
		// A file extension takes precedence over directories-only mode. Example: extension "txt"
		// with description "Text" gives the filter label "*.txt - Text".
		if(pathProperty.fileExtension != null) {
			if (pathProperty.descriptionOfFiles != null) {
				String description = new StringBuffer()
					.append("*.")
					.append(pathProperty.fileExtension)
					.append(" - ")
					.append(pathProperty.descriptionOfFiles)
					.toString();
				extensionFileFilter = new ExtensionFileFilter(
					pathProperty.fileExtension, description);
			} else {
				extensionFileFilter = new ExtensionFileFilter(
					pathProperty.fileExtension);
			}
			fileChooser.setFileFilter(extensionFileFilter);
		}
		else if(pathProperty.odirectoriesOnly) {
			fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fileChooser.setDialogTitle("Choose directory");
		}
		else {
			fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		}

		fileChooser.setApproveButtonText("Choose");		
		int returnVal = fileChooser.showOpenDialog(this);
		// Cancelling leaves the field untouched. A chosen path goes into the text field only and
		// reaches the property when applyCurrentValue runs.
		if(returnVal == JFileChooser.APPROVE_OPTION) {
			((JTextField)valueField).setText(
				fileChooser.getSelectedFile().getPath());
		}
	}

	/*
	 * Try to apply the current value and return whether or not the value
	 * could be applied successfully.
	 */
	boolean applyCurrentValue() {
		// Init
		String oldText;
		String error;
		JTextField textField;
		CMBooleanPanel booleanPanel;
		JComboBox jComboBox;

		// If this field is not changeable then return true
		if (property.allowUpdate == null ||
				!property.allowUpdate.booleanValue()) {
			// A read-only property is never written and never counts as a failure.
			return true;
		}

		// Get the type of field
		// If the fieldType is a text field then check the value
		if (valueField instanceof JTextField) {
			// Get the old text of the field
			textField = (JTextField)valueField;
			oldText = textField.getText();
			// Try to set the value
			error = CMUtilities.setValue(property, oldText);
			// If there is a error then return false
			if (error != null) {
				error = new StringBuffer()
					.append("<")
					.append(error)
					.append(">")
					.toString();
				textField.setForeground(Color.red);
				// Re-applying an invalid value must not stack the same marker, so the text is
				// prefixed only when it does not already start with "<error>". The length test
				// runs first so substring never goes past the end. Example: "abc" failing with
				// "bad" shows "<bad> abc", and a second identical failure leaves it unchanged.
				if (oldText.length() < error.length() ||
						!oldText.substring(0, error.length()).equals(error)) {
					textField.setText(
						new StringBuffer()
							.append(error)
							.append(' ')
							.append(oldText)
							.toString()
					);
				}
				return false;
			}
			// Otherwise set the text
			textField.setForeground(Color.black);
			// Reload the field from the property so it shows the value as the property stored it.
			setValueField();
			return true;
		}
		// If the field type is a jComboBox then set the value
		// It should always work
		else if (valueField instanceof JComboBox) {
			jComboBox = (JComboBox)valueField;
			((ComboBoxCMProperty)property).selectNewItem(
				jComboBox.getSelectedItem().toString());
			return true;
		}
		// If the fieldType is a boolean panel then set the value
		// It should always work
		else if (valueField instanceof CMBooleanPanel) {
			booleanPanel = (CMBooleanPanel)valueField;
			Boolean value = booleanPanel.getValue();
			// A null value from the three-way panel is written back as an empty string.
			if (value == null) {
				CMUtilities.setValue(property, "");
			} else if (value.booleanValue()) {
				CMUtilities.setValue(property, "true");
			} else {
				CMUtilities.setValue(property, "false");
			}
			return true;
		}

		// If we get here return true
		return true;
	}

	/*
	 * Set all the fields.
	 */
	private void setAll() {
		setLeftLabel();
		setValueField();
		setRightLabel();
	}

	/*
	 * Set the left label.
	 */
	private void setLeftLabel() {
		// Init
		String name = property.getName();

		// Get description for label
		String description = property.getDescription();
		// An empty description falls back to the property name.
		if (description.equals("")) {
			leftLabel.setText(name);
		} else {
			leftLabel.setText(description);
		}
	}

	/*
	 * Set the value field
	 */
	private void setValueField() {
		// Init
		String value;

		// Text field
		if (valueField instanceof JTextField) {
			value = property.getValue();
			((JTextField)valueField).setText(value);
		}

		// Boolean panel
		else if (valueField instanceof CMBooleanPanel) {
			((CMBooleanPanel)valueField).setValue(((BooleanCMProperty)property).value);
		}
	}

	/*
	 * Set the right label
	 */
	private void setRightLabel() {
		// Init
		String type = property.getType();
		String min = property.getMin();
		String max = property.getMax();
		String comment = property.getComment();
		StringBuffer labelText = new StringBuffer();

		// If this is not a pathstring or string and their are constrains then
		//   fill them in
		if (!type.equals("PathString") && !type.equals("String") &&
				(!min.equals("") || !max.equals(""))) {
			labelText.append('(');
			if (min.equals("")) {
				labelText.append("~");
			} else {
				labelText.append(min);
			}
			labelText.append(',');
			if (max.equals("")) {
				labelText.append("~");
			} else {
				labelText.append(max);
			}
			labelText.append(") ");
		}
		
		// If there is a comment append that
		if (!comment.equals("")) {
			labelText.append(comment);
		}
		
		// Set it
		rightLabel.setText(labelText.toString());
	}

	/*
	 * Set enabled
	 */
	public void setEnabled(boolean enabled) {		
		if (this.property.allowUpdate == null ||
				!this.property.allowUpdate.booleanValue()
			) {
				return;	
		}
		
		leftLabel.setEnabled(enabled);
		valueField.setEnabled(enabled);
		if (choosePathButton != null) {
			choosePathButton.setEnabled(enabled);
		}
		rightLabel.setEnabled(enabled);
	}

	void dumpContents() {
		System.out.println("LEFT LABEL: '" + leftLabel.getText() + "'");
		// Only a text field's value is printed; combo boxes and boolean panels are skipped.
		if (valueField instanceof JTextField) {
			System.out.println("VALUE FIELD: '" + ((JTextField)valueField).getText() +
				"'");
		}
		System.out.println("RIGHT LABEL: '" + rightLabel.getText() + "'");
	}
}
