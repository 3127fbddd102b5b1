package examples;

import edu.ucsd.gui.ResultsSummarizerPanel;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Opens the panel that summarises the confusion matrix (CMF) files below a root directory.
 * Usage: java examples.ResultsSummarizerPanelExample [&lt;root directory&gt; &lt;output summary file&gt;]
 */
public class ResultsSummarizerPanelExample {

	/**
	 * Opens the panel in a frame, with the root directory and output file when given.
	 *
	 * @param args nothing, or the root directory and the output summary file
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame("Results summarizer");
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.getContentPane().add((args.length == 2) ?
					new ResultsSummarizerPanel(args[0], args[1]) : new ResultsSummarizerPanel());
				frame.pack();
				frame.setVisible(true);
			}
		});
	}
}
