/*
 * Reads "out.sop", echoes every line before the "SOP_END" marker, then reads the next 32
 * characters, cuts them at the next "SOP_END", and loads that text as java.util.Properties. It
 * prints the value of key "0" if present, the library's listing, and each key with its value.
 */
package various;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Properties;

public class PropertiesTest
{
    //--------------------------------------------------------------------------

    public static void main(String[] args) throws Exception
    {
	FileInputStream propFile = new FileInputStream("out.sop");
	InputStreamReader inputStreamReader = new InputStreamReader(propFile);
	BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

	String end = "SOP_END";

	String s;
	
	// skip beginning
	do
	{
	    // readLine drops the line terminator, so the echoed lines are printed run together.
	    s = bufferedReader.readLine();

	    if(s.equals(end) == true)
		break;
	    
	    System.out.print(s);
	}
	while(s.equals(end) == false);

	char[] bprefix = new char[32];
	// A single read of at most 32 characters: the properties block and its closing "SOP_END" must
	// fit in it, since indexOf would otherwise give -1 and substring would throw.
	bufferedReader.read(bprefix);

	String bprefixcutted = new String(bprefix);

	bprefixcutted = bprefixcutted.substring(0, bprefixcutted.indexOf(end));
	System.out.println("###" + bprefixcutted + "###");

	// getBytes uses the platform charset, while Properties.load on a stream decodes ISO-8859-1, so
	// only plain ASCII text is read back unchanged.
	ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bprefixcutted.getBytes());

	Properties properties = new Properties();
	properties.load(byteArrayInputStream);

	if(properties.containsKey("0") == true)
	{
	    String value = properties.getProperty("0");
	    System.out.println("BESTA Value is " + value);
	}

	properties.list(System.out);
	
	Enumeration tokenLabelEnumeration = properties.propertyNames();
	Enumeration directoriesEnumeration = properties.elements();

	while(tokenLabelEnumeration.hasMoreElements())
	    System.out.println("Key is " + tokenLabelEnumeration.nextElement() + " and its value is " + directoriesEnumeration.nextElement());
    }
    
    //--------------------------------------------------------------------------
}
