/*
 * Holds the key=value header of files read through FileWithHeaderReader, as a Properties subclass
 * whose getProperty trims surrounding white space from values. Typed getters parse that trimmed
 * text: the ...AndExitIfKeyNotFound variants report a missing key or bad number through
 * End.throwError, while the others substitute a caller-supplied default string before parsing.
 * toString renders the pairs sorted by the locale Collator and joined by "\r\n", and
 * writeToFileWithHeader writes that text as a header through FileWithHeaderWriter.formatHeader.
 * Helpers also fill in missing keys from another instance and rewrite backslashes in values.
 */
package edu.ucsd.asr;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Collator;
import java.util.Enumeration;
import java.util.Properties;

public class HeaderProperties extends Properties
{
	/**
	 * Returns null if the file could not be opened or had no end-of-header marker and
	 * End.throwError returns.
	 */
	public static HeaderProperties readFromFile(String strHeaderPropertiesFileName)
	{
		HeaderProperties headerProperties = null;
	    FileWithHeaderReader fileWithHeaderReader = new FileWithHeaderReader(strHeaderPropertiesFileName);

	    if (!fileWithHeaderReader.wasFileOpenedSuccessfully() || !(fileWithHeaderReader.wasEndOfHeaderIdentifierFound()))
	    {
	    	End.throwError("Could not open file " + strHeaderPropertiesFileName);
	    }
	    else
	    {
	    	headerProperties = fileWithHeaderReader.getHeaderProperties();
	    }
	    return headerProperties;
	}
	
	/**
	 * If the values contains a back slash (\), replace it by a forward slash (/)
	 **/
	public static void replaceBackByForwardSlash(HeaderProperties properties) 
	{     
		// An empty set needs no work, so the method returns before fetching the key enumeration.
		if (properties.isEmpty())
		{
			return;
		}
		String key;
		String val;
		// The loop pulls size() names from propertyNames. With no defaults set, these are the same
		// keys the object holds itself.
		Enumeration keys = properties.propertyNames();
		for (int i = 0; i < properties.size(); i++) 
		{
			key = (String)keys.nextElement();
			val = properties.getProperty(key);
			
			String strNewVal = FileNamesAndDirectories.replaceBackSlashByForward(val);
			// Only values change; keys keep any backslashes they contain.
			properties.setProperty(key, strNewVal);
		}
		return;
	}

	/**
	 * The one-argument formatHeader adds the end-of-header identifier, so the file contains only a
	 * header and no body.
	 */
	public static boolean writeToFileWithHeader(String strPathFileName, String strHeaderWithoutEndIdentifier)
	{
		String strHeaderWithIdentifier = FileWithHeaderWriter.formatHeader(strHeaderWithoutEndIdentifier);
		
		try 
		{
	        FileOutputStream fileoutputstream = new FileOutputStream(strPathFileName);
	        try
	        {
	        DataOutputStream dataoutputstream = new DataOutputStream(fileoutputstream);
	        
	        dataoutputstream.writeBytes(strHeaderWithIdentifier);
	        
	        fileoutputstream.close();
	        dataoutputstream.close();
	        
	        return true;
	        }
	        finally
	        {
	        	// The finally block closes the file even if writeBytes throws. A second close on
	        	// an already closed FileOutputStream has no effect.
	        	fileoutputstream.close();
	        }
		}
		catch (IOException e)
		{
	          e.printStackTrace();
	          return false;
	    }	
	}
	
	/**
	 * Unlike readFromFile, this does not check whether the file opened or whether the header
	 * marker was found.
	 */
	public static HeaderProperties getPropertiesFromFile(String strFileName)
	{
		FileWithHeaderReader fileWithHeaderReader = new FileWithHeaderReader(strFileName);
		return fileWithHeaderReader.getHeaderProperties();
	}
	
	/**
	 * The value is trimmed before it is returned. On a missing key, all properties are printed as
	 * a warning first, and null is returned if End.throwError returns.
	 */
	public static String getPropertyAndExitIfKeyNotFound(HeaderProperties headerProperties, String strKey)
	{
		String strTemp = headerProperties.getProperty(strKey);
		
		if (strTemp == null)
		{
			Print.warning(headerProperties.toString());
			End.throwError(strKey + " was not found in current configuration properties");
		}
		else
		{
			strTemp = strTemp.trim();
		}
		return strTemp;
	}
	
