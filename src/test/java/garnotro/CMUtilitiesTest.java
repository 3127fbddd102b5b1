/*
 * Exercises CMUtilities on configuration properties of each value type. setValue parses a string
 * into a property and returns null on success or an error message on failure. The save methods
 * write property lines to a file, and setCMPropertiesFromFile reads them back. The round-trip and
 * rewrite tests write into a TemporaryFolder, so each test starts from an empty directory.
 */
package garnotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CMUtilitiesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Boxed Boolean aliases that shorten the flag arguments of the property constructors and the
	 * flag assignments further down.
	 */
	private static final Boolean T = Boolean.TRUE;
	private static final Boolean F = Boolean.FALSE;

	@Test
	public void setValueChecksTypeBoundsAndRequiredValues() {
		// Each rejected call leaves the value at its initial 4, as the check after the blank input
		// shows. The bounds are inclusive, since 64 passes and 65 fails, and the input is trimmed,
		// so " 64 " parses.
		IntegerCMProperty gaussians = new IntegerCMProperty("g", "", "", T, T, T, F, T, 4, 1, 64);
		assertEquals("not an integer", CMUtilities.setValue(gaussians, "abc"));
		assertEquals("smaller than MIN 1", CMUtilities.setValue(gaussians, "0"));
		assertEquals("larger than MAX 64", CMUtilities.setValue(gaussians, "65"));
		// A blank string counts as no value here. By contrast, rate below, built with its third
		// flag false, accepts "" and ends with a null value.
		assertEquals("a value is required", CMUtilities.setValue(gaussians, " "));
		assertEquals(Integer.valueOf(4), gaussians.value);
		assertNull(CMUtilities.setValue(gaussians, " 64 "));
		assertEquals(Integer.valueOf(64), gaussians.value);

		DoubleCMProperty rate = new DoubleCMProperty("r", "", "", T, T, F, F, T, 100.0, 0.5, null);
		assertEquals("smaller than MIN 0.5", CMUtilities.setValue(rate, "0.25"));
		assertNull(CMUtilities.setValue(rate, ""));
		assertNull(rate.value);

		StringCMProperty name = new StringCMProperty("s", "", "", T, T, F, F, T, "abc", 2, 3);
		assertEquals("shorter than MIN 2", CMUtilities.setValue(name, "a"));
		assertEquals("longer than MAX 3", CMUtilities.setValue(name, "abcd"));
		BooleanCMProperty flag = new BooleanCMProperty("b", "", "", T, T, F, F, T, T);
		assertEquals("not true or false", CMUtilities.setValue(flag, "yes"));
		assertNull(CMUtilities.setValue(flag, "false"));
		assertEquals(F, flag.value);
		ComboBoxCMProperty window = new ComboBoxCMProperty("w", "", "", new Object[] {"a", "b"});
		assertEquals("not option1|option2|...#index", CMUtilities.setValue(window, "a|b#2"));
	}

	@Test
	public void fileValuesComeBackAndOverrideOnlyWhereAllowed() throws Exception {
		String fileName = new File(folder.getRoot(), "saved.txt").getPath();
		StringCMProperty phrase = new StringCMProperty("phrase", "A phrase", "two words", "two words");
		ComboBoxCMProperty window = new ComboBoxCMProperty("window", "", "", new Object[] {"a", "b", "c"});
		// The non-default selection "c" lets the read-back show that the file, not the
		// constructor, set window2.
		window.selectNewItem("c");
		IntegerCMProperty kept = new IntegerCMProperty("kept", 7);
		IntegerCMProperty unset = new IntegerCMProperty("unset", 8);
		CMUtilities.saveCMPropertiesAs(fileName,
			new CMProperty[] {phrase, window, kept, unset}, ConfigurationManipulator.DELIMITER);

		// phrase2 and window2 start from other values and are allowed to be overridden by the
		// file. kept2 has a value and no override flag, so its 1 must survive, while unset2 has no
		// value and is filled with the saved 8.
		StringCMProperty phrase2 = new StringCMProperty("phrase", "x");
		phrase2.fileOverridesProperty = T;
		ComboBoxCMProperty window2 = new ComboBoxCMProperty("window", "", "", new Object[] {"a", "b", "c"});
		window2.fileOverridesProperty = T;
		IntegerCMProperty kept2 = new IntegerCMProperty("kept", 1);
		IntegerCMProperty unset2 = new IntegerCMProperty("unset");
		CMUtilities.setCMPropertiesFromFile(fileName, new CMProperty[] {phrase2, window2, kept2, unset2},
			ConfigurationManipulator.DELIMITER, ConfigurationManipulator.KEYWORDS);
		assertEquals("two words", phrase2.value);
		assertEquals("c", window2.getCurrentSelection());
		assertEquals(Integer.valueOf(1), kept2.value);
		assertEquals(Integer.valueOf(8), unset2.value);
	}

	@Test
	public void saveReplacesItsLinesKeepsOthersAndAddsMissingOnes() throws Exception {
		File file = folder.newFile("conf.txt");
		// The existing file holds a comment, a property that is not passed to the save, and an old
		// line for n.
		Files.write(file.toPath(), "# a note\nNAME other TYPE Integer VALUE 3\nNAME n TYPE Integer VALUE 1\n".getBytes());
		IntegerCMProperty n = new IntegerCMProperty("n", 2);
		IntegerCMProperty added = new IntegerCMProperty("added", 5);
		IntegerCMProperty notSaved = new IntegerCMProperty("notSaved", 6);
		notSaved.saveToFile = F;
		// Expected result: the comment and the other property's line stay in place, and n's line
		// is rewritten with 2 at its old position. added is appended at the end, and notSaved is
		// left out because its saveToFile is false.
		CMUtilities.setFileFromCMProperties(file.getPath(), new CMProperty[] {n, added, notSaved}, "\n",
			ConfigurationManipulator.KEYWORDS);
		assertEquals("# a note\nNAME other TYPE Integer VALUE 3\nNAME n TYPE Integer VALUE 2\n"
			+ "NAME added TYPE Integer VALUE 5\n", new String(Files.readAllBytes(file.toPath())));
	}
}
