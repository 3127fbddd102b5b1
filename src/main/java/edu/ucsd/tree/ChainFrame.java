/*
 * An AWT window that records follow-on windows and closes them all, depth first, before closing
 * itself.
 */
package edu.ucsd.tree;

import java.awt.Frame;
import java.util.Vector;

public class ChainFrame extends Frame {
  Vector nextFrames = new Vector();

  ChainFrame(String s) {
    super(s);
  }
  
  void addNextFrame(ChainFrame next) {
    nextFrames.addElement(next);
  }

  void chainDispose() {
    if (nextFrames != null) {
      for (int i = 0; i < nextFrames.size(); i++) {
        ((ChainFrame)nextFrames.elementAt(i)).chainDispose();
      }
    }
    // Runs only after every chained frame has been disposed.
    dispose();
  }
}
