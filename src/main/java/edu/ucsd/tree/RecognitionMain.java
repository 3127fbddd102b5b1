/*
 * Runs a speech-recognition evaluation driven by a header-style configuration file. main reads
 * decoder, pruning and language-model settings, loads the grammar network, builds one of three
 * decoder kinds and hands it to a per-database routine. For TIMIT, each feature file is trimmed to
 * frame boundaries from a locator file, decoded, and scored against the reference transcription by
 * edit distance; in phone mode, phone errors are scored too, and summary pruning statistics can be
 * appended to a results file. For TIDIGITS, labels come from the file path and only word errors
 * are counted. The static header properties must be set by main before either routine runs, and
 * each routine creates m_editDistance before evaluateWER uses it.
 */
package edu.ucsd.tree;

import edu.ucsd.asr.DirectoryTree;
import edu.ucsd.asr.End;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.FileWithHeaderReader;
import edu.ucsd.asr.HeaderProperties;
import edu.ucsd.asr.Pattern;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.SetOfPatterns;
import edu.ucsd.asr.TIDigitsPathOrganizer;
import edu.ucsd.asr.TIMITPathOrganizer;
import edu.ucsd.asr.TableOfLabels;
import edu.ucsd.util.EditDistance;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class RecognitionMain
{
    /**
     * Required extension of the configuration file, compared ignoring case, so "rec" is also
     * accepted.
     */
    public static final String FILE_EXTENSION = "REC";

    /**
     * Filled once in main from the configuration file's header; every later setting, including
     * those read inside the recognize routines, is looked up here.
     */
    private static HeaderProperties m_headerProperties;
    private static TableOfLabels m_sentences;
    private static TIMITPathOrganizer m_tIMITPathOrganizer;
    /**
     * Root directory of the feature files. Its length is used to strip that prefix from each
     * feature path, so every scanned path must begin with exactly this string, including the
     * trailing slash.
     */
    private static String m_rootdir;
    /**
     * Root of the TIMIT corpus tree; it replaces the RootDir prefix to locate the .wav, .PHN and
     * .WRD files that match a feature file.
     */
    private static String m_rootTIMIT;
    /**
     * Unit costs for insertion, deletion and substitution, so a score equals the number of edit
     * operations; recreated at the start of each recognize routine.
     */
    private static EditDistance m_editDistance;


    //
    // Functions
    //



    public static void main(String args[])
    {
	int     maxNumBest        = 0;
	int     minNumBest        = 0;
	int     thresholdMode     = 0;
 	float   threshold         = 0;
	String  decoderType       = "";
  	String  filename          = "";
	String  outfilename       = "";
	float   spread            = 0;
	double  compensation      = 0;
	float   wordPenalty       = 0;
	float   LMBias            = 0;

	// One argument is taken as the configuration path. Otherwise the default path is used and
	// args[0] through args[5] give decoder type, threshold mode, threshold, max and min table
	// sizes and output file, so that branch needs at least six arguments.
	if (args.length > 0) {
	    if (args.length == 1) {
		filename = args[0];
	    }
	    else {
		filename = "./config/Recognition.REC";
		decoderType = args[0];
		thresholdMode = Integer.parseInt( args[1] );
		threshold = Float.parseFloat( args[2] );
		maxNumBest = Integer.parseInt(args[3]);
		minNumBest = Integer.parseInt(args[4]);
		outfilename = args[5];
	    }
	} else {
	    filename = "./config/Recognition.REC";
	}

	String forWritingInFile = "";
	// Stops the program unless the path ends in the REC extension.
	FileNamesAndDirectories.checkExtensionWithCaseIgnoredAndExitOnError(filename, FILE_EXTENSION);
	FileWithHeaderReader fileWithHeaderReader = new FileWithHeaderReader(filename);
	// Both checks are needed: an opened file without the end-of-header marker also leads to exit.
	if ((fileWithHeaderReader.wasFileOpenedSuccessfully())
	    && (fileWithHeaderReader.wasEndOfHeaderIdentifierFound()))
	    {
		m_headerProperties = fileWithHeaderReader.getHeaderProperties();
	    }
	else End.exit("Could not read the header of " + filename);
	
	//
	// Get the location of the models to use.
	//
 	String phoneDirectory = m_headerProperties.getPropertyAndExitIfKeyNotFound("SpeechRecognizer.ModelsDirectory");
 	// A trailing slash is forced so that model file names can be appended directly.
 	phoneDirectory = FileNamesAndDirectories.forceEndingWithSlash(phoneDirectory);
  	String netFile = m_headerProperties.getPropertyAndExitIfKeyNotFound("SpeechRecognizer.NetworkFile");
 	// The network file must carry the PND extension.
 	FileNamesAndDirectories.checkExtensionWithCaseIgnoredAndExitOnError(netFile, "PND");
	
 	spread = m_headerProperties.getFloatPropertyAndExitIfKeyNotFound("SpeechRecognizer.Spread");
 	compensation = m_headerProperties.getDoublePropertyAndExitIfKeyNotFound("SpeechRecognizer.Compensation");

	//
	// Try to get the pruning parameters from config file.
	// They may not be there because we may 1st specify
	//  deocder type, max/minNumBest, etc.
	//
	if ( args.length <= 1 ) {
	    // Read only when pruning values did not come from the command line. Defaults: threshold
	    // 500, both table sizes 1000, mode 0; the decoder type has no default and must be present.
	    threshold      = Float.parseFloat( m_headerProperties.getProperty("SpeechRecognizer.Threshold", "500.") );
	    maxNumBest     = Integer.parseInt( m_headerProperties.getProperty("SpeechRecognizer.MaxTableSize", "1000")  );
	    minNumBest     = Integer.parseInt( m_headerProperties.getProperty("SpeechRecognizer.MinTableSize", "1000")  );
	    thresholdMode  = Integer.parseInt( m_headerProperties.getProperty("SpeechRecognizer.ThresholdMode",   "0") );
	    decoderType    = m_headerProperties.getPropertyAndExitIfKeyNotFound("SpeechRecognizer.Type");
	}
	// Word penalty and language-model bias always come from the configuration, with defaults 0 and
	// 1, whatever the arguments were.
	wordPenalty    = Float.parseFloat( m_headerProperties.getProperty("SpeechRecognizer.WordPenalty",    "0.") );
	LMBias         = Float.parseFloat( m_headerProperties.getProperty("SpeechRecognizer.LanguageModelBias","1.") );


  	// Becomes true only for the Phone decoder; it makes recognizeTIMIT request alignments and
  	// compute phone error statistics.
  	boolean ophoneShow = false;

  	//
  	// First load the dictionary and the grammar
  	//
  	Network net = new Network(netFile,false);
  	// m_nvertices is read straight from the loaded network for this report.
  	Print.dialog(" there is this many nodes in grammar: "+net.m_nvertices);

  	Print.dialog("Loaded grammar, starting recognition...");
  	Decoder csr = null;

	//
	// Check what kind of decoder we want to use
	//
	if (decoderType.equalsIgnoreCase("RBT")) {
	    Print.dialog("RBT Frame recognizer");
	    // forWritingInFile gathers a heading for the results file; the Phone branch adds nothing
	    // to it.
	    forWritingInFile = forWritingInFile + "RBT Frame recognizer\n";
	    csr = new RBTDecoder(phoneDirectory,net );
	}
	else if (decoderType.equalsIgnoreCase("Frame")) {
	    Print.dialog("Simple Frame recognizer");
	    forWritingInFile = forWritingInFile + "Simple Frame recognizer\n";
	    csr = new FrameDecoder(phoneDirectory,net );
	}
	else if (decoderType.equalsIgnoreCase("Phone")) {
	    Print.dialog("Phone decoder; results will be aligned with phones");
	    csr = new PhoneDecoder(phoneDirectory,net );
	    ophoneShow = true;
	} else {
	    Print.error("Unknown decoder type: " + decoderType);
	    End.exit();
	}


  	// Penalty and bias must be set on the decoder before recognition starts; they are printed back
  	// below from the decoder's own fields.
  	csr.setWordPenalty( wordPenalty );
  	csr.setLanguageModelBias( LMBias );

  	// The integer threshold mode is mapped to a pruning type by Decoder.PruningType.getType.
  	Decoder.PruningType pruningType = Decoder.PruningType.getType(thresholdMode);

  	// Max and min table sizes, pruning type and threshold are passed together in one call.
  	csr.setThresholdMode(maxNumBest,minNumBest,pruningType,threshold);
  	// Compensation and spread both come from the configuration and are required keys.
  	csr.setERPConstants(compensation, spread);

  	Print.dialog("Decoder type: "+decoderType.toString()+", mode: "+pruningType.toString());
  	Print.dialog("threshold: "+csr.m_fgeneralThreshold+", Nmax: "+csr.m_nmaxNumBest+", Nmin: "+csr.m_nminNumBest);
  	Print.dialog("compensation: "+csr.m_dlogExtraNumber+", spread: "+csr.m_fspread);
  	Print.dialog("lm bias: "+csr.m_flanguageModelBias+", wrd pnlty: "+csr.m_fwordPenalty);

        //
  	// Find out what database we are doing and call appropriate function.
        //

	String database = m_headerProperties.getPropertyAndExitIfKeyNotFound("SpeechRecognizer.Database");

	// Database names are matched case-sensitively, unlike the decoder type; any name other than
	// the three listed does nothing.
	if (database.equals("TIMIT")) {
	    // Only the TIMIT path gets the output file and pruning values, which it writes into the
	    // tab-separated result line.
	    recognizeTIMIT(outfilename, csr, forWritingInFile, net, ophoneShow, threshold, thresholdMode, maxNumBest, minNumBest);
	}
	else if (database.equals("TIDIGITS"))
	    {
		recognizeTIDIGITS(csr);
	    }
	else if (database.equals("WSJ"))
	    {
		Print.dialog("WSJ not yet implemented.");
	    }
    }

    /**
     * Walks every FEA file under RecognitionRootDir and keeps those that pass the SA and core-test
     * filters. Each kept file is trimmed to its locator boundaries, and reference word and phone
     * alignments are built in trimmed-frame units from .WRD and .PHN. The file is then decoded and
     * error counts are accumulated. After the loop it prints timing and pruning statistics,
     * appends one line to outfilename when that name is long enough, and in phone mode prints
     * per-phone insertion and deletion tables.
     */
    private static void recognizeTIMIT(String outfilename, Decoder csr, String forWritingInFile, Network net, boolean ophoneShow, float threshold, int thresholdMode, int maxNumBest, int minNumBest)
    {
	//////////////////////////////////////////////////////////////////
  	//
  	//    Get all the necessary parameters
  	//
  	//////////////////////////////////////////////////////////////////
  	boolean ocoreTestOnly=
	    m_headerProperties.
	    getBooleanPropertyAndExitIfKeyNotFound("SpeechRecognizer.CoreTestSetOnly");
	
  	String locator = m_headerProperties.
	  getPropertyAndExitIfKeyNotFound("SpeechRecognizer.DataLocatorFile");

  	// Maps each feature path to {first frame, last frame}. Lookups use the forward-slash form of
  	// the path, so the locator's keys must be written the same way.
  	Hashtable boundary = getHashtable(locator);

  	String recrootdir =
	    m_headerProperties.
	    getPropertyAndExitIfKeyNotFound("SpeechRecognizer.RecognitionRootDir");
	

  	recrootdir = FileNamesAndDirectories.forceEndingWithSlash(recrootdir);

  	DirectoryTree dt = new DirectoryTree(recrootdir,"FEA");
  	Vector files = dt.getFiles();


  	// When false, files whose text type is SA are skipped.
  	boolean oSA = m_headerProperties.getBooleanPropertyAndExitIfKeyNotFound("SpeechRecognizer.orecognizeSA");

  	m_rootdir = m_headerProperties.getPropertyAndExitIfKeyNotFound("SpeechRecognizer.RootDir");
  	m_rootdir = FileNamesAndDirectories.forceEndingWithSlash(m_rootdir);

  	m_rootTIMIT =	m_headerProperties.getPropertyAndExitIfKeyNotFound("SpeechRecognizer.RootTIMIT");
  	m_rootTIMIT = FileNamesAndDirectories.forceEndingWithSlash(m_rootTIMIT);

  	TIMITPathOrganizer m_tIMITPathOrganizer = new TIMITPathOrganizer();

  	boolean oshouldSavehypotheses = m_headerProperties.getBooleanPropertyAndExitIfKeyNotFound("SpeechRecognizer.ShouldSaveHypotheses");

  	Print.dialog("Number of files is "+files.size());
  	String line = System.getProperty("line.separator");

  	//
  	//    Accuracy variables.
  	//
  	float errorsTotal = 0f;
  	int   wordsTotal = 0;
  	int   insertions = 0;
  	int   deletions = 0;
  	int   substitutions = 0;

  	int   phonesTotal = 0;
  	int   phnIns = 0;
  	int   phnSub = 0;
  	int   phnDel = 0;
  	int   phnErrors=0;
  	// All three arrays are indexed by net.getInput(label) and sized by the network's label table.
  	// phonesPlus counts insertions plus the second half of each substitution, phonesMinus counts
  	// deletions plus the first half, and phonesReal counts reference occurrences.
  	int[] phonesPlus  = new int[net.getTableOfLabels(true).getNumberOfEntries()];
  	int[] phonesMinus = new int[phonesPlus.length];
  	int[] phonesReal  = new int[phonesPlus.length];

	//
  	// Search space variables.
  	//
  	long totalTime = 0;

  	// Created here because evaluateWER below reads the static field.
  	m_editDistance = new EditDistance(1.f, 1.f, 1.f);

  	long totalFrames = 0;


  	//
  	// Start cycling over all files
  	//
	for (int k=0; k<files.size(); k++) {

	    // Backslashes become forward slashes, so both the path mapping and the boundary lookup see
	    // one form.
	    String filename=
		FileNamesAndDirectories.
		replaceBackSlashByForward((String) files.get(k) );
	    
	    //
	    // Here we use the raw sound file pathname to get more 
	    //   information regarding training transcriptions
	    //
	    m_tIMITPathOrganizer.interpretTIMITFilePath(m_rootTIMIT+
							filename.substring(m_rootdir.length(), filename.length()-3)+
							"wav");

	    // The organizer was given a TIMIT .wav path: the RootDir prefix is swapped for RootTIMIT
	    // and the last three characters for "wav". For example, "/feat/" + "test/dr1/x/sx1.fea"
	    // becomes RootTIMIT + "test/dr1/x/sx1.wav".
	    boolean testSet = false;
	    // Without the core-test restriction, every file counts as a test file.
	    if (ocoreTestOnly) testSet = m_tIMITPathOrganizer.isTIMITCoreTestFile();
	    else testSet=true;

	    if ((oSA || !m_tIMITPathOrganizer.getTextType().equalsIgnoreCase("SA")) && testSet)
		{

		    Print.dialog("Recognizing file: "+filename);
		    // Once enabled, the decoder flag stays true, and the hypotheses file name is moved to
		    // this file's .bin sibling on each pass.
		    if (oshouldSavehypotheses) {
			String datafile = FileNamesAndDirectories.substituteExtension( filename, "bin");
			csr.m_oshouldSaveHypotheses = true;
			csr.m_hypothesesFileName    = datafile;
		    }
		    SetOfPatterns sop = new SetOfPatterns(filename);
		    int[] bounds=(int[]) boundary.get(filename);
		    // Files without locator boundaries are skipped before any decoding.
		    if (bounds == null) {
			Print.warning("no boundaries found for: "+filename);
			continue;
		    }
		    Pattern p = sop.getPattern(0); float[][] full = p.getParameters();
		    
		    // The end boundary is clamped to the last frame. The array came from the hashtable, so
		    // the stored entry is changed as well.
		    if ( p.getNumOfFrames() <= bounds[1] ) {
			Print.warning("boundaries are: "+bounds[0]+" and: "+bounds[1]+" and pattern has "+p.getNumOfFrames()+" frames");
			bounds[1] = p.getNumOfFrames()-1;
		    }

		    // The range is inclusive: bounds {10, 209} give 200 frames. bounds[0] is the offset
		    // subtracted from every reference frame index below.
		    int tempsize=bounds[1]-bounds[0]+1;
		    float[][] data= new float[tempsize][p.getNumOfParametersPerFrame()];
	  
		    for (int i=0;i<data.length;i++)
			for (int j=0;j<p.getNumOfParametersPerFrame();j++)
			    {
				data[i][j]=full[i+bounds[0]][j];
			    }
	  
		    Decoder.AlignedSentence originalAlignment = new Decoder.AlignedSentence();
		    filename=m_rootTIMIT+filename.substring(m_rootdir.length());
		    filename=FileNamesAndDirectories.substituteExtension(filename,"PHN");
		    // readTIMITFile yields three tokens per line (start sample, end sample, label), read
		    // as 3*i, 3*i+1 and 3*i+2. The sequence array below holds all but two of the phone
		    // lines, matching the two h# lines that the phone loop skips.
		    String[] phones=WordTree.readTIMITFile(filename);

		    //
		    // Remove preline/postline when extracting phone
		    //
		    String[] sequence=new String[phones.length/3-2];

		    //
		    // Generate words and phones information for output error analysis
		    //
		    filename=FileNamesAndDirectories.substituteExtension(filename,"WRD");
		    String[] rawWords=WordTree.readTIMITFile(filename);
		    // wrdl[i+1] holds word i's end frame in trimmed units. wrdl[0] = -1 lets the first
		    // word start at frame 0 without a warning; a warning means a word starts before the
		    // previous one ended.
		    int[] wrdl         = new int[rawWords.length/3+1];
		    wrdl[0]            = -1;
		    String[] words     = new String[rawWords.length/3];
		    originalAlignment.m_words     = words;
		    originalAlignment.m_nwordStart= new int[words.length];
		    originalAlignment.m_nwordEnd  = new int[words.length];
		    int[] limits;
		    for (int i=0;i<words.length;i++)
			{
			    words[i] =  rawWords[3*i+2];
			    // The sample positions become frame indices using a 400-sample window and a
			    // 160-sample shift, as in getLimits.
			    limits = getLimits(Integer.parseInt(rawWords[3*i]),Integer.parseInt(rawWords[3*i+1]), 400, 160);
			    if (wrdl[i] > limits[0]-bounds[0]-1) 
				Print.dialog("error in bounds at word# "+i+" "+wrdl[i]+" "+(limits[0]-bounds[0]-1));
			    wrdl[i+1]=limits[1]-bounds[0];
			    originalAlignment.m_nwordStart[i] = limits[0]-bounds[0];
			    originalAlignment.m_nwordEnd[i]   = wrdl[i+1];
			}
	  
		    int seqIndex = 0;
		    float score = 0f;
		    float score2= 0f;
		    int numberOphones = phones.length / 3;
		    int[] l = new int[numberOphones+1];
		    l[0] = -1;
		    float[] partialScore = new float[numberOphones-2];
		    originalAlignment.m_phones      = new String[sequence.length];
		    originalAlignment.m_nphoneStart = new int[sequence.length];
		    originalAlignment.m_nphoneEnd   = new int[sequence.length];
		    // Each non-h# phone is stored in the reference alignment under its network-equivalent
		    // label, with "ax-h" spelled "axh". Its own frames are then scored by the decoder in
		    // two ways: once wrapped in a Pattern and once as a raw array.
		    for (int i=0;i<numberOphones;i++)
			{
			    if ( !phones[3*i+2].equalsIgnoreCase("h#") ) {
				limits   = getLimits(Integer.parseInt(phones[3*i]),Integer.parseInt(phones[3*i+1]), 400, 160);
				// The phone end is clamped to the pattern's last frame, just as the sentence
				// boundary was.
				if (p.getNumOfFrames() <= limits[1]) limits[1] = p.getNumOfFrames()-1;
				sequence[seqIndex]=(phones[3*i+2].equalsIgnoreCase("ax-h")) ? "axh" : phones[3*i+2];
				originalAlignment.m_phones[seqIndex]=net.convertLabel2EquivalentInTOL(sequence[seqIndex],true); // no need to save silence
				// l holds the previous phone's trimmed end frame, so any gap or overlap between
				// phones is reported but still kept.
				if (l[seqIndex] != limits[0]-bounds[0]-1){
				    Print.dialog("error in bounds at phone# "+i+" "+l[seqIndex]+" "+(limits[0]-bounds[0]-1)+" "+phones[3*i]);
				}

				originalAlignment.m_nphoneStart[seqIndex] = limits[0]-bounds[0];
				originalAlignment.m_nphoneEnd[seqIndex]   = limits[1]-bounds[0];

				l[seqIndex+1]=limits[1]-bounds[0]; // save for consistency checking
	      
				tempsize=limits[1]-limits[0]+1;
				float[][] tempdata= new float[tempsize][p.getNumOfParametersPerFrame()];
		  
				for (int j=0;j<tempsize;j++)
				    for (int jj=0;jj<p.getNumOfParametersPerFrame();jj++)
					{
					    tempdata[j][jj]=full[j+limits[0]][jj];
					}
				Pattern tempp = new Pattern(tempdata);
				double buffer= csr.getProbability(sequence[seqIndex], tempp);
				double buffer2= csr.getProbability(sequence[seqIndex], tempdata);
				// When the two log-probabilities together fall to -1e10 or below, the phone is
				// left out of the scores, but seqIndex still advances to keep the arrays aligned.
				if (buffer+buffer2 > -1.e10)
				    {
					score+=buffer; score2+=buffer2;
					partialScore[seqIndex++]=score;
				    } else seqIndex++;
			    }
			}
	  
		    // The reference is printed as words joined by spaces with a final period, e.g.
		    // {"she","had"} gives "she had.".
		    String correct = "";
		    for (int i=0;  i<words.length; i++) {
			correct +=words[i];
			if ( i<words.length-1 )
			    correct +=" ";
			else
			    correct +=".";
		    }
	  
		    // Only trimmed frames are counted; this total is the divisor of the real-time ratio.
		    totalFrames+=data.length;
		    Decoder.AlignedSentence resultAlignment = new Decoder.AlignedSentence();
		    long start = System.currentTimeMillis();
		    String result;
		    // An alignment object is passed only in phone mode; otherwise the decoder gets null.
		    if (ophoneShow) {
			result = csr.mostLikelySentence(data, resultAlignment);
		    }
		    else {
			result = csr.mostLikelySentence(data, null);
		    }

		    totalTime+= System.currentTimeMillis() - start;

		    // evaluateDistance fills these tables with counts keyed by phone label; substitution
		    // keys take the form "a->b".
		    Hashtable ins = new Hashtable();//these variables will count the number of times each letter is inserted, ect..
		    Hashtable del = new Hashtable();
		    Hashtable sub = new Hashtable();

		    // The decoder's output must contain a period, since evaluateWER cuts the text at the
		    // first one.
		    EditDistance.DistanceInfo info = evaluateWER(result, words);

		    deletions     += info.deletions;
		    substitutions += info.substitutions;
		    insertions    += info.insertions;
		    wordsTotal    += words.length;
		    errorsTotal   += info.score;
		    
		    //
		    // If we have been saving alignments ...
		    //
		    if (ophoneShow) {
			// This call must come first: it can clip phone ends and insert h# entries into
			// resultAlignment, and the phone distance below is computed on that rewritten array.
			displayPhoneticInformation(originalAlignment, resultAlignment);
			info = m_editDistance.
	      			evaluateDistance(resultAlignment.m_phones, originalAlignment.m_phones,	//the EditDistance module does the dynamic
						 ins,sub,del);								//programming and gives the paths of insertions
			phnIns        += info.insertions;							//substitutions, deletions
			phnSub        += info.substitutions;							//the variables ins,sub del are hastables
			phnDel        += info.deletions;							//that keep count of phone errors
			phonesTotal   += originalAlignment.m_phones.length;
			phnErrors+=info.score; 
			
			if (ins.size()>0) {
			    Enumeration  e = ins.keys();
			    while (e.hasMoreElements()){
				String phone = (String) e.nextElement();
				// Each label must be known to the network, because its index selects the counter
				// slot.
				phonesPlus[net.getInput(phone)]+=((Integer)ins.get(phone)).intValue();
			    }
			}
			if (sub.size()>0) {
			    Enumeration  e = sub.keys();
			    while (e.hasMoreElements()){
				String twophone =(String) e.nextElement();//phones formatted as : a->b
				int count = ((Integer) sub.get(twophone)).intValue();
				// The text before "->" adds to phonesMinus and the text after adds to phonesPlus,
				// both by the same count.
				String phone = twophone.substring(0,twophone.indexOf("->"));//get a
				phonesMinus[net.getInput(phone)] += count;
				phone = twophone.substring(twophone.indexOf("->")+2);//get b
				phonesPlus[net.getInput(phone)] += count;
			    }
			}
			if (del.size()>0) {
			    Enumeration  e = del.keys();
			    while (e.hasMoreElements()){
				String phone = (String) e.nextElement();
				phonesMinus[net.getInput(phone)]+=((Integer)del.get(phone)).intValue();
			    }
			}
			for (short i=0;i<originalAlignment.m_phones.length;i++){
			    phonesReal[net.getInput(originalAlignment.m_phones[i])]++;
			}
		    }
		    else {
			Print.dialog(result);
			Print.dialog("The corect sentence should be: "+correct+" "+score2);
		    }
		    // Running totals are printed after every file. WER uses float arithmetic; e.g. 12
		    // errors over 150 words gives 8.0%.
		    Print.dialog("words: "+wordsTotal+", INS: "+insertions+", DEL: "+deletions+", SUB: "+substitutions+", WER: "+(100f*errorsTotal/wordsTotal)+"% error");
		    if (ophoneShow) {
			// PER uses integer arithmetic and truncates: 7 errors over 30 phones prints 23, not
			// 23.3.
			Print.dialog("phones: "+phonesTotal+", INS: "+phnIns+", DEL: "+phnDel+", SUB: "+phnSub+", PER: "+(100*phnErrors/phonesTotal)+"% error");
		    }
		    Print.dialog("");
		}
	}

	//
  	// End cycling over all files.
  	//
  	//	general output
  	///////////////////////////////////////////////////////////////////////////

  	Print.dialog("Total number of frames recognized: "+totalFrames);
  	Print.dialog("Total time needed in milliseconds: "+totalTime);
  	// Milliseconds per frame are divided by 10, so 50000 ms over 10000 frames gives 0.5. With no
  	// frames processed, the double division yields NaN.
  	double rt = (((double)totalTime)/totalFrames)/10.;
  	Print.dialog("Real time ratio: "+rt);

  	float avgErrMax     = 0.f;
  	float peakRelErrMax = 0.f;
  	float avgOverMax    = 0.f;
  	float peakOverMax   = 0.f;	
  	// The decoder's counters for full tables are turned into ratios only when it recorded at least
  	// one such event; otherwise the four values stay 0.
  	if (csr.m_ntotalWhenMax > 0) {
	    avgErrMax     = (float) csr.m_nabsMaxDiff     / (float) csr.m_ntotalWhenMax;
	    peakRelErrMax = (float) csr.m_nabsPeakMaxDiff / (float) csr.m_nmaxNumBest;
	    avgOverMax    = (float) csr.m_noverMax        / totalFrames / csr.m_nmaxNumBest;
	    peakOverMax   = (float) csr.m_npeakOverMax    / (float) csr.m_nmaxNumBest;
  	}

  	float avgErrMin       = 0.f;
  	float peakRelErrMin   = 0.f;
  	float avgUnderMin     = 0.f;
  	float peakUnderMin    = 0.f;
  	// The same scheme applies to the minimum-size counters, with the minimum table size as the
  	// divisor.
  	if (csr.m_ntotalWhenMin > 0) {
	    avgErrMin     = (float) csr.m_nabsMinDiff     / (float) csr.m_ntotalWhenMin;
	    peakRelErrMin = (float) csr.m_nabsPeakMinDiff / (float) csr.m_nminNumBest;
	    avgUnderMin   = (float) csr.m_nunderMin       / totalFrames / csr.m_nminNumBest;
	    peakUnderMin  = (float) csr.m_npeakUnderMin   / (float) csr.m_nminNumBest;
  	}
	
  	//
  	//	output to screen and file
  	//

  	double wer = 100f*errorsTotal/wordsTotal;
	
  	//	output format:
  	//	threshold mode max min rt WER avgErrMax avgErrMin peakRelErrMax peakRelErrMin avgOverMax avgUnderMin peakOverMax peakUnderMin repeatedFrames
  	forWritingInFile += (threshold + "\t" +
	    thresholdMode  + "\t" +
	    maxNumBest + "\t" +
	    minNumBest + "\t" +
	    rt         + "\t" +
	    wer        + "\t" +
	    avgErrMax  + "\t" +
	    avgErrMin  + "\t" +
	    peakRelErrMax + "\t" +
	    peakRelErrMin + "\t" +
	    avgOverMax    + "\t" +
	    avgUnderMin + "\t" +
	    peakOverMax+ "\t" +
	    peakUnderMin  + "\t" +
	    csr.m_ntotalRepeatedFrames+ "\n"
	    );	

  	// The printed text includes the decoder heading, if any, followed by the tab-separated values.
  	Print.dialog(forWritingInFile);
  	Print.dialog("totalFrames: "+totalFrames +", totalRepeatedFrames:"+csr.m_ntotalRepeatedFrames);

  	// Appends, never overwrites. A name of four characters or fewer, such as the empty string left
  	// when only a config path was given, skips the write.
  	if (outfilename.length()>4) {
      	    FileWriter fw = null;
      	    try {
      	    	fw = new FileWriter(outfilename, true);
      	    	fw.write(forWritingInFile);
            }
      	    catch (IOException e) {
      		e.printStackTrace();
      	    }
      	    finally {
      		if (fw != null) try { fw.close(); } catch (IOException e) { e.printStackTrace(); }
      	    }
    	}

  	if (ophoneShow) {
	    line = "Insertions(absolute)  ";
	    int total = 0;
	    // Each insertion share is an integer percent of all insertions; a zero total prints 0
	    // rather than dividing.
	    for (short i=0;i<phonesPlus.length;i++) {
		line+=net.getInput(i)+": "+phonesPlus[i]+" ";
		total+=phonesPlus[i];
  	    }
	    Print.dialog(line);
	    line = "Insertions(relative)  ";
	    for (short i=0;i<phonesPlus.length;i++) {
      	    	line+=net.getInput(i)+": "+(total > 0 ? 100*phonesPlus[i]/total : 0)+"% ";
	    }
	    Print.dialog(line);
	    line = "Deletions(absolute)  ";
	    for (short i=0;i<phonesPlus.length;i++) {
      	    	line+=net.getInput(i)+": "+phonesMinus[i]+" ";
	    }
	    Print.dialog(line);
	    line = "Deletions(relative)  ";
	    // Each deletion share is relative to that phone's reference count. A phone with deletions
	    // but no reference occurrences prints 0% and also reports an error.
	    for (short i=0;i<phonesPlus.length;i++) {
		int total2 = phonesReal[i];
      		if (total2>0){
		    line+=net.getInput(i)+": "+(100*phonesMinus[i]/total2)+"% ";
		}
      		else {
          	    line+=net.getInput(i)+": 0% ";
                    if (phonesMinus[i]>0)
      	            	Print.error("deletion and phone did not exist on the first place: "+net.getInput(i));
		}
      	    }
      	    Print.dialog(line);
	}
    }




    /**
     * Decodes every FEA file under RootDir using all of its frames, with no boundary file.
     * Reference digits come from the file path, and LAB and REC lines are printed per file. Only
     * word-level insertions, deletions and substitutions are totalled.
     */
    private static void recognizeTIDIGITS(Decoder csr)
    {
	float errorsTotal = 0f;
	int   wordsTotal = 0;
	int   insertions = 0;
	int   deletions = 0;
	int   substitutions = 0;
	m_editDistance = new EditDistance(1.f, 1.f, 1.f);

	m_rootdir =	m_headerProperties.getPropertyAndExitIfKeyNotFound("SpeechRecognizer.RootDir");
	m_rootdir = FileNamesAndDirectories.forceEndingWithSlash(m_rootdir);

	DirectoryTree dt = new DirectoryTree(m_rootdir,"FEA");
	Vector files = dt.getFiles();

	// An empty tree raises an error instead of dividing by a zero word count at the end.
	if ( files.size() < 1 ) {
	    End.throwError("No files with extension FEA were found under directory "+m_rootdir);
	}

	String filename;
	String result;

	for( Enumeration enumeration = files.elements();
	     enumeration.hasMoreElements(); ) {
	    filename = (String)enumeration.nextElement();
  	    Print.dialog(filename);
	    
  	    SetOfPatterns sop = new SetOfPatterns(filename);
	    Pattern p = sop.getPattern(0);
  	    float[][] data = p.getParameters();
  	    TIDigitsPathOrganizer tIDigitsPathOrganizer = new TIDigitsPathOrganizer(filename);
  	    // groupStrings below needs at least one label, since it starts from element 0.
  	    String[] words = tIDigitsPathOrganizer.getDigitsAsInTableOfLabels();
  	    result = csr.mostLikelySentence( data, null );

  	    Print.dialog("LAB: "+groupStrings(words));
  	    Print.dialog("REC: "+result);

  	    EditDistance.DistanceInfo info = evaluateWER(result, words);
	    deletions     += info.deletions;
  	    substitutions += info.substitutions;
  	    insertions    += info.insertions;
  	    wordsTotal    += words.length;
  	    errorsTotal   += info.score;
	}

	Print.dialog("words: "+wordsTotal+", INS: "+insertions+", DEL: "+deletions+", SUB: "+substitutions+", WER: "+(100f*errorsTotal/wordsTotal)+"% error");
    }




    /**
     * Checks whether result begins with the words in order, each followed by exactly one separator
     * character. For "one two." and {"one","two"}, it matches at index 0 and then at index 4,
     * returning true. An empty result returns false; a result shorter than the words makes
     * substring throw.
     */
    private static boolean evaluateClassification(String result, String[] words) {
	String temp;
	int index = 0;
	if (result.length() == 0) return false;
	for (int i=0; i<words.length; i++) {
	    temp = result.substring(index, index+words[i].length());
	    if (!temp.equalsIgnoreCase(words[i])) return false;
	    index += words[i].length()+1;
	}
	return true;
    }




    /**
     * The text before the first period is split on whitespace and compared, hypothesis first, to
     * the reference; e.g. "she had your." gives {"she","had","your"}. A result with no period
     * makes substring throw.
     */
    private static EditDistance.DistanceInfo evaluateWER(String result, String[] words) {
	int n = result.indexOf(".");
	String sentence = result.substring(0,n);
	String recognized[];
	StringTokenizer strtok = new StringTokenizer(sentence);
	recognized = new String[strtok.countTokens()];
	for (int i=0; i<recognized.length; i++) {
	    recognized[i] = strtok.nextToken();
	}
	return m_editDistance.evaluateDistance(recognized, words);
    }

    /**
     * The same split as above, but the edit distance also fills the ins, sub and del tables with
     * per-word counts.
     */
    private static EditDistance.DistanceInfo evaluateWER(String result, String[] words,
							  Hashtable ins,Hashtable sub,
							  Hashtable del) {
	int n = result.indexOf(".");
	String sentence = result.substring(0,n);
	String recognized[];
	StringTokenizer strtok = new StringTokenizer(sentence);
	recognized = new String[strtok.countTokens()];
	for (int i=0; i<recognized.length; i++) {
	    recognized[i] = strtok.nextToken();
	}
	return m_editDistance.evaluateDistance(recognized, words,
					       ins,sub,del);
    }




    /**
     * Maps a sample range to frame indices. (x-200)/160 is integer division, truncated toward zero
     * before it is stored as a double. Start 2000 and end 4000 give 1800/160 = 11, so the start is
     * 12, and 3800/160 = 23, so the end is 23. If start exceeds end, start is lowered to end.
     */
    private static int[] getLimits(int start, int end, int frameSize, int frameShift) {
  	int[] result = new int[2];
  	int   halfFrame;
  	halfFrame = frameSize / 2;
  	double fraction = (start-halfFrame)/frameShift;
  	if (fraction < 0.) result[0] = 0;
  	else result[0] = (int) fraction+1;
  	fraction = (end-halfFrame)/frameShift;
  	if (fraction < 1.) result[1] = 0;
  	else result[1]  = (int) fraction;
  	if (result[0] > result[1]) {
      	    result[0] = result[1];
    }
    return result;
    }




    /**
     * Reads the whole locator file in one call, logs every line up to and including END_OF_HEADER,
     * then reads "name first last" triples into the table. Each character of the line separator,
     * and later the space, acts as a delimiter, so blank lines and CRLF endings fall away. A
     * missing END_OF_HEADER line exhausts the tokenizer.
     */
    private static Hashtable getHashtable(String filename)
    {
  	File file = new File(filename);
  	int length = (int) file.length();
  	byte[] data = new byte[length];
  	Hashtable result = new Hashtable();
  	String strData,delim,temp;
  	FileInputStream fin = null;
  	StringTokenizer strTok;
  	int[] d;
  	try {
      fin = new FileInputStream(file);
      if ( fin.read(data) < length)
      {
    	Print.error("Unexpected EOF encountered reading"+filename);
      }
      strData=new String(data);
      delim=System.getProperty("line.separator");
      strTok=new StringTokenizer(strData,delim);
      do {
    	temp=strTok.nextToken();
    	Print.dialog(temp);
      }while (!temp.equals("END_OF_HEADER"));
      delim+=" ";
      while (strTok.hasMoreTokens()){
    	d=new int[2];
    	// format: [filename] [firstvector] [lastvector]
    	temp=strTok.nextToken(delim);
    	d[0]=Integer.parseInt(strTok.nextToken());
    	d[1]=Integer.parseInt(strTok.nextToken());
    	result.put(temp,d);
      }
  	}catch (IOException e) {e.printStackTrace();}
  	finally {
  	    if (fin != null) try { fin.close(); } catch (IOException e) { e.printStackTrace(); }
  	}
  	return result;
    }


    

    /**
     * Prints the recognized and reference alignments as "start label end" runs, with "|" closing
     * each word. A recognized phone that runs past its word's end is clipped to that end and
     * marked silence, and xtr counts the h# entries to add. The arrays are then rebuilt with an h#
     * filling each gap.
     */
    private static void displayPhoneticInformation(Decoder.AlignedSentence original,
						   Decoder.AlignedSentence recognized)
    {
  	// Sanity checks and merge ends of phone/words

  	int xtr=0;
  	String rcg="|";String rcgW="";
  	int curW=0;
  	for (int i=0;i<recognized.m_phones.length;i++){
      	    if (curW < recognized.m_words.length) {
            	if (recognized.m_nwordEnd[curW] < recognized.m_nphoneEnd[i]) {
              	    xtr++;
              	    Print.dialog("this does happen!");
              	    recognized.m_nphoneEnd[i] = recognized.m_nwordEnd[curW];
              	    rcg+=" "+recognized.m_nphoneStart[i]+" "+recognized.m_phones[i]+" "+recognized.m_nphoneEnd[i]+" | silence |";
              	    curW++;
              	    // No silence slot is added when the clipped phone is the last one, or when an
              	    // h# already follows it; that h# instead starts just after the clipped end.
              	    if (i+1 == recognized.m_phones.length) xtr--;
              	    else if ("h#".equals(recognized.m_phones[i+1])) {
                	Print.dialog("this does happen! 2");
                	xtr--;
                	recognized.m_nphoneStart[i+1] = recognized.m_nphoneEnd[i]+1;
              	    }
              	    if (curW  < recognized.m_words.length && i+1 < recognized.m_phones.length)
                	recognized.m_nwordStart[curW]= recognized.m_nphoneStart[i+1];
            	}
            	else if (recognized.m_nwordEnd[curW] == recognized.m_nphoneEnd[i]) {
                	rcg+=" "+recognized.m_nphoneStart[i]+" "+recognized.m_phones[i]+" "+recognized.m_nphoneEnd[i]+" |";
                	curW++;
            	} else rcg+=" "+recognized.m_nphoneStart[i]+" "+recognized.m_phones[i]+" "+recognized.m_nphoneEnd[i];
      	    } else {rcg+=" "+recognized.m_nphoneStart[i]+" "+recognized.m_phones[i]+" "+recognized.m_nphoneEnd[i];}
  	}	
  	Print.dialog(rcg);
  	for (int i=0; i<recognized.m_words.length; i++) {
      	    rcgW +=" "+recognized.m_nwordStart[i]+" "+recognized.m_words[i]+" "+recognized.m_nwordEnd[i];
  	}
  	Print.dialog(rcgW);
  	if (xtr>0) {// Have to add back silences 
      	    String phones[]=new String[recognized.m_phones.length+xtr];
      	    int start[]=new int[recognized.m_phones.length+xtr];
      	    int end[]=new int[recognized.m_phones.length+xtr];
      	    phones[0]=recognized.m_phones[0];
      	    start[0]=recognized.m_nphoneStart[0];
      	    end[0]=recognized.m_nphoneEnd[0];
      	    int mark=1;
      	    for (int i=0;i<recognized.m_phones.length-1;i++){
        	// A gap exists when at least one frame lies between two phones: end 40 and next start
        	// 45 insert h# over frames 41 to 44.
        	if (recognized.m_nphoneEnd[i] < recognized.m_nphoneStart[i+1] - 1 ){
          	    phones[mark]="h#";
          	    start[mark]=end[mark-1]+1;
          	    end[mark++]=recognized.m_nphoneStart[i+1]-1;
          	    phones[mark]=recognized.m_phones[i+1];
          	    start[mark]=recognized.m_nphoneStart[i+1];
          	    end[mark++]=recognized.m_nphoneEnd[i+1];
        	} else {
          	    phones[mark] = recognized.m_phones[i+1];
          	    start[mark]=recognized.m_nphoneStart[i+1];
          	    end[mark++]=recognized.m_nphoneEnd[i+1];}
      	    }
      	    recognized.m_phones      = phones;
      	    recognized.m_nphoneStart = start;
      	    recognized.m_nphoneEnd   = end;
  	}
  	
  	// Construct phones/words aligned information for original utterance
  	
  	String org="|"; String orgW="";
  	curW=0;
  	for (int i=0;i<original.m_phones.length;i++){
      	    if (curW < original.m_words.length) {
            	// For the reference, a phone ending at or after the word end closes the word, so
            	// no clipping is done.
            	if (original.m_nwordEnd[curW] <= original.m_nphoneEnd[i]) {
              	    org+=" "+original.m_nphoneStart[i]+" "+original.m_phones[i]+" "+original.m_nphoneEnd[i]+" |";
              	    curW++;
            	}
            	else org+=" "+original.m_nphoneStart[i]+" "+original.m_phones[i]+" "+original.m_nphoneEnd[i];
      	    } else {org+=" "+original.m_nphoneStart[i]+" "+original.m_phones[i]+" "+original.m_nphoneEnd[i];}
  	}
  	Print.dialog(org);
  	for (int i=0; i<original.m_words.length; i++) {
      	    orgW +=" "+original.m_nwordStart[i]+" "+original.m_words[i]+" "+original.m_nwordEnd[i];
  	}
  	Print.dialog(orgW);	

    }

    /**
     * Joins the labels with single spaces; an empty array fails at in[0].
     */
    private static String groupStrings(String[] in) {
  	StringBuffer out = new StringBuffer(in[0]);
  	for (int i=1; i<in.length; i++) {
      	    out.append(" "+in[i]);
  	}
  	return out.toString();
    }


}
