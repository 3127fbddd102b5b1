/*
 * Collects a root directory, an output summary file and a confusion-matrix file name, then runs
 * ResultsSummarizer over them and can show the written summary as text. The three choices live in
 * m_rootDir, m_outputFile and m_confusionMatrixFile, and setTextFields copies them into read-only
 * fields. Choosing a new root directory or confusion-matrix name clears m_outputFile, so the
 * output file has to be picked after those and before Generate. Generate judges success only by
 * whether the output file exists afterwards, and View reads that same file into a DialogWindow.
 */
package edu.ucsd.gui;

import edu.ucsd.asr.DialogWindow;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.ResultsSummarizer;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ResultsSummarizerPanel extends JPanel {
  String m_rootDir = "";
  String m_outputFile = "";
  /**
   * The default pattern. Generate turns exactly this value into a null name for ResultsSummarizer,
   * which the button tooltip describes as searching all confusion files below the root.
   */
  String m_confusionMatrixFile = "*.CMF";
  /**
   * Prefix joined to the image names. Being empty, go.gif and lupa.gif are looked up relative to
   * this class's package.
   */
  String m_imagesDirectory = "";
  JTextField rootDirTextField = new JTextField();
  JButton chooseRootDirButton = new JButton();
  JPanel jPanel1 = new JPanel();
  JLabel statusBar = new JLabel();
  JButton confusionMatrixButton = new JButton();
  JTextField nameOfConfusionFileTextField = new JTextField();
  BorderLayout borderLayout1 = new BorderLayout();
  JPanel jPanel2 = new JPanel();
  JPanel jPanel3 = new JPanel();
  GridLayout gridLayout1 = new GridLayout();
  GridLayout gridLayout2 = new GridLayout();
  GridLayout gridLayout3 = new GridLayout();
  JButton outputFIleButton = new JButton();
  JTextField outputFileTextField = new JTextField();
  JButton generateSummaryButton = new JButton();
  ImageIcon goImage;
  ImageIcon lupaImage;
  JButton viewSummary = new JButton();
  public ResultsSummarizerPanel() {
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    // Print output is sent to this status bar only when no GUI output is already set, so an
    // earlier registered target keeps it.
    if (!Print.isGUIEnabled()) {
      Print.setGUIOutput(statusBar);
    }
    // setTextFields clears the status bar, so the hint text set in jbInit does not stay visible.
    setTextFields();
  }

  public ResultsSummarizerPanel(String rootDir, String outputFile) {
    // The no-argument constructor builds the layout and shows the defaults, then the given paths
    // replace them and the fields are refreshed again.
    this();
    m_rootDir = rootDir;
    m_outputFile = outputFile;
    setTextFields();
  }

  private void jbInit() throws Exception {
    goImage = new ImageIcon(ResultsSummarizerPanel.class.getResource(m_imagesDirectory+"go.gif"));
    lupaImage = new ImageIcon(ResultsSummarizerPanel.class.getResource(m_imagesDirectory+"lupa.gif"));
    this.setLayout(borderLayout1);
    rootDirTextField.setMinimumSize(new Dimension(4, 25));
    rootDirTextField.setToolTipText(
        "input HMM set that will be written in HTK format");
    rootDirTextField.setEditable(false);
    rootDirTextField.setColumns(25);
    chooseRootDirButton.setText("Choose input root directory");
    chooseRootDirButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        chooseRootDirButton_actionPerformed(e);
      }
    });
    statusBar.setForeground(Color.blue);
    statusBar.setMaximumSize(new Dimension(355, 21));
    statusBar.setMinimumSize(new Dimension(355, 21));
    statusBar.setPreferredSize(new Dimension(355, 21));
    statusBar.setToolTipText("status bar");
    statusBar.setText(
        "Can search confusion files below root directory to write a summary of results");
    confusionMatrixButton.setToolTipText(
            "If you leave *.CMF the system will search all confusion matrix files below the provided root directory");
    nameOfConfusionFileTextField.setToolTipText(
        "If you leave *.CMF the system will search all confusion matrix files below the provided root directory");
    nameOfConfusionFileTextField.setEditable(false);
    confusionMatrixButton.setText("Name of confusion matrix files");
    confusionMatrixButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        confusionMatrixButton_actionPerformed(e);
      }
    });
    nameOfConfusionFileTextField.setColumns(30);
    // The default GridLayout puts jPanel2 and jPanel3 side by side. Each has four rows, so every
    // button lines up with its field: root, output, pattern, and then Generate beside View.
    jPanel1.setLayout(gridLayout1);
    jPanel3.setLayout(gridLayout2);
    gridLayout2.setRows(4);
    gridLayout2.setColumns(1);
    jPanel2.setLayout(gridLayout3);
    gridLayout3.setRows(4);
    gridLayout3.setColumns(1);
    outputFIleButton.setText("Choose output summary file");
    outputFIleButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        outputFIleButton_actionPerformed(e);
      }
    });
    generateSummaryButton.setIcon(goImage);
    generateSummaryButton.setText("Generate summary");
    generateSummaryButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        generateSummaryButton_actionPerformed(e);
      }
    });
    outputFileTextField.setEditable(false);
    viewSummary.setToolTipText(
        "Instead of this simple visualization you may want to import the summary file to Excel");
    viewSummary.setIcon(lupaImage);
    viewSummary.setText("View summary");
    viewSummary.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        viewSummary_actionPerformed(e);
      }
    });
    this.add(jPanel1, java.awt.BorderLayout.CENTER);
    jPanel1.add(jPanel2, null);
    jPanel2.add(chooseRootDirButton, null);
    jPanel2.add(outputFIleButton, null);
    jPanel2.add(confusionMatrixButton, null);
    jPanel2.add(generateSummaryButton, null);
    jPanel1.add(jPanel3, null);
    jPanel3.add(rootDirTextField, null);
    jPanel3.add(outputFileTextField, null);
    jPanel3.add(nameOfConfusionFileTextField, null);
    jPanel3.add(viewSummary, null);
    this.add(statusBar, java.awt.BorderLayout.SOUTH);
  }

  void setTextFields() {
    statusBar.setText("");
    rootDirTextField.setText(m_rootDir);
    nameOfConfusionFileTextField.setText(m_confusionMatrixFile);
    outputFileTextField.setText(m_outputFile);
  }
  void chooseRootDirButton_actionPerformed(ActionEvent e)
  {
    m_rootDir = FileAndDirectoryGUI.chooseDirectory(this);
    // Clearing the output name means Generate will report an invalid output file until a new one
    // is chosen.
    m_outputFile = "";
    setTextFields();
  }
  void outputFIleButton_actionPerformed(ActionEvent e)
  {
    m_outputFile = FileAndDirectoryGUI.saveFile(this);
    File file = new File(m_outputFile);
    // An existing file is deleted at once, so the existence test after Generate can only see a
    // newly written summary.
    if (file.exists()) {
      file.delete();
      statusBar.setText("File "+m_outputFile+" was deleted in preparation to save new summary");
    }
    setTextFields();
  }
  void confusionMatrixButton_actionPerformed(ActionEvent e)
  {
    // Replaces the "*.CMF" default with the chosen file name, which Generate then passes to
    // ResultsSummarizer as a specific name.
    m_confusionMatrixFile = FileAndDirectoryGUI.chooseFileBasedOnExtension(
        "CMF", "confusion matrix files", this);
    m_outputFile = "";
    setTextFields();
  }
  void generateSummaryButton_actionPerformed(ActionEvent e)
  {
    // Checks run in a fixed order (pattern, then output, then root), and only the first failure is
    // reported. For an empty pattern, only the field text goes back to "*.CMF".
    if (m_confusionMatrixFile == null || m_confusionMatrixFile.equals("")) {
      statusBar.setText("Confusion matrix file was not valid, system assuming default");
      nameOfConfusionFileTextField.setText("*.CMF");
    } else if (m_outputFile == null || m_outputFile.equals("")) {
      statusBar.setText("Output file name not valid!");
    } else if (m_rootDir == null || m_rootDir.equals("")) {
      statusBar.setText("Root directory not valid!");
    } else {
      if (m_confusionMatrixFile.equals("*.CMF")) {
        new ResultsSummarizer(m_rootDir, null, m_outputFile);
      } else {
        new ResultsSummarizer(m_rootDir, m_confusionMatrixFile, m_outputFile);
      }
      // For example, if no confusion file lies below the root, nothing is written and the file
      // stays absent. The message is shown and m_outputFile is cleared, so View then asks for a
      // summary to be generated first.
      if ((new File(m_outputFile)).exists()) {
        statusBar.setText("Finished writing "+m_outputFile);
      } else {
        statusBar.setText("Could not find any confusion matrix file");
        m_outputFile = "";
      }
    }
  }
  void viewSummary_actionPerformed(ActionEvent e)
  {
    // Existence is tested first. A non-empty name without a file is reported as not found, and an
    // empty name means no summary has been made yet.
    if ((new File(m_outputFile)).exists()) {
      new DialogWindow(IO.readTextFiletoString(m_outputFile));
    } else if (m_outputFile != null && !m_outputFile.equals("")) {
      statusBar.setText("File "+m_outputFile+" was not found");
    } else {
      statusBar.setText("Before trying to visualize it, you need to generate the summary");
    }
  }
}
