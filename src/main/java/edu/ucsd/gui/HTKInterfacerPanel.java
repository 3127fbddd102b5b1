/*
 * Lets a user pick a zipped HMM set and write it out in HTK format. The choose button stores the
 * picked path in m_inputHMMSet and shows it in a read-only field. The save button only acts once
 * that path is set and still exists: it asks for an output name, reads the set and writes it only
 * when it is a SetOfPlainContinuousHMMs. Success is shown in the status bar, while each failure
 * goes through Print.error.
 */
package edu.ucsd.gui;

import edu.ucsd.asr.Print;
import edu.ucsd.asr.SetOfHMMs;
import edu.ucsd.asr.SetOfHMMsFile;
import edu.ucsd.asr.SetOfPlainContinuousHMMs;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class HTKInterfacerPanel extends JPanel {
  /**
   * Path of the chosen HMM set. It is null before any choice or after a rejected one, and in both
   * cases the save button does nothing.
   */
  String m_inputHMMSet;
  JLabel jLabel1 = new JLabel();
  JTextField inputHMMTextField = new JTextField();
  JButton chooseHMMButton = new JButton();
  JButton saveButton = new JButton();
  JPanel jPanel1 = new JPanel();
  BorderLayout borderLayout1 = new BorderLayout();
  JTextField statusBar = new JTextField();
  public HTKInterfacerPanel() {
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      // Any exception while building the widgets is printed, and the panel keeps whatever was
      // built up to that point.
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }
  private void jbInit() throws Exception {
    jLabel1.setText("Write HMMs in HTK format");
    this.setLayout(borderLayout1);
    inputHMMTextField.setMinimumSize(new Dimension(4, 25));
    inputHMMTextField.setToolTipText("input HMM set that will be written in HTK format");
    // Read-only, and filled only by the chooser handler, so it shows the accepted path or nothing.
    inputHMMTextField.setEditable(false);
    inputHMMTextField.setColumns(25);
    chooseHMMButton.setText("Choose HMM set");
    chooseHMMButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        chooseHMMButton_actionPerformed(e);
      }
    });
    saveButton.setText("Save as HTK");
    saveButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        saveButton_actionPerformed(e);
      }
    });
    statusBar.setForeground(Color.blue);
    statusBar.setToolTipText("status bar");
    statusBar.setEditable(false);
    statusBar.setColumns(30);
    // The label, chooser button, path field and save button flow in the centre panel, with the
    // status bar along the bottom.
    this.add(jPanel1, BorderLayout.CENTER);
    jPanel1.add(jLabel1, null);
    jPanel1.add(chooseHMMButton, null);
    jPanel1.add(inputHMMTextField, null);
    jPanel1.add(saveButton, null);
    this.add(statusBar, BorderLayout.SOUTH);
  }
  void chooseHMMButton_actionPerformed(ActionEvent e)
  {
    m_inputHMMSet = FileAndDirectoryGUI.chooseFileBasedOnExtension("zip", "HMM Set files", this);
    // A path that does not exist is reported and cleared, so a later save sees null rather than a
    // stale name.
    if (!(new File(m_inputHMMSet)).exists()) {
      Print.error("File " + m_inputHMMSet + " does not exist!");
      m_inputHMMSet = null;
      inputHMMTextField.setText("");
    } else {
      inputHMMTextField.setText(m_inputHMMSet);
    }
    // Clears a previous success message so it is not read as applying to the newly chosen set.
    statusBar.setText("");
  }
  void saveButton_actionPerformed(ActionEvent e)
  {
    // Existence is checked again because the file may have been removed between choosing and
    // saving.
    if (m_inputHMMSet != null &&
        (new File(m_inputHMMSet)).exists()) {
      String outputFileName = FileAndDirectoryGUI.saveFile(this);
      // A null or empty output name ends the action with no message.
      if (outputFileName != null && !outputFileName.equals("")) {
        if ((new File(outputFileName)).isDirectory()) {
          Print.error("Output file name: "+outputFileName+" is a directory!");
        } else {
          SetOfHMMs setOfHMMs = SetOfHMMsFile.read(m_inputHMMSet);
          // Only plain continuous sets offer writeToHTKFile here. Any other set is reported
          // together with its m_type.
          if (setOfHMMs instanceof SetOfPlainContinuousHMMs) {
            SetOfPlainContinuousHMMs setOfPlainContinuousHMMs =
                (SetOfPlainContinuousHMMs)setOfHMMs;
            setOfPlainContinuousHMMs.writeToHTKFile(outputFileName);
            statusBar.setText(outputFileName+" wrote successfully :)");
          } else {
            Print.error("This routine supports only plain (not shared) HMMs, while "+
                        m_inputHMMSet+" has type = "+setOfHMMs.m_type.toString());
          }
        }
      }
    }
  }

}
