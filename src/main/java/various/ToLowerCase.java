package various;

import edu.ucsd.asr.DirectoryTree;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;

import java.io.File;

/**
 * Converts in-place the names of the files below a root directory to lower
 * case.
 */
public class ToLowerCase {
	public static void main(String[] args) {
		if (!(args.length == 1 || args.length == 2)) {
			Print.dialog("Usage: <directory> <extension>");
			Print.dialog("or: <directory>");
			Print.dialog("All names will be converted in-place to lower case.");

			System.exit(1);
		}

		DirectoryTree directoryTree = null;

		if (args.length == 1) {
			directoryTree = new DirectoryTree(args[0]);
		} else if (args.length == 2) {
			directoryTree = new DirectoryTree(args[0], args[1]);
		}

		String[] files = directoryTree.getFilesAsStrings();

		// Ends with status 1 when no file matches, so an empty tree renames nothing.
		if (files == null || files.length < 1) {
			Print.dialog("Nothing found under directory " + args[0]);
			System.exit(1);
		}

		Print.dialog(files.length + " files found !");

		for (int i = 0; i < files.length; i++) {
			IO.showCounter(i + 1);
			File file = new File(files[i]);
			// Only the file name is lowercased, directories keep their case. The result of renameTo is not
			// checked.
			file.renameTo(new File(file.getParentFile(), file.getName().toLowerCase()));
		}
	} // end main
}
