package edu.ucsd.tree;

import edu.ucsd.asr.End;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.LogDomainCalculator;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.SuperType;
import edu.ucsd.tree.tokens.Edge;
import edu.ucsd.tree.tokens.Vertex;
import edu.ucsd.tree.tokens.VertexG;
import edu.ucsd.util.HeapSort;
import edu.ucsd.util.ObjectScale;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.StringTokenizer;

/**
* GramModel is the main class that can be used to calculate n-gram models.
* Smoothing may differ in derivative classes.
*/
public class GramModel {

	/**
	 * Log-domain threshold in connect(): backoff weights at or below it count as zero probability
	 * and get no backoff edge.
	 */
	protected static float m_fabsoluteZeroLog = -1E10F;
	protected static double m_dminimumLogArgument = 2.45e-308;

	/**
	 * This is ln 10. ARPA values are log10, so ln p = m_flogTen * log10 p, and -5.326203 becomes
	 * about -12.264.
	 */
	private static float m_flogTen = (float)Math.log(10.0);
	protected static final double m_dhashFactor = 4.0 / 3.0;

	/** n-gram statistics counts tree */
	protected Hashtable m_statistics;
	/** n-gram probability tree */
	protected Hashtable m_probabilities;
	protected ArrayList m_heldOutData;
	protected int m_nwordsInHeldOut;
	int m_nmodelDepth;
	protected BackoffType m_backoffType;
	protected Vertex m_unigramContext;
	protected boolean m_oisHeldOutPartOfTraining = false;
	/**
	* Decides if the histories can fluctuate from one model to another.
	*/
	protected final boolean m_oshouldContextsFluctuate = false;

	/**
	* This returns some parameters of the model that cannot be stated at the begining of the experiment.
	*/
	public String getFinalParameters() {
		return "Wrong place to look for parameters. Refer to class extensions.\n";
	}

	/**
	* Creates an empty model of the given depth and backoff type.
	*/
	public GramModel(int modelDepth, BackoffType backoffType) {
		m_nmodelDepth = modelDepth;
		m_backoffType = backoffType;
		m_statistics = new Hashtable();
		m_heldOutData = new ArrayList();
	}
	/**
	* Loading a GramModel.
	* The file holds either counts or probabilities; the vocabulary is loaded from the
	* file with the same name and the WRD extension.
	*/
	public GramModel(String filename) {

		long initmem = ObjectScale.getUsedMemory();

		String vocabfile = FileNamesAndDirectories.substituteExtension(filename, "WRD");		// vocabulary filename
		// The vocabulary is loaded first because the tree maps saved ids to Word objects.
		Word.loadVocabulary(vocabfile);

		m_heldOutData = new ArrayList();

		File file = new File(filename);

		try {
			DataInputStream din = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));

			// This order must match saveGramStatistics() and saveGramProbabilities(): depth,
			// backoff type index, counts flag, then the log flag for probabilities.
			m_nmodelDepth = din.readInt();
			// This is an index into BackoffType.m_types, so reordering that array changes how
			// saved files are read.
			m_backoffType = BackoffType.m_types[din.readInt()];
			boolean ojustCounts = din.readBoolean();		// if we are in the counts data type
			int size;
			if(ojustCounts) {
				Print.dialog("Loading counts from file: " + filename);
				size = din.readInt();
				// size*4/3+1 keeps the table under Hashtable's default load factor of 0.75, so it
				// does not rehash while loading; 300 entries give 401.
				m_statistics = new Hashtable((int)(m_dhashFactor * size) + 1);
				loadCounts(m_statistics, din, size);
			}
			else {
				Print.dialog("Loading probabilities from file: " + filename);

				// The flag is static, so the value read here applies to every model in the
				// process.
				ProbabilityNode.m_oisLogProbability = din.readBoolean();
				size = din.readInt();
				m_probabilities = new Hashtable((int)(m_dhashFactor * size) + 1);
				loadProbabilities(m_probabilities, din, size);

				checkLanguageModel();
			}

