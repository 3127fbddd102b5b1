package edu.ucsd.tree;

import edu.ucsd.asr.End;
import edu.ucsd.asr.FileWithHeaderReader;
import edu.ucsd.asr.FileWithHeaderWriter;
import edu.ucsd.asr.HeaderProperties;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.SuperType;
import edu.ucsd.asr.TableOfLabels;
import edu.ucsd.tree.tokens.Edge;
import edu.ucsd.tree.tokens.EdgeIndex;
import edu.ucsd.tree.tokens.Vertex;
import edu.ucsd.tree.tokens.VertexG;
import edu.ucsd.util.HeapSort;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

/**
 * A network of vertices and edges. Each edge reads an input symbol and has one or more exits, each
 * with an output symbol (-1 for none), a destination vertex and a score. A pronunciation network
 * (dictionary, .PND) reads phones and outputs words; a grammar network (.WND) reads and outputs
 * words, with backoff edges of input -1.
 * <p>
 * The file holds a header (Network.InputClass, Network.OutputClass and optionally
 * Network.OutputHashtableFileName, ended by END_OF_HEADER), then in binary: the log-domain flag,
 * the input symbols, the output symbols (unless they are in the hashtable file), the number of
 * vertices, each vertex's id and number of edges, and then each vertex's edges (id, input,
 * probability, number of exits, and per exit its output, destination index and score). Vertex 0
 * is the root.
 */
public class Network {

  /**
   * The class of the symbols that a network reads or writes: WORDS, or a TableOfLabels.Type
   * for phones. Each class is one object, so classes are compared with ==.
   */
  public static class SymbolClass extends SuperType {
    /** words of the Word vocabulary or of a dictionary */
    public static final SymbolClass WORDS = new SymbolClass("WORDS");

    protected SymbolClass(String strName) {
      m_strName = strName;
    }

    /**
     * @param strName WORDS or the name of a TableOfLabels.Type
     * @return the class with that name; an unknown name ends with End.throwError
     */
    public static SuperType getSymbolClass(String strName) {
      if (strName.equals(WORDS.toString())) {
        return WORDS;
      }
      return TableOfLabels.Type.getTypeAndExitOnError(strName);
    }
  }

  /** Name shown for a negative input (a backoff edge). */
  protected static final String m_strNoInput = "<BACKOFF>";
  /** Name shown for a negative output (an exit without output). */
  protected static final String m_strNoOutput = "<NONE>";

  /** The start vertex. */
  public Vertex m_root;
  /** Number of vertices created or read. */
  public int m_nvertices;
  /** Number of edges created or read. */
  public int m_nedges;
  /** The header written with the network. */
  public HeaderProperties m_headerProperties;
  /** Class of the input symbols. */
  public SuperType m_inputClass;
  /** Class of the output symbols. */
  public SuperType m_outputClass;
  /** Input symbol name to its short value. */
  public Hashtable m_inputToShort;
  /** Short value of an input symbol to its name. */
  public String[] m_shortToInput;
  /** Output symbol name to its short value. */
  public Hashtable m_outputToShort;
  /** Short value of an output symbol to its name. */
  public String[] m_shortToOutput;
  /** True when the probabilities and scores are natural logarithms. */
  public boolean m_oisProbabilityInLogDomain = false;
  /** The language model bias a decoder has already applied to the probabilities (changeLMBias). */
  public float m_flanguageModelBias = 1f;

  /** Table of the input class when it is a predefined TableOfLabels type, else null. */
  protected TableOfLabels m_inputTable;
  /** Table of the output class when it is a TableOfLabels type, else null. */
  protected TableOfLabels m_outputTable;
  /** True when the vertices are made for the extended-word decoder. */
  protected boolean m_oextendedVertices = false;
  /** The vertex that ends every word of a dictionary (no edges). */
  private Vertex m_wordEnd;

  /**
   * Creates an empty network (only a root vertex) with the classes of the properties.
   * @param hp holds Network.InputClass and Network.OutputClass
   */
  public Network(HeaderProperties hp) {
    m_headerProperties = hp;
    m_inputClass = SymbolClass.getSymbolClass(hp.getPropertyAndExitIfKeyNotFound("Network.InputClass"));
    m_outputClass = SymbolClass.getSymbolClass(hp.getPropertyAndExitIfKeyNotFound("Network.OutputClass"));
    m_inputToShort = new Hashtable();
    m_outputToShort = new Hashtable();
    m_inputTable = createTable(m_inputClass, m_inputToShort);
    m_outputTable = createTable(m_outputClass, m_outputToShort);
    updateTableFromIOHashtable(true);
    updateTableFromIOHashtable(false);
    m_root = getNewVertex();
  }

