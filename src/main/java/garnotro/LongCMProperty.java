package garnotro;

/**
 * A LongCMProperty is a CMProperty that is a number with long values ranging
 * from a specified  minimum to a specified maximum value.
 *
 */
public class LongCMProperty extends CMProperty {
    /**
     * The value of the LongCMProperty.
     */
	public Long value;

    /**
     * The minimum value of the LongCMProperty.
     */
	public Long minValue;

    /**
     * The maximum value of the LongCMProperty.
     */
	public Long maxValue;

	/**
	 * Constructor that creates a LongCMProperty with a specified name.
	 *
	 * @param name specifies the name of this property
	 */
	public LongCMProperty(String name){
		// Only the name is set; value, minimum and maximum stay null.
		this(name, null);
	}

	/**
	 * Constructor that creates a LongCMProperty with a specified name and value.
	 *
	 * @param name
	 * @param value
	 */
	public LongCMProperty(String name, Long value){
		this(name, null, null, null,
		     null, null, null,null, value, null, null);
		// The delegated constructor passes null for every boolean field, so they are set here.
		CMUtilities.setCMPropertyBooleanFields(this, true, true, false, false, true);
	}
	
	/**
     * Constructor that creates a LongCMProperty with a specified name,
     * description, comment, and value.
     *
     * @param name specifies the name of this property
     * @param description specifies the description of this property
     * @param comment  given by the developer for this property
     * @param value 
     */
	public LongCMProperty(String name, String description, String comment, Long value){
        this(name, description, comment, null, null, null, null,null, value, null, null);
        CMUtilities.setCMPropertyBooleanFields(this, true, true, false, false, true);
	}
	

	/**
	 * Constructor that creates a LongCMProperty with a specified name, description,  
	 * comment, the booleans fields, value, minimum and maximum values.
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
	 * @param minValue
	 * @param maxValue
	 */
	public LongCMProperty(String name, String description, String comment,
			     				 Boolean display, Boolean allowUpdate,
			     				 Boolean isRequired, Boolean fileOverridesProperty, Boolean saveToFile,
							 Long value, Long minValue, Long maxValue){
		super(name,  description, comment, display, allowUpdate, isRequired, fileOverridesProperty, saveToFile);
		// Stored as given; this class never checks that value lies between minValue and maxValue
		// or that minValue <= maxValue.
		this.value = value;
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	/**
	 * Converts the properties of the LongCMProperty to a string.
	 * 
	 * @return string a string made of the superclass's string, followed by
	 *   TYPE Long
	 *   and the set ones of VALUE, MIN and MAX, ex.
	 *   VALUE 10
	 *   MIN 1
	 *   MAX 100
	 */
	public String toString(){
		StringBuffer string = new StringBuffer();
		String superString =  super.toString();
		if ( superString != null && !superString.equals("") ){
			string.append(superString);
		}

		// Each field is followed by a space, e.g. value 10 with min 1 and max unset gives "TYPE
		// Long VALUE 10 MIN 1 ".
		string.append("TYPE Long ");
		if (value != null){
			string.append("VALUE ");
			string.append(String.valueOf(value));
			string.append(' ');
		}
		if (minValue != null){
			string.append("MIN ");
			string.append(String.valueOf(minValue));
			string.append(' ');
		}
		if (maxValue != null){
			string.append("MAX ");
			string.append(String.valueOf(maxValue));
			string.append(' ');
		}
		return string.toString();
	}

	/**
	 * @return the string Long.
	 */
	public String getType(){
		return "Long";
	} 

	/**
	 * Returns the minimum value of this LongCMProperty as a string.
	 * 
	 * @return minValue
	 */
	public String getMin(){
		if (minValue == null){
			return "";
		}

		// Written without a suffix or decimal point, e.g. 3000000000L becomes "3000000000".
		return String.valueOf(minValue);
	}

	/**
	 * Returns the maximum value of this LongCMProperty as a string.
	 * 
	 * @return maxValue
	 */
	public String getMax( ) {
		if (maxValue == null){
			return "";
		}

		return  String.valueOf(maxValue);
	}

	/**
	 * Returns the value of this LongCMProperty as a string.
	 * 
	 * @return value
	 */
	public String getValue( ) {
		// An unset value reads as the empty string, the same as an unset minimum or maximum.
		if (value == null){
			return "";
		}

		return String.valueOf(value);
	}
}
