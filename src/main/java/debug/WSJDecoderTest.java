/*
 * Runs one of four manual checks on speech-recognition components, picked by the first
 * command-line word: a load-and-consistency check of shared continuous HMMs, a look at one feature
 * file, an interactive decoding session, or a fixed batch of decoding runs. The two decoding paths
 * build an `EWDecoder` from a network file and a model folder. They store the file list, reference
 * sentences, decoder and pruning settings in static fields, which `recognitionRun` then reads.
 * That method decodes every listed utterance and scores it against the reference with an edit
 * distance. It reports word error rate and timing as multiples of audio duration.
 */
package debug;

import edu.ucsd.asr.End;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.LogDomainCalculator;
import edu.ucsd.asr.Pattern;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.SetOfPatterns;
import edu.ucsd.asr.SetOfSharedContinuousHMMs;
import edu.ucsd.asr.TableOfLabels;
import edu.ucsd.tree.Decoder;
import edu.ucsd.tree.EWDecoder;
import edu.ucsd.tree.Network;
import edu.ucsd.util.EditDistance;
import edu.ucsd.util.ObjectScale;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * Tests the decoder and the acoustic models on the WSJ AUTO task.
 */
public class WSJDecoderTest {
    
    /**
     * Dispatches on the first argument, ignoring case. A second argument is parsed as the
     * threshold only for "decoder". Any other word falls through every branch and `main` returns
     * without doing anything.
     */
    public static void main(String args[]) {
        
        // Exactly one or two arguments are accepted; any other count prints the usage text built
        // in the static initializer and exits.
        if(args.length != 1 && args.length != 2) {
            Print.dialog(m_usage);
            End.exit(0);
        }
        
        if(args[0].equalsIgnoreCase("models"))
            testModels();
        else if(args[0].equalsIgnoreCase("decoder")) {
            // The parsed threshold overwrites the 170 default in `m_fthreshold`. `testDecoder`
            // then offers it as the value kept when the first threshold prompt is left empty.
            if(args.length == 2)
                m_fthreshold = Float.parseFloat(args[1]);
            testDecoder();
        }
        else if(args[0].equalsIgnoreCase("mfcc"))
            testMFCC();
        else if(args[0].equalsIgnoreCase("auto")) {
            // Uses a fixed threshold and a list of hypothesis limits rather than prompting, so it
            // can run unattended.
            autoTestDecoder();
        }
    }
    
    /**
     * Tests if all models are loaded properly. 
     */
    protected static void testModels() {
        
        // Every check below reads from this one model folder. `testLogicalModels` appends
        // "state_tying/..." to it, so the trailing slash is needed.
        String folder = "/software/isip/srstw02_session_11/models_srstw02_session11"; 
        folder += "/train/baum_welch/xwrd_tri/";
        
        // Memory is estimated as the change in used heap across the load, so garbage collection
        // during the load can skew the figure.
        long lmem = ObjectScale.getUsedMemory();
        SetOfSharedContinuousHMMs setOfHMMs1 = new SetOfSharedContinuousHMMs(folder, SetOfSharedContinuousHMMs.ExternalFormatType.ISIP);
        lmem = ObjectScale.getUsedMemory() - lmem;
        Print.dialog("Models use about " + lmem + " bytes.");
        
        // Prints transition matrix 15, times label lookups, then cross-checks logical against
        // physical models; `testLogicalModels` exits the JVM on its first mismatch.
        WSJDecoderTest.writeOutTransitionMatrix(setOfHMMs1, 15);
        WSJDecoderTest.testHashtableAccessTime(setOfHMMs1);
        WSJDecoderTest.testLogicalModels(setOfHMMs1, folder);
        
        End.exit(0);
    }
    