  /**
   * Reads a network saved by saveNetwork.
   * @param fileName the network file
   * @param oextendedVertices true to make the vertices for the extended-word decoder
   */
  public Network(String fileName, boolean oextendedVertices) {
    this(fileName, oextendedVertices, false);
  }

  /**
   * Reads a network; with orecurrent, every word end leads back to the root.
   */
  protected Network(String fileName, boolean oextendedVertices, boolean orecurrent) {
    m_oextendedVertices = oextendedVertices;
    readNetwork(fileName, orecurrent);
  }

  /**
   * Fills the symbol table of a TableOfLabels class (all labels, synonyms included). WORDS and
   * GENERIC get no table: their symbols are added as they come.
   */
  private static TableOfLabels createTable(SuperType symbolClass, Hashtable toShort) {
    if (symbolClass == SymbolClass.WORDS || symbolClass == TableOfLabels.Type.GENERIC) {
      return null;
    }
    TableOfLabels table = new TableOfLabels((TableOfLabels.Type) symbolClass);
    for (int i = 0; i < table.getNumberOfEntries(); i++) {
      String[] labels = table.getLabels(i);
      for (int j = 0; j < labels.length; j++) {
        toShort.put(labels[j], Short.valueOf((short) i));
      }
    }
    return table;
  }

  /**
   * @return a new vertex with the next id and no edges (a VertexG)
   */
  public Vertex getNewVertex() {
    if (m_oextendedVertices) {
      return Vertex.getExtendedVertex(m_nvertices++);
    }
    return Vertex.getVertex(null, m_nvertices++);
  }

  /**
   * @param input the input symbol
   * @param output the output symbol, or -1 for none
   * @param probability the edge probability
   * @param destination the vertex the edge leads to
   * @return a new edge with one exit and the next id
   */
  public Edge getNewEdge(short input, short output, float probability, Vertex destination) {
    return Edge.getEdge(input, output, probability, destination, m_nedges++);
  }

  /**
   * @param symbol an input symbol
   * @return its short value; an unknown symbol ends the program
   */
  public short getInput(String symbol) {
    Short value = (Short) m_inputToShort.get(symbol);
    if (value == null) {
      Print.error("Input symbol " + symbol + " is not in the network's " + m_inputClass + " table");
      End.exit(1);
    }
    return value.shortValue();
  }

  /**
   * @param value a short value of an input symbol (the table is brought up to date when the value
   * is beyond it)
   * @return the symbol's name (the first label for a TableOfLabels class)
   */
  public String getInput(short value) {
    if (value < 0) {
      return m_strNoInput;
    }
    if (value >= m_shortToInput.length) {
      updateTableFromIOHashtable(true);
    }
    return m_shortToInput[value];
  }

  /**
   * @param value a short value of an output symbol
   * @return the symbol's name
   */
  public String getOutput(short value) {
    if (value < 0) {
      return m_strNoOutput;
    }
    if (value >= m_shortToOutput.length) {
      updateTableFromIOHashtable(false);
    }
    return m_shortToOutput[value];
  }

  /**
   * Short value of an output symbol, added to the table when new (unless the class is a table).
   */
  private short getOrAddSymbol(String symbol, Hashtable toShort, TableOfLabels table) {
    Short value = (Short) toShort.get(symbol);
    if (value == null) {
      if (table != null) {
        Print.error("Symbol " + symbol + " is not in the table of labels " + table.getType());
        End.exit(1);
      }
      value = Short.valueOf((short) toShort.size());
      toShort.put(symbol, value);
    }
    return value.shortValue();
  }

  /**
   * Inserts a pronunciation, symbols separated by spaces.
   * @param sequence the input symbols, e.g. "k ae t"
   * @param word the output symbol, e.g. "cat"
   */
  public void insertWord(String sequence, String word) {
    insertWord(sequence.trim().split("\\s+"), word);
  }

