package garnotro;

/**
 * An IntegerCMProperty is a CMProperty that is a number with integer values 
 * ranging from a specified minimum value to a specified maximum value.
 *
 */
public class IntegerCMProperty extends CMProperty{

	/**
	 * The value of the IntegerCMProperty.
	 */
	public Integer value;

	/**
	 * The minimum value of the IntegerCMProperty.
	 */
	public Integer minValue;

	/**
	 * The maximum value of the IntegerCMProperty
	 */
	public Integer maxValue;

	/**
	 * Constructor that creates an IntegerCMProperty with the specified name.
	 *
	 * @param name specifies the name of this property
	 */
	public IntegerCMProperty(String name){
		// Only the name is set; value, minimum and maximum stay null.
		this(name, null);
	}

	/**
	 * Constructor that creates an IntegerCMProperty with the specified name and value.
	 *
	 * @param name
	 * @param value
	 */
	public IntegerCMProperty(String name, Integer value){
		this(name, null, null, null,
		     null, null, null,null, value, null, null);
		// The delegated constructor passes null for every boolean field, so they are set here.
		CMUtilities.setCMPropertyBooleanFields(this, true, true, false, false, true);
	}
	
	/**
	 * Constructor that creates an IntegerCMProperty with the specified name, description, comment and value.
	 *
	 * @param name
	 * @param description
	 * @param comment
	 * @param value
	 */
	public IntegerCMProperty(String name, String description, String comment, Integer value){
		this(name, description, comment, null, null, null, null,null, value, null, null);
        CMUtilities.setCMPropertyBooleanFields(this, true, true, false, false, true);
	}
	

	/**
	 * Constructor that creates an IntegerCMProperty with the specified name, description, 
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
	public IntegerCMProperty(String name, String description, String comment,
			     				  Boolean display, Boolean allowUpdate,
			     				  Boolean isRequired, Boolean fileOverridesProperty, Boolean saveToFile,
							  Integer value, Integer minValue, Integer maxValue){
		super(name,  description, comment, display, allowUpdate, isRequired, fileOverridesProperty, saveToFile);
		// Stored as given; this class never checks that value lies between minValue and maxValue
		// or that minValue <= maxValue.
		this.value = value;
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	/**
	 * Converts the properties of the IntegerCMProperty  to a string.
	 * 
	 * @return string a string made of the superclass's string, followed by
	 *   TYPE Integer
	 *   and the set ones of VALUE, MIN and MAX, ex.
	 *   VALUE 20
	 *   MIN 10
	 *   MAX 30
	 */
	public String toString(){
		StringBuffer string = new StringBuffer();
		String superString =  super.toString();
		if ( superString != null && !superString.equals("") ){
			string.append(superString);
		}

		// Each field is followed by a space, e.g. value 20 with min 10 and max 30 gives "TYPE
		// Integer VALUE 20 MIN 10 MAX 30 ".
		string.append("TYPE Integer ");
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
	 * @return the string Integer
	 */
	public String getType(){
		return "Integer";
	}
	
	/**
	 * Returns the minimum value of this IntegerCMProperty as a string.
	 * 
	 * @return minValue
	 */
	public String getMin(){
		if (minValue == null){
			return "";
		}

		// Written without a decimal point, e.g. -5 becomes "-5".
		return String.valueOf(minValue);
	}

	/**
	 * Returns the maximum value of this IntegerCMProperty as a string.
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
	 * Returns the value of this IntegerCMProperty as a string.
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