    /**
     * Loads only the first utterance of the list, sums each feature dimension over all frames, and
     * prints the first frame's values one per line.
     */
    protected static void testMFCC() {
        
        String testFiles = "/software/isip/srstw02_session_11/data_srstw02_session_11/lists/";
        testFiles += "devtest_0006_v1.4.1.clean_mfcc.list";
        m_files = getListOfFiles(testFiles);
        
        // The bound of 1 limits the loop to the first list entry.
        for(int i = 0; i < 1; i++) {
            String sentence = (String)m_files.get(i);
            Print.dialog("Reading file: " + sentence);
            
            SetOfPatterns sop = new SetOfPatterns(sentence, 13, 39, 2, 
                    SetOfPatterns.ExternalFormatType.ISIP_BINARY);
            
            Pattern p = sop.getPattern(0);
            Print.dialog("Sentence has " + p.getNumOfFrames() + " frames."); 
            
            float[][] fO = p.getParameters(); 
            
            // Both arrays are sized by the dimension of frame 0, so the pattern must hold at least
            // one frame.
            float[] fmean = new float[fO[0].length];
            float[] fvar = new float[fO[0].length];
            for(int l = 0; l < fmean.length; l++) {
                fmean[l] = 0.0f;
                fvar[l] = 0.0f;
            }
            
            // First pass accumulates, per dimension, the sum of values in `fmean` and the sum of
            // squares in `fvar` over every frame `t`.
            for(int t = 0; t < fO.length; t++) {
                for(int l = 0; l < fmean.length; l++) {
                    fmean[l] += fO[t][l];
                    fvar[l] += fO[t][l]*fO[t][l];
                }
            }
            String line0 = "", line1 = "", line2 = "", line3 = "";
            for(int l = 0; l < fmean.length; l++) {
                // Dividing by the frame count turns the sum into the per-dimension average; for
                // example, values 1, 2 and 3 over three frames give 2.
                fmean[l] /= (float)fO.length; 
                fvar[l] = (fvar[l] - fmean[l]*fmean[l]) / (float)(fO.length);
                line0 += l + "\t";
                line1 += fmean[l] + "\t";
                line2 += fvar[l] + "\t";
                line3 += fO[0][l] + "\n";
            }
            
            // Only `line3` is printed, listing frame 0's value for every dimension.
            Print.dialog(line3);
        }
    }
    
    /**
     * Tests decoder when recognition is done for 7 different maximum numbers
     * of hypotheses: 250, 300, 350, 400, 450, 500 and 550, appending the
     * results to custom1.txt.
     */
    protected static void autoTestDecoder() {
        
        
        String simFolder = "/data1/simulations/wsj/";
        String netFile = simFolder + "wsj_merged.PND";
        
        String modelsDir = "/software/isip/srstw02_session_11/models_srstw02_session11"; 
        modelsDir += "/train/baum_welch/xwrd_tri/";
        
        String testFiles = "/software/isip/srstw02_session_11/data_srstw02_session_11";
        testFiles += "/lists/devtest_0006_v1.4.1.clean_mfcc.list";
        m_files = getListOfFiles(testFiles);
        
        String transcr = "/software/isip/asr_wsj_tutorial_v1.4.2/data/decode/reference.score";
        // Keys in this map must match the upper-cased file-name keys built in `recognitionRun`, or
        // the reference lookup there returns null.
        m_sentences = getSentenceMapFromISIPFile(transcr);        
        
        
        Network net = new Network(netFile, true);
        // The decoder owns the acoustic models it loads from `modelsDir`. `hmms` is fetched from
        // it so that the precompute mode is set on the exact instance the decoder scores with.
        m_decoder = new EWDecoder(3, 2, net, modelsDir); 
        SetOfSharedContinuousHMMs hmms = (SetOfSharedContinuousHMMs)m_decoder.getAcousticModels();
        
        float lmBias = 18.0f;
        float wrdPen = 10.0f;
             
        // Forces precompute mode 0 and threshold 170 for every run, whatever was given on the
        // command line.
        m_nmode = 0;
        m_npruningType = 0;
        m_fthreshold = 170.0f;
        
        hmms.setSentencePrecomputeMode(m_nmode);
        
        // Each entry becomes `m_nmaxHyp` for one run, so seven runs produce seven result lines.
        int[] ncounts = new int[]{250, 300, 350, 400, 450, 500, 550};
        // set custom histogram pruning.
        WSJDecoderTest.m_pruningType = Decoder.PruningType.CUSTOM;
        
        // `out1` gathers one tab-separated line per run: threshold, hypothesis limit, xRT and WER.
        // For example, "170.0\t250\t1.8\t0.12\n" comes from the first run.
        String out1 = "";
        String out2 = "";
        for(int i = 0; i < ncounts.length; i++) {
        
            m_nmaxHyp = ncounts[i];
            out1 += recognitionRun(lmBias, wrdPen, m_fthreshold);
        }
        
        // Results are appended, so earlier content of custom1.txt is kept and each call adds seven
        // lines.
        IO.appendStringToEndOfTextFile("custom1.txt", out1);
    }
    
