package garnotro;

/**
 * A BooleanCMProperty is a CMProperty whose value is true, false or unset (null).
 */
public class BooleanCMProperty extends CMProperty {

	/**
	 * The value; null means unset.
	 */
	public Boolean value;

	/**
	 * Creates a BooleanCMProperty with the specified name, description, comment, boolean fields
	 * and value.
	 *
	 * @param name
	 * @param description
	 * @param comment
	 * @param display
	 * @param allowUpdate
	 * @param isRequired
	 * @param fileOverridesProperty
	 * @param saveToFile
	 * @param value
	 */
	public BooleanCMProperty(String name, String description, String comment,
				 Boolean display, Boolean allowUpdate, Boolean isRequired,
				 Boolean fileOverridesProperty, Boolean saveToFile, Boolean value) {
		super(name, description, comment, display, allowUpdate, isRequired, fileOverridesProperty, saveToFile);
		this.value = value;
	}

	/**
	 * @return the superclass's string followed by "TYPE Boolean " and, if set, "VALUE true " or
	 * "VALUE false "
	 */
	public String toString() {
		StringBuffer string = new StringBuffer(super.toString());
		string.append("TYPE ").append(getType()).append(' ');
		if (value != null) {
			string.append("VALUE ").append(value.toString()).append(' ');
		}
		return string.toString();
	}

	/**
	 * @return the string "Boolean"
	 */
	public String getType() {
		return "Boolean";
	}

	/**
	 * @return "true", "false" or "" when unset
	 */
	public String getValue() {
		return (value == null) ? "" : value.toString();
	}
}
