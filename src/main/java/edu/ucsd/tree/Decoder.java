package edu.ucsd.tree;

import edu.ucsd.asr.ContinuousHMM;
import edu.ucsd.asr.End;
import edu.ucsd.asr.Pattern;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.SetOfHMMs;
import edu.ucsd.asr.SuperType;
import edu.ucsd.asr.TableOfLabels;
import edu.ucsd.tree.tokens.Edge;
import edu.ucsd.tree.tokens.Vertex;

/**
 * An interface for sentence decoding and strings manipulation
 * 
 *
 */
public abstract class Decoder {

  /**
   * The table of labels that will be used
   */
  protected TableOfLabels m_tol;

  /**
   * The network that will be used in the search process
   */
  protected Network m_network;

  /**
   * HMMs for all phones that are part of the hypothesized space
   */
  protected ContinuousHMM[] m_phoneModel;

  /**
   * Type of pruning used
   */
  protected PruningType m_pruningType = PruningType.PROBABILITY;

  /**
   * General global threshold for beam search to be used by any pruning method
   */
  protected float m_fgeneralThreshold;

  /**
   * Threshold used for beam search
   */
  protected float m_fthreshold;

  /**
   * Rank histogram. This is an array of integer values that represent the number of words that actually had a
   * particular rank at the end of the word. E.g. if the third value in the array has a value of 13, it means that there
   * were 13 examples in which the best word hypothesis had rank 3. The array is created with 256 elements for the
   * histogram and custom pruning types.
   */
  protected int[] m_nhistogramArray;

  /**
   * General maximum number of hypotheses returned by the beamsearch
   */
  protected int m_nmaxNumBest;

  /**
   * Logarithm of the previous General maximum number of hypotheses returned by the beamsearch
   */
  protected double m_dlogMaxNumBest;

  /**
   * General minimum number of hypotheses returned by a beamsearch algorithm
   */
  protected int m_nminNumBest;

  /**
   * Logarithm of the minimum number of hypotheses
   */
  protected double m_dlogMinNumBest;

  /**
   * The value that, if part of the equation, makes it MinMax
   */
  protected double m_dlogExtraNumber;

  /**
   * The spread factor computed in the MinMax
   */
  protected float m_fspread;

  /**
   * The "positive side" of the spread that is somehow equivalent to 1.5 * m_fspread
   */
  protected float m_fspreadPlus;

  /**
   * The "negative side" of the spread that is somehow equivalent to 0.5 * m_fspread
   */
  protected float m_fspreadMinus;

  /**
   * Computes the total number of tokens when the actual number of best is the maximum allowed
   */
  protected int m_ntotalWhenMax = 0;

  /**
   * Computes the total number of tokens when the actual number of best is the minimum allowed
   */
  protected int m_ntotalWhenMin = 0;

  /**
   * Computes the total number of tokens when the actual number of best is in between maximum and minimum allowed
   */
  protected int m_ntotalWhenNeutral = 0;

  /**
   * The total number of tokens over iterations
   */
  protected int m_ntotalTokens = 0;

  /**
   * The total number of all frames during rank estimation
   */
  protected int m_ntotalFrames = 0;

  /**
   * The total number of all repeated frames in the best phone
   */
  protected int m_ntotalRepeatedFrames = 0;

  /**
   * difference between total tokens when the number of best is maximum, and maximum number of best
   */
  protected int m_nabsMaxDiff = 0;

  /**
   * difference between total tokens when the number of best is maximum, and minimum number of best
   */
  protected int m_nabsMinDiff = 0;

  /**
   * difference between peak tokens during the utterance, and maximum number of best
   */
  protected int m_nabsPeakMaxDiff = 0;

  /**
   * difference between peak tokens during the utterance, and minimum number of best
   */
  protected int m_nabsPeakMinDiff = 0;

  /**
   * is the peak over the maximum?
   */
  protected int m_noverMax = 0;

  /**
   * is the peak over the maximum?
   */
  protected int m_npeakOverMax = 0;

  /**
   * is the peak under the minimum?
   */
  protected int m_nunderMin = 0;

  /**
   * is the peak under the minimum?
   */
  protected int m_npeakUnderMin = 0;

  /**
   * A simple string containing the end line character specific to the operating system
   */
  protected static final String m_endline = System.getProperty("line.separator");

