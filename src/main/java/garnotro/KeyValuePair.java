package garnotro;

/**
 * An internal class holding a key and its value.
 *
 */
public class KeyValuePair{
	/**
	 * The key. 
	 */
	String key;

	/**
	 * The value belonging to the key.
	 */
	
	String value;
}