	public String getPropertyAndExitIfKeyNotFound(String strKey)
	{
		String strTemp = getProperty(strKey);
		
		if (strTemp == null)
		{
			Print.warning(toString());
			End.throwError(strKey + " was not found in current configuration properties");
		}
		else
		{
			strTemp = strTemp.trim();
		}
		return strTemp;
	}
	
	// returns the value with surrounding white space removed
	public String getProperty(String strKey)
	{
		// Overriding this method makes every lookup in this class trim values, for example " 12 "
		// becomes "12", so callers never see padding from the header text.
		String strTemp = super.getProperty(strKey);
		
		if (strTemp != null)
		{
			strTemp = strTemp.trim();
		}
		return strTemp;
	}
	
	/**
	 * Boolean.valueOf gives true only for "true" in any letter case. Any other present value, such
	 * as "yes" or "1", gives false.
	 */
	public boolean getBooleanPropertyAndExitIfKeyNotFound(String strKey)
	{	
		String strTemp = getProperty(strKey);
		
		if (strTemp == null)
		{
			Print.warning(toString());
			End.throwError(strKey + " was not found in current configuration properties");
			return false;
		}
		else
		{
			return Boolean.valueOf(strTemp).booleanValue();
		}
	}
	
	/**
	 * The trimmed text must be a plain decimal integer, for example "12" gives 12, while "12.5"
	 * fails parsing and returns -1 if End.throwError returns.
	 */
	public int getIntegerPropertyAndExitIfKeyNotFound(String strKey)
	{	
		String strTemp = getProperty(strKey);
		
		if (strTemp == null)
		{
			Print.warning(toString());
			End.throwError("Keyword \"" + strKey + "\" was not found in current configuration properties");
			return -1;
		}
		else
		{
			int nTemp = -1;
			
			try
			{
				nTemp = Integer.valueOf(strTemp).intValue();
			}
			catch (NumberFormatException e)
			{
				End.throwError("In current configuration, the keyword = " + strKey + " has value = " + strTemp + ". Problem parsing this value as an integer");
			}
			return nTemp;
		}
	}
	
	public float getFloatPropertyAndExitIfKeyNotFound(String strKey)
	{	
		String strTemp = getProperty(strKey);
		
		if (strTemp == null)
		{
			Print.warning(toString());
			End.throwError("Keyword \"" + strKey + "\" was not found in current configuration properties");
			return -1;
		}
		else
		{
			float fTemp = -1;
			
			try
			{
				fTemp = Float.valueOf(strTemp).floatValue();
			}
			catch (NumberFormatException e)
			{
				End.throwError("In current configuration, the keyword = " + strKey + " has value = " + strTemp + ". Problem parsing this value as an integer");
			}
			return fTemp;
		}
	}
	
	public double getDoublePropertyAndExitIfKeyNotFound(String strKey)
	{	
		String strTemp = getProperty(strKey);
		
		if (strTemp == null)
		{
			Print.warning(toString());
			End.throwError("Keyword \"" + strKey + "\" was not found in current configuration properties");
			return -1;
		}
		else
		{
			double dTemp = -1;
			
			try
			{
				dTemp = Double.valueOf(strTemp).doubleValue();
			}
			catch (NumberFormatException e)
			{
				End.throwError("In current configuration, the keyword = " + strKey + " has value = " + strTemp + ". Problem parsing this value as an integer");
			}
			return dTemp;
		}
	}
	
	/**
	 * Writes this object's sorted key=value text as a header-only file.
	 */
	public boolean writeToFileWithHeader(String strPathFileName)
	{
		String strHeaderWithoutEndIdentifier = toString();
		return writeToFileWithHeader(strPathFileName, strHeaderWithoutEndIdentifier);
	}
	
	public String toString()
	{
		return toString(this);
	}

