package garnotro;

import edu.ucsd.asr.End;

import java.util.StringTokenizer;

/**
 * A ComboBoxCMProperty is a type of CMProperty where single items can be selected
 * from a list of items. It is defined by a set of options and this set is the value
 * of the combobox CMProperty. Internally an option is represented by a string object. 
 * <p>
 * A ComboBoxCMProperty has a value that is a string that follows the convention:
 * <p>
 * num1|num2|...|num_n#selection,
 * <p>
 * where every numi is an option, and selection is the number of the option that is selected.
 *
 */
public class ComboBoxCMProperty extends CMProperty{
	/**
	 * The string as given; the parsed options live in m_values and the selected index in
	 * m_ncurrentSelection.
	 */
	private String value;

	private String[] m_values;

	private int m_ncurrentSelection;

	/**
	 * Creates a ComboBoxCMProperty with the specified name.
	 *
	 * @param name specifies the name of this property
	 */
	public ComboBoxCMProperty(String name){
		this(name, null);
	}

	/**
	 * Creates a ComboBoxCMProperty with the specified name and value.
	 * If value is not a string following the convention, an exception is thrown.
	 * 
	 *
	 * @param name specifies the name of this property
	 * @param value
	 */
	public ComboBoxCMProperty(String name, String value){
		this(name, null, null,
		     null, null, null, null,null, value);
		// The delegated constructor passes null for every boolean field, so they are set here.
		CMUtilities.setCMPropertyBooleanFields(this, true, true, false, false, true);
	}
	
	/**
     * Creates a ComboBoxCMProperty with the specified name, description, comment and value.
     * If value is not a string following the convention, an exception is thrown.
     *
     *
     * @param name specifies the name of this property
     * @param description
     * @param comment
     * @param value
     */
    public ComboBoxCMProperty(String name, String description, String comment, String value){
        this(name, description, comment, null, null, null, null,null, value);
        CMUtilities.setCMPropertyBooleanFields(this, true, true, false, false, true);
    }
	
	/**
	 * Creates a ComboBoxCMProperty with the specified name and description and a list of values
	 * for a comboBox.
	 * Item 0 is the selected one.
	 * 
	 * @param name
	 * @param description
	 * @param comment
	 * @param options
	 */
	public ComboBoxCMProperty(String name, String description, String comment, Object[] options){
		this(name, description, comment,null, null, null, null, null, null);
		// options must be non-null and non-empty; composeValueAccordingToConvention reads
		// m_values[0].
		m_values = new String[options.length];
		for ( int i = 0 ; i < m_values.length ; i ++ ){
			// Each option is kept as its toString, e.g. Integer 5 becomes "5".
			m_values[i] = options[i].toString();
		}
		m_ncurrentSelection = 0;
		// e.g. options {"red", "blue"} give "red|blue#0".
		value =  composeValueAccordingToConvention();         
		CMUtilities.setCMPropertyBooleanFields(this, true, true, false, false, true);
	}

	/**
	 * Creates a ComboBoxCMProperty with specified name, description, comment, value,
	 * and boolean fields.
	 *
	 * <p>
	 * If value is not follows the convention, an exception is thrown.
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
	public ComboBoxCMProperty(String name, String description, String comment,
			     Boolean display, Boolean allowUpdate,
			     Boolean isRequired, Boolean fileOverridesProperty, Boolean saveToFile,
			     String value){
		super(name,  description, comment, display, allowUpdate, isRequired, fileOverridesProperty, saveToFile );
		if (value != null) {
			parseValue( value );
			this.value = value;
		} else {
			this.value = null;
			m_values = null;
		}
	}

	/*
	 * Gets the current selection
	 * 
	 */
	public int getCurrentSelectionIndex(){
		return m_ncurrentSelection;
	}

	public String getCurrentSelection(){
		// Needs a value to have been set; m_values is null otherwise.
		return m_values[m_ncurrentSelection];
	}

	/**
	 * Sets the ComboBoxCMProperty's value to the specified one. If the value is not null
	 * and it does not follow the  convention, an exception is thrown.
	 * 
	 * 
	 * @param value
	 */
	public void setValue(String value){
		this.value = value;
		if ( value != null ){
			parseValue( value);
		} else {
			m_values = null;
			// -1 marks that there is no selection.
			m_ncurrentSelection = -1;
		}
	}

	/**
	 * Selects an item existing, updating the integer that reflects the current option.
	 * If the item does not exist the first value is selected.
	 * 
	 * @param selection
	 */
	public void selectNewItem(String selection) {
		if ( m_values == null){
			return;
		}
		// cycle assumes that item 0 is the selected one.
		m_ncurrentSelection = 0;
		for (  int i = 1 ; i < m_values.length ; i ++ ){
			if (m_values[i].equals(selection)){
				m_ncurrentSelection= i;
				break;
			}
		}
	}

