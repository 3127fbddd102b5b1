/*
 * Reads a header configuration file, loads the network file it names, and shows that network in a
 * Swing window as a tree that is built as the user opens it. Tree levels alternate: expanding a
 * vertex node lists its outgoing edges, and expanding an edge node lists the output-context
 * vertices that edge leads to. Children are created only when a node is about to expand. When a
 * node collapses, its children are replaced by one placeholder, so only the opened part of the
 * network is held as tree nodes. The static network must be loaded in main before the frame is
 * constructed, because the constructor, listener and wrappers all read it.
 */
package edu.ucsd.tree;

import edu.ucsd.asr.End;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.FileWithHeaderReader;
import edu.ucsd.asr.HeaderProperties;
import edu.ucsd.asr.Print;
import edu.ucsd.tree.tokens.Edge;
import edu.ucsd.tree.tokens.Vertex;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.plaf.metal.MetalIconFactory;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class DisplayTree1 extends JFrame {
  private static HeaderProperties m_headerProperties;

  /**
   * The extension used for files that are considered Header files
   */
  public static final String FILE_EXTENSION = "HDR";

  /**
   * Shared by every inner class; it is assigned only in main, so it is null until main has loaded
   * the network file.
   */
  private static Network net;

  /**
   * Constructor : builds a frame with the given title that displays the network as an expandable tree, starting from its
   * root
   */
  public DisplayTree1(String title) {
    super(title);

    // Depends on net having been loaded already; the tree starts from the network root.
    MyTree tree = new MyTree(net.m_root);

    Container treePane = getContentPane();
    treePane.setLayout(new GridLayout(1, 0));
    treePane.add(tree);

  }

  /**
   * The main class
   * @param args the command line arguments specifying the path to the Header File that contains the configuration
   *          parameters
   */
  public static void main(String[] args) {

    String filename;
    // Without an argument the header file falls back to a fixed relative path, which must still
    // pass the HDR extension check below.
    if (args.length > 0) filename = args[0];
    else filename = "./config/CFrame.HDR";

    FileNamesAndDirectories.checkExtensionWithCaseIgnoredAndExitOnError(filename, FILE_EXTENSION);
    // read the Header File with all necessary parameters
    FileWithHeaderReader fileWithHeaderReader = new FileWithHeaderReader(filename);

    // check that the Header file was open properly
    if (fileWithHeaderReader.wasFileOpenedSuccessfully() && fileWithHeaderReader.wasEndOfHeaderIdentifierFound()) {
      m_headerProperties = fileWithHeaderReader.getHeaderProperties();
    }
    else {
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

    // Built only after net is set, since the constructor reads net.m_root.
    JFrame frame = new DisplayTree1("Tree Display");

    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        // Closing this window ends the whole program.
        System.exit(0);
      }
    });

    frame.setSize(new Dimension(600, 900));
    frame.setVisible(true);
  }

  // End of DisplayTree1.main(String[] args)

  private class MyTree extends JPanel {
    private DefaultTreeModel mutableTree;

    private JTree finalTree;

    MyTree(Vertex rootNode) {

      // DefaultMutableTreeNode labels itself with its user object's toString, so the wrapper's
      // text becomes the visible label.
      DefaultMutableTreeNode root = new DefaultMutableTreeNode(new VertexWrapper(rootNode, "root"));

      mutableTree = new DefaultTreeModel(root);

      finalTree = new JTree(mutableTree);
      finalTree.setCellRenderer(new CustomRenderer());

      // placeholder child so that the root can be expanded; real children are created on expansion
      root.insert(new DefaultMutableTreeNode("Bogus"), 0);

      finalTree.collapseRow(0);

      JScrollPane displayPane = new JScrollPane(finalTree);

      setLayout(new GridLayout(1, 0));

      // listener
      finalTree.addTreeWillExpandListener(new myTreeWillExpandListener());

      add(displayPane);
    }

    /**
     * Runs before a node opens, rebuilding that node's children from the network on every
     * expansion.
     */
    private class myTreeWillExpandListener implements TreeWillExpandListener {
      public void treeWillExpand(TreeExpansionEvent expansionEvent) {
        TreePath path = expansionEvent.getPath();
        DefaultMutableTreeNode target = (DefaultMutableTreeNode) path.getLastPathComponent();

        // Drops the placeholder child, or any earlier children, before new children are built from
        // the network.
        target.removeAllChildren();

        // Tells the model about the removal before new children are added.
        mutableTree.reload(target);

        // Edge nodes expand into vertices. Any other expandable node holds a VertexWrapper, since
        // placeholder nodes are leaves and never expand.
        if (target.getUserObject() instanceof EdgeWrapper) {
          Edge edge = ((EdgeWrapper) target.getUserObject()).e;

          String in = net.getInput(edge.m_input) + ":" + edge.m_fedgeProbability;
          int len = edge.getNumberOfVertices();
          for (int i = 0; i < len; i++) {
            Edge.OutputContext oc = edge.getOutputContext(i);
            // Example label: the first of three output contexts ends in "(1:3)", after the edge
            // input, edge probability, output and score.
            String str = in + "/" + net.getOutput(oc.m_output) + ":" + oc.m_fscore + "(" + (i + 1) + ":" + len + ")";
            VertexWrapper v = new VertexWrapper(oc.m_vertex, str);
            DefaultMutableTreeNode child = new DefaultMutableTreeNode(v);
            // A placeholder child makes the new node a non-leaf, so JTree shows an expand handle
            // even before its edges are known.
            child.insert(new DefaultMutableTreeNode("Nothing"), 0);
            mutableTree.insertNodeInto(child, target, i);
          }
        }
        else {
          Vertex ver = ((VertexWrapper) (target.getUserObject())).v;
          int nedges = ver.getNumberOfEdges();

          for (int i = 0; i < nedges; i++) {
            DefaultMutableTreeNode child = new DefaultMutableTreeNode(new EdgeWrapper(ver.getEdge(i)));
            // Edge children are inserted straight into the node, without a model event for each
            // insertion.
            target.insert(child, i);
            child.insert(new DefaultMutableTreeNode("Nothing"), 0);
          }
        }
      }

      /**
       * Collapsing puts back a single placeholder, so the node stays expandable and is rebuilt
       * fresh on the next expansion.
       */
      public void treeWillCollapse(TreeExpansionEvent expansionEvent) {
        TreePath path = expansionEvent.getPath();
        DefaultMutableTreeNode target = (DefaultMutableTreeNode) path.getLastPathComponent();

        target.removeAllChildren();

        target.insert(new DefaultMutableTreeNode("Nothing"), 0);
        mutableTree.reload(target);
      }
    }
  }

  private class VertexWrapper {
    Vertex v;

    String s;

    VertexWrapper(Vertex ver, String str) {
      v = ver;
      s = str;
    }

    public String toString() {
      return "VERTEX: " + s;
    }
  }

  private class EdgeWrapper {
    Edge e;

    EdgeWrapper(Edge edg) {
      e = edg;
    }

    public String toString() {
      String input;
      // A negative input index marks a backoff edge, which is labeled instead of being looked up
      // in the network.
      if (e.m_input >= 0) input = net.getInput(e.m_input);
      else input = "<BACKOFF>";
      return "ID:" + e.m_nid + " | " + "Phone:" + input + " | Vertices:" + e.getNumberOfVertices() + " | Probability:"
          + e.m_fedgeProbability;
    }
  }

  private class CustomRenderer extends DefaultTreeCellRenderer {
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
        int row, boolean hasFocus) {
      super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

      // Edge nodes get a file icon, while vertex nodes keep the renderer's default icons, so the
      // two alternating kinds of node can be told apart.
      if ((((DefaultMutableTreeNode) value).getUserObject()) instanceof EdgeWrapper) setIcon(new MetalIconFactory.FileIcon16());
      return this;
    }
  }
}