  /**
   * The usual value for probabilities that are actually zero. One can replace a probability zero by a extremely low
   * probability so that an actual probability can be infinitely higher than a zero.
   */
  protected static final float m_flogDomainZero = -10000000000f;

  /**
   * Constant used in hashing.
   */
  protected static final double m_dhashFactor = 4d / 3d;

  /**
   * Number that will be added to the score of each word when returning a list of hypotheses in ascending order
   */
  protected static float m_fwordPenalty = 0.0f;

  /**
   * This constant will be used to scale the probabilities of all the words and has a high impact on the insertion
   * number of words into the hypothesized output space.
   */
  protected static float m_flanguageModelBias = 1f;

  /**
   * Observations matrix
   */
  protected float[][] m_fO;

  /**
   * Length of the observation matrix
   */
  protected int m_nT;

  /**
   * A boolean indicating whether the hypotheses should be saved or not
   */
  protected boolean m_oshouldSaveHypotheses;

  /**
   * The file that will contain selected hypotheses through the run
   */
  protected String m_hypothesesFileName;

  /**
   * Basically this class is used for the phone pass, when phones are involed and not words. This class encapsulates the
   * values needed when dynamic programming is used to find the best phone that will be added to the vertex.
   */
  protected class PhoneValues {

    /**
     * The highest probability obtained by any hypothesized branch during dynamic programming
     */
    float inputProbability = m_flogDomainZero;

    /**
     * The previous temporary object that generated this current contextTemp. This is used in all but the first call
     * inside a for loop during dynamic programming
     */
    Backpointer inputContext;

    /**
     * This is the value that is used to rank the best probable phones at the end of the pass. Usually it is either
     * the log probability or a difference between probabilities based on the highest probability
     */
    float comparativeValue;

    /**
     * This is either the object backpointer or a placeholder storing the created (sometimes to be used for the next
     * phone) output context vertex
     */
    Object history;

    /**
     * Fields keep their initializers: inputProbability starts at m_flogDomainZero, so any branch
     * scoring above that floor is higher; inputContext and history start null and comparativeValue
     * starts at 0.
     */
    public PhoneValues() {
    }
    // end of PhoneValues constructor
  }

  /**
   * This class is a variation of the PhoneValues that was used in the RBT decoding and not in beamsearch
   */
  protected class RBTPhoneValues {

    /**
     * The highest probability obtained by any hypothesized branch during dynamic programming
     */
    float inputProbability = m_flogDomainZero;

    /**
     * The previous temporary object that generated this current contextTemp. This is used in all but the first call
     * inside a for loop during dynamic programming
     */
    Backpointer inputContext;

    /**
     * This is either the object backpointer or a placeholder storing the created (sometimes to be used for the next
     * phone) output context vertex
     */
    Object history;

    /**
     * As in PhoneValues, inputProbability starts at m_flogDomainZero and the two references start
     * null.
     */
    public RBTPhoneValues() {
    }
    // end of RBTPhoneValues constructor
  }

  /**
   * This class is basically the inherited class for creating the constants necessary for dynamic programming for the
   * phone level Compared to the PhoneValues class, it has an added parameter called m_ntimeStamp that indicates the
   * last frame where this data holder was updated successfully. It is necessary for implementing a quick initialization
   * using only the elements became active in a particular frame, thus bypassing the rearrangement in the order of the
   * probabilities.
   */
  protected class PhoneValues2 extends PhoneValues {

    /**
     * The last frame where this token was updated
     */
    int m_ntimeStamp;

    /**
     * m_ntimeStamp starts at 0 and inputProbability keeps the m_flogDomainZero initializer
     * inherited from PhoneValues.
     */
    protected PhoneValues2() {
    }
  }

  /**
   * This class is used during the dynamic programming for the word pass. It encapsulates all information that is
   * specific for the word pass and not in the phone pass and that is implemented in the viterbi algorithm
   */
  protected class WordValues {

    /**
     * Final probability of a hypothesized word token that will end in the vertex
     */
    float probability;

    /**
     * The output (word) of this token
     */
    short output;

    /**
     * Backpointer to the previous vertex that contained all hypothesized word tokens
     */
    Backpointer previous;

    /**
     * The time stamp for this vertex
     */
    int timeStamp;

