package garnotro;

/**
 * A FloatCMProperty is a CMProperty that is a number with single precision 
 * ranging from a minimum to a maximum value. 
 *
 */
public class FloatCMProperty extends CMProperty{
	/**
	 * null means unset; getValue then returns "" and toString leaves out VALUE.
	 */
	public Float value;

	/**
	 * The minimum value of the FloatCMProperty.
	 */
	public Float minValue;

	/**
	 * The maximum value of the FloatCMProperty.
	 */
	public Float maxValue;

	/**
	 * Constructor that creates a FloatCMProperty with the specified name.
	 *
	 * @param name specifies the name of this property
	 */
	public FloatCMProperty(String name){
		this(name, null);
	}

	/**
	 * Constructor that creates a FloatCMProperty with the specified 
	 * name and value.
	 *
	 * @param name specifies the name of this property
	 * @param value specifies the value of this property
	 */
	public FloatCMProperty(String name, Float value){
		this(name, null, null, null,
		     null, null, null,null, value, null, null);
		// The delegated constructor passes null for every boolean field, so they are set here.
		CMUtilities.setCMPropertyBooleanFields(this, true, true, false, false, true);
	}

	 /**
     * Constructor that creates a FloatCMProperty with the specified 
     * name, description, comment, and value.
     *
     * @param name specifies the name of this property
     * @param description specifies the description of this property
     * @param comment given by the developer for this property
     * @param value 
     */
	public FloatCMProperty(String name, String description, String comment, Float value){
        this(name,  description, comment, null, null, null, null,null, value, null, null);
        CMUtilities.setCMPropertyBooleanFields(this, true, true, false, false, true);
	}
	

	/**
	 * Constructor that creates a FloatCMProperty with the specified name, description, 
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
	public FloatCMProperty(String name, String description, String comment,
			     				 Boolean display, Boolean allowUpdate,
			     				 Boolean isRequired, Boolean fileOverridesProperty, Boolean saveToFile,
							 Float value, Float minValue, Float maxValue){
		super(name,  description, comment, display, allowUpdate, isRequired, fileOverridesProperty, saveToFile);
		// Stored as given; this class never checks that value lies between minValue and maxValue
		// or that minValue <= maxValue.
		this.value = value;
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	/**
	 * Converts the properties of the FloatCMProperty to a string.
	 * 
	 * @return string a string made of the superclass's string, followed by
	 *   TYPE Float
	 *   and the set ones of VALUE, MIN and MAX, ex.
	 *   VALUE 15.0
	 *   MIN 10.0
	 *   MAX 20.0
	 *        
	 */
	public String toString(){
		StringBuffer string = new StringBuffer();
		String superString =  super.toString();
		if ( superString != null && !superString.equals("") ){
			string.append(superString);
		}

		// Each field is followed by a space, e.g. value 15.0 and max 20.0 with min unset give
		// "TYPE Float VALUE 15.0 MAX 20.0 ".
		string.append("TYPE Float ");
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
	 * @return The string Float.
	 */
	public String getType(){
		return "Float";
	} 

	/**
	 * Returns the minimum value of this FloatCMProperty as a string.
	 * 
	 * @return minValue
	 */
	public String getMin(){
		if (minValue == null){
			return "";
		}
		// Float.toString formatting, so 0.1f is written as "0.1" and 1.0E10f as "1.0E10".
		return String.valueOf(minValue);
	}

	/**
	 * Returns the maximum value of this FloatCMProperty as a string.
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
	 * Returns the value of this FloatCMProperty as a string.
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