  /**
   * Inserts a pronunciation into the prefix tree that starts at the root: the word shares the
   * edges of the longest prefix already there, and its last edge gets an exit with the word as
   * output. Edge probabilities and exit scores count the pronunciations going through them until
   * finalizeDictionary turns them into probabilities.
   * @param sequence the input symbols
   * @param word the output symbol
   */
  public void insertWord(String[] sequence, String word) {
    short output = getOrAddSymbol(word, m_outputToShort, m_outputTable);
    if (m_wordEnd == null) {
      m_wordEnd = getNewVertex();
    }
    Vertex vertex = m_root;
    for (int i = 0; i < sequence.length; i++) {
      short input = getOrAddSymbol(sequence[i], m_inputToShort, m_inputTable);
      boolean olast = (i == sequence.length - 1);
      short exitOutput = olast ? output : (short) -1;
      EdgeIndex edgeIndex = vertex.containsInput(input);
      if (!edgeIndex.oexists) {
        Vertex destination = olast ? m_wordEnd : getNewVertex();
        Vertex grown = vertex.addEdge(getNewEdge(input, exitOutput, 1.0f, destination));
        if (grown != vertex) {
          Print.error("A dictionary vertex changed while growing");
          End.exit(1);
        }
        vertex = destination;
        continue;
      }
      Edge edge = vertex.getEdge(edgeIndex.nindex);
      int nexit = findExit(edge, exitOutput);
      if (nexit >= 0) {
        Edge.OutputContext oc = edge.getOutputContext(nexit);
        edge.setVertexProbability(nexit, oc.m_fscore + 1.0f);
        edge.m_fedgeProbability += 1.0f;
        vertex = oc.m_vertex;
      } else {
        Vertex destination = olast ? m_wordEnd : getNewVertex();
        ((VertexG) vertex).setEdge(edgeIndex.nindex, edge.addDestination(exitOutput, destination));
        vertex = destination;
      }
    }
  }

