package edu.ucsd.asr;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A window that shows a text, e.g. a summary of results, in a scrolling area; the constructor
 * shows it and closing it disposes only this window.
 */
public class DialogWindow extends JFrame {

	/**
	 * Creates and shows the window with the text.
	 *
	 * @param text the text to show
	 */
	public DialogWindow(String text) {
		JTextArea textArea = new JTextArea(text, 25, 80);
		textArea.setEditable(false);
		textArea.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 12));
		getContentPane().add(new JScrollPane(textArea));
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		pack();
		setVisible(true);
	}
}
