/*
 * Drives ResultsSummarizerPanel to summarize confusion matrix files found below a root folder into
 * a text file and checks the line written for each matrix. It needs a display.
 */
package edu.ucsd.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.LabelsJobs;
import java.awt.GraphicsEnvironment;
import java.io.File;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResultsSummarizerPanelTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void summarisesTheConfusionMatrixFilesBelowTheRoot() throws Exception {
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		File root = folder.newFolder("results");
		// One matrix sits in a subfolder, so the search must descend below the root. Its diagonal
		// holds 3 + 4 = 7 of 8 counts, 87.5 percent; the other matrix has 2 of 4, 50.
		LabelsJobs.write(root, "a/run.CMF", "vowels a e\na 3 1\ne 0 4\n");
		LabelsJobs.write(root, "other.CMF", "digits x y\nx 1 1\ny 1 1\n");
		File summary = new File(folder.getRoot(), "summary.txt");

		ResultsSummarizerPanel panel = new ResultsSummarizerPanel();
		FileChooserDriver.clickAndChoose(panel.chooseRootDirButton, root);
		FileChooserDriver.clickAndChoose(panel.outputFIleButton, summary);
		// Clicked on the event thread and waited for, so the status bar and file are final before
		// the checks.
		javax.swing.SwingUtilities.invokeAndWait(panel.generateSummaryButton::doClick);
		assertEquals("Finished writing " + summary.getPath(), panel.statusBar.getText());
		String text = LabelsJobs.read(folder.getRoot(), "summary.txt");
		assertTrue(text, text.contains("vowels 2 8 87.5") && text.contains("digits 2 4 50"));
	}
}
