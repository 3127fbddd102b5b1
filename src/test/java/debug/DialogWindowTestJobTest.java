/*
 * Calls DialogWindowTest.main on the Swing event thread, then looks through all frames for a
 * showing DialogWindow. It checks that window's title and the text of the first JTextArea inside
 * it, then disposes of it. The test is skipped when no display is available.
 */
package debug;

import static org.junit.Assert.assertEquals;

import edu.ucsd.asr.DialogWindow;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

public class DialogWindowTestJobTest {

	@Test
	public void showsTheMessageUnderItsTitle() throws Exception {
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		// invokeAndWait returns only after main has run on the event thread, so the frame search
		// below sees any window it opened.
		SwingUtilities.invokeAndWait(() -> DialogWindowTest.main(new String[0]));
		for (Frame frame : Frame.getFrames()) {
			if (frame instanceof DialogWindow && frame.isShowing()) {
				assertEquals("DialogWindow Application", frame.getTitle());
				assertEquals("teste de digitalizacao", textOf(frame).getText());
				frame.dispose();
				// Only the first showing DialogWindow is checked.
				return;
			}
		}
		throw new AssertionError("no DialogWindow is showing");
	}

	/**
	 * Searches children depth-first in component order and returns the first text area of the
	 * first subtree that holds one. It returns null when there is none.
	 */
	private static JTextArea textOf(Container container) {
		for (Component c : container.getComponents()) {
			if (c instanceof JTextArea) return (JTextArea) c;
			if (c instanceof Container && textOf((Container) c) != null) return textOf((Container) c);
		}
		return null;
	}
}
