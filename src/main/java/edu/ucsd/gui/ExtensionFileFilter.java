package edu.ucsd.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file filter of a JFileChooser that shows the directories and the files with one extension,
 * whatever its case.
 */
public class ExtensionFileFilter extends FileFilter {

	private String m_extension;

	private String m_description;

	/**
	 * Creates a filter described as "*.extension".
	 *
	 * @param extension the extension without the dot, e.g. "zip"
	 */
	public ExtensionFileFilter(String extension) {
		this(extension, "*." + extension);
	}

	/**
	 * Creates a filter with its description.
	 *
	 * @param extension the extension without the dot, e.g. "zip"
	 * @param description the text the chooser shows for the filter
	 */
	public ExtensionFileFilter(String extension, String description) {
		m_extension = extension;
		m_description = description;
	}

	/**
	 * @param file
	 * @return true for a directory or a file whose name ends with "." and the extension
	 */
	public boolean accept(File file) {
		return file.isDirectory() ||
			file.getName().toLowerCase().endsWith("." + m_extension.toLowerCase());
	}

	/**
	 * @return the description of the filter
	 */
	public String getDescription() {
		return m_description;
	}
}