    /**
     * Constructor for this word token
     * @param nodeProbability
     * @param currentOutput
     * @param previousPointer
     */
    public WordValues(float nodeProbability, short currentOutput, Backpointer previousPointer) {

      // timeStamp is not a parameter, so it stays 0 until it is assigned.
      probability = nodeProbability;
      output = currentOutput;
      previous = previousPointer;
    }

  }

  /**
   * Crystalizes a backpointer to a vertex/frame
   */
  public static class Backpointer {

    Vertex m_context;

    int m_ntime;

    /**
     * Pairs a vertex with the frame index at which it was reached.
     */
    public Backpointer(Vertex context, int time) {

      m_context = context;
      m_ntime = time;
    }
  }

  /**
   * Backpointer for the RBT decoding mode. Necessary to get the initial phone start time and its final position from
   * the output context
   */
  public static class Backpointer2 extends Backpointer {

    // for m_previousPhone read the next comment
    Edge m_previousPhone;

    // for m_npreviousPhoneStartTime read the next comment
    int m_npreviousPhoneStartTime;

    /**
     * contextTime is stored in the inherited m_ntime; previousPhone and previousPhoneStartTime
     * describe the phone edge that led into context.
     */
    public Backpointer2(Vertex context, int contextTime, Edge previousPhone, int previousPhoneStartTime) {

      super(context, contextTime);

      /*
       * Notice the hack: here we store the previousPhone edge we used to end at the present context, and the
       * previousPhoneStartTime belongs to that edge. Therefore, we can retrace the phone time interval and use it to
       * update the other time interval (inside the previous line)
       */
      m_previousPhone = previousPhone;
      m_npreviousPhoneStartTime = previousPhoneStartTime;

    }

  }

  /**
   * A structure containing all the objects needed to display the alignment for a validated sentence.
   */
  public static class AlignedSentence {

    /** the start of each phone in the alignment */
    public int[] m_nphoneStart;

    /** the end of each phone in the alignment */
    public int[] m_nphoneEnd;

    /** the phone as represented within the network space */
    public String[] m_phones;

    /** the start of each word in the alignment */
    public int[] m_nwordStart;

    /** the end of each word in the alignment */
    public int[] m_nwordEnd;

    /** the words as represented within the network space */
    public String[] m_words;
  }

  /**
   * This class is used in the beamsearch procedure to configure the pruning method
   */
  public static class PruningType extends SuperType {

    /** the pruning types that were implemented by far */
    public static final int m_nprobability = 0;

    public static final int m_nERPConservative = 1;

    public static final int m_nERPEfficient = 2;

    public static final int m_nERPMinMax = 3;

    public static final int m_nhistogram = 4;

    public static final int m_ncustom = 5;

    public static final PruningType PROBABILITY = new PruningType("PROBABILITY", m_nprobability);

    public static final PruningType ERP_CONSERVATIVE = new PruningType("ERP_CONSERVATIVE", m_nERPConservative);

    public static final PruningType ERP_EFFICIENT = new PruningType("ERP_EFFICIENT", m_nERPEfficient);

    public static final PruningType ERP_MINMAX = new PruningType("ERP_MINMAX", m_nERPMinMax);

    public static final PruningType HISTOGRAM = new PruningType("HISTOGRAM", m_nhistogram);

    public static final PruningType CUSTOM = new PruningType("CUSTOM", m_ncustom);

    /**
     * Slot i holds the type whose m_ntype is i, so getType(int) and getTypeIndex match the integer
     * codes. Keep that order and the array size in step when adding a type.
     */
    protected static PruningType[] m_types = new PruningType[6];
    static {
      // The constants above are already built here because static initializers run in textual
      // order, so no slot is null.
      m_types[0] = PROBABILITY;
      m_types[1] = ERP_CONSERVATIVE;
      m_types[2] = ERP_EFFICIENT;
      m_types[3] = ERP_MINMAX;
      m_types[4] = HISTOGRAM;
      m_types[5] = CUSTOM;
      // end of static initialization
    }

    /**
     * The integer type for the pruning
     */
    public final int m_ntype;

    /**
     * The protected constructor for the pruning type
     * @param strName
     * @param ntype
     */
    protected PruningType(String strName, int ntype) {

      m_strName = strName;
      m_ntype = ntype;
    }

