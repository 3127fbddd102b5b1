package garnotro;

/**
 * A DoubleCMProperty is a CMProperty that is a number with double precision 
 * ranging from a minimum to a maximum value.
 *
 */
public class DoubleCMProperty extends CMProperty{

	/**
	 * null means unset; getValue then returns "" and toString leaves out VALUE.
	 */
	public Double value;

	/**
	 * The minimum value of the DoubleCMProperty.
	 */
	public Double minValue;

	/**
	 * The maximum value of the DoubleCMProperty.
	 */
	public Double maxValue;

	/**
	 * Constructor that creates a DoubleCMProperty with the specified name.
	 *
	 * @param name specifies the name of this property
	 */
	public DoubleCMProperty(String name){
		this(name, null);
	}

	/**
	 * Constructor that creates a DoubleCMProperty with the specified 
	 * name and value.
	 *
	 * @param name specifies the name of this property
	 * @param value
	 */
	public DoubleCMProperty(String name, Double value){
		this(name, null, null, null,
		     null, null, null,null, value, null, null);
		// The delegated constructor passes null for every boolean field, so they are set here.
		CMUtilities.setCMPropertyBooleanFields(this, true, true, false, false, true);
	}
	
	/**
	 * Constructor that creates a DoubleCMProperty with the specified 
	 * name,description,comment and value.
	 *
	 * @param name specifies the name of this property
	 * @param description
	 * @param comment
	 * @param value
	 */
	public DoubleCMProperty(String name, String description, String comment, Double value){
		this(name,  description, comment, null, null, null, null,null, value, null, null);
        CMUtilities.setCMPropertyBooleanFields(this, true, true, false, false, true);
	}
	

	/**
	 * Constructor that creates a DoubleCMProperty with the specified name, description, 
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
	public DoubleCMProperty(String name, String description, String comment,
			     				 Boolean display, Boolean allowUpdate,
			     				 Boolean isRequired, Boolean fileOverridesProperty, Boolean saveToFile,
							 Double value, Double minValue, Double maxValue){
		super(name,  description, comment, display, allowUpdate, isRequired, fileOverridesProperty, saveToFile);
		// Stored as given; this class never checks that value lies between minValue and maxValue
		// or that minValue <= maxValue.
		this.value = value;
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	/**
	 * Converts the properties of the DoubleCMProperty to a string.
	 * 
	 * @return string a string made of the superclass's string, followed by
	 *   TYPE Double
	 *   and the set ones of VALUE, MIN and MAX, ex.
	 *   VALUE 10.0
	 *   MIN 1.0
	 *   MAX 100.0
	 */
	public String toString(){
		StringBuffer string = new StringBuffer();
		String superString =  super.toString();
		if ( superString != null && !superString.equals("")){
			string.append(superString);
		}

		// Each field is followed by a space, e.g. value 10.0 and min 1.0 with max unset give "TYPE
		// Double VALUE 10.0 MIN 1.0 ".
		string.append("TYPE Double ");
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
	 * @return The string Double.
	 */
	public String getType(){
		return "Double";
	}

	/**
	 * Returns the minimum value of this DoubleCMProperty as a string.
	 * 
	 * @return minValue
	 */
	public String getMin(){
		if (minValue == null){
			return "";
		}
		// Double.toString formatting, so 10000000.0 is written as "1.0E7".
		return String.valueOf(minValue);
	}

	/**
	 * Returns the maximum value of this DoubleCMProperty as a string.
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
	 * Returns value of this DoubleCMProperty as a string.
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