    /**
     * Tests decoder on AUTO test set which is read from the list of files
     * which can be changed to provide smaller or bigger list of files to 
     * decode. Transcription file should be compatible with the ISIP style 
     * transcriptions, while all utterance files are in ISIP binary format.
     * The decoder parameters are entered interactively for each run.
     */
    protected static void testDecoder() {
        
        
        // Setup is shared with `autoTestDecoder`; the loaded lists, decoder and models stay in
        // static fields for every interactive run.
        String simFolder = "/data1/simulations/wsj/";
        String netFile = simFolder + "wsj_merged.PND";
        
        String modelsDir = "/software/isip/srstw02_session_11/models_srstw02_session11"; 
        modelsDir += "/train/baum_welch/xwrd_tri/";
        
        String testFiles = "/software/isip/srstw02_session_11/data_srstw02_session_11";
        testFiles += "/lists/devtest_0006_v1.4.1.clean_mfcc.list";
        m_files = getListOfFiles(testFiles);
        
        String transcr = "/software/isip/asr_wsj_tutorial_v1.4.2/data/decode/reference.score";
        m_sentences = getSentenceMapFromISIPFile(transcr);        
        
        
        Network net = new Network(netFile, true);
        m_decoder = new EWDecoder(3, 2, net, modelsDir); 
        SetOfSharedContinuousHMMs hmms = (SetOfSharedContinuousHMMs)m_decoder.getAcousticModels();
        
        float lmBias = 18.0f;
        float wrdPen = 10.0f;
             
        // Defaults for the first run are probability pruning and precompute mode 0; later runs
        // keep whatever the previous run set.
        m_nmode = 0;
        m_npruningType = 0;
        m_pruningType = Decoder.PruningType.PROBABILITY;
        
        try {
            BufferedReader brin = new BufferedReader(new InputStreamReader(System.in));
            
            String line = null;
            // Each pass asks whether to run, gathers parameters, and decodes the whole list once.
            // Answering n or N leaves the loop, and end of input returns at once.
            while(true) {
                
                line = null;
                // Empty answers re-prompt; a null line means standard input is exhausted, so the
                // method returns.
                while(line == null || line.length() == 0) {
                    
                    Print.dialogWithoutNewLineOnlyToConsole("Another run? [y/n]");
                    line = brin.readLine();
                    if(line == null)
                        return;
                }
                // Only the first character is checked, so "yes" counts as y and "nope" as n.
                char c = line.charAt(0);
                boolean ovalidc = (c == 'n' || c == 'N' || c == 'y' || c == 'Y');
                if(!ovalidc) {
                    Print.dialog("Please enter one of the choices only: y,Y,n,N");
                    continue;
                } else {
                    if(c == 'n' || c == 'N')
                        break;
                }
                
                Print.dialogWithoutNewLineOnlyToConsole("Enter threshold: ");
                line = brin.readLine();
                if(line == null)
                    return;
                // An empty entry keeps the threshold from the previous run, the command line, or
                // the 170 default.
                if(line.length() > 0) {
                    m_fthreshold = Float.parseFloat(line);
                }
                Print.dialog("threshold = " + m_fthreshold);
                
                Print.dialog("lmBias = " + lmBias);
                
                Print.dialog("wrdPen = " + wrdPen);
                
                Print.dialogWithoutNewLineOnlyToConsole("Enter precompute mode[0-3]: ");
                line = brin.readLine();
                if(line == null)
                    return;
                if(line.length() > 0) {
                    m_nmode = Integer.parseInt(line);
                }                
                Print.dialog("precompute mode = " + m_nmode);
                
                // Mode is applied to the models before decoding, so the value entered here takes
                // effect for this run.
                hmms.setSentencePrecomputeMode(m_nmode);
                                
                Print.dialog("Available pruning types:\n0: Probability\n1: ERP Conservative");
                Print.dialog("2: ERP Efficient\n3: Histogram\n4: Custom");
                Print.dialogWithoutNewLineOnlyToConsole("Please enter pruning type: ");
                line = brin.readLine();
                if(line == null)
                    return;
                // An empty entry keeps the previous type number.
                if(line.length() > 0)
                    m_npruningType = Integer.parseInt(line);
                // A number outside 0–4 matches no case. `m_pruningType` then keeps its previous
                // value while `m_npruningType` holds the out-of-range number.
                switch(m_npruningType){
                    case 0:
                        m_pruningType = Decoder.PruningType.PROBABILITY;
                        break;
                    case 1:
                        m_pruningType = Decoder.PruningType.ERP_CONSERVATIVE;
                        break;
                    case 2:
                        m_pruningType = Decoder.PruningType.ERP_EFFICIENT;
                        break;
                    case 3:
                        m_pruningType = Decoder.PruningType.HISTOGRAM;
                        break;
                    case 4:
                        m_pruningType = Decoder.PruningType.CUSTOM;
                }
                Print.dialog("Selected pruning type: " + m_pruningType.toString());
                
                // Probability pruning (0) does not ask for a hypothesis limit, and `m_nmaxHyp`
                // keeps its earlier value (10000 initially). An out-of-range number above 4 still
                // prompts.
                if(m_npruningType > 0){
                    Print.dialogWithoutNewLineOnlyToConsole("Enter the maximum number of hypotheses: ");
                    line = brin.readLine();
                    if(line == null)
                        return;
                    if(line.length() > 0)
                        m_nmaxHyp = Integer.parseInt(line);
                    Print.dialog("Maximum number of hypotheses used: " + m_nmaxHyp);
                }
                
                // The returned summary line is discarded here; the full results are printed inside
                // `recognitionRun`.
                recognitionRun(lmBias, wrdPen, m_fthreshold);
            }
        }
        catch(IOException e) {
            e.printStackTrace();
            End.throwError("IO exception occured while reading the input...");
        }
    }
    
    
    /**
     * Runs the whole list of files for one particular thresholding setting.
     * @param lmBias language model bias
     * @param wrdPen word penalty
     * @param fthreshold pruning threshold
     * @return threshold, maximum number of hypotheses, xRT and WER of the run
     */
    private static String recognitionRun(float lmBias, float wrdPen, float fthreshold) {
        
        // The returned line starts with the threshold and hypothesis limit. xRT and WER are
        // appended after the loop.
        String out = "" + fthreshold + "\t" + m_nmaxHyp + "\t";
        Print.dialog("Setting LMbias.");
        // All three settings are applied before the loop, so every file in the list is decoded
        // with the same configuration.
        m_decoder.setLanguageModelBias(lmBias);
        Print.dialog("Setting wrdPen and thresholdMode.");
        m_decoder.setWordPenalty(wrdPen);
        m_decoder.setThresholdMode(m_nmaxHyp, m_nminHyp, m_pruningType, fthreshold); 
        
        // Error counts and times are summed over all files, so WER and xRT are pooled figures
        // rather than an average of per-file ratios.
        int nwords = 0, sub = 0, del = 0, ins = 0;
        double actualTime = 0.0;
        double recognitionTime = 0.0, mixtureTime = 0.0;
        
        for(int i = 0; i < m_files.size(); i++) {
            String sentence = (String)m_files.get(i);
            
            // Key is the file name between the last "/" and the last ".", upper-cased; for example
            // "/x/y/abc12345.mfc" gives "ABC12345". The path must contain a "." after its last
            // "/".
            String key = sentence.substring(sentence.lastIndexOf("/") + 1, sentence.lastIndexOf("."));
            key = key.toUpperCase();
            Print.dialog("Recognizing file: " + sentence + " with key: " + key);
            
            // The key must exist in the reference map, because `correct` is tokenized below.
            String correct = (String)m_sentences.get(key);
            
            SetOfPatterns sop = new SetOfPatterns(sentence, 13, 39, 2, 
                    SetOfPatterns.ExternalFormatType.ISIP_BINARY);
            
            Pattern p = sop.getPattern(0);         
            float[][] fO = p.getParameters(); 
            
            // Audio length assumes 100 frames per second, so 350 frames count as 3.5 seconds.
            actualTime += ((double)fO.length) / 100.0;
            
            
            long ltime = System.currentTimeMillis();
            // Only the decoder call is inside the timed window, so file loading is excluded from
            // recognition time.
            String output = m_decoder.mostLikelySentence(fO, null);
            ltime = System.currentTimeMillis() - ltime;            
            recognitionTime += ((double)ltime) / 1000.0;
            // The decoder's mixture time for this file is scaled by 1000 like the wall-clock time
            // and summed. It is later separated from total time.
            mixtureTime += m_decoder.m_dmixtureTime / 1000.0;
            
            Print.dialog("Recognition results:\n" + output);
            Print.dialog("Correct: " + correct);
            
            // strip score value.
            output = output.substring(0, output.lastIndexOf("-"));
            // remove the blurb.
            output = output.substring(0, output.lastIndexOf("."));
            // Words are upper-cased on both sides so that case differences do not count as errors.
            StringTokenizer strtok = new StringTokenizer(output);
            String[] recognized = new String[strtok.countTokens()];
            for(int j = 0; j < recognized.length; j++)
                recognized[j] = strtok.nextToken().toUpperCase();
            
            strtok = new StringTokenizer(correct);
            String[] target = new String[strtok.countTokens()];
            for(int j = 0; j < target.length; j++)
                target[j] = strtok.nextToken().toUpperCase();
            
            // The edit distance aligns recognized words against reference words. Its substitution,
            // deletion and insertion counts feed the pooled totals.
            EditDistance.DistanceInfo di = m_edtDst.evaluateDistance(recognized, target);
            // WER is normalised by reference length, so insertions can push it above 1.
            nwords += target.length;
            sub += di.substitutions;
            del += di.deletions;
            ins += di.insertions;
            
            Print.dialog("target length:" + target.length + " recog len:" + recognized.length + " ins:" + 
                    di.insertions + " sub:" + di.substitutions + " del:" + di.deletions);
        }
        
        // Example: INS 2, SUB 3, DEL 1 over TOTAL 100 words gives WER (2+3+1)/100 = 0.06.
        String results = "INS = " + ins + "\tSUB = " + sub + "\tDEL = " + del + "\tTOTAL = " + nwords + "\n";
        double dWER = ((double)ins+(double)sub+(double)del) / (double)nwords;
        results += "Overall WER = " + dWER + "\n";        
        // Both times are divided by audio seconds. For example, 7 s of decoding on 3.5 s of audio
        // gives an overall xRT of 2.0.
        mixtureTime /= actualTime;
        results += "Mixture computation time (xRT): " + mixtureTime + "\n";
        double xRT = recognitionTime / actualTime;
        results += "Overall real time (xRT): " + xRT + "\n";
        // The xRT written to the returned line is the overall one, taken before mixture time is
        // subtracted.
        out += xRT + "\t" + dWER + "\n";
        // With overall 2.0 and mixture 0.8, the decoder alone accounts for 1.2 xRT.
        xRT -= mixtureTime;
        results += "Clean decoder operation (xRT): " + xRT + "\n";
        
        // Average token count comes from the decoder's own state after the last file, and rank
        // statistics are added only when the decoder estimated them.
        results += "Average number of hypotheses is: " + m_decoder.getAverageNumberOfTokens() + "\n";
        if(m_decoder.isRankEstimated())
            results += m_decoder.getRankEstimationStatistics();
        Print.dialog(results);
        return out;
    }
    