    /**
     * Returns true if this is an rank estimated beam search technique
     * @return true if this is an rank estimated beam search technique, false if this is the normal beam search
     */
    public boolean isRankEstimated() {

      // Identity comparison works because every type is one of the shared constants above; only
      // PROBABILITY gives false.
      if (this == ERP_CONSERVATIVE || this == ERP_EFFICIENT || this == ERP_MINMAX || this == HISTOGRAM || this == CUSTOM) return true;
      return false;
      // end of isRankEstimated() method
    }

    /**
     * Checks whether a given string representing a pruning type is a valid type or not.
     * @param typeIdentifierString
     * @return true if the string representing a type is a valid type, and false otherwise
     */
    public static boolean isValid(String typeIdentifierString) {

      for (int i = 0; i < m_types.length; i++) {
        // Matching is exact and case sensitive. A null argument throws NullPointerException from
        // equals.
        if (typeIdentifierString.equals(m_types[i].toString())) return true;
      }
      return false;
    }

    /**
     * Gets the index of a valid pruning type
     * @param typeIdentifierString
     * @return -1 if type is incorrect or there is no type, and an index grater than or equal to 0 otherwise.
     */
    protected static int getTypeIndex(String typeIdentifierString) {

      for (int i = 0; i < m_types.length; i++) {
        // Returns the first matching slot, which is also the type's m_ntype.
        if (typeIdentifierString.equals(m_types[i].toString())) return i;
      }
      // if not found
      return -1;
    }

    /**
     * Gets the pruning type if the parameter is a valid type description.
     * @param typeIdentifierString
     * @return null if the type is incorrect or there is no type, and the correct PruningType otherwise
     */
    public final static PruningType getType(String typeIdentifierString) {

      if (isValid(typeIdentifierString)) {
        // isValid has just matched the string, so nindex is never -1 here.
        int nindex = getTypeIndex(typeIdentifierString);
        return m_types[nindex];
      }
      return null;// if not found
    }

    /**
     * Gets the pruning type if the parameter is a valid index.
     * @param nindex
     * @return null if type is incorrect or there is no index, and the correct PruningType otherwise
     */
    public final static PruningType getType(int nindex) {

      // Negative or too-large indices give null instead of an exception.
      if (nindex >= 0 && nindex < m_types.length) return m_types[nindex];
      return null;// if not found
    }

    /**
     * Gets the pruning type if the parameter is a valid type description. This static function exits the system if the
     * type is wrong.
     * @param typeIdentifierString
     * @return null if the type is incorrect or there is no type, and the correct PruningType otherwise
     */
    public final static PruningType getTypeAndExitOnError(String typeIdentifierString) {

      if (isValid(typeIdentifierString)) {
        int nindex = getTypeIndex(typeIdentifierString);
        return m_types[nindex];
      }
      // error situation
      End.throwError(typeIdentifierString + " is not a valid database type.");
      // Reached only if End.throwError returns.
      return null;// if not found
    }

    // end of PruningType class
  }

  /**
   * Scores the data against the model of the given phone using the Viterbi algorithm
   * @param phnName
   * @param data
   * @return Returns the logarithm of the probability.
   */
  public float getProbability(String phnName, Pattern data) {

    // The table entry indexes m_phoneModel directly, so the label table and the model array must
    // list phones in the same order.
    int model = m_tol.getEntry(phnName);
    return m_phoneModel[model].getScoreUsingViterbi(data);
    // end of getProbability

  }

  /**
   * Computes the probability of the input sequence for the model of the given phone.
   * 
   * @param phnName
   *          the phone name
   * @param data
   *          the input array for the phone
   * @return the probability computed for the last frame of the sequence
   */
  public float getProbability(String phnName, float[][] data) {

    int model = m_tol.getEntry(phnName);
    // One slot per frame of data, and the value returned is the one in the last slot. With zero
    // frames temp is empty and reading temp[-1] throws ArrayIndexOutOfBoundsException.
    float[] temp = new float[data.length];

    m_phoneModel[model].calculateSequenceProbability(data, temp, 0);

    return temp[temp.length - 1];
    // end of getProbability

  }

  /**
   * Computes the backpointer for a new node. Not implemented here; extending classes provide it.
   * @param oldBackpointer the old backpointer value
   * @param word the hypothesized word added through the viterbi algorithm
   * @return the new backpointer associated with the new node
   */
  public Object getBackpointer(Object oldBackpointer, short word) {

    // The base class has no implementation; extending classes override this method.
    Print.error("Method getBackpointer(...) not implemented in Decoder class.\nLook for implementations inside extending classes.");
    End.exit(0);

    return null;
    // end of getBackpointer(...)
  }

