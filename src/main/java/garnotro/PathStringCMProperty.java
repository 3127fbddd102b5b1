/*
 * Describes a string property whose value is a filesystem path, adding a file extension, a
 * description of files, an initial directory and a directories-only flag to the string value and
 * length limits it inherits. Every constructor ends in the eleven-argument one, which hands all
 * fields to StringCMProperty. The setters keep the directories-only flag and the extension
 * exclusive: choosing one clears the other.
 */
package garnotro;

public class PathStringCMProperty extends StringCMProperty
{
    String fileExtension, descriptionOfFiles, initialDirectory;
    boolean odirectoriesOnly;

    public PathStringCMProperty( String name )
    {
        this( name, null );
    }

    public PathStringCMProperty( String name, String value )
    {
        // Passes nulls for everything but name and value, so description, comment, the Boolean
        // flags and both length limits start unset before the boolean fields are filled in.
        this( name, null, null, null, null, null, null, null, value, null, null );
        CMUtilities.setCMPropertyBooleanFields
        ( this, true, true, false, false, true );
    }

    /** Create a new <code>PathStringCMProperty</code>*/
    public PathStringCMProperty( String name, String description, String comment, String value, String fileExtension, boolean directoriesOnly, String descriptionOfFiles )
    {
        this( name, description, comment, null, null, null, null, null, value, null, null );
        // Unlike the two-argument form, this one sets a minimum length of 0 and no maximum.
        minLength = new Integer(0);
        maxLength = null;
        this.fileExtension = fileExtension;
        // The directories-only choice is honoured only when no extension is given; with an
        // extension, e.g. "txt", the flag is forced false whatever was passed.
        if( this.fileExtension == null )
            odirectoriesOnly = directoriesOnly;
        else
            odirectoriesOnly = false;
        this.descriptionOfFiles = descriptionOfFiles;
        CMUtilities.setCMPropertyBooleanFields
        ( this, true, true, false, false, true );
    }

    /** Create a new <code>PathStringCMProperty</code>*/
    public PathStringCMProperty( String name, String description, String comment, Boolean display, Boolean allowUpdate, Boolean isRequired, Boolean fileOverridesProperty, Boolean saveToFile,  String value, Integer minLength, Integer maxLength )
    {
        super( name, description, comment, display, allowUpdate, isRequired, fileOverridesProperty, saveToFile, value, minLength, maxLength );
    }

    public String toString()
    {
        // The TYPE field in the output reads "PathString" because the inherited toString calls the
        // overridden getType; the path-specific fields are not written.
        return super.toString();
    }

    public String getType()
    {
        return "PathString";
    }

    public void setDirectoriesOnly( boolean value )
    {
        odirectoriesOnly = value;
        // Turning directories-only on drops the extension and file description, since they no
        // longer apply; turning it off leaves them null.
        if( value )
        {
            fileExtension = null;
            descriptionOfFiles = null;
        }
    }

    public void setFileExtension( String extension )
    {
        fileExtension = extension;
        // Setting any extension, even null, turns directories-only off.
        odirectoriesOnly = false;
    }

    public void setDescriptionOfFiles( String description )
    {
        descriptionOfFiles = description;
    }
    public void setInitialDirectory( String directory )
    {
        initialDirectory = directory;
    }
}