    /**
     * Returns the list file's lines, trimmed, with blank lines dropped; each line is taken as one
     * utterance path. An unreadable list exits the JVM. An I/O error mid-read returns the lines
     * gathered so far.
     */
    private static ArrayList getListOfFiles(String filename) {
        
        // read 1 file and parse it.
        File file = new File(filename);
        if(!file.isFile() || !file.canRead()) {
            
            Print.error("Can not read file: " + filename);
            End.exit(0);
        }
        
        BufferedReader bre = null;
        ArrayList al = new ArrayList();
        try {
            bre = new BufferedReader(new FileReader(file));
            String line = bre.readLine();
            if(line != null)
                line = line.trim();
            while(line != null) {
                
                line = line.trim();
                if(line.length() > 0) 
                    al.add(line);
                line = bre.readLine();
            }
            bre.close();
        }
        catch(IOException e) {
            e.printStackTrace();
            Print.dialog("Reading exception... UNIX/WINDOWS end of line issue?");
        }
        
        return al;
    }
    
    /**
     * Builds a map from an 8-character utterance key to its reference sentence. Each line must end
     * with "(" followed by eight characters and ")".
     */
    private static Hashtable getSentenceMapFromISIPFile(String filename) {
        
        File file = new File(filename);
        // The whole file is read into one byte array sized by the file length, then decoded with
        // the platform default charset.
        int length = (int)file.length();
        byte[] data = new byte[length];
        
        try {
            FileInputStream fin = new FileInputStream(file);
            // A short read is only reported; parsing continues on the partly filled buffer.
            if(fin.read(data) < length) {
                
                Print.error("Unexpected EOF encountered reading" + filename);
            }
            fin.close();
        }
        catch(IOException e) {
            e.printStackTrace();
        }
        
        String strData = new String(data);
        // Splitting on "\n" skips empty lines between consecutive newlines. A trailing "\r" from
        // Windows line ends is removed by the `trim` below.
        StringTokenizer strTok = new StringTokenizer(strData, "\n");
        // Sizing at count*4/3+1 keeps the table under its default 0.75 load factor; for example,
        // 300 lines give capacity 401.
        int capacity = (strTok.countTokens() * 4) / 3 + 1;
        
        Hashtable hash = new Hashtable(capacity);
        while(strTok.hasMoreTokens()) {
            
            String line = strTok.nextToken();
            line = line.trim();
            
            int lastLP = line.lastIndexOf("(");
            // The last "(" must sit exactly 10 characters from the end, leaving room for 8 key
            // characters and ")". A whitespace-only line trims to empty, fails this test, and
            // exits.
            if(lastLP != line.length() - 9-1) {
                Print.error("Not the proper position for last '('");
                Print.error("Line length: " + line.length() + ", last index: " + lastLP);
                Print.error(line);
                End.exit(0);
            }
            
            int lastRP = line.lastIndexOf(")");
            if(lastRP != line.length() - 1) {
                Print.error("Not the proper position for last ')'");
                Print.error("Line length: " + line.length() + ", last index: " + lastRP);
                Print.error(line);
                End.exit(0);
            }
            
            // Sentence text keeps any space before "("; later tokenization ignores it.
            String sentence = line.substring(0, lastLP);
            String key = line.substring(lastLP + 1, lastRP);
            if(key.length() != 8) {
                
                Print.error("Unexpected length for the key: " + key.length());
                End.exit(0);
            }
            
            // A repeated key replaces the earlier sentence.
            hash.put(key, sentence);
        }
        
        return hash;
    }
    
