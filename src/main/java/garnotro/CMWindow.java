package garnotro;

import edu.ucsd.gui.FileAndDirectoryGUI;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/**
 * The class CMWindow is a window that displays the visible CMProperties 
 * of a ConfigurationManipulator.
 *
 */
public class CMWindow extends JFrame{

	static final int DEFAULT_TEXTFIELD_SIZE = 15;

	static final int PATH_TEXTFIELD_SIZE = 30;

	/**
	 * The default title of the window, is equal to "Configuration Editor".
	 */
	static final String DEFAULT_TITLE = "Configuration Editor";

	private ConfigurationManipulator	 controller;

	private CMProperty[] allProperties;

	private CMProperty[] visibleProperties;

	private String currentTitle;

	private int screenWidth;

	private int screenHeight;

	private int applySavePanelHeight;

	private CMApplySavePanel applySavePanel;

	private CMPropertyPanels propertyPanels;

	private JScrollPane scrollPane;

	private GridBagLayout gridBag;

	/**
	 * Constructor that creates the window with a default title (Refer to {@link #DEFAULT_TITLE}).
	 *
	 * @param controller
	 */
	public CMWindow(ConfigurationManipulator  controller){
		this(controller, DEFAULT_TITLE);
	}

	/**
	 * Constructor that creates a window with a specific title.
	 * 
	 * @param controller
	 * @param title
	 */
	public CMWindow(ConfigurationManipulator  controller, String title){
		super(title);
		this.controller = controller;
		currentTitle = title;

		// Closing the window goes through cancelClicked, so the listener is told with windowClosed
		// set to true before the frame is disposed.
		addWindowListener(new WindowAdapter() {

				public void windowClosing(WindowEvent e){
					cancelClicked();
				}
			});

		setResizable(false);

		// create GridBagLayout
		gridBag = new GridBagLayout();
		getContentPane().setLayout(gridBag);

		// create applySavePanel
		applySavePanel = new CMApplySavePanel(this);
		// Stored before CMPropertyPanels is built with this window, so getApplySavePanelHeight
		// returns a set value from then on.
		applySavePanelHeight = applySavePanel.getPreferredSize().height;

		// get screen size
		Dimension screenRes =Toolkit.getDefaultToolkit().getScreenSize();
		screenWidth = screenRes.width;
		screenHeight = screenRes.height;

		// create propertyPanels
		propertyPanels = new CMPropertyPanels(this);

		//get allProperties
		allProperties = controller.getCMProperties();
		// A null array from the controller becomes an empty one, so the window opens with no
		// property panels instead of failing in the loop.
		if ( allProperties == null ){
			allProperties = new CMProperty[0];
		}

		// get visible properties
		visibleProperties =CMUtilities.getVisiblePropertiesFrom(allProperties);
		for (int i = 0; i < visibleProperties.length; i++) {
			propertyPanels.addPropertyPanel(new CMPropertyPanel(visibleProperties[i]));
		}
		scrollPane = new JScrollPane(propertyPanels,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		// add components to panel
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(5, 5, 5, 5);

		c.anchor = GridBagConstraints.NORTH;
		// REMAINDER gives each component a whole row, so the scroll pane sits above the apply/save
		// panel.
		c.gridwidth = GridBagConstraints.REMAINDER;
		// Only the scroll pane takes extra vertical space; weighty goes back to 0 below so the
		// button panel keeps its preferred height.
		c.weighty = 1.0;
		gridBag.setConstraints(scrollPane, c);
		getContentPane().add(scrollPane);

		c.weighty = 0.0;
		c.anchor = GridBagConstraints.SOUTH;
		gridBag.setConstraints(applySavePanel, c);
		getContentPane().add(applySavePanel);

		// set proper viewport size so that scrollbar will show if necessary
		propertyPanels.setViewportSize();

		// pack then set visible
		pack();

		// put window in center of screen
		Dimension size = getPreferredSize();
		// Centres the window, e.g. a 1280x1024 screen and a 400x300 window give the location (440,
		// 362).
		setLocation((screenWidth - size.width) / 2,(screenHeight - size.height) / 2);

		// show
		setTitle();
		setVisible(true);
	}


	/**
	 * Enable - set to true - or disable - set to false - all components in this property panel .
	 * @param enabled
	 */
	public void setEnabled(boolean enabled){
		// Disabling only touches the property panels; the buttons change only when enabled is
		// true.
		propertyPanels.setEnabled(enabled);
		if (enabled){
			// With no file name there is nothing to save to, so only Save As and Cancel are
			// enabled.
			if (controller.getFileName() == null ){
				applySavePanel.enableOnlySaveAsAndCancelButtons();
			} else if ( ( controller.getFileName() != null  )
			         && ( controller.m_oenableOnlyCancelAndSaveButtons == true )
				    ) {
				applySavePanel.enableOnlyCancelAndTwoSaveButtons();
			} else {
				applySavePanel.setEnabled(enabled);
			}
		}
	}

	/**
	 * Same as JFrame.setTitle(String), but stores the new title.
	 *
	 * @param title
	 */
	public void setTitle(String title){
		currentTitle = title;
		setTitle();
	}

	/**
	 * Sets the title of the window. Uses the stored title 
	 * and adds the name of the file currently being used for the CMProperties.
	 */
	void setTitle(){
		String title = currentTitle;
		String fileName = controller.getFileName();
		if (fileName != null){
			title += " <" + fileName + ">";
		}
		super.setTitle(title);
	}

	/**
	 * Gets the width of the screen.
	 * 
	 * @return screenWidth
	 */ 
	int getScreenWidth(){
		return screenWidth;
	}

	/**
	 * Gets the height of the screen.
	 * 
	 * @return screenHeight
	 */ 
	int getScreenHeight(){
		return screenHeight;
	}

	/**
	 * Gets the heights of the Save Panel.
	 *
	 * @return applySavePanelHeight
	 */
	int getApplySavePanelHeight(){
		return applySavePanelHeight;
	}

	/**
	 * OK button is pressed. Applies the values of the PropertyPanels to the the CMProperties, 
	 * lets the ConfigurationManipulator inform the listener and closes the window.
	 */
	void okClicked( ){
		// When the entered values are rejected the window stays open and the listener is not told.
		if ( propertyPanels.applyCurrentValues() ){
			controller.applyCurrentSettings(true);
			exitClean();
		}
	}

	/**
	 * Apply button is pressed. Applies the values of the PropertyPanels to the the CMProperties 
	 * calling ConfigurationManipulator.applyCurrentSettings().
	 */
	void applyClicked( ){
		if (propertyPanels.applyCurrentValues() ){
			// The panels stay disabled until setEnabled(true) is called again.
			setEnabled(false);
			controller.applyCurrentSettings(false);
		}
	}

	/**
	 * Save button is pressed.
	 * Applies the values of the PropertyPanels to the the CMProperties 
	 * and saves the CMProperties calling ConfigurationManipulator.saveCurrentSettings()
	 */
	void saveClicked( ){
		if ( propertyPanels.applyCurrentValues() ){
			setEnabled(false);
			controller.saveCurrentSettings();
		}
	}

	/**
	 * Save As button is pressed.
	 * Applies the values of the PropertyPanels to the the CMProperties 
	 * and asks for a file, in which it saves the CMProperties.
	 * Calls ConfigurationManipulator.saveCurrentSettingsAs(String)
	 */
	void saveAsClicked( ){
		if ( !propertyPanels.applyCurrentValues() ) return;

		File file =  new File(FileAndDirectoryGUI.m_defaultDirectory);
		JFileChooser fileChooser = new JFileChooser(file.getAbsolutePath());

		// Cancelling the chooser leaves the settings and the file name unchanged.
		if ((JFileChooser.APPROVE_OPTION == fileChooser.showSaveDialog(this))){
			String fullPath = fileChooser.getSelectedFile().getPath();
			String fileName = fileChooser.getSelectedFile().getName();
			int option = -1;

			file = new File(fullPath);
			if (file.exists()){
				option =JOptionPane.showOptionDialog(this,
								     "\'" + fileName +"\' already exists. Overwrite?",
								     "Warning",
								     JOptionPane.YES_NO_OPTION,
								     JOptionPane.WARNING_MESSAGE,
								     null, null, null);
				// OK_OPTION and YES_OPTION share the value 0, so Yes deletes the existing file
				// before saving; No returns without saving.
				if ( option == JOptionPane.OK_OPTION ){
					file.delete();
				} else {
					return;
				}
			}
			setEnabled(false);
			controller.saveCurrentSettingsAs(fullPath);
			setTitle();
		}
	}

	/**
	 * Cancel button is pressed or the window is closing.
	 * Calls ConfigurationManipulator.applyCurrentSettings()
	 * and closes the window. 
	 */
	void cancelClicked( ){
		// Cancel still notifies the listener with windowClosed set to true; values taken in by an
		// earlier Apply are not reverted here.
		controller.applyCurrentSettings(true);
		exitClean();
	}

	/**
	 * Disposes the window.
	 */
	public void exitClean(){
		dispose();
	}
}