  /**
   * Returns the acoustic models used by the decoder. Not implemented here; extending classes provide it.
   * @return the set of acoustic models
   */
  public SetOfHMMs getAcousticModels() {

    Print.error("Method getAcousticModels() not implemented in Decoder class.\nLook for implementations inside extending classes.");
    End.exit(0);
    return null;

    // end of getAcousticModels()
  }

  /**
   * Returns the index of the model from physical space corresponding to the parameter. Not implemented here; extending
   * classes provide it.
   * @param label
   * @return
   */
  public int getPhysicalModelIndex(String label) {

    Print.error("Method getPhysicalModelIndex(...) not implemented in Decoder" + "class.\nLook for implementations inside extending classes.");
    End.exit(0);
    return 0;
    // end of getPhysicalModelIndex()
  }

  /**
   * Sets the word penalty that will be added to each word from now on
   * @param logValue the new value that will be the word penalty
   */
  public void setWordPenalty(float logValue) {

    // m_fwordPenalty is static, so this changes the penalty for every Decoder instance and not
    // only this one.
    m_fwordPenalty = logValue;
    // end of setWordPenalty()
  }

  /**
   * Sets the new bias for the n-gram Language Model; the network is rescaled by the ratio between the new and the old
   * bias
   * @param newBias the new value
   */
  public void setLanguageModelBias(float newBias) {

    // The network is rescaled by the ratio rather than by the new bias itself. E.g. going from
    // bias 1 to 2 scales by 2, then from 2 to 3 by 1.5, for a total of 3. A stored bias of 0 makes
    // the next ratio infinite or NaN.
    float correction = newBias / m_network.m_flanguageModelBias;
    // if the correction is equal to one then nothing changes
    if (correction != 1f) {
      // The bias is stored only when the network is rescaled, so the stored value always matches
      // the scaling already applied.
      m_flanguageModelBias = newBias;
      m_network.m_flanguageModelBias = newBias;
      // the correction value will be applied to the network
      m_network.changeLMBias(correction);
    }

    // end of setLanguageModelBias()
  }

  /**
   * Sets the help constants necessary for the Extensible-Rank-Pruning methods {@link PruningType#ERP_CONSERVATIVE} and
   * {@link PruningType#ERP_EFFICIENT}.
   * @param compensation K>1 show the percent of the probability of the best phone that has to remain in front of a
   *          hypothesis
   * @param spread M<1 shows how the spread decreases with the 1/rank
   */
  public void setERPConstants(double compensation, float spread) {

    // Stored as a log. E.g. compensation 2 gives about 0.693 and compensation 1 gives 0.
    m_dlogExtraNumber = Math.log(compensation);
    m_fspread = spread;
    // Derived once here. E.g. spread 0.8 gives m_fspreadPlus 1.2 and m_fspreadMinus 0.4.
    m_fspreadPlus = 1.5f * spread;
    m_fspreadMinus = 0.5f * spread;
    // end of setERPConstants()
  }

  /**
   * Sets the threshold mode together with its parameters
   * @param maxNumberOfHypotheses The general and maximum allowed number of hypotheses
   * @param minNumberOfHypotheses The general and minimum number of allowed hypotheses
   * @param pruningMode The pruning type used for this beam search
   * @param threshold The probability threshold for the beam search
   */
  public void setThresholdMode(int maxNumberOfHypotheses, int minNumberOfHypotheses, PruningType pruningMode, float threshold) {

    // some checkings first
    if (maxNumberOfHypotheses <= 0 || minNumberOfHypotheses > maxNumberOfHypotheses) {
      Print.error("Wrong input to setThresholdMode() :" + "" + maxNumberOfHypotheses + " " + minNumberOfHypotheses + " " + pruningMode.toString());
      End.exit();
    }

    // set the general parameters for this type of thresholding
    m_nmaxNumBest = maxNumberOfHypotheses;
    m_nminNumBest = minNumberOfHypotheses;
    // E.g. 100 hypotheses give about 4.605. The minimum is not checked against zero: 0 gives
    // -Infinity in m_dlogMinNumBest, and a negative value gives NaN.
    m_dlogMaxNumBest = Math.log(m_nmaxNumBest);
    m_dlogMinNumBest = Math.log(m_nminNumBest);
    m_pruningType = pruningMode;

    /*
     * Create the histogram. Notice that the histogram does not know what kind of pruning was chosen, but it only uses
     * the maximum value allowed to create an array
     */
    if (pruningMode == PruningType.HISTOGRAM || pruningMode == PruningType.CUSTOM) {
      // create the maximum possible array
      m_nhistogramArray = new int[256];
    }

    // Both start equal. m_fthreshold is the working threshold and m_fgeneralThreshold keeps the
    // configured value.
    m_fgeneralThreshold = threshold;
    m_fthreshold = m_fgeneralThreshold;

    // initialize the auxiliary parameters for rank estimation
    m_ntotalFrames = 0;
    // The counters are reset so that later statistics cover only this configuration.
    m_ntotalTokens = 0;
    m_ntotalWhenMax = 0;
    m_ntotalWhenMin = 0;
    m_nabsMaxDiff = 0;
    m_nabsMinDiff = 0;
    m_nabsPeakMaxDiff = 0;
    m_nabsPeakMinDiff = 0;
    m_noverMax = 0;
    m_nunderMin = 0;
    m_npeakOverMax = 0;
    m_npeakUnderMin = 0;

    // end of setThresholdMode()
  }