    /**
     * Prints the requested transition matrix twice, tab-separated row by row. The first copy shows
     * the stored log values and the second their exponentials. `nmatr` must be a valid matrix
     * index.
     */
    private static void writeOutTransitionMatrix(SetOfSharedContinuousHMMs setOfHMMs, int nmatr) {
        
        Print.dialog("There are " + setOfHMMs.getNumberOfTransitionMatrices() +
                " transition matrices.");
        
        float[][] trmat = setOfHMMs.getTransitionMatrix(nmatr);
        Print.dialog("Displaying log-matrix " + nmatr);
        
        for(int i = 0; i < trmat.length; i++) {
            String line = String.valueOf(trmat[i][0]);
            for(int j = 1; j < trmat[i].length; j++)
                line += "\t" + trmat[i][j];
            Print.dialog(line);
        }
        
        Print.dialog("Displaying matrix " + nmatr);
        for(int i = 0; i < trmat.length; i++) {
            // Each log value is converted back to the linear domain for the second printout.
            String line = String.valueOf(LogDomainCalculator.calculateExp(trmat[i][0]));
            for(int j = 1; j < trmat[i].length; j++)
                line += "\t" + LogDomainCalculator.calculateExp(trmat[i][j]);
            Print.dialog(line);
        }
    }
    
