package garnotro;

import edu.ucsd.asr.Print;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Static helpers of the configuration classes: set a CMProperty from text with the checks of its
 * type, pick the visible properties, and read and write a file of properties in the keyword
 * format, one property a line, e.g.
 * <pre>DESCRIPTION Frame rate NAME rate COMMENT in Hz TYPE Integer VALUE 100 MIN 1 MAX 1000</pre>
 */
public class CMUtilities {

	/**
	 * Sets the five boolean fields of a property.
	 *
	 * @param property
	 * @param display
	 * @param allowUpdate
	 * @param isRequired
	 * @param fileOverridesProperty
	 * @param saveToFile
	 */
	public static void setCMPropertyBooleanFields(CMProperty property, boolean display,
			boolean allowUpdate, boolean isRequired, boolean fileOverridesProperty, boolean saveToFile) {
		property.display = Boolean.valueOf(display);
		property.allowUpdate = Boolean.valueOf(allowUpdate);
		property.isRequired = Boolean.valueOf(isRequired);
		property.fileOverridesProperty = Boolean.valueOf(fileOverridesProperty);
		property.saveToFile = Boolean.valueOf(saveToFile);
	}

	/**
	 * Gives the properties whose display field is true, in their order.
	 *
	 * @param properties
	 * @return the visible properties
	 */
	public static CMProperty[] getVisiblePropertiesFrom(CMProperty[] properties) {
		Vector visible = new Vector();
		for (int i = 0; i < properties.length; i++) {
			if (properties[i].display != null && properties[i].display.booleanValue()) {
				visible.addElement(properties[i]);
			}
		}
		CMProperty[] visibleProperties = new CMProperty[visible.size()];
		visible.copyInto(visibleProperties);
		return visibleProperties;
	}

	/**
	 * Sets the value of a property from text. Empty text unsets the value, unless the property is
	 * required. Numbers must parse and lie within MIN and MAX, strings must have a length within
	 * them, booleans are "true" or "false", combo boxes follow option1|option2#index. The property
	 * keeps its value when the text is rejected.
	 *
	 * @param property
	 * @param text
	 * @return null when the value was set, else the reason why not
	 */
	public static String setValue(CMProperty property, String text) {
		String trimmed = (text == null) ? "" : text.trim();
		boolean oempty = trimmed.equals("");
		if (oempty && property.isRequired != null && property.isRequired.booleanValue()) {
			return "a value is required";
		}
		if (property instanceof IntegerCMProperty) {
			IntegerCMProperty p = (IntegerCMProperty) property;
			Integer value = null;
			if (!oempty) {
				try {
					value = Integer.valueOf(trimmed);
				} catch (NumberFormatException e) {
					return "not an integer";
				}
			}
			String error = checkRange(value, p.minValue, p.maxValue);
			if (error == null) p.value = value;
			return error;
		} else if (property instanceof LongCMProperty) {
			LongCMProperty p = (LongCMProperty) property;
			Long value = null;
			if (!oempty) {
				try {
					value = Long.valueOf(trimmed);
				} catch (NumberFormatException e) {
					return "not an integer";
				}
			}
			String error = checkRange(value, p.minValue, p.maxValue);
			if (error == null) p.value = value;
			return error;
		} else if (property instanceof FloatCMProperty) {
			FloatCMProperty p = (FloatCMProperty) property;
			Float value = null;
			if (!oempty) {
				try {
					value = Float.valueOf(trimmed);
				} catch (NumberFormatException e) {
					return "not a number";
				}
			}
			String error = checkRange(value, p.minValue, p.maxValue);
			if (error == null) p.value = value;
			return error;
		} else if (property instanceof DoubleCMProperty) {
			DoubleCMProperty p = (DoubleCMProperty) property;
			Double value = null;
			if (!oempty) {
				try {
					value = Double.valueOf(trimmed);
				} catch (NumberFormatException e) {
					return "not a number";
				}
			}
			String error = checkRange(value, p.minValue, p.maxValue);
			if (error == null) p.value = value;
			return error;
		} else if (property instanceof StringCMProperty) {
			StringCMProperty p = (StringCMProperty) property;
			if (oempty) {
				p.value = null;
				return null;
			}
			if (p.minLength != null && text.length() < p.minLength.intValue()) {
				return "shorter than MIN " + p.minLength;
			}
			if (p.maxLength != null && text.length() > p.maxLength.intValue()) {
				return "longer than MAX " + p.maxLength;
			}
			p.value = text;
			return null;
		} else if (property instanceof BooleanCMProperty) {
			BooleanCMProperty p = (BooleanCMProperty) property;
			if (oempty) {
				p.value = null;
			} else if (trimmed.equalsIgnoreCase("true") || trimmed.equalsIgnoreCase("false")) {
				p.value = Boolean.valueOf(trimmed);
			} else {
				return "not true or false";
			}
			return null;
		} else if (property instanceof ComboBoxCMProperty) {
			ComboBoxCMProperty p = (ComboBoxCMProperty) property;
			if (oempty) {
				p.setValue(null);
			} else if (p.isValidValue(trimmed)) {
				p.setValue(trimmed);
			} else {
				return "not option1|option2|...#index";
			}
			return null;
		}
		return "unknown type " + property.getType();
	}

	/*
	 * Checks a number against its bounds; null (no value or no bound) passes.
	 */
	private static String checkRange(Comparable value, Comparable min, Comparable max) {
		if (value != null && min != null && value.compareTo(min) < 0) {
			return "smaller than MIN " + min;
		}
		if (value != null && max != null && value.compareTo(max) > 0) {
			return "larger than MAX " + max;
		}
		return null;
	}

