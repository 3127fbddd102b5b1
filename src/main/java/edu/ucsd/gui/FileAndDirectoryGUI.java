package edu.ucsd.gui;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * Dialogs that let the user choose a directory, a file to open or a file to save, each starting
 * in the directory of the last choice.
 */
public class FileAndDirectoryGUI {

	/**
	 * The directory where the dialogs open; each choice sets it to the chosen file's directory.
	 */
	public static String m_defaultDirectory = System.getProperty("user.dir");

	/**
	 * Asks for a directory.
	 *
	 * @param parent the component the dialog is centred on
	 * @return the full path of the directory, or "" when the user cancels
	 */
	public static String chooseDirectory(Component parent) {
		JFileChooser fileChooser = new JFileChooser(m_defaultDirectory);
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fileChooser.setDialogTitle("Choose directory");
		return getChoice(fileChooser, fileChooser.showOpenDialog(parent));
	}

	/**
	 * Asks for a file to open, showing the files with the extension.
	 *
	 * @param extension the extension without the dot, e.g. "zip"
	 * @param description the text that describes those files
	 * @param parent the component the dialog is centred on
	 * @return the full path of the file, or "" when the user cancels
	 */
	public static String chooseFileBasedOnExtension(String extension, String description, Component parent) {
		JFileChooser fileChooser = new JFileChooser(m_defaultDirectory);
		fileChooser.setFileFilter(new ExtensionFileFilter(extension, "*." + extension + " - " + description));
		return getChoice(fileChooser, fileChooser.showOpenDialog(parent));
	}

	/**
	 * Asks for the name of a file to save.
	 *
	 * @param parent the component the dialog is centred on
	 * @return the full path of the file, or "" when the user cancels
	 */
	public static String saveFile(Component parent) {
		JFileChooser fileChooser = new JFileChooser(m_defaultDirectory);
		return getChoice(fileChooser, fileChooser.showSaveDialog(parent));
	}

	private static String getChoice(JFileChooser fileChooser, int noption) {
		if (noption != JFileChooser.APPROVE_OPTION || fileChooser.getSelectedFile() == null) {
			return "";
		}
		File file = fileChooser.getSelectedFile();
		if (file.getParent() != null) {
			m_defaultDirectory = file.getParent();
		}
		return file.getPath();
	}
}
