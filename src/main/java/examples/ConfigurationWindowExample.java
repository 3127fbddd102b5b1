package examples;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;
import garnotro.BooleanCMProperty;
import garnotro.CMListener;
import garnotro.CMProperty;
import garnotro.CMWindow;
import garnotro.ComboBoxCMProperty;
import garnotro.ConfigurationManipulator;
import garnotro.DoubleCMProperty;
import garnotro.IntegerCMProperty;
import garnotro.PathStringCMProperty;

import javax.swing.SwingUtilities;

/**
 * Opens the configuration window over a properties file: the file's values are read into the
 * properties, Apply prints the values, Save writes them back to the file and Save As to another.
 * Usage: java examples.ConfigurationWindowExample &lt;properties file&gt;
 */
public class ConfigurationWindowExample implements CMListener {

	private CMProperty[] m_properties;

	private CMWindow m_window;

	/**
	 * Opens the window.
	 *
	 * @param args the properties file
	 */
	public static void main(String[] args) {
		if (args.length != 1) {
			End.exit("Usage: java examples.ConfigurationWindowExample <properties file>");
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new ConfigurationWindowExample(args[0]);
			}
		});
	}

	/**
	 * Reads the file into the properties and opens the window over them.
	 *
	 * @param fileName the properties file
	 */
	public ConfigurationWindowExample(String fileName) {
		Boolean T = Boolean.TRUE;
		Boolean F = Boolean.FALSE;
		m_properties = new CMProperty[] {
			new IntegerCMProperty("numberOfGaussians", "Gaussians per mixture", "per state",
					      T, T, T, T, T, Integer.valueOf(1), Integer.valueOf(1), Integer.valueOf(64)),
			new DoubleCMProperty("frameRate", "Frame rate", "in Hz",
					     T, T, F, T, T, Double.valueOf(100), Double.valueOf(1), null),
			new BooleanCMProperty("useEnergy", "Append the energy", "", T, T, F, T, T, Boolean.TRUE),
			new PathStringCMProperty("outputDirectory", "Output directory", "", "out", null, true, null),
			new ComboBoxCMProperty("windowType", "Window", "", new Object[] {"hamming", "hanning", "rectangular"}),
		};
		m_properties[3].fileOverridesProperty = T;
		m_properties[4].fileOverridesProperty = T;
		ConfigurationManipulator configurationManipulator =
			new ConfigurationManipulator(fileName, m_properties, this);
		m_window = new CMWindow(configurationManipulator);
	}

	/**
	 * Prints the properties and, while the window stays open, enables it again.
	 *
	 * @param windowClosed
	 */
	public void updateConfiguration(boolean windowClosed) {
		Print.dialog("Configuration updated (window closed = " + windowClosed + "):");
		for (int i = 0; i < m_properties.length; i++) {
			Print.dialog("  " + m_properties[i].toString());
		}
		if (!windowClosed) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					m_window.setEnabled(true);
				}
			});
		}
	}

	/**
	 * Prints the file that Save As wrote.
	 *
	 * @param fileName
	 */
	public void updateFileNameAfterUserSavedAs(String fileName) {
		Print.dialog("Saved as " + fileName);
	}
}