  /**
   * Depending on the state (non rank estimated or principled), displays the statistics on the beam search Note that the
   * output is linked to a particular % of error, which means that the same values for various cases of thresholding and
   * pruning techniques could lead to different values.
   * @return the statistics computed based on the thresholds
   */
  public String getRankEstimationStatistics() {

    // Only rank-estimated modes have these counters to report.
    if (m_pruningType.isRankEstimated()) {

      // declare and initialize parameters for holding the respective values for each technique applied and intrinsically
      // its values
      // are reflecting the percent of error produced during the time
      String result = "";
      // Each ratio is appended only when its divisor is positive, so the number of tab-separated
      // columns can vary and readers cannot rely on fixed positions.
      if (m_ntotalWhenMax > 0) {
        double score = (double) m_nabsMaxDiff / m_ntotalWhenMax;
        result += score + "\t";
      }
      if (m_nmaxNumBest > 0) {
        double score = (double) m_nabsPeakMaxDiff / m_nmaxNumBest;
        result += score + "\t";
      }
      if (m_ntotalFrames > 0 && m_nmaxNumBest > 0) {
        // E.g. m_noverMax 50, with a maximum of 10 and 5 frames, gives 1.0.
        double score = (double) m_noverMax / m_nmaxNumBest / m_ntotalFrames;
        result += score + "\t";
      }
      if (m_nmaxNumBest > 0) {
        double score = (double) m_npeakOverMax / m_nmaxNumBest;
        result += score + "\t";
      }
      if (m_ntotalFrames > 0) {
        double score = (double) m_ntotalTokens / m_ntotalFrames;
        // Only this last column ends the line, so if no frames were counted the result has no
        // trailing newline.
        result += score + "\n";
      }
      return result;
    }
    return "No rank estimation was performed.";
    // end of getRankEstimationStatistics()
  }

  /**
   * Gets the average number of tokens that had to be computed per frame.
   * @return the average number of tokens computed per frame, or a negative number if no frames were counted
   */
  public double getAverageNumberOfTokens() {

    // -1 marks that no frames were counted and avoids a 0/0 division, which in double would give
    // NaN.
    if (m_ntotalFrames == 0) return -1;
    return (double) m_ntotalTokens / m_ntotalFrames;
    // end of getAverageNumberOfTokens()
  }

  /**
   * Tells whether a technique for rank estimation was applied or not
   * @return true if a technique for rank estimation was applied, and false os
   */
  public boolean isRankEstimated() {

    return m_pruningType.isRankEstimated();
    // end of isRankEstimated()
  }

  /**
   * Basic method to decide to which sentence does the parameter sequence belong to
   * @param sequence
   * @return true if the sequence belongs to the logged sentence model
   */
  public boolean acceptSequence(String[] sequence) {

    return m_network.accept(sequence);
  }

  /**
   * Basic method to decode the sentence (can return an aligned sentence, sequence of strings, path being followed,
   * probability..)
   * @param data
   * @param requestedClass
   * @return the most probable sentence for the given input
   */
  public abstract String mostLikelySentence(float[][] data, Object requestedClass);

  // end of generic Decoder class
}
