/*
 * Tests Network structure: phone strings inserted into a prefix tree with counted word exits, a
 * save and load round trip, and merging a recurrent dictionary with a hand-built word grammar.
 * describe numbers vertices in breadth-first discovery order and prints every edge and exit. Two
 * networks therefore give the same text only when their edges line up with the same labels,
 * probabilities and scores. pathProbability multiplies probabilities along a phone path up to the
 * exit of a word.
 */
package edu.ucsd.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import edu.ucsd.asr.HeaderProperties;
import edu.ucsd.tree.tokens.Edge;
import edu.ucsd.tree.tokens.Vertex;
import java.io.File;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NetworkTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static HeaderProperties classes(String input, String output) {
    HeaderProperties hp = new HeaderProperties();
    hp.setProperty("Network.InputClass", input);
    hp.setProperty("Network.OutputClass", output);
    return hp;
  }

  /** Every vertex reachable from the root, breadth first, with its edges and exits. */
  private static String describe(Network net) {
    ArrayList vertices = new ArrayList();
    // Keyed by reference, so each vertex object gets its own number; the value is its position in
    // vertices, which grows while the loop runs and so gives breadth-first order.
    IdentityHashMap index = new IdentityHashMap();
    vertices.add(net.m_root);
    index.put(net.m_root, 0);
    StringBuilder text = new StringBuilder();
    for (int v = 0; v < vertices.size(); v++) {
      Vertex vertex = (Vertex) vertices.get(v);
      text.append("V").append(vertex.getID()).append(':');
      for (int i = 0; i < vertex.getNumberOfEdges(); i++) {
        Edge edge = vertex.getEdge(i);
        text.append(' ').append(net.getInput(edge.m_input)).append('/').append(edge.m_fedgeProbability);
        for (int j = 0; j < edge.getNumberOfVertices(); j++) {
          Edge.OutputContext oc = edge.getOutputContext(j);
          if (!index.containsKey(oc.m_vertex)) {
            index.put(oc.m_vertex, vertices.size());
            vertices.add(oc.m_vertex);
          }
          // Exit targets print as discovery indexes, so the text does not depend on object
          // identity.
          text.append('[').append(net.getOutput(oc.m_output)).append("->").append(index.get(oc.m_vertex))
              .append(':').append(oc.m_fscore).append(']');
        }
      }
      text.append('\n');
    }
    return text.toString();
  }

  @Test
  public void aWordInsertedTwiceSharesItsPrefix() {
    Network net = new NetworkGenerator(classes("TIMIT61", "WORDS"));
    net.insertWord("k ae t", "cat");
    net.insertWord("k ae t s", "cats");
    // A repeat of "cat" adds no vertex; it only raises counts.
    net.insertWord("k ae t", "cat");
    net.insertWord("k aa r", "car");
    net.finalizeDictionary();
    // root, word end, after k, after ae, after t, after aa
    assertEquals(6, net.m_nvertices);
    Vertex afterK = net.m_root.getEdge(0).getOutputContext(0).m_vertex;
    assertEquals(1, net.m_root.getNumberOfEdges());
    assertEquals(2, afterK.getNumberOfEdges());
    // Follows the ae edge out of the vertex after k, then takes the single edge of the next
    // vertex, which reads t.
    Edge t = afterK.getEdge(afterK.containsInput(net.getInput("ae")).nindex).getOutputContext(0).m_vertex.getEdge(0);
    // one exit goes on to "s", one ends "cat"; the second "cat" only counts
    assertEquals(2, t.getNumberOfVertices());
    assertEquals("cat", net.getOutput(t.getOutputContext(0).m_output));
    // "cat" was inserted twice and "cats" once, so the cat exit scores 2 / 3.
    assertEquals(2.0f / 3.0f, t.getOutputContext(0).m_fscore, 1e-6);
    // Three of the four insertions through k go on through ae (cat, cats, cat) and one through aa,
    // so 0.75.
    assertEquals(0.75f, afterK.getEdge(afterK.containsInput(net.getInput("ae")).nindex).m_fedgeProbability, 1e-6);
  }

  @Test
  public void aNetworkSavedAndReadBackIsEqual() throws Exception {
    Network net = new Network(classes("TIMIT39", "WORDS"));
    net.insertWord("k ae t", "cat");
    net.insertWord("k ae t s", "cats");
    net.insertWord(new String[] {"ax", "b", "aw", "t"}, "about");
    net.insertWord("ax", "a");
    net.finalizeDictionary();
    net.updateTableFromIOHashtable(false);
    String file = new File(tmp.getRoot(), "net.PND").getPath();
    net.saveNetwork(file);
    Network read = new Network(file, false);
    // Classes read back are the same instances, not equal copies.
    assertSame(net.m_inputClass, read.m_inputClass);
    assertSame(net.m_outputClass, read.m_outputClass);
    assertEquals(describe(net), describe(read));
    // ax-h is a synonym of ax in the 39-phone table
    assertEquals("ah", read.convertLabel2EquivalentInTOL("ax-h", true));
  }

  @Test
  public void mergeCarriesEachWordProbabilityAlongItsPath() throws Exception {
    Network dictionary = new Network(classes("TIMIT61", "WORDS"));
    dictionary.insertWord("k ae", "a");
    dictionary.insertWord("k iy", "b");
    dictionary.insertWord("b iy", "b");
    dictionary.finalizeDictionary();
    String dictionaryFile = new File(tmp.getRoot(), "d.PND").getPath();
    dictionary.saveNetwork(dictionaryFile);
    RecurrentNetwork recurrent = new RecurrentNetwork(dictionaryFile);
    // After k and the second phone, the exit leads back to the root, since the dictionary is
    // turned into a loop.
    assertSame(recurrent.m_root, recurrent.m_root.getEdge(0).getOutputContext(0).m_vertex.getEdge(0).getOutputContext(0).m_vertex);

    // grammar: from the start, a (0.6) leads to context v, b (0.4) back; v backs off (0.5) or reads b (0.5)
    Network grammar = new Network(classes("WORDS", "WORDS"));
    grammar.insertWord("a", "a");
    grammar.insertWord("b", "b");
    // The vertices are cleared, yet getInput still resolves a and b below.
    grammar.clear();
    Vertex start = grammar.getNewVertex();
    Vertex v = grammar.getNewVertex();
    short a = grammar.getInput("a");
    short b = grammar.getInput("b");
    // Input -1 marks the back-off edge of v, with weight 0.5.
    v.addEdge(grammar.getNewEdge((short) -1, (short) -1, 0.5f, start));
    v.addEdge(grammar.getNewEdge(b, b, 0.5f, start));
    start.addEdge(grammar.getNewEdge(a, a, 0.6f, v));
    start.addEdge(grammar.getNewEdge(b, b, 0.4f, start));
    grammar.m_root = start;
    // start reads a and goes to v; v has no a edge, so it backs off to start and reads a again;
    // then v reads b.
    assertTrue(grammar.accept(new String[] {"a", "a", "b"}));
    // c is not in the vocabulary.
    assertFalse(grammar.accept(new String[] {"c"}));

    Network merged = Network.merge(recurrent, grammar, "MAXIMUM");
    // a leaves start at 0.6; both pronunciations of b carry the 0.4 of start's b edge.
    assertEquals(0.6, pathProbability(merged, merged.m_root, new String[] {"k", "ae"}, "a"), 1e-6);
    assertEquals(0.4, pathProbability(merged, merged.m_root, new String[] {"k", "iy"}, "b"), 1e-6);
    assertEquals(0.4, pathProbability(merged, merged.m_root, new String[] {"b", "iy"}, "b"), 1e-6);
    // After "k ae", the second a must come through the back-off edge, and "b iy" then ends the
    // sentence on b.
    assertTrue(merged.accept(new String[] {"k", "ae", "k", "ae", "b", "iy"}));
    // No word starts with k followed by b.
    assertFalse(merged.accept(new String[] {"k", "b"}));
  }

  /** Product of the probabilities along the phones, ended by the exit with the word. */
  private static double pathProbability(Network net, Vertex vertex, String[] phones, String word) {
    // At each phone it multiplies in the edge probability. Before the last phone it follows the
    // exit with no output, also multiplying in that exit's score when the edge has several exits.
    // On the last phone it returns at the exit that carries the word.
    double p = 1.0;
    for (int i = 0; i < phones.length; i++) {
      Edge edge = vertex.getEdge(vertex.containsInput(net.getInput(phones[i])).nindex);
      p *= edge.m_fedgeProbability;
      for (int j = 0; j < edge.getNumberOfVertices(); j++) {
        Edge.OutputContext oc = edge.getOutputContext(j);
        boolean olast = (i == phones.length - 1);
        if (olast && oc.m_output >= 0 && net.getOutput(oc.m_output).equals(word)) {
          return edge.getNumberOfVertices() > 1 ? p * oc.m_fscore : p;
        }
        if (!olast && oc.m_output < 0) {
          p *= edge.getNumberOfVertices() > 1 ? oc.m_fscore : 1.0;
          vertex = oc.m_vertex;
        }
      }
    }
    // -1 when no exit on the last phone carries the word.
    return -1.0;
  }
}