	/**
	 * Sets the properties from the VALUEs of a file, line by line matched by NAME. A value from
	 * the file is taken when the property has none or its fileOverridesProperty is true. Lines
	 * that do not start with a keyword are skipped. No file name leaves the properties as they
	 * are.
	 *
	 * @param fileName
	 * @param properties
	 * @param delimiter the line separator
	 * @param keywords
	 */
	public static void setCMPropertiesFromFile(String fileName, CMProperty[] properties,
			String delimiter, String[] keywords) {
		if (fileName == null || properties == null) {
			return;
		}
		if (!new File(fileName).exists()) {
			Print.warning("Configuration file " + fileName + " does not exist");
			return;
		}
		Vector lines = readLines(fileName, delimiter, keywords);
		for (int i = 0; i < lines.size(); i++) {
			Hashtable pairs = (Hashtable) ((Object[]) lines.elementAt(i))[1];
			String name = (String) pairs.get("NAME");
			String value = (String) pairs.get("VALUE");
			CMProperty property = findProperty(properties, name);
			if (name != null && property == null) {
				Print.warning("Property " + name + " of " + fileName + " is unknown");
			} else if (property != null && value != null &&
				   ((property.fileOverridesProperty != null && property.fileOverridesProperty.booleanValue())
				    || property.getValue().equals(""))) {
				String error = setValue(property, value);
				if (error != null) {
					Print.warning("Property " + name + " of " + fileName + ": " + error);
				}
			}
		}
	}

	/**
	 * Saves the properties whose saveToFile is true into a file: a line of the file with the
	 * NAME of such a property is replaced by it, the other lines stay, and the properties the file
	 * lacked are added at its end. The file is written under the extension
	 * ConfigurationManipulator.TEMP_EXTENSION first and then renamed.
	 *
	 * @param fileName
	 * @param properties
	 * @param delimiter the line separator
	 * @param keywords
	 */
	public static void setFileFromCMProperties(String fileName, CMProperty[] properties,
			String delimiter, String[] keywords) {
		if (fileName == null) {
			Print.error("No configuration file to save to");
			return;
		}
		CMProperty[] saved = getSavedProperties(properties);
		boolean[] owritten = new boolean[saved.length];
		StringBuffer text = new StringBuffer();
		Vector lines = new File(fileName).exists() ? readLines(fileName, delimiter, keywords) : new Vector();
		for (int i = 0; i < lines.size(); i++) {
			Object[] line = (Object[]) lines.elementAt(i);
			CMProperty property = findProperty(saved, (String) ((Hashtable) line[1]).get("NAME"));
			if (property == null) {
				text.append((String) line[0]).append(delimiter);
			} else {
				text.append(property.toString().trim()).append(delimiter);
				for (int j = 0; j < saved.length; j++) {
					if (saved[j] == property) owritten[j] = true;
				}
			}
		}
		for (int j = 0; j < saved.length; j++) {
			if (!owritten[j]) {
				text.append(saved[j].toString().trim()).append(delimiter);
			}
		}
		File temporary = new File(fileName + "." + ConfigurationManipulator.TEMP_EXTENSION);
		if (writeText(temporary.getPath(), text.toString())) {
			File file = new File(fileName);
			file.delete();
			if (!temporary.renameTo(file)) {
				Print.error("Could not rename " + temporary + " to " + fileName);
			}
		}
	}

	/**
	 * Writes the properties whose saveToFile is true into a new file, one a line.
	 *
	 * @param fileName
	 * @param properties
	 * @param delimiter the line separator
	 */
	public static void saveCMPropertiesAs(String fileName, CMProperty[] properties, String delimiter) {
		CMProperty[] saved = getSavedProperties(properties);
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < saved.length; i++) {
			text.append(saved[i].toString().trim()).append(delimiter);
		}
		writeText(fileName, text.toString());
	}

	private static CMProperty[] getSavedProperties(CMProperty[] properties) {
		Vector saved = new Vector();
		for (int i = 0; properties != null && i < properties.length; i++) {
			if (properties[i].saveToFile != null && properties[i].saveToFile.booleanValue()) {
				saved.addElement(properties[i]);
			}
		}
		CMProperty[] savedProperties = new CMProperty[saved.size()];
		saved.copyInto(savedProperties);
		return savedProperties;
	}

	private static CMProperty findProperty(CMProperty[] properties, String name) {
		for (int i = 0; name != null && i < properties.length; i++) {
			if (name.equals(properties[i].getName())) {
				return properties[i];
			}
		}
		return null;
	}

	/*
	 * Each line of the file as {the line's text, its key-value pairs}.
	 */
	private static Vector readLines(String fileName, String delimiter, String[] keywords) {
		Vector lines = new Vector();
		PairGenerator pairGenerator = null;
		try {
			pairGenerator = new PairGenerator(new FileReader(fileName), delimiter, keywords);
		} catch (IOException e) {
			Print.error("Could not read " + fileName + ": " + e.getMessage());
			return lines;
		}
		String line;
		while ((line = pairGenerator.getNextLine()) != null) {
			Hashtable pairs = new Hashtable();
			KeyValuePair pair;
			while ((pair = pairGenerator.getNextKeyValuePair()) != null) {
				pairs.put(pair.key, pair.value);
			}
			lines.addElement(new Object[] {line, pairs});
		}
		pairGenerator.close();
		return lines;
	}

	private static boolean writeText(String fileName, String text) {
		try {
			FileWriter writer = new FileWriter(fileName);
			try {
				writer.write(text);
			} finally {
				writer.close();
			}
			return true;
		} catch (IOException e) {
			Print.error("Could not write " + fileName + ": " + e.getMessage());
			return false;
		}
	}
}
