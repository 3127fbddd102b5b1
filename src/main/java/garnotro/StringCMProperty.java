/*
 * Describes a property holding a string value with optional minimum and maximum lengths, on top of
 * the name, description and flags kept by CMProperty. The short constructors chain into the full
 * one and then fill the boolean fields. toString writes the property as space-separated
 * keyword/value text, and the getters turn unset fields into empty strings.
 */
package garnotro;

public class StringCMProperty extends CMProperty
{
    public String value;
    /**
     * Null means no lower limit; the four-argument constructor sets 0 instead.
     */
    public Integer minLength;
    /**
     * Null means no upper limit; it is then left out of toString and getMax returns "".
     */
    public Integer maxLength;

    public StringCMProperty( String name )
    {
        this( name, null );
    }

    public StringCMProperty( String name, String value )
    {
        // Length limits stay null here, unlike the four-argument constructor.
        this( name, null, null, null, null, null, null, null, value, null, null );
        CMUtilities.setCMPropertyBooleanFields
        ( this, true, true, false, false, true );
    }

    /** Create a new <code>StringCMProperty</code>*/
    public StringCMProperty( String name, String description, String comment, String value )
    {
        this( name, description, comment, null, null, null, null, null, value, null, null );
        minLength = new Integer(0);
        maxLength = null;
        CMUtilities.setCMPropertyBooleanFields
        ( this, true, true, false, false, true );
    }

    /** Create a new <code>StringCMProperty</code>*/
    public StringCMProperty( String name, String description, String comment, Boolean display, Boolean allowUpdate, Boolean isRequired, Boolean fileOverridesProperty, Boolean saveToFile,  String value, Integer minLength, Integer maxLength )

    {
        super( name, description, comment, display, allowUpdate, isRequired,fileOverridesProperty,  saveToFile );

        this.value = value;
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    public String toString()
    {
        StringBuffer string = new StringBuffer();

        String superString = super.toString();
        // Superclass text is copied only when it is non-empty, and the string's own fields always
        // follow it.
        if( superString != null && !superString.equals( "" ) )
            string.append( superString );

        // getType is called dynamically, so subclasses such as PathStringCMProperty report their
        // own type here.
        string.append( "TYPE " + getType() + " " );
        // Each field is written as keyword, value and a trailing space, and null fields are
        // skipped. For example, value "abc", min 0 and max null give "TYPE String VALUE abc MIN 0
        // ".
        if( value != null )
        {
            string.append( "VALUE " );
            string.append( String.valueOf( value ) );
            string.append( ' ' );
        }
        if( minLength != null )
        {
            string.append( "MIN " );
            string.append( String.valueOf( minLength ) );
            string.append( ' ' );
        }
        if( maxLength != null )
        {
            string.append( "MAX " );
            string.append( String.valueOf( maxLength ) );
            string.append( ' ' );
        }

        return string.toString();
    }

    public String getType()
    {
        return "String";
    }

    public String getMin()
    {
        if( minLength == null )
            return "";
        else
            return String.valueOf( minLength );
    }

    public String getMax()
    {
        if( maxLength == null )
            return "";
        else
            return String.valueOf( maxLength );
    }

    /**
     * Returns "" for a null value, so callers cannot tell an unset value from an empty one.
     */
    public String getValue()
    {
        if( value == null )
            return "";
        else
            return value;
    }
}