	/**
	 *  
	 * selection should be equal with one of the options.
	 * @param selection
	 * @return false if selection is not one of the existing options, true otherwise.
	 */
	public boolean isValidItem(String selection) {
		if ( m_values == null){
			return false;
		}
		// cycle checks every option, item 0 included.
		for (  int i = 0 ; i < m_values.length ; i ++ ){
			if (m_values[i].equals(selection)){
				return true;
			}
		}
		return false;
	}

	public boolean isValidValue (String value){
		if( value == null ){
			return false;
		}
		// Same checks as parseValue, but it answers false instead of reporting an error. "a|b|c#2"
		// passes; "a|b#2" (index past 1) and "a|b" (no '#') do not.
		StringTokenizer stringTokenizer = new StringTokenizer(value, "#");
		if ( stringTokenizer.countTokens() != 2 ) {
			return false;
		}
		String prefix = stringTokenizer.nextToken();
		int nsomeCurrentSelection = -1;
		try{
			 nsomeCurrentSelection = Integer.parseInt(stringTokenizer.nextToken());
		} catch (NumberFormatException e) {
			return false;
		}
		stringTokenizer = new StringTokenizer(prefix, "|");
		// StringTokenizer skips empty tokens, so "a||b#1" counts as two options and an empty
		// option cannot be stored.
		int n = stringTokenizer.countTokens();
		if ( nsomeCurrentSelection < 0 || nsomeCurrentSelection > n - 1 ){
			return false;
		}
		return true;
	}


	private String composeValueAccordingToConvention(){
		if( m_values == null){
			return null;
		}
		StringBuffer stringBuffer = new StringBuffer(m_values[0]);
		for ( int i = 1 ; i < m_values.length ; i ++ ){
			stringBuffer.append(new StringBuffer("|").append(m_values[i]).toString());
		}
		stringBuffer.append(new StringBuffer("#").append(m_ncurrentSelection).toString());
		return stringBuffer.toString();
	}

	private void parseValue(String value){
		if (value == null) {
			return;
		}
		int n ;
		StringTokenizer stringTokenizer = new StringTokenizer(value, "#");
		if ( stringTokenizer.countTokens()!= 2 ){
			// Exactly one '#' split into two non-empty parts is required; anything else is
			// reported through End.throwError.
			End.throwError("The following string:\"" + value + "\" does not follow "
			+ "adopted convention: option1|option2|option3|...#integer");
		}
		String prefix = stringTokenizer.nextToken();
		// A non-numeric index throws NumberFormatException here, unlike isValidValue, which
		// returns false.
		m_ncurrentSelection = Integer.parseInt(stringTokenizer.nextToken());
		stringTokenizer = new StringTokenizer(prefix, "|");
		n = stringTokenizer.countTokens();
		if ( m_ncurrentSelection < 0 || m_ncurrentSelection > n - 1 ){
			End.throwError(value + " does not follow convention: option1|option2|option3#integer");
		}
		m_values = new String[n];
		for(  int i = 0 ; i < n ; i++ ){
			m_values[i] = stringTokenizer.nextToken();
		}
	}
	
	/**
	 * Converts the properties of the ComboBoxCMProperty to a string.
	 *
	 * @return A string made of the superclass's string, followed by
	 *   TYPE ComboBox
	 *   and, if a value is set, VALUE in the convention format, ex.
	 *   VALUE red|blue|green#0
	 */
	public String toString(){
		StringBuffer string = new StringBuffer();
		String superString =  super.toString();
		if ( superString != null && !superString.equals("")){
			string.append(superString);
		}
		string.append(new StringBuffer("TYPE ").append(
								   getType()). append(" ").toString() );
		// Written from m_values and the current selection, not the stored string, so a choice made
		// with selectNewItem is included.
		if (value != null){
			string.append("VALUE ");
			string.append(composeValueAccordingToConvention());
			string.append(' ');
		}
		return string.toString();
	}

	public String[] getAllOptions( ){
		// Returns the internal array itself; changing its elements changes this property's
		// options.
		return m_values;
	}

	/**
	 * @return the string "ComboBox"
	 */
	public String getType(){
		return "ComboBox";
	}


	/**
	 * Returns an empty string if value is null.
	 * 
	 * @return value
	 */
	public String getValue( ) {
		// An unset value reads as the empty string.
		if ( value == null ){
			return "";
		}
		return value;
	}
}
