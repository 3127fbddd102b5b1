/*
 * Drives the ConfigurationWindowExample Swing window end to end. It writes a two-entry
 * configuration file, opens the window on the event thread and finds the CMWindow among open
 * frames. Controls are found by label and button text. It then types values and clicks Apply,
 * Save, Save As and Cancel, checking the field text, window title, saved files and what was
 * printed. System.out is swapped for a buffer and restored in finally. The test is skipped without
 * a display.
 */
package examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.ucsd.gui.FileChooserDriver;
import garnotro.CMWindow;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationWindowExampleJobTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void windowRejectsBadValueThenAppliesAndSavesTheGoodOne() throws Exception {
		// Assume rather than fail: on a headless JVM the test is reported as skipped.
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		File file = folder.newFile("conf.txt");
		// numberOfGaussians is a known entry and unknown is not; the saved file later shows the
		// first with comment, minimum and maximum added, while the second is written back as
		// given.
		Files.write(file.toPath(), ("NAME numberOfGaussians TYPE Integer VALUE 4\n"
			+ "NAME unknown TYPE String VALUE x\n").getBytes());
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush makes every println land in the buffer before it is inspected.
		System.setOut(new PrintStream(out, true));
		try {
			// The window is built on the event dispatch thread; invokeAndWait returns only after
			// construction, so the frame exists for the search below.
			SwingUtilities.invokeAndWait(() -> new ConfigurationWindowExample(file.getPath()));
			CMWindow window = null;
			for (Frame frame : Frame.getFrames()) {
				// Keeps the last displayable CMWindow; frames already disposed are not displayable
				// and are skipped.
				if (frame instanceof CMWindow && frame.isDisplayable()) window = (CMWindow) frame;
			}
			JTextField gaussians = (JTextField) nextTo(window, "Gaussians per mixture");
			assertEquals("4", gaussians.getText());
			final CMWindow w = window;
			// 100 is above the maximum of 64, so Apply rejects it: the field shows the error
			// marker in front of the value and no update message is printed.
			SwingUtilities.invokeAndWait(() -> { gaussians.setText("100"); button(w, "Apply").doClick(); });
			assertEquals("<larger than MAX 64> 100", gaussians.getText());
			assertFalse(out.toString().contains("Configuration updated"));
			// 8 is within 1 to 64, so Apply accepts it and prints the update message with window
			// closed = false checked below.
			SwingUtilities.invokeAndWait(() -> { gaussians.setText("8"); button(w, "Apply").doClick(); });
			SwingUtilities.invokeAndWait(() -> button(w, "Save").doClick());
			File other = new File(folder.getRoot(), "other.txt");
			// Save As opens a file chooser, which FileChooserDriver answers with other.txt; the
			// window title then names the new file.
			FileChooserDriver.clickAndChoose(button(w, "Save As"), other);
			assertEquals("Configuration Editor <other.txt>", w.getTitle());
			assertTrue(new String(Files.readAllBytes(other.toPath())).contains("VALUE 8 MIN 1"));
			// After Cancel the window is no longer displayable and a message with window closed =
			// true has been printed.
			SwingUtilities.invokeAndWait(() -> button(w, "Cancel").doClick());
			// The original file holds the value 8 written by Save before Save As moved the window
			// to other.txt.
			String text = new String(Files.readAllBytes(file.toPath()));
			assertTrue(text, text.contains("NAME numberOfGaussians COMMENT per state TYPE Integer VALUE 8 MIN 1 MAX 64"));
			assertTrue(text, text.contains("NAME unknown TYPE String VALUE x"));
			assertTrue(out.toString().contains("Configuration updated (window closed = false)"));
			assertTrue(out.toString().contains("Configuration updated (window closed = true)"));
			assertFalse(window.isDisplayable());
		} finally {
			// Puts the real console back even when an assertion fails.
			System.setOut(console);
		}
	}

	/* the component after the label with the text, in the label's panel */
	private static Component nextTo(Container container, String text) {
		// Depth-first over nested containers: the first label whose text matches exactly decides,
		// and its next sibling in the parent's order is returned; null when no label matches
		// anywhere.
		for (Component c : container.getComponents()) {
			if (c instanceof JLabel && text.equals(((JLabel) c).getText())) {
				Container parent = c.getParent();
				for (int i = 0; i < parent.getComponentCount(); i++) {
					if (parent.getComponent(i) == c) return parent.getComponent(i + 1);
				}
			}
			if (c instanceof Container) {
				Component found = nextTo((Container) c, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Same depth-first search as nextTo, returning the first AbstractButton whose text equals the
	 * given one, or null.
	 */
	private static AbstractButton button(Container container, String text) {
		for (Component c : container.getComponents()) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) return (AbstractButton) c;
			if (c instanceof Container) {
				AbstractButton found = button((Container) c, text);
				if (found != null) return found;
			}
		}
		return null;
	}
}