    /**
     * Times label lookups in three ways and prints the average milliseconds per lookup. The timer
     * has millisecond resolution, so per-lookup figures are averages over many calls. It then
     * prints the indices of "sp" and "sil" and the first ten entries' labels.
     */
    private static void testHashtableAccessTime(SetOfSharedContinuousHMMs setOfHMMs) {
        
        Print.dialog("\nThe access time per query to the hashtable is: ");
        TableOfLabels triphones = setOfHMMs.getTableOfLabels();
        String[] everything = triphones.getAllLabels();
        int nnumberOfEntries = everything.length;
        
        // A million random lookups are timed; the generator is seeded with the clock, so the
        // sequence differs between runs.
        int ntrials = 1000000;
        long time = System.currentTimeMillis();
        Random r = new Random(time);
        for(int i = 0; i < ntrials; i++) {
            int index = r.nextInt(nnumberOfEntries);
            triphones.getEntry(everything[index]);
        }
        time = System.currentTimeMillis() - time;
        double answer = (double)(time) / (double)ntrials;
        Print.dialog("Access time in the first test with random sample was: " + answer);
        
        
        // Second pass looks up each label once in table order.
        time = System.currentTimeMillis();
        for(int i = 0; i < nnumberOfEntries; i++)
            triphones.getEntry(everything[i]);
        time = System.currentTimeMillis() - time;
        answer = (double)(time) / (double)nnumberOfEntries;
        Print.dialog("Access time in the second sequential test was: " + answer);
        
        int total = 0;
        // Walks the table's index array directly. A row of length 1 is looked up with one index.
        // Longer rows are walked from index 1 in both inner dimensions, and the outer index `i` is
        // passed as the middle argument.
        short[][][] physicalIndex = triphones.m_physicalIndex;
        time = System.currentTimeMillis();
        for(short i = 0; i < physicalIndex.length; i++) {
            
            if(physicalIndex[i].length == 1) {
                triphones.getTriphoneEntry(i);
                total++;
            }
            else {
                for(short j = 1; j < physicalIndex[i].length; j++) {
                    
                    for(short l = 1; l < physicalIndex[i][j].length; l++) {
                        
                        triphones.getTriphoneEntry(j, i, l);
                        total++;
                    }
                }
            }
        }
        time = System.currentTimeMillis() - time;
        answer = (double)(time) / (double)total;
        Print.dialog("Access time in the third table access test was: " + answer);
        
        // Lookups use the labels exactly as written, so their case must match the table.
        int nsp = triphones.getEntry("sp"), nsil = triphones.getEntry("sil");
        Print.dialog(" sp is Entry #" + nsp + "\nsil is Entry# " + nsil);
        // Assumes the table has at least ten entries.
        for(int i = 0; i < 10; i++)
            Print.dialog("Entry #" + i + "\t is: " + triphones.getFirstLabel(i));
    }
    
