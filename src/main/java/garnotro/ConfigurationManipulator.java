package garnotro;

import java.io.File;

/**
 * The ConfigurationManipulator: 
 * <UL>
 * <LI> holds the CMPProperties specified by the user.
 * <LI> reads them from a file, if asked to do so.
 * <LI> informs the other parts of the program about the possible changes of the Properties.
 * <LI> saves the CMProperties in a file, if asked to do so.
 * </ul>
 * The ConfigurationManipulator is the only part of the package that communicates with 
 * the running program. 
 *
 */
public class ConfigurationManipulator {

	/**
	 * The new line delimiter;
	 */ 
	public static String DELIMITER ;
	static {
		// Platform line separator, e.g. "\n" on Unix and "\r\n" on Windows; used when reading and
		// writing the file.
		DELIMITER = System.getProperties().getProperty("line.separator");
	}
	
	/**
	 * The keywords used in a configuration file.
	 */
	public static final String[] KEYWORDS =
	new String[]{ "DESCRIPTION", "TYPE", "NAME", "VALUE", "MIN", "MAX", "COMMENT"};
	/**
	 * The extension of temporary files.
	 */
	public static final String TEMP_EXTENSION = "bak";

	/**
	 * The name of the CMPProperties' file.
	 */
	private String fileName;

	/**
	 * All the CMProperties, not only the visible ones.
	 */
	private CMProperty[] properties;

	/**
	 * The listener informed about configuration changes.
	 */ 
	private CMListener config;


	// when true and a file name is set, the window enables only
	// the cancel and save buttons.
	boolean m_oenableOnlyCancelAndSaveButtons = false;

	/**
	 * Constructor that creates the ConfigurationManipulator with a 
	 * specified properties and an instance of the CMListener.
	 *
	 * @param properties
	 * @param config
	 */
	public ConfigurationManipulator(CMProperty[] properties, CMListener config){
		this(null, properties, config);
	}
	public ConfigurationManipulator(String fileName, CMProperty[] properties,
					CMListener config, boolean oenableOnlyCancelAndSaveButtons ){
		this(fileName, properties,config);
		// Set after the three-argument constructor has already read the file.
		m_oenableOnlyCancelAndSaveButtons = oenableOnlyCancelAndSaveButtons;
	}
	/**
	 * Constructor that creates the ConfigurationManipulator with a specified properties, 
	 * a fileName and an instance of the CMListener.
	 *
	 * @param fileName
	 * @param properties
	 * @param config
	 */
	public ConfigurationManipulator(String fileName, CMProperty[] properties, CMListener config){
		this.fileName = fileName;
		this.properties = properties;
		this.config = config;
		// Runs at construction, so the properties carry the file's values before any window is
		// opened.
		CMUtilities.setCMPropertiesFromFile(fileName, properties, DELIMITER, KEYWORDS);
	}


	/**
	 * Gets the CMProperties.
	 *
	 * @return properties
	 */
	CMProperty[] getCMProperties(){
		return properties;
	}

	/**
	 * Gets fileName.
	 * @return fileName
	 */
	String getFileName(){
		if (fileName == null){
			return null;
		}
		// Only the last path component, e.g. "conf/run.cfg" gives "run.cfg"; getFullPath returns
		// the whole path.
		return  new File(fileName).getName();
	}

	/**
	 * Gets full fileName.
	 * @return full fileName;
	 */
	String getFullPath(){
		return fileName;
	}

	/**
	 * Informs the listener that the current settings are to be applied.
	 * Calls CMListener.updateConfiguration(boolean).
	 *
	 * @param windowClosed
	 */
	void applyCurrentSettings(boolean windowClosed){
		// config must be non-null; every apply and save reaches it.
		config.updateConfiguration(windowClosed);
	}

	/**
	 * Saves the CMProperties to the current file and informs the listener.
	 *
	 */
	void saveCurrentSettings(){
		CMUtilities.setFileFromCMProperties(fileName, properties, DELIMITER, KEYWORDS);
		config.updateConfiguration(false);
	}

	/**
	 * Saves the CMPproperties in properties in a file with fileName asked
	 * from the user. After the savings is done it informs the program using
	 * the instance of the CMListener config that the CMProperties
	 * where saved.
	 *  
	 * @param fileName
	 */
	void saveCurrentSettingsAs(String fileName){
		// The new path becomes the current file, so a later Save writes to it. The listener is
		// told of the update before it gets the new file name.
		this.fileName = fileName;
		CMUtilities.saveCMPropertiesAs(fileName, properties, DELIMITER);
		config.updateConfiguration(false);
		config.updateFileNameAfterUserSavedAs(fileName);
	}

}
