package edu.ucsd.tree;

import edu.ucsd.asr.End;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.FileWithHeaderReader;
import edu.ucsd.asr.HeaderProperties;
import edu.ucsd.asr.Print;
import edu.ucsd.tree.tokens.Edge;
import edu.ucsd.tree.tokens.Vertex;

import java.awt.BorderLayout;
import java.awt.List;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * AWT network browser with one window per vertex, listing its outgoing edges. Selecting an edge
 * opens a window for the vertex of each of its output contexts.
 */
public class DisplayTree extends ChainFrame {
  private static HeaderProperties m_headerProperties;

  /**
   * The extension used for files that are considered Header files
   */
  public static final String FILE_EXTENSION = "HDR";

  /**
   * Shared by every window. main sets it before the first window is built, and the constructor
   * reads it.
   */
  private static Network net;

  boolean inWindow = true;

  // Width and height of each displayed window
  static final int nFixedWidth = 100, nFixedHeight = 200;

  /**
   * A previous (parents) DisplayTree(perhaps drawn before in the case recursion be implemented)
   */
  DisplayTree formerDisT;

  /**
   * A next(the current selected list's linked) DisplayTree; Display the father Vertex
   */
  DisplayTree nextDisT;

  /**
   * Constructor : parent is the Vertex to display, name describes the Edge's input that leads to the Vertex (useful to
   * make clear where the Vertex comes from)
   */
  DisplayTree(Vertex parent, String name) {
    super("ID: " + parent.getID() + " " + name);
    setLayout(new BorderLayout(2, 0));
    TextField textField = new TextField(name);
    textField.setEditable(false);
    add("North", textField);
    int nedges = parent.getNumberOfEdges();
    Edge e;

    if (nedges != 0) {
      PhList phlist = new PhList(5, parent, this);
      // The father Vertex is passed to PH let it know the Vertex.In Other words It is Edge-list attached to parent
      for (int i = 0; i < nedges; i++) {
        e = parent.getEdge(i);
        String input;
        // A negative input code marks a backoff edge, so it is shown as <BACKOFF> and not looked
        // up in the network.
        if (e.m_input >= 0) input = net.getInput(e.m_input);
        else input = "<BACKOFF>";
        // Row format is id:input:vertexCount/probability, e.g. "3:aa:2/-1.5".
        String in = e.m_nid + ":" + input + ":" + e.getNumberOfVertices() + "/" + e.m_fedgeProbability;
        phlist.add(in);
      }
      phlist.addActionListener(phlist);
      add("Center", phlist);
    }

    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        // Child windows only hide and dispose their chain. Closing the root window ends the
        // program.
        if (inWindow) {
          setVisible(false);
          chainDispose();
        } else System.exit(0);
      }
    });

  }

  /**
   * The main class
   * @param args the command line arguments specifying the path to the Header File that contains the configuration
   *          parameters
   */
  public static void main(String[] args) {

    String filename;
    if (args.length > 0) filename = args[0];
    else filename = "./config/CFrame.HDR";

    FileNamesAndDirectories.checkExtensionWithCaseIgnoredAndExitOnError(filename, FILE_EXTENSION);
    // read the Header File with all necessary parameters
    FileWithHeaderReader fileWithHeaderReader = new FileWithHeaderReader(filename);

    // check that the Header file was open properly
    if (fileWithHeaderReader.wasFileOpenedSuccessfully() && fileWithHeaderReader.wasEndOfHeaderIdentifierFound()) {
      m_headerProperties = fileWithHeaderReader.getHeaderProperties();
    } else {
      End.exit("Could not read header file " + filename);
    }

    // read the Header File with all necessary parameters
    filename = m_headerProperties.getPropertyAndExitIfKeyNotFound("DisplayTree.NetworkFileName");
    net = new Network(filename, false);
    Print.dialog("There are " + net.m_nvertices + " vertices in Network");
    Print.dialog("There are " + net.m_nedges + " edges in Network");
    if (net.m_shortToInput == null) Print.dialog("There is no short->input!!!");
    if (net.m_shortToOutput == null) Print.dialog("There is no short->output!!!");
    if (net.m_outputToShort == null) Print.dialog("There is no output->short!!!");
    if (net.m_inputToShort == null) Print.dialog("There is no input->short!!!");
    DisplayTree rootDisplay = new DisplayTree(net.m_root, "root");
    // Closing this window exits the application and does not just dispose the chain.
    rootDisplay.inWindow = false; // Application, not Window
    rootDisplay.setSize(nFixedWidth, nFixedHeight);
    rootDisplay.show();

  }

  // End of DisplayTree.main(String[] args)

  private class PhList extends List implements ActionListener {
    Vertex dParentRoot;

    DisplayTree DisT;

    PhList(int n, Vertex parent, DisplayTree window) {
      super(n);
      dParentRoot = parent;
      DisT = window;
      return;
    }

    public void actionPerformed(ActionEvent e) {
      int nIndex = super.getSelectedIndex();
      // New windows open just to the right of this one, stacked downward with a 20 pixel gap per
      // output context.
      Point newPoint = new Point(DisT.getLocation().x + this.getSize().width, DisT.getLocation().y);
      Edge edge = dParentRoot.getEdge(nIndex);
      String in = net.getInput(edge.m_input) + ":" + edge.m_fedgeProbability;
      int len = edge.getNumberOfVertices();
      for (int i = 0; i < len; i++) {
        Edge.OutputContext oc = edge.getOutputContext(i);
        String out = net.getOutput(oc.m_output) + ":" + oc.m_fscore;
        String strAllInfo = in + "/" + out + "(" + (i + 1) + ":" + len + ")";
        DisplayTree dSon = new DisplayTree(oc.m_vertex, strAllInfo);
        dSon.setLocation(newPoint.x, newPoint.y + i * (this.getSize().height + 20));
        DisT.addNextFrame(dSon);
        dSon.setSize(nFixedWidth, nFixedHeight);
        dSon.setVisible(true);
      }
      return;
    }
  }

}