    /**
     * Writes out the state scores for the given frame of the first example in the AUTO list.
     */
    private static void writeOutStateScores(SetOfSharedContinuousHMMs setOfHMMs, int nframe) {
        
        // Same first-file list as `testMFCC`; only the first utterance is used.
        String testFiles = "/software/isip/srstw02_session_11/data_srstw02_session_11/lists/";
        testFiles += "devtest_0006_v1.4.1.clean_mfcc.list";
        ArrayList files = getListOfFiles(testFiles);
        
        for(int i = 0; i < 1; i++) {
            String sentence = (String)files.get(i);
            Print.dialog("Reading file: " + sentence);
            
            SetOfPatterns sop = new SetOfPatterns(sentence, 13, 39, 2, 
                    SetOfPatterns.ExternalFormatType.ISIP_BINARY);
            
            Pattern p = sop.getPattern(0);
            Print.dialog("Sentence has " + p.getNumOfFrames() + " frames."); 
            
            float fO[][] = p.getParameters(); 
            
            // Sentence initialization must come before frame initialization; the dump then
            // reflects frame `nframe` of that utterance.
            setOfHMMs.initializeSentence(fO);
            setOfHMMs.initializeFrame(nframe);
            
            setOfHMMs.dumpMixtures();
        }        
    }
    
