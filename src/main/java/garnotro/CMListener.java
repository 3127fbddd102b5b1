package garnotro;

/**
 * The part of a program that a ConfigurationManipulator tells about changes of its CMProperties.
 */
public interface CMListener {

	/**
	 * Called after the values of the window were applied to the CMProperties (and saved).
	 *
	 * @param windowClosed true when the window closes (OK, Cancel or closing the frame)
	 */
	void updateConfiguration(boolean windowClosed);

	/**
	 * Called after the user saved the CMProperties in a file chosen with Save As.
	 *
	 * @param fileName the full path of that file
	 */
	void updateFileNameAfterUserSavedAs(String fileName);
}
