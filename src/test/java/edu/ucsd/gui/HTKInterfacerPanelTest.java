/*
 * Writes a set of two small HMMs as a zip, then drives HTKInterfacerPanel through its two file
 * choosers to convert that set and checks that the HTK text defines both models. The test is
 * skipped when no display is available.
 */
package edu.ucsd.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.ContinuousHMM;
import edu.ucsd.asr.DiagonalCovarianceGaussianPDF;
import edu.ucsd.asr.EmptyPatternGenerator;
import edu.ucsd.asr.MixtureOfGaussianPDFs;
import edu.ucsd.asr.SetOfPlainContinuousHMMs;
import edu.ucsd.asr.TableOfLabels;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTKInterfacerPanelTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void writesTheChosenSetOfHMMsInHTKFormat() throws Exception {
		// A failed assumption marks the test skipped, not failed.
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		// The entry state goes to the single emitting state, which stays or leaves with 0.5 each;
		// the exit row is all zero.
		float[][] transitions = {{0, 1, 0}, {0, 0.5f, 0.5f}, {0, 0, 0}};
		ContinuousHMM[] hmms = new ContinuousHMM[2];
		for (int i = 0; i < 2; i++) {
			// Each model has one Gaussian with mean (i, 2i) and variances (1, 3), so the two
			// models differ.
			DiagonalCovarianceGaussianPDF[] gaussians = {
				new DiagonalCovarianceGaussianPDF(new float[] {i, 2 * i}, new float[] {1, 3})};
			hmms[i] = new ContinuousHMM(transitions,
				new MixtureOfGaussianPDFs[] {new MixtureOfGaussianPDFs(gaussians, new float[] {1}, false)});
		}
		File zip = new File(folder.getRoot(), "set.zip");
		new SetOfPlainContinuousHMMs(hmms, new String[] {"yes", "no"},
			new TableOfLabels(new String[] {"yes", "no"}), new EmptyPatternGenerator(2)).writeToJARFile(zip.getPath());
		File htk = new File(folder.getRoot(), "hmmdefs");

		HTKInterfacerPanel panel = new HTKInterfacerPanel();
		FileChooserDriver.clickAndChoose(panel.chooseHMMButton, zip);
		assertEquals(zip.getPath(), panel.inputHMMTextField.getText());
		// Choosing the output file writes it at once and reports through the status bar.
		FileChooserDriver.clickAndChoose(panel.saveButton, htk);
		assertEquals(htk.getPath() + " wrote successfully :)", panel.statusBar.getText());
		String text = new String(Files.readAllBytes(htk.toPath()));
		// ~h "name" opens an HMM definition in HTK's text format.
		assertTrue(text, text.contains("~h \"yes\"") && text.contains("~h \"no\""));
	}
}