    /**
     * This method reads the physical models from the tied_models.text file and
     * the logical models from the tied_phones.text file and tests them all against
     * the monophone and triphone sets to test validity and coherence of the tied
     * model scheme.
     */
    private static void testLogicalModels(SetOfSharedContinuousHMMs setOfHMMs, String folder) {
        
        // First phase reads the physical-model file into `phindices`, one array of state indices
        // per model. The second phase checks each logical model in the phone file against it. Any
        // mismatch prints an error and exits the JVM.
        String physicalFile = folder + "state_tying/tied_models.text";
        BufferedReader bre = IO.openBufferedReader(physicalFile);
        
        String line = IO.readLine(bre);
        
        // Header is split on spaces and "="; the second token is the model count.
        StringTokenizer strtok = new StringTokenizer(line, " =");
        strtok.nextToken(); // no need for token.
        int nmodels = Integer.parseInt(strtok.nextToken());
        
        int[][] phindices = new int[nmodels][];
        
        for(int i = 0; i < nmodels; i++) {
            // Three lines per model are skipped before the state-count line.
            IO.readLine(bre);
            IO.readLine(bre);
            IO.readLine(bre);
            line = IO.readLine(bre);
            strtok = new StringTokenizer(line);
            strtok.nextToken();
            // Two is subtracted from the stated count; a result other than 3 is reported but still
            // used as the array size.
            int nstates = Integer.parseInt(strtok.nextToken()) - 2;

            if(nstates != 3)
                Print.dialog("For model: " + i + " nstates is: " + nstates); 
            
            phindices[i] = new int[nstates];
            IO.readLine(bre);
            // Alignment line: two leading tokens are skipped, then `nstates` indices are read. One
            // more token is consumed, so the line must contain it.
            line = IO.readLine(bre); // alignment
            strtok = new StringTokenizer(line);
            strtok.nextToken();
            strtok.nextToken();
            for(int j = 0; j < nstates; j++) 
                phindices[i][j] = Integer.parseInt(strtok.nextToken());
            strtok.nextToken();
        }
        
        IO.closeBufferedReader(bre);
        Print.dialog("Loaded physical model map. Proceed with testing...");
        
        TableOfLabels monophones = new TableOfLabels(TableOfLabels.Type.ISIP41);
        TableOfLabels triphones = setOfHMMs.getTableOfLabels();

        String logicalFile = folder + "state_tying/tied_phones.text";
        bre = IO.openBufferedReader(logicalFile);
        line = IO.readLine(bre);
        // Same header format as the physical file; a separate line after it is skipped before the
        // entries.
        strtok = new StringTokenizer(line, " =");        
        strtok.nextToken();
        int nphones = Integer.parseInt(strtok.nextToken());        
        Print.dialog("There is " + nphones + " logical models to test.");
        
        IO.readLine(bre);
        for(int i = 0; i < nphones; i++) {
            
            // assumed triphone context.
            line = IO.readLine(bre);
            // Each entry reads as: name, size, `size` monophone indices, a model index (skipped),
            // then the physical model index `nph`.
            strtok = new StringTokenizer(line);
            String triphone = strtok.nextToken();
            int size = Integer.parseInt(strtok.nextToken());
            
            // Size 1 means a single-phone entry: its label is looked up directly in the monophone
            // table and must equal the stored index.
            if(size == 1) {
                // monophone model.
                
                int nlabel1 = monophones.getEntry(triphone);
                int nlabel2 = Integer.parseInt(strtok.nextToken());
                if(nlabel1 != nlabel2) {
                    
                    Print.error("Different monophone labels: " + nlabel1 + " and " + nlabel2);
                    End.exit(0);
                }
                
                // The monophone index is mapped to its model entry, whose state indices must match
                // physical model `nph` element by element.
                nlabel2 = triphones.getTriphoneEntry((short)nlabel1);
                // now we have to extract corresponding physical model.
                strtok.nextToken(); // model index.
                int nph = Integer.parseInt(strtok.nextToken());
                
                int[] states = setOfHMMs.getStateIndices(nlabel2);
                if(states.length != phindices[nph].length) {
                    
                    Print.error("Wrong sizes for arrays: " + states.length + " and " + phindices[nph].length);
                    End.exit(0);
                }
                for(int j = 0; j < states.length; j++)
                    if(states[j] != phindices[nph][j]) {
                        
                        Print.error("Wrong state alignment!");
                        End.exit(0);
                    }
                
            } else if(size == 3) { // triphone model...
                
                // left context.
                String l = triphone.substring(0, triphone.indexOf("-"));
                // The name is split as "l-c+r", so "a-b+c" gives left "a", centre "b", right "c".
                // Each part must match its stored monophone index.
                int nl = monophones.getEntry(l);
                int nl1 = Integer.parseInt(strtok.nextToken());                
                if(nl != nl1) {
                    
                    Print.error("Wrong left context.");
                    End.exit(0);
                }
                
                // central context.
                String c = triphone.substring(triphone.indexOf("-") + 1, triphone.indexOf("+"));
                int nc = monophones.getEntry(c);
                int nc1 = Integer.parseInt(strtok.nextToken());                
                if(nc != nc1) {
                    
                    Print.error("Wrong  central context.");
                    End.exit(0);
                }
                
                // right context.
                String r = triphone.substring(triphone.indexOf("+") + 1);
                int nr = monophones.getEntry(r);
                int nr1 = Integer.parseInt(strtok.nextToken());                
                if(nr != nr1) {
                    
                    Print.error("Wrong  right context.");
                    End.exit(0);
                }
                
                // All three contexts select the triphone entry, whose states must match `nph` in
                // count and order.
                int nlabel1 = triphones.getTriphoneEntry((short)nl, (short)nc, (short)nr);
                // now we have to extract corresponding physical model.
                strtok.nextToken(); // model index.
                int nph = Integer.parseInt(strtok.nextToken());
                
                int[] states = setOfHMMs.getStateIndices(nlabel1);
                if(states.length != phindices[nph].length) {
                    
                    Print.error("Wrong sizes for arrays3: " + states.length + " and " + phindices[nph].length);
                    End.exit(0);
                }
                for(int j = 0; j < states.length; j++)
                    if(states[j] != phindices[nph][j]) {
                        
                        Print.error("Wrong state alignment!!!");
                        End.exit(0);
                    }
            }
            else {
                
                // Only sizes 1 and 3 are accepted; any other size exits.
                Print.error("Wrong triphone size: " + size);
                End.exit(0);
            }
        }
    }
    /**
     * Pruning strategy handed to `setThresholdMode`; it is set by `testDecoder` or
     * `autoTestDecoder` before each run.
     */
    private static Decoder.PruningType m_pruningType;
    /**
     * Precompute mode passed to `setSentencePrecomputeMode`; range 0–3 is only prompted for, not
     * checked.
     */
    private static int m_nmode;
    /**
     * Numeric pruning choice from the prompt; values above 0 trigger the hypothesis-limit prompt.
     */
    private static int m_npruningType;
    private static String m_usage;
    private static float m_fthreshold = 170.0f;
    /**
     * `m_nmaxHyp` is overwritten per run in both decoding paths. `m_nminHyp` is never reassigned
     * in this class, so it is always passed as 0.
     */
    private static int m_nmaxHyp = 10000, m_nminHyp = 0;
    private static EWDecoder m_decoder;
    /**
     * All three edit costs are equal, so each substitution, insertion or deletion adds one error.
     */
    private static EditDistance m_edtDst = new EditDistance(1.0f, 1.0f, 1.0f);
    /**
     * Utterance paths and the key-to-sentence map are loaded once per decoding session and shared
     * by every `recognitionRun` call.
     */
    private static ArrayList m_files;
    private static Hashtable m_sentences;
    
    static {
        
        // Usage text shown by `main` when the argument count is wrong.
        m_usage = "Specify one option for testing: models mfcc decoder\n";
        m_usage += "In case of decoder, optionally may specify the threshold param:\n";
        m_usage += "java -Xms128M -Xmx1024M debug.WSJDecoderTest decoder [fthreshold]";
    }
}