  /**
   * @return the index of the edge's exit with that output, or -1
   */
  private static int findExit(Edge edge, short output) {
    for (int i = 0; i < edge.getNumberOfVertices(); i++) {
      if (edge.getOutputContext(i).m_output == output) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Turns the counts of the dictionary into probabilities: an edge's probability becomes its count
   * over the counts of its vertex's edges, and an exit's score its count over its edge's count.
   */
  public void finalizeDictionary() {
    ArrayList vertices = getVertices();
    for (int v = 0; v < vertices.size(); v++) {
      Vertex vertex = (Vertex) vertices.get(v);
      int nedges = vertex.getNumberOfEdges();
      float ftotal = 0.0f;
      for (int i = 0; i < nedges; i++) {
        ftotal += vertex.getEdge(i).m_fedgeProbability;
      }
      for (int i = 0; i < nedges; i++) {
        Edge edge = vertex.getEdge(i);
        int nexits = edge.getNumberOfVertices();
        if (nexits > 1) {
          for (int j = 0; j < nexits; j++) {
            edge.setVertexProbability(j, edge.getOutputContext(j).m_fscore / edge.m_fedgeProbability);
          }
        }
        edge.m_fedgeProbability /= ftotal;
      }
    }
    Print.dialog("Dictionary finalized: " + vertices.size() + " vertices, " + m_nedges + " edges, "
        + m_outputToShort.size() + " words");
  }

  /**
   * Rebuilds the short-to-name array of the input or output symbols from their hashtable.
   * @param oinput true for the input symbols, false for the output symbols
   */
  public void updateTableFromIOHashtable(boolean oinput) {
    Hashtable toShort = oinput ? m_inputToShort : m_outputToShort;
    TableOfLabels table = oinput ? m_inputTable : m_outputTable;
    String[] names;
    if (table != null) {
      names = table.getAllFirstLabels();
    } else {
      int nsize = 0;
      for (Iterator it = toShort.values().iterator(); it.hasNext(); ) {
        nsize = Math.max(nsize, ((Short) it.next()).shortValue() + 1);
      }
      names = new String[nsize];
      for (Iterator it = toShort.keySet().iterator(); it.hasNext(); ) {
        String name = (String) it.next();
        short value = ((Short) toShort.get(name)).shortValue();
        if (value >= 0) {
          names[value] = name;
        }
      }
    }
    if (oinput) {
      m_shortToInput = names;
    } else {
      m_shortToOutput = names;
    }
  }

  /**
   * Inserts into this dictionary the pronunciations of the given words found in another one.
   * @param dictionary the dictionary to take the pronunciations from
   * @param words the words to keep
   */
  public void truncateDictionary(Network dictionary, HashSet words) {
    ArrayList pronunciations = dictionary.getPronunciations();
    int ninserted = 0;
    for (int i = 0; i < pronunciations.size(); i++) {
      Pronunciation p = (Pronunciation) pronunciations.get(i);
      String word = dictionary.getOutput(p.m_output);
      if (words.contains(word)) {
        String[] phones = new String[p.m_inputs.length];
        for (int j = 0; j < phones.length; j++) {
          phones[j] = dictionary.getInput(p.m_inputs[j]);
        }
        insertWord(phones, word);
        ninserted++;
      }
    }
    Print.dialog("Kept " + ninserted + " pronunciations of " + words.size() + " words");
  }

  /**
   * A pronunciation found in a dictionary.
   */
  private static class Pronunciation {
    short[] m_inputs;
    short m_output;
  }

  /**
   * Lists the pronunciations of the dictionary: the paths from the root through exits without
   * output, each ended by an exit with a word.
   */
  private ArrayList getPronunciations() {
    ArrayList result = new ArrayList();
    collectPronunciations(m_root, new short[0], result, new IdentityHashMap());
    return result;
  }

  private void collectPronunciations(Vertex vertex, short[] prefix, ArrayList result, IdentityHashMap visited) {
    if (vertex == null || visited.containsKey(vertex)) {
      return;
    }
    visited.put(vertex, vertex);
    for (int i = 0; i < vertex.getNumberOfEdges(); i++) {
      Edge edge = vertex.getEdge(i);
      short[] path = new short[prefix.length + 1];
      System.arraycopy(prefix, 0, path, 0, prefix.length);
      path[prefix.length] = edge.m_input;
      for (int j = 0; j < edge.getNumberOfVertices(); j++) {
        Edge.OutputContext oc = edge.getOutputContext(j);
        if (oc.m_output < 0) {
          collectPronunciations(oc.m_vertex, path, result, visited);
        } else {
          Pronunciation p = new Pronunciation();
          p.m_inputs = path;
          p.m_output = oc.m_output;
          result.add(p);
        }
      }
    }
  }

  /**
   * @return the vertices reachable from the root, the root first, in breadth-first order
   */
  private ArrayList getVertices() {
    ArrayList result = new ArrayList();
    if (m_root == null) {
      return result;
    }
    IdentityHashMap seen = new IdentityHashMap();
    seen.put(m_root, m_root);
    result.add(m_root);
    for (int v = 0; v < result.size(); v++) {
      Vertex vertex = (Vertex) result.get(v);
      for (int i = 0; i < vertex.getNumberOfEdges(); i++) {
        Edge edge = vertex.getEdge(i);
        for (int j = 0; j < edge.getNumberOfVertices(); j++) {
          Vertex next = edge.getOutputContext(j).m_vertex;
          if (next != null && !seen.containsKey(next)) {
            seen.put(next, next);
            result.add(next);
          }
        }
      }
    }
    return result;
  }

  /**
   * Saves the network with its header (see the class description).
   * @param fileName the network file
   */
  public void saveNetwork(String fileName) {
    updateTableFromIOHashtable(true);
    updateTableFromIOHashtable(false);
    m_headerProperties.setProperty("Network.InputClass", m_inputClass.toString());
    m_headerProperties.setProperty("Network.OutputClass", m_outputClass.toString());
    String hashtableFile = m_headerProperties.getProperty("Network.OutputHashtableFileName");
    ArrayList vertices = getVertices();
    IdentityHashMap index = new IdentityHashMap();
    for (int v = 0; v < vertices.size(); v++) {
      index.put(vertices.get(v), Integer.valueOf(v));
    }
    try {
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)));
      out.writeBytes(FileWithHeaderWriter.formatHeader(m_headerProperties.toString()));
      out.writeBoolean(m_oisProbabilityInLogDomain);
      writeSymbols(out, m_shortToInput);
      if (hashtableFile == null) {
        writeSymbols(out, m_shortToOutput);
      } else {
        PrintWriter pw = new PrintWriter(new FileWriter(getSiblingFile(fileName, hashtableFile)));
        for (int i = 0; i < m_shortToOutput.length; i++) {
          pw.println(i + " " + m_shortToOutput[i]);
        }
        pw.close();
      }
      out.writeInt(vertices.size());
      for (int v = 0; v < vertices.size(); v++) {
        Vertex vertex = (Vertex) vertices.get(v);
        out.writeInt(vertex.getID());
        out.writeInt(vertex.getNumberOfEdges());
      }
      int nedges = 0;
      for (int v = 0; v < vertices.size(); v++) {
        Vertex vertex = (Vertex) vertices.get(v);
        for (int i = 0; i < vertex.getNumberOfEdges(); i++) {
          Edge edge = vertex.getEdge(i);
          out.writeInt(edge.m_nid);
          out.writeShort(edge.m_input);
          out.writeFloat(edge.m_fedgeProbability);
          int nexits = edge.getNumberOfVertices();
          out.writeInt(nexits);
          for (int j = 0; j < nexits; j++) {
            Edge.OutputContext oc = edge.getOutputContext(j);
            out.writeShort(oc.m_output);
            out.writeInt(oc.m_vertex == null ? -1 : ((Integer) index.get(oc.m_vertex)).intValue());
            out.writeFloat(oc.m_fscore);
          }
          nedges++;
        }
      }
      out.close();
      Print.dialog("Saved network " + fileName + ": " + vertices.size() + " vertices, " + nedges + " edges");
    } catch (IOException e) {
      Print.error("Could not save network " + fileName + ": " + e.getMessage());
      End.exit(1);
    }
  }

  /**
   * @return the file of that name in the directory of the other file (or the name itself when it
   * holds a directory)
   */
  private static String getSiblingFile(String fileName, String sibling) {
    if (sibling.indexOf('/') >= 0 || sibling.indexOf('\\') >= 0) {
      return sibling;
    }
    File parent = new File(fileName).getParentFile();
    return parent == null ? sibling : new File(parent, sibling).getPath();
  }

  private static void writeSymbols(DataOutputStream out, String[] symbols) throws IOException {
    out.writeInt(symbols.length);
    for (int i = 0; i < symbols.length; i++) {
      out.writeUTF(symbols[i] == null ? "" : symbols[i]);
    }
  }

  private static String[] readSymbols(DataInputStream in) throws IOException {
    String[] symbols = new String[in.readInt()];
    for (int i = 0; i < symbols.length; i++) {
      symbols[i] = in.readUTF();
    }
    return symbols;
  }

  private static Hashtable toHashtable(String[] symbols) {
    Hashtable result = new Hashtable();
    for (int i = 0; i < symbols.length; i++) {
      result.put(symbols[i], Short.valueOf((short) i));
    }
    return result;
  }

  /**
   * Reads the file that saveNetwork writes.
   */
  private void readNetwork(String fileName, boolean orecurrent) {
    FileWithHeaderReader reader = new FileWithHeaderReader(fileName);
    if (!reader.wasFileOpenedSuccessfully() || !reader.wasEndOfHeaderIdentifierFound()) {
      Print.error("Could not read the network file " + fileName);
      End.exit(1);
    }
    m_headerProperties = reader.getHeaderProperties();
    m_inputClass = SymbolClass.getSymbolClass(m_headerProperties.getPropertyAndExitIfKeyNotFound("Network.InputClass"));
    m_outputClass = SymbolClass.getSymbolClass(m_headerProperties.getPropertyAndExitIfKeyNotFound("Network.OutputClass"));
    m_inputToShort = new Hashtable();
    m_outputToShort = new Hashtable();
    m_inputTable = createTable(m_inputClass, m_inputToShort);
    m_outputTable = createTable(m_outputClass, m_outputToShort);
    DataInputStream in = reader.getDataWithoutHeader();
    try {
      m_oisProbabilityInLogDomain = in.readBoolean();
      m_shortToInput = readSymbols(in);
      if (m_inputTable == null) {
        m_inputToShort = toHashtable(m_shortToInput);
      }
      String hashtableFile = m_headerProperties.getProperty("Network.OutputHashtableFileName");
      if (hashtableFile == null) {
        m_shortToOutput = readSymbols(in);
      } else {
        m_shortToOutput = readHashtableFile(getSiblingFile(fileName, hashtableFile));
      }
      if (m_outputTable == null) {
        m_outputToShort = toHashtable(m_shortToOutput);
      }
      int nvertices = in.readInt();
      Vertex[] vertices = new Vertex[nvertices];
      int[] nedges = new int[nvertices];
      m_nvertices = 0;
      for (int v = 0; v < nvertices; v++) {
        int id = in.readInt();
        nedges[v] = in.readInt();
        vertices[v] = m_oextendedVertices ? Vertex.getExtendedVertex(id) : Vertex.getVertex(null, id);
        m_nvertices++;
      }
      m_root = vertices[0];
      m_nedges = 0;
      for (int v = 0; v < nvertices; v++) {
        if (nedges[v] == 0) {
          continue;
        }
        Edge[] edges = new Edge[nedges[v]];
        for (int i = 0; i < edges.length; i++) {
          int id = in.readInt();
          short input = in.readShort();
          float probability = in.readFloat();
          int nexits = in.readInt();
          short[] outputs = new short[nexits];
          Vertex[] destinations = new Vertex[nexits];
          float[] scores = new float[nexits];
          for (int j = 0; j < nexits; j++) {
            outputs[j] = in.readShort();
            int ndestination = in.readInt();
            destinations[j] = (ndestination < 0) ? null : vertices[ndestination];
            if (orecurrent && ndestination >= 0 && nedges[ndestination] == 0) {
              destinations[j] = m_root;
            }
            scores[j] = in.readFloat();
          }
          if (nexits == 1) {
            edges[i] = Edge.getEdge(input, outputs[0], probability, destinations[0], id);
          } else {
            edges[i] = Edge.getEdge(input, outputs, probability, scores, destinations, id);
          }
          m_nedges++;
        }
        ((VertexG) vertices[v]).setEdges(edges);
      }
      reader.closeFile();
    } catch (IOException e) {
      Print.error("Could not read the network file " + fileName + ": " + e.getMessage());
      End.exit(1);
    }
  }

  private static String[] readHashtableFile(String fileName) throws IOException {
    TreeMap entries = new TreeMap();
    BufferedReader reader = new BufferedReader(new FileReader(fileName));
    String line;
    while ((line = reader.readLine()) != null) {
      line = line.trim();
      if (line.length() == 0) {
        continue;
      }
      int nspace = line.indexOf(' ');
      entries.put(Integer.valueOf(line.substring(0, nspace)), line.substring(nspace + 1));
    }
    reader.close();
    String[] symbols = new String[entries.size()];
    for (Iterator it = entries.keySet().iterator(); it.hasNext(); ) {
      Integer key = (Integer) it.next();
      symbols[key.intValue()] = (String) entries.get(key);
    }
    return symbols;
  }

  /**
   * Turns every edge probability and exit score into its natural logarithm.
   */
  public void changeToLogDomain() {
    if (m_oisProbabilityInLogDomain) {
      Print.warning("The network is already in the log domain");
      return;
    }
    ArrayList vertices = getVertices();
    for (int v = 0; v < vertices.size(); v++) {
      Vertex vertex = (Vertex) vertices.get(v);
      for (int i = 0; i < vertex.getNumberOfEdges(); i++) {
        Edge edge = vertex.getEdge(i);
        edge.m_fedgeProbability = (float) Math.log(edge.m_fedgeProbability);
        int nexits = edge.getNumberOfVertices();
        if (nexits > 1) {
          for (int j = 0; j < nexits; j++) {
            edge.setVertexProbability(j, (float) Math.log(edge.getOutputContext(j).m_fscore));
          }
        }
      }
    }
    m_oisProbabilityInLogDomain = true;
  }

  /**
   * Scales the language model: each probability p becomes p^bias (bias times the log).
   * @param fbias the scaling exponent
   */
  public void changeLMBias(float fbias) {
    ArrayList vertices = getVertices();
    for (int v = 0; v < vertices.size(); v++) {
      Vertex vertex = (Vertex) vertices.get(v);
      for (int i = 0; i < vertex.getNumberOfEdges(); i++) {
        vertex.getEdge(i).scaleProbabilities(fbias, m_oisProbabilityInLogDomain);
      }
    }
  }

  /**
   * Tells whether a path from the root reads the whole sequence of input symbols. Edges with a
   * negative input (backoff) are taken without reading.
   * @param sequence the input symbols
   * @return true if some path reads them all
   */
  public boolean accept(String[] sequence) {
    IdentityHashMap current = new IdentityHashMap();
    current.put(m_root, m_root);
    for (int n = 0; n < sequence.length; n++) {
      Short value = (Short) m_inputToShort.get(sequence[n]);
      if (value == null) {
        return false;
      }
      LinkedList open = new LinkedList(current.keySet());
      IdentityHashMap closure = new IdentityHashMap(current);
      IdentityHashMap next = new IdentityHashMap();
      while (!open.isEmpty()) {
        Vertex vertex = (Vertex) open.removeFirst();
        for (int i = 0; i < vertex.getNumberOfEdges(); i++) {
          Edge edge = vertex.getEdge(i);
          if (edge.m_input < 0 || edge.m_input == value.shortValue()) {
            for (int j = 0; j < edge.getNumberOfVertices(); j++) {
              Vertex destination = edge.getOutputContext(j).m_vertex;
              if (destination == null) {
                continue;
              }
              if (edge.m_input < 0) {
                if (!closure.containsKey(destination)) {
                  closure.put(destination, destination);
                  open.add(destination);
                }
              } else {
                next.put(destination, destination);
              }
            }
          }
        }
      }
      if (next.isEmpty()) {
        return false;
      }
      current = next;
    }
    return true;
  }

  /**
   * @param oinput true for the input symbols, false for the output symbols
   * @return the table of labels of those symbols
   */
  public TableOfLabels getTableOfLabels(boolean oinput) {
    TableOfLabels table = oinput ? m_inputTable : m_outputTable;
    if (table != null) {
      return table;
    }
    updateTableFromIOHashtable(oinput);
    return new TableOfLabels(oinput ? m_shortToInput : m_shortToOutput);
  }

  /**
   * @param label a label or one of its synonyms
   * @param oinput true for the input symbols, false for the output symbols
   * @return the name under which the network knows the label (its entry's first label)
   */
  public String convertLabel2EquivalentInTOL(String label, boolean oinput) {
    String result = getTableOfLabels(oinput).getFirstLabel(label);
    if (result == null) {
      Print.error("Label " + label + " is not in the network's table " + (oinput ? m_inputClass : m_outputClass));
      End.exit(1);
    }
    return result;
  }

  /**
   * Removes every vertex and edge; the symbol tables stay.
   */
  public void clear() {
    m_root = null;
    m_wordEnd = null;
    m_nvertices = 0;
    m_nedges = 0;
  }

  /**
   * Makes the input and output symbols the words of the Word vocabulary: a word's short value is
   * its ID minus one, so that &lt;BACKOFF&gt; (ID 0) is -1.
   */
  public void createInputOutputFromWordClass() {
    m_inputClass = SymbolClass.WORDS;
    m_outputClass = SymbolClass.WORDS;
    m_headerProperties.setProperty("Network.InputClass", m_inputClass.toString());
    m_headerProperties.setProperty("Network.OutputClass", m_outputClass.toString());
    m_inputTable = null;
    m_outputTable = null;
    m_inputToShort = new Hashtable();
    for (int i = 0; i < Word.getNumberOfWords(); i++) {
      m_inputToShort.put(Word.getWord(i).getName(), Short.valueOf((short) (i - 1)));
    }
    m_outputToShort = m_inputToShort;
    updateTableFromIOHashtable(true);
    m_shortToOutput = m_shortToInput;
  }

  /**
   * A vertex of the prefix tree that merge builds for one grammar context.
   */
  private static class TreeNode {
    /** input value to child */
    TreeMap m_children = new TreeMap();
    /** word ends at this node: output values, grammar destinations and probabilities */
    ArrayList m_outputs = new ArrayList();
    ArrayList m_destinations = new ArrayList();
    ArrayList m_probabilities = new ArrayList();
    /** largest probability of a word ending at or below this node */
    double m_dlookAhead = 0.0;
  }

  /**
   * Merges a dictionary with a grammar network: each grammar vertex gets a prefix tree of the
   * pronunciations of the words that leave it, and each word end leads to the grammar vertex that
   * the word leads to. Backoff edges are kept as edges of input -1. The probabilities are linear.
   * With the look-ahead MAXIMUM, each phone edge carries the ratio between the largest word
   * probability below it and the one below its parent, and the word end the rest, so that the
   * product along a path is the word's probability; with NONE, the word probability is on the
   * word end alone.
   * @param dictionary the pronunciations (phones to words)
   * @param grammar the grammar network (words to words)
   * @param lookAhead MAXIMUM or NONE
   * @return the merged network (phones to words)
   */
  public static Network merge(RecurrentNetwork dictionary, Network grammar, String lookAhead) {
    boolean omaximum;
    if (lookAhead.equalsIgnoreCase("MAXIMUM")) {
      omaximum = true;
    } else if (lookAhead.equalsIgnoreCase("NONE")) {
      omaximum = false;
    } else {
      End.throwError("Unknown language model look-ahead: " + lookAhead);
      return null;
    }
    HeaderProperties hp = new HeaderProperties();
    hp.setProperty("Network.InputClass", dictionary.m_inputClass.toString());
    hp.setProperty("Network.OutputClass", grammar.m_outputClass.toString());
    Network merged = new Network(hp);
    merged.m_inputToShort = dictionary.m_inputToShort;
    merged.m_shortToInput = dictionary.m_shortToInput;
    merged.m_inputTable = dictionary.m_inputTable;
    merged.m_outputToShort = grammar.m_outputToShort;
    merged.m_shortToOutput = grammar.m_shortToOutput;
    merged.m_outputTable = grammar.m_outputTable;

    HashMap pronunciations = new HashMap();
    ArrayList list = ((Network) dictionary).getPronunciations();
    for (int i = 0; i < list.size(); i++) {
      Pronunciation p = (Pronunciation) list.get(i);
      String word = dictionary.getOutput(p.m_output);
      ArrayList prons = (ArrayList) pronunciations.get(word);
      if (prons == null) {
        prons = new ArrayList();
        pronunciations.put(word, prons);
      }
      prons.add(p.m_inputs);
    }

    ArrayList gvertices = grammar.getVertices();
    IdentityHashMap mapped = new IdentityHashMap();
    mapped.put(grammar.m_root, merged.m_root);
    for (int v = 1; v < gvertices.size(); v++) {
      mapped.put(gvertices.get(v), merged.getNewVertex());
    }
    HashSet missing = new HashSet();
    for (int v = 0; v < gvertices.size(); v++) {
      Vertex gvertex = (Vertex) gvertices.get(v);
      ArrayList edges = new ArrayList();
      TreeNode tree = new TreeNode();
      for (int i = 0; i < gvertex.getNumberOfEdges(); i++) {
        Edge gedge = gvertex.getEdge(i);
        int nexits = gedge.getNumberOfVertices();
        for (int j = 0; j < nexits; j++) {
          Edge.OutputContext oc = gedge.getOutputContext(j);
          double dprobability = grammar.toLinear(gedge.m_fedgeProbability);
          if (nexits > 1) {
            dprobability *= grammar.toLinear(oc.m_fscore);
          }
          Vertex destination = (Vertex) mapped.get(oc.m_vertex);
          if (gedge.m_input < 0 || oc.m_output < 0) {
            edges.add(merged.getNewEdge((short) -1, (short) -1, (float) dprobability, destination));
            continue;
          }
          String word = grammar.getOutput(oc.m_output);
          ArrayList prons = (ArrayList) pronunciations.get(word);
          if (prons == null) {
            missing.add(word);
            continue;
          }
          for (int k = 0; k < prons.size(); k++) {
            short[] inputs = (short[]) prons.get(k);
            TreeNode node = tree;
            for (int n = 0; n < inputs.length; n++) {
              Short key = Short.valueOf(inputs[n]);
              TreeNode child = (TreeNode) node.m_children.get(key);
              if (child == null) {
                child = new TreeNode();
                node.m_children.put(key, child);
              }
              node = child;
            }
            node.m_outputs.add(Short.valueOf(oc.m_output));
            node.m_destinations.add(destination);
            node.m_probabilities.add(Double.valueOf(dprobability));
          }
        }
      }
      computeLookAhead(tree);
      buildTree(merged, tree, (Vertex) mapped.get(gvertex), edges, 1.0, omaximum);
    }
    if (!missing.isEmpty()) {
      Print.warning("Words of the grammar without pronunciation, left out: " + missing);
    }
    return merged;
  }

  private static void computeLookAhead(TreeNode node) {
    double dmax = 0.0;
    for (int i = 0; i < node.m_probabilities.size(); i++) {
      dmax = Math.max(dmax, ((Double) node.m_probabilities.get(i)).doubleValue());
    }
    for (Iterator it = node.m_children.values().iterator(); it.hasNext(); ) {
      TreeNode child = (TreeNode) it.next();
      computeLookAhead(child);
      dmax = Math.max(dmax, child.m_dlookAhead);
    }
    node.m_dlookAhead = dmax;
  }

  /**
   * Creates the edges of a tree node on its merged vertex, then those of its children.
   * @param edges edges already due on the vertex (backoff edges)
   * @param dparent the look-ahead of the node (1 without look-ahead)
   */
  private static void buildTree(Network merged, TreeNode node, Vertex vertex, ArrayList edges, double dparent, boolean omaximum) {
    for (Iterator it = node.m_children.keySet().iterator(); it.hasNext(); ) {
      Short input = (Short) it.next();
      TreeNode child = (TreeNode) node.m_children.get(input);
      double dlook = omaximum ? child.m_dlookAhead : 1.0;
      int nwords = child.m_outputs.size();
      int nexits = nwords + (child.m_children.isEmpty() ? 0 : 1);
      short[] outputs = new short[nexits];
      Vertex[] destinations = new Vertex[nexits];
      float[] scores = new float[nexits];
      int n = 0;
      if (!child.m_children.isEmpty()) {
        outputs[0] = -1;
        destinations[0] = merged.getNewVertex();
        scores[0] = 1.0f;
        buildTree(merged, child, destinations[0], new ArrayList(), dlook, omaximum);
        n = 1;
      }
      for (int i = 0; i < nwords; i++, n++) {
        outputs[n] = ((Short) child.m_outputs.get(i)).shortValue();
        destinations[n] = (Vertex) child.m_destinations.get(i);
        scores[n] = (float) (((Double) child.m_probabilities.get(i)).doubleValue() / dlook);
      }
      float fprobability = (float) (dlook / dparent);
      if (nexits == 1) {
        edges.add(merged.getNewEdge(input.shortValue(), outputs[0], fprobability * scores[0], destinations[0]));
      } else {
        edges.add(Edge.getEdge(input.shortValue(), outputs, fprobability, scores, destinations, merged.m_nedges++));
      }
    }
    if (!edges.isEmpty()) {
      Edge[] array = (Edge[]) edges.toArray(new Edge[edges.size()]);
      HeapSort.sort(array);
      ((VertexG) vertex).setEdges(array);
    }
  }

  /**
   * @return the probability in the linear domain
   */
  private double toLinear(float fvalue) {
    return m_oisProbabilityInLogDomain ? Math.exp(fvalue) : fvalue;
  }
}
