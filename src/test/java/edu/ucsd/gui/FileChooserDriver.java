/*
 * Drives a Swing file chooser from a test thread. The button is clicked on the event thread,
 * showing dialogs are polled until one holds a JFileChooser, and the file is then set and approved
 * on the event thread. It returns only after the chooser has closed and the events queued by the
 * approval have run.
 */
package edu.ucsd.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/** Presses a button that opens a file chooser and answers the chooser with a file. */
public class FileChooserDriver {

	public static void clickAndChoose(AbstractButton button, File choice) throws Exception {
		// invokeLater rather than invokeAndWait, since a modal chooser opened by the click would
		// keep the waiting test thread blocked.
		SwingUtilities.invokeLater(button::doClick);
		JFileChooser chooser = null;
		// Polls at most 200 times with 50 ms pauses, about 10 seconds.
		for (int i = 0; i < 200 && chooser == null; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) chooser = find(((JDialog) w).getContentPane());
			}
		}
		if (chooser == null) throw new AssertionError("no file chooser opened");
		final JFileChooser c = chooser;
		SwingUtilities.invokeAndWait(() -> { c.setSelectedFile(choice); c.approveSelection(); });
		while (c.isShowing()) Thread.sleep(20);
		// An empty task waits for every event queued before it, such as the rest of the button's
		// handler after the dialog returns.
		SwingUtilities.invokeAndWait(() -> { });
	}

	private static JFileChooser find(Container container) {
		for (Component c : container.getComponents()) {
			if (c instanceof JFileChooser) return (JFileChooser) c;
			// The search is depth-first and returns the first chooser found in component order.
			if (c instanceof Container && find((Container) c) != null) return find((Container) c);
		}
		return null;
	}
}