	/**
	 * The outputs are sorted in alphabetical order
	 */
	public static String toString(HeaderProperties properties) 
	{
		// A null argument gives null. An empty set gives the literal text "Property is empty"
		// rather than an empty string.
		if (properties == null)
		{
			return null;
		}
		else if (properties.isEmpty())
		{
			return "Property is empty";
		}
		String[] outStrings = new String[properties.size()];
		String key;
		String val;
		Enumeration keys = properties.propertyNames();
		
		for (int i = 0; i < properties.size(); i++) 
		{
			key = (String) keys.nextElement();
			val = properties.getProperty(key);
			
			// Each pair gets its own "\r\n", and the trailing one is removed below. For example,
			// {b=2, a=1} ends up as "a=1\r\nb=2".
			outStrings[i] = key + "=" + val + "\r\n";
		}
		sortStrings(outStrings);
		String finalOutString = "";
		for (int i = 0; i < outStrings.length; i++) 
		{
			finalOutString = finalOutString.concat(outStrings[i]);
		}
		if (finalOutString.endsWith("\r\n"))
		{
			finalOutString = finalOutString.substring(0, finalOutString.length() - 2);
		}
		if (finalOutString.equals(""))
		{
			return null;
		}
		else
		{
			return finalOutString;
		}
	}

	/**
	 * An in-place exchange sort with O(n^2) comparisons. It uses the default-locale Collator, so
	 * the order follows that locale's rules rather than raw character codes.
	 */
	public static void sortStrings(String[] words)
	{
		Collator collator = Collator.getInstance();

		for (int i = 0; i < words.length; i++)
		{
			for (int j = i + 1; j < words.length; j++)
			{
				if (collator.compare(words[i], words[j]) > 0)
				{
					String tmp = words[i];
					words[i] = words[j];
					words[j] = tmp;
				}
			}
		}
	}
	
	/**
	 * Copies only keys this object lacks, so existing values win. For example, this {x=1} with
	 * another {x=2, y=3} becomes {x=1, y=3}.
	 */
	public void complementWithAnotherProperties(HeaderProperties additionalProperties)
	{
		Enumeration keys = additionalProperties.propertyNames();
		int nSize = additionalProperties.size();
		
		for (int i = 0; i < nSize; i++) 
		{
			String strKey = (String)keys.nextElement();
			String strValue = additionalProperties.getProperty(strKey);
			
			if (getProperty(strKey) == null)
			{
				setProperty(strKey, strValue);
			}
		}
	}
	
	/**
	 * The default is used only when the key is absent. A present value, even an unparseable one,
	 * decides the result.
	 */
	public boolean getBooleanProperty(String strKey, String strDefaultValue)
	{	
		String strHeaderValue = getProperty(strKey);

		if (strHeaderValue == null)	
		{
			strHeaderValue = strDefaultValue;
		}
		return Boolean.valueOf(strHeaderValue).booleanValue();
	}
	
	/**
	 * The default string goes through the same parsing as a stored value, so a non-numeric default
	 * is also reported through End.throwError.
	 */
	public int getIntegerProperty(String strKey, String strDefaultValue)
	{	
		String strTemp = getProperty(strKey);
		
		if (strTemp == null)
		{
			strTemp = strDefaultValue;
		}
		int nTemp = -1;
		
		try
		{
			nTemp = Integer.valueOf(strTemp).intValue();
		}
		catch (NumberFormatException e)
		{
			End.throwError("In current configuration, the keyword = " + strKey + " has value = " + strTemp + ". Problem parsing this value as an integer");
		}
		return nTemp;
	}
	
	/**
	 * Same pattern as getIntegerProperty, but parsing with Float.valueOf, so text such as "1e-3"
	 * is accepted.
	 */
	public float getFloatProperty(String strKey, String strDefaultValue)
	{	
		String strTemp = getProperty(strKey);

		if (strTemp == null)
		{
			strTemp = strDefaultValue;
		}
		
		float fTemp = -1;
		
		try
		{
			fTemp = Float.valueOf(strTemp).floatValue();
		}
		catch (NumberFormatException e)
		{
			End.throwError("In current configuration, the keyword = " + strKey + " has value = " + strTemp + ". Problem parsing this value as a float");
		}
		return fTemp;
	}
	
	public double getDoubleProperty(String strKey, String strDefaultValue)
	{	
		String strTemp = getProperty(strKey);

		if (strTemp == null)
		{
			strTemp = strDefaultValue;
		}
		
		double dTemp = -1;
		
		try
		{
			dTemp = Double.valueOf(strTemp).doubleValue();
		}
		catch (NumberFormatException e)
		{
			End.throwError("In current configuration, the keyword = " + strKey + " has value = " + strTemp + ". Problem parsing this value as a double");
		}
		return dTemp;
	}
}
