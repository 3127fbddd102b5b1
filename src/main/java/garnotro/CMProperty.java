package garnotro;

/**
 * A CMProperty is one entry of a configuration: a name, a description and a comment shown in the
 * window, the flags that say how the window and the file treat it, and a value kept by each
 * subclass. toString gives the entry in the keyword format that PairGenerator reads back, e.g.
 * "DESCRIPTION Frame rate NAME rate COMMENT in Hz " followed by the subclass's TYPE, VALUE, MIN
 * and MAX.
 */
public abstract class CMProperty {

	/**
	 * The name that identifies the property in the file.
	 */
	public String name;

	/**
	 * The text shown left of the value in the window; the name is shown when it is empty.
	 */
	public String description;

	/**
	 * The text shown right of the value in the window.
	 */
	public String comment;

	/**
	 * True when the window shows the property.
	 */
	public Boolean display;

	/**
	 * True when the user may change the value in the window.
	 */
	public Boolean allowUpdate;

	/**
	 * True when the value may not be left empty.
	 */
	public Boolean isRequired;

	/**
	 * True when a value read from the file replaces the value that the property already has.
	 */
	public Boolean fileOverridesProperty;

	/**
	 * True when the property is written to the file.
	 */
	public Boolean saveToFile;

	/**
	 * Creates a property with its name, texts and flags.
	 *
	 * @param name
	 * @param description
	 * @param comment
	 * @param display
	 * @param allowUpdate
	 * @param isRequired
	 * @param fileOverridesProperty
	 * @param saveToFile
	 */
	public CMProperty(String name, String description, String comment,
			  Boolean display, Boolean allowUpdate, Boolean isRequired,
			  Boolean fileOverridesProperty, Boolean saveToFile) {
		this.name = name;
		this.description = description;
		this.comment = comment;
		this.display = display;
		this.allowUpdate = allowUpdate;
		this.isRequired = isRequired;
		this.fileOverridesProperty = fileOverridesProperty;
		this.saveToFile = saveToFile;
	}

	/**
	 * @return the name, "" when unset
	 */
	public String getName() {
		return (name == null) ? "" : name;
	}

	/**
	 * @return the description, "" when unset
	 */
	public String getDescription() {
		return (description == null) ? "" : description;
	}

	/**
	 * @return the comment, "" when unset
	 */
	public String getComment() {
		return (comment == null) ? "" : comment;
	}

	/**
	 * @return the type word written after TYPE, e.g. "Integer"
	 */
	public abstract String getType();

	/**
	 * @return the value as text, "" when unset
	 */
	public abstract String getValue();

	/**
	 * @return the minimum as text, "" when the type has none
	 */
	public String getMin() {
		return "";
	}

	/**
	 * @return the maximum as text, "" when the type has none
	 */
	public String getMax() {
		return "";
	}

	/**
	 * Gives the set ones of DESCRIPTION, NAME and COMMENT, each followed by a space.
	 *
	 * @return e.g. "DESCRIPTION Frame rate NAME rate COMMENT in Hz "
	 */
	public String toString() {
		StringBuffer string = new StringBuffer();
		if (description != null && !description.equals("")) {
			string.append("DESCRIPTION ").append(description).append(' ');
		}
		string.append("NAME ").append(getName()).append(' ');
		if (comment != null && !comment.equals("")) {
			string.append("COMMENT ").append(comment).append(' ');
		}
		return string.toString();
	}
}