			din.close();
		}
		catch(IOException e) {
			e.printStackTrace();
			Print.error("Cannot load model from file: " + filename);
			End.exit();
		}

		long memory = ObjectScale.getUsedMemory() - initmem;
		Print.dialog("Used memory is: " + memory);
	}
	public int getModelDepth() {
		return m_nmodelDepth;
	}
	public int getVocabularySize() {
		return m_statistics.size();	// right only for the first level - this is actually vocabulary size
	}
	/**
	 * Each entry is stored pre-order as word id, count, number of continuations, then the
	 * continuations. This mirrors saveCounts().
	 */
	private void loadCounts(Hashtable context, DataInputStream din, int size) throws IOException {
		for(int i=0; i<size; i++) {
			int wordID = din.readInt();
			Word word = Word.getWord(wordID);
			StatisticsNode sn = new StatisticsNode();
			// The type must be known before any count is read, since it decides the width of each
			// count.
			if(m_backoffType.equals(BackoffType.NONLINEAR)) {
				sn.m_fcount = din.readFloat();	// nonlinear backoff counts are not integers
			}
			else {
				sn.m_fcount = (float)din.readInt();
			}
			context.put(word, sn);
			// A 0 leaves m_nextGram null, matching saveCounts() writing 0 for a null table.
			int nextSize = din.readInt();
			if(nextSize > 0) {
				sn.m_nextGram = new Hashtable((int)(m_dhashFactor * nextSize) + 1);
				loadCounts(sn.m_nextGram, din, nextSize);
			}
		}
	}
	/**
	 * Same layout as loadCounts(), with probability and backoff weight floats in place of the
	 * count.
	 */
	private void loadProbabilities(Hashtable context, DataInputStream din, int size) throws IOException {
		for(int i=0; i<size; i++) {
			int wordID = din.readInt();
			Word word = Word.getWord(wordID);
			ProbabilityNode pn = new ProbabilityNode();
			pn.m_fprobability = din.readFloat();
			pn.m_fnextBackoffProbability = din.readFloat();
			context.put(word, pn);
			int nextSize = din.readInt();
			if(nextSize > 0) {
				pn.m_nextGram = new Hashtable((int)(m_dhashFactor * nextSize) + 1);
				loadProbabilities(pn.m_nextGram, din, nextSize);
			}
		}
	}
	public BackoffType getBackoffType() {
		return m_backoffType;
	}
	/**
	* Adds a sentence, wrapped in end-of-sentence markers, to the held-out set.
	*/
	public void addTextToHeldOutSet(String[] sentence) {
		// ["a", "b"] becomes [eos, a, b, eos], and an empty sentence becomes [eos, eos].
		int len = sentence.length;
		Word[] words = new Word[len + 2];		// begin and end of sentence has to be added.
		words[0] = Word.endOfSentence;
		for(int i=0; i<len; i++)
			words[i+1] = Word.getWord(sentence[i]);
		words[len+1] = Word.endOfSentence;
		m_heldOutData.add(words);
	}
	/**
	* Adds the held-out data to the training counts.
	*/
	public void foldBackForLeaveOneOutReestimation() {
		// Sentences are counted with the current backoff type, so calling this twice counts them
		// twice.
		m_oisHeldOutPartOfTraining = true;
		for(int i=0; i<m_heldOutData.size(); i++) {
			Word[] words = (Word[])m_heldOutData.get(i);
			addWords(words);
		}
	}
	public boolean isLeaveOneOutUsed() {
		return m_oisHeldOutPartOfTraining;
	}
	/**
	* Here we save the arraylist of arrays of words structure into a byte file.
	*/
	public void saveHeldOutData(String filename) {
		File file = new File(filename);
		DataOutputStream dout = null;
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			dout = new DataOutputStream(new BufferedOutputStream(fileOutputStream));

			dout.writeInt(m_heldOutData.size());
			for(int i=0; i<m_heldOutData.size(); i++) {
				Word[] w = (Word[])m_heldOutData.get(i);
				// The two markers are not written; loadHeldOutData() adds them back.
				int k = w.length - 2;
				dout.writeInt(k);
				for(int j=1; j<=k; j++)
					dout.writeInt(w[j].getID());
			}
			dout.close();
		}
		catch(IOException e) {
			e.printStackTrace();
			closeQuietly(dout);
			Print.error("Cannot write held-out data to file: " + filename);
			End.exit();
		}
	}
	public void loadHeldOutData(String filename) {

		File file = new File(filename);
		m_heldOutData = new ArrayList();
		m_nwordsInHeldOut = 0;

		DataInputStream din = null;
		try {
			din = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));

			int hosize = din.readInt();		// holdout size
			for(int i=0; i<hosize; i++) {
				int wsize = din.readInt() + 2;	// + 2 for eos added to the beginning and end of sentence
				m_nwordsInHeldOut += wsize - 1;	// -1 because the leading eos is not counted
				Word[] w = new Word[wsize];
				w[0] = Word.endOfSentence;
				w[wsize - 1] = Word.endOfSentence;
				for(int j=1; j<(wsize-1); j++)
					w[j] = Word.getWord(din.readInt());
				m_heldOutData.add(w);
			}
			din.close();
		}
		catch(IOException e) {
			e.printStackTrace();
			closeQuietly(din);
			Print.error("Cannot read held-out data from file: " + filename);
			End.exit();
		}
		Print.dialog("Sentences in held-out portion: " + m_heldOutData.size());
		Print.dialog("Words in held-out portion: " + m_nwordsInHeldOut);
	}
	/**
	* Loads a model in the ARPA format.
	* In simple words:
	<BR/>
	<CODE>
	\data\<BR/>
		ngram 1=5242187 <BR/>
		ngram 2=1377616 <BR/>
		ngram 3=271121 <BR/>
	<BR/>
		\1-grams:<BR/>
		-5.326203 and -0.4836292<BR/>
		-4.132552	bile<BR/>
	<BR/>
	\end\<BR/>
	</CODE>
	*/
	public void loadARPAFormat(String filename) {

		// The static flag shared by every model is set before parsing, since values are stored in
		// the log domain.
		ProbabilityNode.m_oisLogProbability = true;

		File file = new File(filename);
		if(file.exists() == false || file.canRead() == false) {
			Print.error("Illegal filename: " + filename);
			End.exit();
		}
		BufferedReader bre = null;
		try {
			bre = new BufferedReader(new FileReader(file));

			String line;
			// Everything before the "\data\" line is skipped, so that line must be present.
			do {
				line = bre.readLine();
			} while(line.equals("\\data\\") == false);

			// Counts are indexed by the level itself, so at most 9 levels can be declared.
			int[] counts = new int[10];
			for(int i=0; i<counts.length; i++)
				counts[i] = 0;

			boolean ocounts = true;
			int level = 1;

			// The first non-blank line not starting with "ngram" ends the header and stays in
			// line. It must be the "\1-grams" header checked below.
			while(ocounts == true) {
				line = bre.readLine();
				StringTokenizer strtok = new StringTokenizer(line, " ");
				if(strtok.countTokens() == 0)
					continue;

				String first = strtok.nextToken();
				if(first.equals("ngram") == false) {
					ocounts = false;
					break;
				}

				// The new delimiters split "1=5242187" into "1" and "5242187", and they stay in
				// effect for the next call.
				String second = strtok.nextToken(" =");
				int lev = Integer.parseInt(second);
				if(lev != level) {
					Print.warning("Unexpected level: " + lev + "; expected was: " + level);
					if(counts[lev] > 0)
						Print.warning("Count already specified. This is buggy...");
				}

				second = strtok.nextToken();
				int value = Integer.parseInt(second);
				if(value <= 0) {
					Print.warning("Bad number of tokens: " + value);
				}
				else
					counts[lev] = value;

				level++;
			}

			// Depth is the number of leading levels with a positive count, so counts for 1, 2 and
			// 3 give a trigram model.
			for(int i=1; i<counts.length; i++) {
				if(counts[i] == 0) {
					m_nmodelDepth = i - 1;
					break;
				}
				else {
					Print.dialog("Expected number of tokens at level " + i + " is " + counts[i]);
				}
			}
			Print.dialog("Model depth is " + m_nmodelDepth + "-gram.");

			m_probabilities = new Hashtable((int) (m_dhashFactor * counts[1]) + 1);

			level = 1;
			while(level <= m_nmodelDepth) {

				String keyline = "\\" + level + "-grams";
				Print.dialog(keyline);
				// line holds either the header that ended the count block or the backslash line
				// that ended the previous level.
				if(line.startsWith(keyline) == false) {
					Print.error("Wrong start for the level " + level + ":\t" + line);
					End.exit(0);
				}

				boolean ongram = true;

				while(ongram == true) {
					line = bre.readLine();
					StringTokenizer strtok = new StringTokenizer(line);
					if(strtok.countTokens() == 0)
						continue;

					// Any line starting with a backslash ends the level, and the last one must be
					// "\end\".
					if(line.startsWith("\\") == true) {
						ongram = false;
						level++;
					}
					else {
						interpretARPALine(line, strtok, level);
					}
				}
			}

			if(line.startsWith("\\end\\")) {
				Print.dialog("Model successfully loaded with following statistics: ");
				boolean warning = false;
				// ldcnt starts at index 0 for unigrams while counts starts at 1.
				int[] ldcnt = getNumberOfPNodes();
				for(int i=1; i<=m_nmodelDepth; i++) {
					Print.dialog("In " + i + "-gram: " + ldcnt[i-1] + " and expected was: " + counts[i]);
					if(ldcnt[i-1] != counts[i])
						warning = true;
				}
				if(warning == true)
					Print.warning("Expected and loaded counts do not match!");

				checkLanguageModel();
			}
			else {
				Print.error("Unexpected finishing line: " + line);
				End.exit(0);
			}
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		finally {
			closeQuietly(bre);
		}
	}
	/**
	* Auxiliary method that interprets a tokenized ARPA line: log10 probability, the words
	* of the n-gram and an optional log10 backoff weight.
	*/
	private void interpretARPALine(String line, StringTokenizer strtok, int level) {

		float score = m_flogTen * Float.parseFloat(strtok.nextToken());
		Word[] words = new Word[level];

		for(int i=0; i<level; i++) {
			String temp = strtok.nextToken();
			words[i] = Word.getWord(temp);
		}

		// A missing backoff weight stays 0 in the log domain, that is, a weight of 1.
		float backoff = 0.0f;
		if(strtok.hasMoreTokens()) {
			backoff = m_flogTen * Float.parseFloat(strtok.nextToken());
			if(strtok.hasMoreTokens()) {
				Print.warning("There should be no more elements in the line... " + line);
			}
		}

		Hashtable current = m_probabilities;
		ProbabilityNode pn = null;
		// Prefixes are looked up, not created. Each (n-1)-gram must come from an earlier section,
		// which ascending level order provides.
		for(int i=0; i<level-1; i++) {
			pn = (ProbabilityNode)current.get(words[i]);
			if(pn.m_nextGram == null)
				pn.m_nextGram = new Hashtable();
			current = pn.m_nextGram;
		}

		pn = new ProbabilityNode();
		pn.m_fprobability = score;
		pn.m_fnextBackoffProbability = backoff;
		if(current.containsKey(words[level-1])) {
			Print.error("We are repeating an n-gram: " + line);
			End.exit(0);
		}
		current.put(words[level-1], pn);
	}
	private int[] getNumberOfPNodes() {

		// result[i] is the number of (i+1)-grams, summed over the continuation tables of all
		// level-i nodes.
		int[] result = new int[m_nmodelDepth];
		result[0] = m_probabilities.size();
		ProbabilityNode pn = null;

		for(int i=1; i<m_nmodelDepth; i++) {
			LinkedList list = new LinkedList();
			createListOfPNodes(list, m_probabilities, i);
			result[i] = 0;
			while(list.isEmpty() == false) {
				pn = (ProbabilityNode)list.removeFirst();
				if(pn.m_nextGram != null)
					result[i] += pn.m_nextGram.size();
			}
		}
		return result;
	}
	/**
	* Collects all the ProbabilityNodes in the LinkedList on the level equals with parameter.
	*/
	private void createListOfPNodes(LinkedList list, Hashtable hash, int level) {
		if(level < 1) {
			Print.error("Illegal level in function createListOfPNodes(...): " + level);
			End.exit(0);
		}

		Word w;
		ProbabilityNode pn;
		Enumeration e = hash.keys();
		if(level == 1) {
			while(e.hasMoreElements()) {
				w = (Word)e.nextElement();
				pn = (ProbabilityNode) hash.get(w);
				list.add(pn);
			}
		}
		else {
			while(e.hasMoreElements()) {
				w = (Word)e.nextElement();
				pn = (ProbabilityNode) hash.get(w);
				if(pn.m_nextGram != null)
					createListOfPNodes(list, pn.m_nextGram, level - 1);
			}
		}
	}
	/**
	* Adds a sentence, wrapped in end-of-sentence markers, to the training counts.
	*/
	public void addText(String[] sentence) {
		int len = sentence.length;
		Word[] words = new Word[len + 2];		// begin and end of sentence has to be added.
		words[0] = Word.endOfSentence;
		for(int i=0; i<len; i++)
			words[i+1] = Word.getWord(sentence[i]);
		words[len+1] = Word.endOfSentence;
		addWords(words);
	}
	/**
	* Processes words by backoff type.
	* <BR/>
	* Works only if the backoff type is STANDARD or KNESSERNEY, else the program exits.
	*/
	protected void addWords(Word[] words) {
		// In STANDARD mode each full-order window adds itself and all its prefixes, and the loop
		// below adds the shorter n-grams starting in the last positions. With depth 3 and [eos a b
		// eos] this gives (eos a b), (a b eos), then (b eos).
		if(m_backoffType.equals(BackoffType.STANDARD)) {
			Word[] temp = new Word[m_nmodelDepth];
			int i, j, size, len;
			len = words.length - m_nmodelDepth;
			for(i=0; i<=len; i++) {
				for(j=0; j<m_nmodelDepth; j++)
					temp[j] = words[i+j];
				addGramStd(temp);		// this adds the full-order n-grams to the tree
			}
			for(size=m_nmodelDepth - 1; size>=2; size--) {
				temp = new Word[size];
				len++;
				if(len < 0)
					continue;
				for(j=0; j<size; j++)
					temp[j] = words[len+j];
				addGramStd(temp);		// adding the shorter n-grams at the end of the sentence
			}
		}
		else if(m_backoffType.equals(BackoffType.KNESSERNEY)) {

			// Sentence-start n-grams shorter than the depth are never reached as suffixes of a
			// window, so they are added directly. With depth 3 and [eos a b eos] the calls are
			// (eos a), then (eos a b) and (a b eos).
			for(int size=2; size<m_nmodelDepth && size<=words.length; size++) {
				Word[] temp = new Word[size];
				for(int j=0; j<size; j++)
					temp[j] = words[j];
				addGramKN(temp);	// shorter n-grams at the beginning of the sentence
			}

			Word[] temp = new Word[m_nmodelDepth];
			int len = words.length - m_nmodelDepth;
			for(int i=0; i<=len; i++) {
				for(int j=0; j<m_nmodelDepth; j++)
					temp[j] = words[i+j];
				addGramKN(temp);
			}
		}
		else {
			Print.error("Impossible to input directly... build first standard structure");
			End.exit();
		}
	}
	/**
	* Adds training data considering only the vocabulary.
	* Words that are not in the vocabulary are replaced with the out-of-vocabulary token.
	*/
	public void addTextWithConstrainedVocabulary(String[] sentence) {
		// Words are replaced in the caller's array.
		for(int i=0; i<sentence.length; i++)
			if(Word.isWord(sentence[i]) == false)
				sentence[i] = Word.outOfVocabulary.getName();
		addText(sentence);
	}
	/**
	* Adds one n-gram with standard counting: every prefix of the n-gram gets its count increased.
	*/
	private void addGramStd(Word[] words) {

		// Every prefix is incremented, so (a b c) adds 1 to a, a->b and a->b->c.
		StatisticsNode sn = getStatisticsNode(m_statistics, words[0]);
		sn.m_fcount++;

		for(int i=1; i<words.length; i++) {
			if(sn.m_nextGram == null)
				sn.m_nextGram = new Hashtable();
			sn = getStatisticsNode(sn.m_nextGram, words[i]);
			sn.m_fcount++;
		}
	}
	/**
	* Adds one n-gram with Kneser-Ney counting: only the full n-gram gets its count increased,
	* and when it is seen for the first time its lower order suffix is added recursively.
	*/
	private void addGramKN(Word[] words) {

		StatisticsNode sn = null;
		if(words.length == 1) {		// unigram - just +1 in count
			if(m_statistics.containsKey(words[0]))
				sn = (StatisticsNode)m_statistics.get(words[0]);
			else {
				sn = new StatisticsNode();
				m_statistics.put(words[0], sn);
			}
			sn.m_fcount++;
		}
		else {		// n-gram +1 in count on the last word of the path
			Hashtable h = m_statistics;
			int len = words.length - 1;
			for(int i=0; i<len; i++) {
				if(h.containsKey(words[i])) {
					sn = (StatisticsNode) h.get(words[i]);
					if(sn.m_nextGram == null)
						sn.m_nextGram = new Hashtable();
				}
				else {
					// Prefix nodes start at count 0, so a later call that ends on this node treats
					// it as new and passes it down.
					sn = new StatisticsNode();
					sn.m_nextGram = new Hashtable();
					h.put(words[i], sn);
				}
				h = sn.m_nextGram;
			}
			if(h.containsKey(words[len])) {
				sn = (StatisticsNode)h.get(words[len]);
			}
			else {
				sn = new StatisticsNode();
				h.put(words[len], sn);
			}
			float count = sn.m_fcount;
			sn.m_fcount = count + 1;

			// Only the first occurrence of an n-gram is passed down. Apart from the sentence-start
			// n-grams added directly, a lower-order count becomes the number of distinct words
			// seen to its left: (x b c) and (y b c) give b->c a count of 2 however often each
			// occurs.
			if(count == 0) {
				// a new n-gram: its lower order suffix gets one more distinct history.
				Word[] temp = new Word[len];
				for(int i=0; i<len; i++)
					temp[i] = words[i+1];
				addGramKN(temp);
			}
		}
	}
	/**
	* Returns the summed log-probability of the sentence, starting from the end-of-sentence context.
	*/
	public double getPerplexity(Word[] sentence) {
		
		if(ProbabilityNode.m_oisLogProbability == false) {
			Print.error("function getPerplexity() can work only when probabilities are in logaritms!");
			End.exit();
		}
		
		double ppl = 0.0;
		if(m_nmodelDepth > 1) {
			
			// The context starts at the marker, grows to depth-1 words, then slides: with depth 3,
			// [eos], [eos w1], [w1 w2] and so on. The sentence is expected without its leading
			// marker.
			Word[] context = new Word[1];
			context[0] = Word.endOfSentence;
			
			for(int i=0; i<sentence.length; i++) {
				ppl += getProbability(context, sentence[i]);
				
				if(context.length < m_nmodelDepth-1) {
					Word[] temp = new Word[context.length + 1];
					for(int j=0; j<context.length; j++)
						temp[j] = context[j];
					temp[context.length] = sentence[i];
					context = temp;
				}
				else {
					Word[] temp = new Word[context.length];
					for(int j=0; j<context.length-1; j++)
						temp[j] = context[j+1];
					temp[temp.length - 1] = sentence[i];
					context = temp;
				}
			}
		}
		else {
			for(int i=0; i<sentence.length; i++)
				ppl += (double) ((ProbabilityNode)m_probabilities.get(sentence[i])).m_fprobability;
		}
		return ppl;
	}
	/**
	* Returns the average coding length of the held-out data in bits per token.
	*/
	public double getAverageCodingLengthOfHeldOutData() {

		if(ProbabilityNode.m_oisLogProbability == false) {
			// The model is converted in place and the shared static flag is set.
			toLogProbabilities();
		}
		double score, s;
		int k, j, l;
		int ntokens;

		score = 0.0;
		ntokens = 0;
		for(int i=0; i<m_heldOutData.size(); i++) {
			Word[] sentence = (Word[])m_heldOutData.get(i);
			s = 0.0;
			ntokens += sentence.length - 1;	// the leading eos is not counted
			// With depth 3 and [eos a b eos], this loop scores a given [eos] and b given [eos a],
			// and the next loop scores eos given [a b]. That is three scores for three counted
			// tokens.
			for(j=1; j<m_nmodelDepth; j++) {
				if(sentence.length > j) {
					Word[] temp = new Word[j];
					for(k=0; k<j; k++)		// in the beginning the eos is in the history as well.
						temp[k] = sentence[k];
					s += getProbability(temp, sentence[j]);
				}
			}
			l = m_nmodelDepth - 1;
			for(j=1; j<=sentence.length-m_nmodelDepth; j++) {
				Word[] temp = new Word[l];
				for(k=0; k<l; k++)
					temp[k] = sentence[j+k];
				s += getProbability(temp, sentence[j+l]);
			}
			score += s;
		}
		
		// With the natural-log scores from loadARPAFormat(), dividing by ln 2 gives bits per
		// token.
		return score / ntokens / Math.log(2.0);
	}
	/**
	* This method has to be implemented in specific approaches.
	*/
	public void foldBackHeldOut(String filename) {
		Print.error("foldBack method not yet implemented in the GramModel class.\n" +
			"Known implementations so far in the AbsDiscounting and DirichletModel.");
		End.exit(0);
	}
	/**
	 * A missing entry is created with count 0, and callers increment it.
	 */
	private static StatisticsNode getStatisticsNode(Hashtable current, Word word) {
		if(current.containsKey(word))
			return (StatisticsNode)current.get(word);
		StatisticsNode sn = new StatisticsNode();
		current.put(word, sn);
		return sn;
	}
	/**
	* The word array (full path) is given from beginning to the end of the context gram,
	* and the method returns the StatisticsNode that contains the statistics of the last word,
	* or null if the path does not exist.
	*/
	protected StatisticsNode getFullContextStatisticsNode(Word[] word) {
		// A missing first word exits, while a missing deeper word returns null.
		if(word == null || m_statistics.containsKey(word[0]) == false) {
			Print.error("Empty word string or no first word"); 
			End.exit();
		}
		StatisticsNode sn = (StatisticsNode)m_statistics.get(word[0]);
		for(int i=1; i<word.length; i++) {
			if(sn.m_nextGram == null || sn.m_nextGram.containsKey(word[i]) == false)
				return null;
			sn = (StatisticsNode)sn.m_nextGram.get(word[i]);
		}
		return sn;
	}
	/**
	* Retrieves from the trie the node that corresponds with the history array.
	* <BR/>
	* If it is not possible to find the full context it retrieves the longest suffix that is possible.
	* <BR/>
	* @param history
	* @return ProbabilityNode pn or null (null is returned only if no context down to a single
	* word exists).
	*/
	protected ProbabilityNode getProbabilityNode(Word[] history) {
		int len = history.length;
		if(len >= m_nmodelDepth) {
			Print.error("unexpected history length: " + len + " for NGram of depth: " + m_nmodelDepth);
			End.exit();
		}
		Hashtable current = m_probabilities;
		ProbabilityNode pn = null;

		// Leading words are dropped until a context with continuations is found, so [a b] falls
		// back to [b]. Only a single word without continuations gives null.
		while(pn == null) {
			for(int i=0; i<len; i++) {
				if(current == null || current.containsKey(history[i]) == false) {
					pn = null;
					break;
				}
				pn = (ProbabilityNode)current.get(history[i]);
				current = pn.m_nextGram;
			}
			if(pn == null || pn.m_nextGram == null) {		// if one element is missing data
				if(len == 1) {
					return null;
				}
				else {
					len--;
					Word[] temp = new Word[len];
					for(int j=0; j<len; j++)
						temp[j] = history[j+1];
					history  = temp;
					pn = null;
					current = m_probabilities;
				}
			}
		}
		return pn;
	}
	/**
	* Returns the ProbabilityNode with full context.
	* <BR/>
	* @param history
	* @return ProbabilityNode pn or null if(full context does not exist).
	*/
	protected ProbabilityNode getFullContextProbabilityNode(Word[] history) {
		int len = history.length;
		if(len >= m_nmodelDepth) {
			Print.error("unexpected history length: " + len + " for NGram of depth: " + m_nmodelDepth);
			End.exit();
		}
		Hashtable current = m_probabilities;
		ProbabilityNode pn = null;
		for(int i=0; i<len; i++) {
			if(current == null || current.containsKey(history[i]) == false)
				return null;
			pn = (ProbabilityNode)current.get(history[i]);
			current = pn.m_nextGram;
		}
		// A node without continuations counts as absent, so callers can look up the next word
		// directly. An empty history also gives null.
		return (current != null) ? pn : null;
	}
	/**
	* Parameters of the nonlinear backoff contribution used by transformBackoff2NonLinear().
	*/
	private static double m_dBC = 1.0;
	private static double m_dscale = Math.log(m_dBC + 1.0);
	private static boolean m_olog = true;
	
	public static void setNonlinearBackoff(double param, boolean isLog) {
		m_dBC = param;
		m_olog = isLog;
		// m_dscale is recomputed only in log mode, the only mode that reads it.
		if(m_olog == true) {
			m_dscale = Math.log(m_dBC + 1.0);
		}
	}
	/**
	* Returns the contribution of a count to the backoff count in the nonlinear backoff model.
	*/
	private float getNonlinearContribution(float arg) {
		// In log mode a count of 1 contributes ln(BC+1)/ln(BC+1) = 1, as in Kneser-Ney, and with
		// BC = 1 a count of 3 contributes ln 4 / ln 2 = 2. In power mode, BC = 1 yields the count
		// itself.
		if(m_olog == true) {
			return (float) (Math.log(m_dBC + arg) / m_dscale);
		}
		else {
			return (float) Math.pow(arg, m_dBC);
		}
	}
	/**
	* Transforms the STANDARD counts into the non-linear backoff counts.
	* Works like transformBackoff2KnesserNey(), but each continuation adds a nonlinear
	* function of its count instead of 1.
	*/
	public void transformBackoff2NonLinear() {

		if(m_nmodelDepth < 2) {
			Print.error("Illegal model depth for Nonlinear backoff model: " + m_nmodelDepth);
			End.exit();
		}

		// Only STANDARD counts are transformed; the type is switched before any count is touched.
		if(m_backoffType.equals(BackoffType.STANDARD) == false) {
			Print.warning("Not in STANDARD format for backoff counts!!!");
			Print.warning("Transformation aborted");
			return;
		}

		m_backoffType = BackoffType.NONLINEAR;

		// 1. Initializing backoff counts to 0.
		Enumeration e = m_statistics.keys();
		while(e.hasMoreElements()) {
			Word w = (Word)e.nextElement();
			StatisticsNode sn = (StatisticsNode)m_statistics.get(w);
			sn.m_fcount = 0.0f;
			// Inside a sentence nothing precedes the leading marker, so n-grams starting with it
			// get no continuation counts and keep their raw counts. Its unigram count is still
			// zeroed above.
			if(w == Word.endOfSentence || sn.m_nextGram == null)
				continue;
			// Levels 2 to depth-1 are zeroed and the deepest level keeps its raw counts.
			if(2 < m_nmodelDepth)
				clearBackoffs(sn, 2);
		}

		// 1.5 From the highest order contexts down to the bigrams:
		for(int level = m_nmodelDepth - 1; level > 1; level--) {
			// This runs from the longest contexts down because level L reads the counts of
			// (L+1)-grams, which must already hold their final values before they feed level L-1.
			LinkedList list = new LinkedList();
			createListForKNBackoff(list, m_statistics, null, level);
			while(list.isEmpty() == false) {
				Task2 t2 = (Task2)list.removeFirst();
				e = t2.m_context.m_nextGram.keys();
				while(e.hasMoreElements()) {
					Word w = (Word)e.nextElement();
					StatisticsNode sn = (StatisticsNode) t2.m_context.m_nextGram.get(w);
					StatisticsNode sn2 = (StatisticsNode) t2.m_backoff.m_nextGram.get(w);
					sn2.m_fcount += getNonlinearContribution(sn.m_fcount);
				}
			}
		}

		// 2. The unigram backoff counts get their values from the bigrams.
		e = m_statistics.keys();
		while(e.hasMoreElements()) {
			Word w = (Word)e.nextElement();
			StatisticsNode sn = (StatisticsNode) m_statistics.get(w);
			if(sn.m_nextGram != null) {
				Enumeration e1 = sn.m_nextGram.keys();
				while(e1.hasMoreElements()) {
					Word w1 = (Word)e1.nextElement();
					StatisticsNode sn1 = (StatisticsNode)sn.m_nextGram.get(w1);
					StatisticsNode sn2 = (StatisticsNode)m_statistics.get(w1);
					// This reads the bigram count, which is raw for depth 2 and accumulated above
					// for deeper models.
					sn2.m_fcount += getNonlinearContribution(sn1.m_fcount);
				}
			}
		}
	}
	/**
	* Method transforms all n>1 levels of tree automatically.
	* It transforms statistics to backoff regime.
	* The backoff counts for n-grams of level l are calculated from backoff counts of n-grams of
	* level l+1, and in the last step the backoff counts for unigrams are calculated directly
	* from bigram counts - this is nonrecursive method, so that it fits our model tree.
	*/
	public void transformBackoff2KnesserNey() {

		if(m_nmodelDepth < 2) {
			Print.error("Illegal model depth for Knesser-Ney model: " + m_nmodelDepth);
			End.exit();
		}

		// This runs from any type other than KNESSERNEY.
		if(m_backoffType.equals(BackoffType.KNESSERNEY) == true) {
			Print.warning("Already in KNESSERNEY format for backoff counts!!!");
			Print.warning("Transformation aborted");
			return;
		}

		m_backoffType = BackoffType.KNESSERNEY;

		// 1. Initializing backoff counts to 0.
		Enumeration e = m_statistics.keys();
		while(e.hasMoreElements()) {
			Word w = (Word)e.nextElement();
			StatisticsNode sn = (StatisticsNode)m_statistics.get(w);
			sn.m_fcount = 0.0f;
			if(w == Word.endOfSentence || sn.m_nextGram == null)
				continue;
			if(2 < m_nmodelDepth)
				clearBackoffs(sn, 2);
		}

		// 1.5 From the highest order contexts down to the bigrams:
		for(int level = m_nmodelDepth - 1; level > 1; level--) {
			// Each task pairs an L-word context with the same context minus its first word. Every
			// continuation w of the context adds 1 to w under the shorter context, counting
			// distinct left words.
			LinkedList list = new LinkedList();
			createListForKNBackoff(list, m_statistics, null, level);
			while(list.isEmpty() == false) {
				Task2 t2 = (Task2)list.removeFirst();
				e = t2.m_context.m_nextGram.keys();
				while(e.hasMoreElements()) {
					Word w = (Word)e.nextElement();
					StatisticsNode sn2 = (StatisticsNode) t2.m_backoff.m_nextGram.get(w);
					sn2.m_fcount += 1.0f;
				}
			}
		}

		// 2. The unigram backoff counts get their values from the bigrams.
		e = m_statistics.keys();
		while(e.hasMoreElements()) {
			Word w = (Word)e.nextElement();
			StatisticsNode sn = (StatisticsNode) m_statistics.get(w);
			if(sn.m_nextGram != null) {
				Enumeration e1 = sn.m_nextGram.keys();
				while(e1.hasMoreElements()) {
					Word w1 = (Word)e1.nextElement();
					// Each bigram w->w1 adds 1 to unigram w1, so a unigram count becomes the
					// number of distinct words preceding it.
					StatisticsNode sn1 = (StatisticsNode)m_statistics.get(w1);
					sn1.m_fcount++;
				}
			}
		}
	}
	private class Task2 {
		StatisticsNode m_context;
		StatisticsNode m_backoff;
		public Task2() {}
	}
	/**
	* Recursive method - creates tasks pairing each context of the given level with its backoff
	* context. Unigrams are not handled here; that is left to the calling transformation.
	*/
	private void createListForKNBackoff(LinkedList list, Hashtable hash, Word[] word, int level) {
		// Level L means contexts of L words: a task pairs the node at the end of an L-word path
		// with the node of its last L-1 words. That shorter path must exist or the program exits.
		StatisticsNode sn;
		Word w;
		Enumeration e = hash.keys();

		// the level that we want is reached.
		if(word != null && word.length + 1 >= level) {
			while(e.hasMoreElements()) {
				w = (Word)e.nextElement();
				sn = (StatisticsNode)hash.get(w);
				if(sn.m_nextGram != null) {
					// w2 holds the path without its first word, followed by the current word.
					Word[] w2 = new Word[word.length];
					for(int i=1; i<w2.length; i++)			// potentially troublesome index.
						w2[i-1] = word[i];
					w2[w2.length - 1] = w;
					StatisticsNode backoff = getFullContextStatisticsNode(w2);
					if(backoff == null) {
						Print.error("backoff for this context must exist!!!");
						End.exit();
					}
					Task2 t2 = new Task2();
					t2.m_context = sn;
					t2.m_backoff = backoff;
					list.add(t2);
				}
			}
		}

		// the level that we want is not reached - go one level deeper
		else {
			while(e.hasMoreElements()) {
				w = (Word)e.nextElement();
				sn = (StatisticsNode)hash.get(w);
				if(sn.m_nextGram != null) {
					Word[] w2;
					if(word == null) {
						w2 = new Word[1];
						w2[0] = w;
					}
					else {
						w2 = new Word[word.length + 1];
						for(int i=0; i<word.length; i++)
							w2[i] = word[i];
						w2[word.length] = w;
					}
					createListForKNBackoff(list, sn.m_nextGram, w2, level);
				}
			}
		}
	}
	/**
	* This goes down to the second from the last level, and clears the backoff
	* counts to 0.
	*/
	private void clearBackoffs(StatisticsNode sn, int depth) {
		// Called with depth 2 on a unigram node, this zeroes levels 2 to depth-1 and stops above
		// the deepest level. With model depth 4, levels 2 and 3 are zeroed and level 4 keeps its
		// counts.
		Enumeration e = sn.m_nextGram.keys();
		depth++;
		while(e.hasMoreElements()) {
			Word w = (Word)e.nextElement();
			StatisticsNode sn1 = (StatisticsNode)sn.m_nextGram.get(w);
			sn1.m_fcount = 0;
			if(sn1.m_nextGram == null || depth >= m_nmodelDepth)
				continue;
			clearBackoffs(sn1, depth);
		}
	}
	/**
	* Transforms the model into a counts model: the probability tree holds the raw counts.
	*/
	public void transform2CountsLM() {
		m_probabilities = new Hashtable((int) (m_dhashFactor * m_statistics.size()) + 1);
		keepCounts(m_statistics, m_probabilities);
		// The tree now holds raw counts, so the flag is set to the linear domain.
		ProbabilityNode.m_oisLogProbability = false;
	}
	/**
	* Copies the counts into the probability tree.
	*/
	private void keepCounts(Hashtable counts, Hashtable probs) {
		Word w;
		Enumeration e = counts.keys();
		while(e.hasMoreElements()) {
			w = (Word)e.nextElement();
			StatisticsNode sn = (StatisticsNode)counts.get(w);
			ProbabilityNode pn = new ProbabilityNode();
			pn.m_fprobability = sn.m_fcount;	// this should not be log
			pn.m_fnextBackoffProbability = 0.5f;	// useless
			probs.put(w, pn);
			if(sn.m_nextGram != null) {
				pn.m_nextGram = new Hashtable((int) (m_dhashFactor * sn.m_nextGram.size()) + 1);
				keepCounts(sn.m_nextGram, pn.m_nextGram);
			}
		}
	}
	/**
	* Builds the maximum likelihood probabilities.
	*/
	public void transform2MaximumLikelihood() {
		m_probabilities = new Hashtable((int) (m_dhashFactor * m_statistics.size()) + 1);
		maximumLikelihood(m_statistics, m_probabilities);
	}
	/**
	* This is very much like the keepCounts().
	*/
	private void maximumLikelihood(Hashtable counts, Hashtable probs) {
		Word w;
		// Counts are normalized within each context, so 3 and 1 give 0.75 and 0.25. Backoff
		// weights stay 0 and the log flag is not changed.
		double total = 0.0;
		Enumeration e = counts.keys();
		while(e.hasMoreElements()) {
			w = (Word)e.nextElement();
			StatisticsNode sn = (StatisticsNode)counts.get(w);
			total += sn.m_fcount;
		}
		e = counts.keys();
		while(e.hasMoreElements()) {
			w = (Word)e.nextElement();
			StatisticsNode sn = (StatisticsNode)counts.get(w);
			ProbabilityNode pn = new ProbabilityNode();
			pn.m_fprobability = (float) (sn.m_fcount / total);	// this should not be log
			probs.put(w, pn);
			if(sn.m_nextGram != null) {
				pn.m_nextGram = new Hashtable((int) (m_dhashFactor * sn.m_nextGram.size()) + 1);
				maximumLikelihood(sn.m_nextGram, pn.m_nextGram);
			}
		}
	}
	public void transform2NPLM() {
		ProbabilityNode.m_oisLogProbability = false;
		m_probabilities = new Hashtable((int)(m_dhashFactor * m_statistics.size()) + 1);
		NPLM(m_statistics, m_probabilities, null);
		// Levels run upward because a context's backoff weight needs the probability table of its
		// shorter context, built in the previous pass. createListOfTasks() also descends only
		// through probability nodes that already have continuations.
		for(int level=1; level<m_nmodelDepth; level++) {
			LinkedList list = new LinkedList();
			createListOfTasks(list, level, null, m_statistics, m_probabilities);
			while(list.isEmpty() == false) {
				Task task = (Task)list.removeFirst();
				if(task.m_history.length != level) {
					Print.error("history must be of the same length.");
					End.exit(0);
				}
				task.m_probabilityNode.m_nextGram = new Hashtable((int)(m_dhashFactor * task.m_statisticsNode.m_nextGram.size()) + 1);
				if(level == 1) {
					task.m_probabilityNode.m_fnextBackoffProbability
						= (float) NPLM(task.m_statisticsNode.m_nextGram, task.m_probabilityNode.m_nextGram, m_probabilities);
				}
				else {
					// The backoff context is the history without its first word, so [a b] backs
					// off to [b].
					Word[] backoff = new Word[level - 1];
					for(int i=0; i<backoff.length; i++)
						backoff[i] = task.m_history[i+1];
					ProbabilityNode pn = getFullContextProbabilityNode(backoff);
					if(pn == null || pn.m_nextGram == null) {
						Print.error("backoff must exist!");
						End.exit(0);
					}
					task.m_probabilityNode.m_fnextBackoffProbability
						= (float) NPLM(task.m_statisticsNode.m_nextGram, task.m_probabilityNode.m_nextGram, pn.m_nextGram);
				}
			}
		}
		checkLanguageModel();
	}
	private double NPLM(Hashtable counts, Hashtable probs, Hashtable backoffProbs) {
		Enumeration e;
		double zeroProb = 0.0;
		int ntype[] = getType(counts);
		double backoffProbability;
		double[] dprob = getNPLMprob(ntype);
		if(ntype[0] > 0) {
			Print.dialog("This should be unigram, " + (backoffProbs == null));
			// Entries with count 0, such as prefix nodes that addGramKN() created without
			// counting, share the reserved mass equally.
			zeroProb = dprob[0] / ntype[0];
		}
		else {
			if(backoffProbs == null) {
				// At the unigram level with no zero counts, the reserved mass is added evenly to
				// every type. In the getNPLMprob() example this adds 1/9, so singletons get 2/9
				// each and the triple 5/9, still summing to 1.
				zeroProb = dprob[0] / counts.size();
				for(int i=1; i<dprob.length; i++)
					dprob[i] += zeroProb;
			}
		}
		ntype = null;
		if(backoffProbs == null) {
			e = counts.keys();
			while(e.hasMoreElements()) {
				Word w = (Word)e.nextElement();
				StatisticsNode sn = (StatisticsNode)counts.get(w);
				ProbabilityNode pn = new ProbabilityNode();
				// The count is truncated to int to index dprob, the same truncation getType() used
				// to size it.
				int type = (int)sn.m_fcount;
				if(type == 0)
					pn.m_fprobability = (float)zeroProb;
				else
					pn.m_fprobability = (float) dprob[type];
				probs.put(w, pn);
			}
			backoffProbability = 0.0;
		}
		else {
			e = counts.keys();
			double dsum = 0.0;
			while(e.hasMoreElements()) {
				Word w = (Word)e.nextElement();
				StatisticsNode sn = (StatisticsNode)counts.get(w);
				ProbabilityNode pn = new ProbabilityNode();
				int type = (int)sn.m_fcount;
				if(type == 0) {
					Print.error("Illegal case: count 0 with proper backoff");
					End.exit(0);
					pn.m_fprobability = (float)zeroProb;
				}
				else
					pn.m_fprobability = (float) dprob[type];
				probs.put(w, pn);
				ProbabilityNode pn2 = (ProbabilityNode) backoffProbs.get(w);
				dsum += pn2.m_fprobability;	// has to be < 1
			}
			dsum = 1.0 - dsum;
			// The reserved mass dprob[0] goes to the words not seen here. With dprob[0] = 0.2 and
			// the seen words' lower-order probabilities summing to 0.6, the weight is 0.2 / 0.4 =
			// 0.5.
			backoffProbability = dprob[0] / dsum;
		}
		return backoffProbability;
	}
	/**
	* n[i] - number of entries in the context that have been seen exactly i times.
	*/
	public static int[] getType(Hashtable context) {

		StatisticsNode sn;
		Enumeration e;

		int type = 0;
		e = context.elements();
		while(e.hasMoreElements()) {
			sn = (StatisticsNode)e.nextElement();
			// ntype[i] counts entries whose count truncates to i, and the array has length max+1.
			// Counts {1, 1, 3} give {0, 2, 0, 1}; fractional NONLINEAR counts fall into the bin
			// below.
			if(sn.m_fcount > type)
				type = (int)sn.m_fcount;
		}

		int[] ntype = new int[type + 1];
		e = context.elements();
		while(e.hasMoreElements()) {
			sn = (StatisticsNode)e.nextElement();
			type = (int)sn.m_fcount;
			ntype[type]++;
		}

		return ntype;
	}
	/**
	* Returns the normalized probabilities per count type; index 0 holds the mass
	* reserved for unseen events.
	*/
	public static double[] getNPLMprob(int[] ntype) {
		double total;

		double[] dprob = new double[ntype.length];
		// With ntype = {0, 2, 0, 1} (two singletons and one word seen three times), dprob[0] = 3,
		// dprob[1] = 2*1/2 = 1 and dprob[3] = 4/1 = 4. The total is 3 + 2*1 + 1*4 = 9, so unseen
		// mass is 3/9, each singleton gets 1/9 and the triple gets 4/9, summing to 1.
		total = ntype[1] + 1.0;
		dprob[0] = total;
		for(int i=1; i<ntype.length-1; i++) {
			if(ntype[i] > 0) {
				// this is (i+1)*(n[i+1]+1)/n[i]
				dprob[i] = (i + 1.0) * (ntype[i+1] + 1.0) / ntype[i];
				total += ntype[i] * dprob[i];
			}
		}
		// The highest count has no n[i+1] to smooth with, so it gets (imax+1)/n[imax]. n[imax] is
		// at least 1 because getType() sizes the array by the largest count present.
		int imax = dprob.length - 1;
		dprob[imax] = (imax + 1.0) / ntype[imax];
		total += ntype[imax] * dprob[imax];

		for(int i=0; i<dprob.length; i++)
			dprob[i] /= total;

		return dprob;
	}
	/**
	* Collects the tasks for the contexts of the given length (number of steps).
	* Only contexts that have continuations are added to the list.
	*/
	protected void createListOfTasks(LinkedList list, int nsteps, Word[] curHistory, Hashtable counts, Hashtable probs) {
		nsteps--;
		Word w;
		StatisticsNode sn;
		ProbabilityNode pn;
		Enumeration e = counts.keys();
		while(e.hasMoreElements()) {
			w = (Word)e.nextElement();
			sn = (StatisticsNode)counts.get(w);
			pn = (ProbabilityNode)probs.get(w);
			Word[] history = null;
			if(curHistory == null) {
				history = new Word[1];
				history[0] = w;
			}
			else {
				history = new Word[curHistory.length + 1];
				for(int i=0; i<curHistory.length; i++) {
					history[i] = curHistory[i];
				}
				history[curHistory.length] = w;
			}
			if(nsteps == 0) {
				if(sn.m_nextGram != null) {
					Task task = new Task();
					task.m_history = history;
					task.m_statisticsNode = sn;
					task.m_probabilityNode = pn;
					list.add(task);
				}
			}
			else {
				if(pn.m_nextGram != null) {
					createListOfTasks(list, nsteps, history, sn.m_nextGram, pn.m_nextGram);
				}
			}
		}
	}
	public class Task {
		StatisticsNode m_statisticsNode;
		ProbabilityNode m_probabilityNode;
		Word[] m_history;
	}
	/**
	* This gives you the probability of the gram. It can be bigram, trigram or whatever.
	* The only thing that should be satisfied is size of the given context - it cannot
	* be as long as the n-gram.
	* <BR/>
	* The context is chopped one word at a time until the target is found, collecting the
	* backoff weights on the way.
	*/
	protected double getProbability(Word[] context, Word target) {
		
		ProbabilityNode pn = null;

		// 1. Find the longest context that exists.
		while(pn == null) {
			// Only nodes with continuations are returned, so the lookups below never see a null
			// table.
			pn = getFullContextProbabilityNode(context);	// first as long as context we have
			if(pn == null) {								// no context of given size
				int len = context.length;
				// Dropping a context that does not exist adds no backoff weight. Only contexts
				// that exist but lack the target contribute one.
				if(len > 1) {				// if context is longer than unigram we chop it
					len--;
					Word[] nextC = new Word[len];
					for(int i=0; i<len; i++) {
						nextC[i] = context[i+1];
					}
					context = nextC;
				}
				else {						// no context at all - use the unigram
					// An empty or fully missing context falls back to the plain unigram; an
					// unknown target exits.
					if(m_probabilities.containsKey(target) == false) {
						Print.error("Not even unigram exists for: " + target.getName());
						End.exit();
					}
					return ((ProbabilityNode)m_probabilities.get(target)).m_fprobability;
				}
			}
			else {	// Chopping part is done. Now return full context pn.
				if(pn.m_nextGram.containsKey(target) == true)
					return ((ProbabilityNode) pn.m_nextGram.get(target)).m_fprobability;
			}
		}

		// 2. Target is not in given context. Need to chop the context to the size of
		// n-gram that will give us a hit.
		double probability;
		if(ProbabilityNode.m_oisLogProbability == true)
			probability = 0.0;
		else
			probability = 1.0;
		
		// Weights are summed in the log domain and multiplied in the linear one. For [a b] without
		// c but [b] with c, the result is bow(a b) + log P(c | b).
		while(pn.m_nextGram.containsKey(target) == false) {
			
			if(ProbabilityNode.m_oisLogProbability == true)
				probability += pn.m_fnextBackoffProbability;
			else
				probability *= pn.m_fnextBackoffProbability;
			
			int len = context.length;
			if(len > 1) {
				len--;
				Word[] nextC = new Word[len];
				for(int i=0; i<len; i++) {
					nextC[i] = context[i+1];
				}
				context = nextC;
				pn = getFullContextProbabilityNode(context);
			}
			else {
				if(m_probabilities.containsKey(target) == false) {
					Print.error("Not even unigram exists for: " + target.getName());
					End.exit();
				}
				if(ProbabilityNode.m_oisLogProbability == true)
					return probability + ((ProbabilityNode)m_probabilities.get(target)).m_fprobability;
				else
					return probability * ((ProbabilityNode)m_probabilities.get(target)).m_fprobability;
			}
		}
		if(ProbabilityNode.m_oisLogProbability == true)
			return probability + ((ProbabilityNode) pn.m_nextGram.get(target)).m_fprobability;
		else
			return probability * ((ProbabilityNode) pn.m_nextGram.get(target)).m_fprobability;
	}
	/**
	* Converts the probabilities and backoff weights into the log domain.
	*/
	public void toLogProbabilities() {

		if(ProbabilityNode.m_oisLogProbability == true) {
			Print.warning("Already Log probability...");
			return;
		}

		Print.dialog("Switching to log-probabilities.");

		Word w;
		ProbabilityNode pn;

		Enumeration e = m_probabilities.keys();
		ProbabilityNode.m_oisLogProbability = true;
		while(e.hasMoreElements()) {
			w = (Word)e.nextElement();
			pn = (ProbabilityNode)m_probabilities.get(w);
			logProbs(pn);
		}
	}
	private void logProbs(ProbabilityNode pn) {

		pn.m_fprobability = LogDomainCalculator.calculateLog(pn.m_fprobability);

		Word w;
		ProbabilityNode pn2;

		if(pn.m_nextGram != null) {
			// Backoff weights are converted only on nodes with continuations; leaf weights stay as
			// they are.
			pn.m_fnextBackoffProbability = LogDomainCalculator.calculateLog(pn.m_fnextBackoffProbability);
			Enumeration e = pn.m_nextGram.keys();
			while(e.hasMoreElements()) {
				w = (Word)e.nextElement();
				pn2 = (ProbabilityNode)pn.m_nextGram.get(w);
				logProbs(pn2);
			}
		}
	}
	/**
	* Checks if we have probabilities at all levels summing up to 1.0 in normal domain
	* or to 0 in log domain.
	*/
	public void checkLanguageModel() {
		double tolerance = 0.00001;
		Word w;
		ProbabilityNode pn;
		Word[] context;

		Enumeration e = m_probabilities.keys();
		double total;
		// -1e10 stands for the log of a zero total, the start value for log-domain addition.
		if(ProbabilityNode.m_oisLogProbability == true)
			total = -10000000000.0;
		else
			total = 0.0;

		// for unigrams
		while(e.hasMoreElements()) {
			w = (Word)e.nextElement();
			pn = (ProbabilityNode)m_probabilities.get(w);
			if(ProbabilityNode.m_oisLogProbability == true)
				total = LogDomainCalculator.add(total, pn.m_fprobability);
			else {
				if(pn.m_fprobability < 0) {
					Print.error("Negative unigram probability!!! word:" + w.getName() + "\t prob:" + pn.m_fprobability);
					End.exit(0);
				}
				total += pn.m_fprobability;
			}
			context = new Word[1];
			context[0] = w;
			if(pn.m_nextGram != null)
				checkContext(pn, m_probabilities, tolerance, context);
		}

		if(ProbabilityNode.m_oisLogProbability == true) {
			if(Math.abs(total) > tolerance) {
				Print.error("Error in log-unigram probabilities:" + total);
				End.exit();
			}
		}
		else {
			if(Math.abs(total-1.0) > tolerance) {
				Print.error("Error in unigram probabilities:" + total);
				End.exit();
			}
		}
		
		if(Double.isInfinite(total) || Double.isNaN(total)) {
			Print.error("NaN for unigram:" + total);
			End.exit();
		}

		Print.dialog("Probabilities successfully passed the test!");
	}
	/**
	* Auxiliary function for processing sub-contexts
	*/
	private void checkContext(ProbabilityNode pn, Hashtable backoff, double tolerance, Word[] context) {
		double total, back;
		Word w;
		ProbabilityNode pn2, pn3;
		String scontext;
		// In each context, the explicit probabilities plus the backoff weight times the unseen
		// words' lower-order mass must equal 1. For example, 0.6 + 0.8 * (1 - 0.5) = 1.
		Enumeration e = pn.m_nextGram.keys();
		if(ProbabilityNode.m_oisLogProbability == true) {
			total = -10000000000.0;		// very small log probability
			back = -10000000000.0;
		}
		else {
			total = 0.0;
			back = 0.0;
		}
		while(e.hasMoreElements()) {
			w = (Word)e.nextElement();
			pn2 = (ProbabilityNode)pn.m_nextGram.get(w);
			pn3 = (ProbabilityNode)backoff.get(w);
			if(ProbabilityNode.m_oisLogProbability == true) {
				total = LogDomainCalculator.add(total, pn2.m_fprobability);
				back = LogDomainCalculator.add(back, pn3.m_fprobability);
			}
			else {
				if(pn2.m_fprobability < 0) {
					scontext = "Context ";
					scontext += context[0].getName();
					for(int i=1; i<context.length; i++)
						scontext += "-" + context[i].getName();
					scontext += "-" + w.getName();
					Print.error(scontext);
					Print.error("Negative n-gram probability!!! prob:" + pn2.m_fprobability);
					End.exit(0);
				}
				total += pn2.m_fprobability;
				back += pn3.m_fprobability;
			}
			if(pn2.m_nextGram != null) {
				Word[] context2 = new Word[context.length + 1];
				for(int i=0; i<context.length; i++)
					context2[i] = context[i];
				context2[context.length] = w;
				// The backoff table for context+w is the continuation table of the shorter
				// context's node for w.
				checkContext(pn2, pn3.m_nextGram, tolerance, context2);
			}
		}

		if(ProbabilityNode.m_oisLogProbability == true) {
			back = LogDomainCalculator.calculateLog(1.0 - LogDomainCalculator.calculateExp(back));
			back += pn.m_fnextBackoffProbability;
			total = LogDomainCalculator.add(total, back);		// very small precision here
			// In the log domain a mismatch is only reported, while the linear domain exits.
			if(Math.abs(total) > tolerance) {
				scontext = "Context ";
				scontext += context[0].getName();
				for(int i=1; i<context.length; i++)
					scontext += "-" + context[i].getName();
				Print.error(scontext);
				Print.error("Error in log-n-gram probabilities: " + total);
			}
		}
		else {
			back = pn.m_fnextBackoffProbability * (1.0 - back);
			total += back;
			if(Math.abs(total-1.0) > tolerance) {
				scontext = "Context ";
				scontext += context[0].getName();
				for(int i=1; i<context.length; i++)
					scontext += "-" + context[i].getName();
				Print.error(scontext);
				Print.error("Error in n-gram probabilities: " + total);
				End.exit();
			}
		}
		if(Double.isInfinite(total) || Double.isNaN(total)) {
			scontext = "Context ";
			scontext += context[0].getName();
			for(int i=1; i<context.length; i++)
				scontext += "-" + context[i].getName();
			Print.error(scontext);
			Print.error("NaN for n-gram: " + total);
			End.exit();
			
		}
	}
	public void generateNetwork(Network net) {

		net.clear();
		net.m_oisProbabilityInLogDomain = ProbabilityNode.m_oisLogProbability;
		net.createInputOutputFromWordClass();

		// This is the shared vertex for the empty context. Unigram edges leave it, and leaf
		// continuations and single-word backoffs return to it.
		m_unigramContext = net.getNewVertex();

		Word w;
		ProbabilityNode pn;

		int nedges = m_probabilities.size();
		Edge[] edges = new Edge[nedges];
		Enumeration e = m_probabilities.keys();
		for(int i=0; i<nedges; i++) {	// m_unigram edges.

			w = (Word)e.nextElement();
			pn = (ProbabilityNode)m_probabilities.get(w);
			short input = net.getInput(w.getName());
			float inprob = pn.m_fprobability;
			Vertex destination;
			if(pn.m_nextGram != null) {
				Word[] context = new Word[1];
				context[0] = w;
				connect(pn, net, context);
				destination = pn.m_vertex;
			}
			else {
				destination = m_unigramContext;
			}
			Edge edge = net.getNewEdge(input, input, inprob, destination);
			edges[i] = edge;
		}
		HeapSort.sort(edges);
		((VertexG)m_unigramContext).setEdges(edges);

		ProbabilityNode pn2 = (ProbabilityNode) m_probabilities.get(Word.endOfSentence);
		// The unigram table must hold the end-of-sentence marker. The root is its context vertex
		// when the marker has continuations.
		if(pn2.m_nextGram == null) {
			net.m_root = m_unigramContext;
		}
		else {
			net.m_root = pn2.m_vertex;
		}
	}
	private void connect(ProbabilityNode pn, Network net, Word[] context) {

		// The vertex may already exist, created when another context pointed here.
		if(pn.m_vertex == null) {
			pn.m_vertex = net.getNewVertex();
		}

		Word w;
		int nedge;
		ProbabilityNode pn2;
		Edge[] edges;

		float threshold;

		// a backoff edge is added only if the backoff weight is above zero probability
		if(ProbabilityNode.m_oisLogProbability)
			threshold = m_fabsoluteZeroLog;
		else
			threshold = 0.0f;

		// A weight at or below the zero threshold gets no backoff edge, and the edge array is one
		// slot shorter.
		if(pn.m_fnextBackoffProbability > threshold) {

			Vertex backoff;
			if(context.length == 1) {
				backoff = m_unigramContext;
			}
			else {
				// The backoff edge leads to the vertex of the context without its first word.
				int len = context.length - 1;
				Word[] nextContext = new Word[len];
				for(int i=0; i<len; i++) {
					nextContext[i] = context[i+1];
				}
				pn2 = getProbabilityNode(nextContext);
				if(pn2.m_vertex == null) {
					pn2.m_vertex = net.getNewVertex();
				}
				backoff = pn2.m_vertex;

			}
			short input = net.getInput(Word.backoff.getName());
			Edge edge = net.getNewEdge(input, input, pn.m_fnextBackoffProbability, backoff);
			edges = new Edge[pn.m_nextGram.size() + 1];
			edges[0] = edge;
			nedge = 1;
		}
		else {
			nedge = 0;
			edges = new Edge[pn.m_nextGram.size()];
		}

		Enumeration e = pn.m_nextGram.keys();
		while(e.hasMoreElements()) {
			w = (Word)e.nextElement();
			pn2 = (ProbabilityNode)pn.m_nextGram.get(w);
			short input = net.getInput(w.getName());
			float inprob = pn2.m_fprobability;
			Vertex destination;
			if(pn2.m_nextGram != null) {
				int len = context.length;
				Word[] nextContext = new Word[len + 1];
				for(int i=0; i<len; i++)
					nextContext[i] = context[i];
				nextContext[len] = w;
				connect(pn2, net, nextContext);
				destination = pn2.m_vertex;
			}
			else {
				// A continuation without its own subtree leads to the longest existing history of
				// what was just read: context [a b] with word c goes to [b c], else [c], else the
				// unigram vertex. The history stays shorter than the model depth, as
				// getProbabilityNode() requires.
				int len = context.length;
				Word[] nextContext = new Word[len];
				for(int i=0; i<len-1; i++)
					nextContext[i] = context[i+1];
				nextContext[len-1] = w;
				pn2 = getProbabilityNode(nextContext);
				if(pn2 == null) {
					destination = m_unigramContext;
				}
				else {
					if(pn2.m_vertex == null) {
						pn2.m_vertex = net.getNewVertex();
					}
					destination = pn2.m_vertex;
				}
			}
			Edge edge = net.getNewEdge(input, input, inprob, destination);
			edges[nedge++] = edge;
		}
		HeapSort.sort(edges);
		((VertexG)pn.m_vertex).setEdges(edges);
	}
	/**
	* Node of the counts tree.
	*/
	public static class StatisticsNode {
		public float m_fcount = 0.0f;
		Hashtable m_nextGram = null; //null for each absolute leaf
	}
	/**
	* Node of the probability tree.
	*/
	public static class ProbabilityNode {
		/**
		 * This static flag sets one probability domain for all trees in the process.
		 */
		static boolean m_oisLogProbability = false;
		float m_fprobability = 0.0f;
		float m_fnextBackoffProbability = 0.0f;	//this functions as alpha in most of smoothings.
		Hashtable m_nextGram = null;
		Vertex m_vertex;
		protected ProbabilityNode() {}
	}
	/**
	* Saves the counts together with the vocabulary (file with the WRD extension),
	* in the format read by the GramModel(String) constructor.
	*/
	public void saveGramStatistics(String filename){
		
		String vocabfile = FileNamesAndDirectories.substituteExtension(filename, "WRD");		// vocabulary filename
		Word.saveVocabulary(vocabfile);
		
		File file = new File(filename);

		DataOutputStream dout = null;
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			dout = new DataOutputStream(new BufferedOutputStream(fileOutputStream));
			
			dout.writeInt(m_nmodelDepth);
			dout.writeInt(BackoffType.getTypeIndex(m_backoffType.toString()));
			dout.writeBoolean(true);	// we are saving Counts
			saveCounts(m_statistics, dout);
			dout.close();
		}
		catch(IOException e) {
			e.printStackTrace();
			closeQuietly(dout);
			Print.error("Cannot write counts to file: " + filename);
			End.exit();
		}
	}
	/**
	* Saves the probabilities together with the vocabulary (file with the WRD extension),
	* in the format read by the GramModel(String) constructor.
	*/
	public void saveGramProbabilities(String filename) {
		
		String vocabfile = FileNamesAndDirectories.substituteExtension(filename, "WRD");		// vocabulary filename
		Word.saveVocabulary(vocabfile);

		File file = new File(filename);
		DataOutputStream dout = null;
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			dout = new DataOutputStream(new BufferedOutputStream(fileOutputStream));

			dout.writeInt(m_nmodelDepth);
			dout.writeInt(BackoffType.getTypeIndex(m_backoffType.toString()));
			dout.writeBoolean(false);

			dout.writeBoolean(ProbabilityNode.m_oisLogProbability);
			saveProbabilities(m_probabilities, dout);
			
			dout.close();
		}
		catch(IOException e) {
			e.printStackTrace();
			closeQuietly(dout);
			Print.error("Cannot write probabilities to file: " + filename);
			End.exit();
		}
	}
	private static void closeQuietly(Closeable c) {
		if(c == null)
			return;
		try {
			c.close();
		}
		catch(IOException e) {
			e.printStackTrace();
		}
	}
	private void saveCounts(Hashtable context, DataOutputStream dout) throws IOException {
		if(context != null) {
			dout.writeInt(context.size());
			Enumeration e = context.keys();
			while(e.hasMoreElements()) {
				Word word = (Word) e.nextElement();
				dout.writeInt(word.getID());
				StatisticsNode sn = (StatisticsNode)context.get(word);
				// Counts other than NONLINEAR are truncated to int, the width loadCounts() reads.
				if(m_backoffType.equals(BackoffType.NONLINEAR))
					dout.writeFloat(sn.m_fcount);
				else
					dout.writeInt((int)sn.m_fcount);
				saveCounts(sn.m_nextGram, dout);
			}
		}
		else {
			dout.writeInt(0);
		}
	}
	private void saveProbabilities(Hashtable context, DataOutputStream dout) throws IOException {
		if(context != null) {
			dout.writeInt(context.size());
			Enumeration e = context.keys();
			while(e.hasMoreElements()) {
				Word word = (Word) e.nextElement();
				dout.writeInt(word.getID());
				ProbabilityNode pn = (ProbabilityNode)context.get(word);
				dout.writeFloat(pn.m_fprobability);
				dout.writeFloat(pn.m_fnextBackoffProbability);
				saveProbabilities(pn.m_nextGram, dout);
			}
		}
		else {
			dout.writeInt(0);
		}
	}
	/**
	* The backoff types of the model.
	*/
	public static class BackoffType extends SuperType {
		public static final BackoffType STANDARD = new BackoffType("STANDARD");
		public static final BackoffType KNESSERNEY = new BackoffType("KNESSERNEY");
		public static final BackoffType NONLINEAR = new BackoffType("NONLINEAR");

		/**
		 * This order defines the type index written to and read from model files.
		 */
		protected static BackoffType[] m_types;
		static {
			m_types = new BackoffType[3];
			m_types[0] = STANDARD;
			m_types[1] = KNESSERNEY;
			m_types[2] = NONLINEAR;
		}
		protected BackoffType(String strName) {
			m_strName = strName;
		}
		public static boolean isValid(String typeIdentifierString) {

			for(int i=0; i<m_types.length; i++)
				if(typeIdentifierString.equals(m_types[i].toString()))
					return true;
			return false;
		}
		protected static int getTypeIndex(String typeIdentifierString) {

			for(int i=0; i<m_types.length; i++)
				if(typeIdentifierString.equals(m_types[i].toString()))
					return i;
			return -1;
		}
		/**
		* Returns the type identified by the string, or null if there is none.
		*/
		public static final BackoffType getType(String typeIdentifierString) {
			if(isValid(typeIdentifierString)) {
				int nindex = getTypeIndex(typeIdentifierString);
				return m_types[nindex];
			}
			return null;
		}
		/**
		* Returns the type identified by the string, or throws an error if there is none.
		*/
		public static final BackoffType getTypeAndExitOnError(String typeIdentifierString) {
			if(isValid(typeIdentifierString)) {
				int nindex = getTypeIndex(typeIdentifierString);
				return m_types[nindex];
			}
			End.throwError(typeIdentifierString + " is not a valid database type.");
			return null;
		}
	}
}
