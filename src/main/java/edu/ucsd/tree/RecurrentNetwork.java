package edu.ucsd.tree;

/**
 * A dictionary network read from a .PND file in which every word end leads back to the root, so
 * that words follow one another.
 */
public class RecurrentNetwork extends Network {

  /**
   * Reads the dictionary and links its word ends to the root.
   * @param pndFile the dictionary file saved by Network.saveNetwork
   */
  public RecurrentNetwork(String pndFile) {
    super(pndFile, false, true);
  }
}
