package examples;

import edu.ucsd.gui.HTKInterfacerPanel;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Opens the panel that writes a set of HMMs (zip file) in HTK's text format.
 * Usage: java examples.HTKInterfacerPanelExample
 */
public class HTKInterfacerPanelExample {

	/**
	 * Opens the panel in a frame.
	 *
	 * @param args none
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame("HTK interfacer");
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.getContentPane().add(new HTKInterfacerPanel());
				frame.pack();
				frame.setVisible(true);
			}
		});
	}
}
