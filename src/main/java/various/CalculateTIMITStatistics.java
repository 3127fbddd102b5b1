/*
 * Gathers statistics over TIMIT label files that are stored as DataLocator lists, covering word
 * and phone counts per sentence, speech rate, per-phone and per-word durations, and triphone
 * frequencies. Each analysis follows the same pattern: open a DatabaseManager on a DTL file, loop
 * on isThereDataToRead and getNextDataLocator, read the labels and sample endpoints, add into
 * arrays indexed by TableOfLabels entries, call finalizeDataReading, then print or write ASCII
 * results. The generate methods write the trainwords.DTL and trainphones.DTL files that the
 * counting methods read. The cross-word converter writes the tri.DTL file that countTriphones
 * reads, so those producers must run first. The static m_tableOfLabels is set in main and drives
 * countIsolatedSegments.
 */
package various;

import edu.ucsd.asr.CrossWordTriphoneDataLocatorsFileCreator;
import edu.ucsd.asr.DataLocator;
import edu.ucsd.asr.DatabaseManager;
import edu.ucsd.asr.End;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.HeaderProperties;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.SetOfSharedHMMsInitializer;
import edu.ucsd.asr.SimulationFilesAndDirectories;
import edu.ucsd.asr.TIMITDataLocatorsFileCreator;
import edu.ucsd.asr.TableOfLabels;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class CalculateTIMITStatistics {
  ///////////////////////////////////////////////////////////////////////////
  private static TableOfLabels m_tableOfLabels;
  private static SimulationFilesAndDirectories m_simulationFilesAndDirectories;
  private static HeaderProperties m_headerProperties;
  ///////////////////////////////////////////////////////////////////////////
  private final static String type="train"; 
  ///////////////////////////////////////////////////////////////////////////
  /** Driver */
  public static void main(String[] args){
    // countIsolatedSegments loops over this table's entries, so it must be assigned before that
    // method runs.
    m_tableOfLabels=new TableOfLabels(TableOfLabels.Type.TIMIT48);
    // Only the speech-rate analysis is called; it expects trainphones.DTL, the file
    // generatePhoneFile writes, to exist in the working directory.
    estimateSpeechRate();
  }
  ///////////////////////////////////////////////////////////////////////////
  private static String[] getPhones(int begin,int end,String[] phones,int[][] phonesIndx){
    ArrayList arrayList=new ArrayList();
    for(int i=0;i<phones.length;i++){
      if ((phonesIndx[i][0]>=begin)&&(phonesIndx[i][1]<=end))arrayList.add(phones[i]);
    }
    Object[] out=arrayList.toArray();
    String[] labels=new String[out.length];
    for(int i=0;i<out.length;i++)labels[i]=(String)out[i];
    return labels;
  }
  ///////////////////////////////////////////////////////////////////////////

  
  
  
  
  ///////////////////////////////////////////////////////////////////////////
  private static void countWordsAndPhones(){
    String wordsInputFileName="trainwords.DTL";
    String phonesInputFileName="trainphones.DTL";

    // The two files are read in lockstep, one locator from each per step, so they must list the
    // same utterances in the same order; the checks inside the loop and after it enforce this.
    DatabaseManager wordsDatabaseManager=new DatabaseManager(wordsInputFileName);
    DatabaseManager phonesDatabaseManager=new DatabaseManager(phonesInputFileName);

    int nmaxWordsPerSentence=-1;
    int nmaxPhonesPerWord=-1;

    // Each histogram is indexed directly by a count, so sentences may hold at most 18 words and
    // words at most 18 phones.
    int[] histPhones=new int[19];
    int[] histWords=new int[19];
    long lnumberOfWords=0;
    // One slot per word across the whole corpus, filled through ncurrentWord, so the total word
    // count must stay within this length.
    int[] duration=new int[30132];
    int ncurrentWord=0;

    String longestWord=null;
    String longestSentence=null;
    String shortestWord=null;

    int nminNumberOfSamplesInWord=Integer.MAX_VALUE;
    int nnumberOfElementsForShortestWords=1000;
    // Keeps the 1000 shortest positive word durations in ascending order; the MAX_VALUE fill lets
    // any real duration displace an empty slot, and unused label slots stay null.
    int[] nlistValues=new int[nnumberOfElementsForShortestWords];
    for(int i=0;i<nlistValues.length;i++)nlistValues[i]=Integer.MAX_VALUE;
    String[] listLabels=new String[nnumberOfElementsForShortestWords];

    while(wordsDatabaseManager.isThereDataToRead()){
      if (phonesDatabaseManager.isThereDataToRead()==false){
        End.throwError("Phones ended before words");
      }
      DataLocator wordsLocator=wordsDatabaseManager.getNextDataLocator();
      DataLocator phonesLocator=phonesDatabaseManager.getNextDataLocator();
      String[] words=wordsLocator.getAllLabels();
      int[][] wordsIndx=wordsLocator.getAllEndpoints();
      String[] phones=phonesLocator.getAllLabels();
      int[][] phonesIndx=phonesLocator.getAllEndpoints();
      // Matching file names confirm that the two locators describe the same utterance.
      if (wordsLocator.getFileName().equals(phonesLocator.getFileName())==false){
        End.throwError("Problem with "+wordsLocator.getFileName());
      }
      histWords[words.length]++;
      // The strict comparison keeps the first sentence found when several tie for the maximum; the
      // longest-word and shortest-word searches below do the same.
      if (words.length>nmaxWordsPerSentence){
        nmaxWordsPerSentence=words.length;
        longestSentence="'"+concatenateStrings(words)+"' at "+wordsLocator.getFileName();
      }
      lnumberOfWords+=words.length;
      for(int i=0;i<words.length;i++){
        // A word's phones are chosen by its own endpoints, so a phone that straddles a word
        // boundary is counted for neither word.
        String[] phonesForThisWord=getPhones(wordsIndx[i][0],wordsIndx[i][1],phones,phonesIndx);
        histPhones[phonesForThisWord.length]++;
        if (phonesForThisWord.length>nmaxPhonesPerWord){
          nmaxPhonesPerWord=phonesForThisWord.length;
          longestWord=words[i]+" '"+concatenateStrings(phonesForThisWord)+"', file: "+wordsLocator.getFileName();
        }
        // The duration is in samples, end minus begin, and it is stored even when it is zero or
        // negative.
        int nnumberOfSamples=wordsIndx[i][1]-wordsIndx[i][0];
        duration[ncurrentWord++]=nnumberOfSamples;
        // Non-positive durations are only warned about; they stay out of the minimum and out of
        // the short list.
        if (nnumberOfSamples>0){
          if (nnumberOfSamples<nminNumberOfSamplesInWord){
            nminNumberOfSamplesInWord=nnumberOfSamples;
            shortestWord=words[i]+" '"+concatenateStrings(phonesForThisWord)+"', file: "+wordsLocator.getFileName();
          }
          //insert in short list
          int ncandidateValue=nnumberOfSamples;
          String candidateLabel=words[i];
          tryToInsertInNSmallestList(nlistValues,listLabels,ncandidateValue,candidateLabel);
        }
        else{
          Print.warning(""+nnumberOfSamples+" samples: "+words[i]+" '"+concatenateStrings(phonesForThisWord)+"', file: "+wordsLocator.getFileName());
        }
      }
    }
    if (phonesDatabaseManager.isThereDataToRead()){
      End.throwError("Words ended before phones");
    }
    wordsDatabaseManager.finalizeDataReading();
    phonesDatabaseManager.finalizeDataReading();
    Print.dialog("number of words "+lnumberOfWords);
    Print.dialog("nmaxWordsPerSentence "+nmaxWordsPerSentence);
    Print.dialog("nmaxPhonesPerWord "+nmaxPhonesPerWord);
    Print.dialog("nminNumberOfSamplesInWord "+nminNumberOfSamplesInWord);
    Print.dialog("longestWord "+longestWord);
    Print.dialog("longestSentence "+longestSentence);
    Print.dialog("shortestWord "+shortestWord);

    // The unfilled tail of the short-word files keeps MAX_VALUE values and null labels whenever
    // the corpus has fewer than 1000 positive-length words.
    IO.writeVectortoASCIIFile("wordshist.txt",histWords);
    IO.writeVectortoASCIIFile("phonehist.txt",histPhones);
    IO.writeVectortoASCIIFile("duration.txt",duration);

    
    IO.writeVectortoASCIIFile("shortWordValues.txt",nlistValues);
    IO.writeVectortoASCIIFile("shortWordLabels.txt",listLabels);
    IO.writeVectorstoASCIIFile("tableWithShortWords.txt",nlistValues,listLabels," ");
  }
  ///////////////////////////////////////////////////////////////////////////
  private static void estimateSpeechRate(){
    String phonesInputFileName="trainphones.DTL";

    DatabaseManager phonesDatabaseManager=new DatabaseManager(phonesInputFileName);

    double dtotalAveragePhonesPerSecond=0.0;
    long lnumberOfSentences=0;
    try{
      BufferedWriter bufferedWriter=new BufferedWriter(new FileWriter("phonesPerSecond.txt"));
      while(phonesDatabaseManager.isThereDataToRead()){
        DataLocator phonesLocator=phonesDatabaseManager.getNextDataLocator();
        phonesLocator.getAllLabels();
        int[][] phonesIndx=phonesLocator.getAllEndpoints();

        // The span runs from the start of the second segment to the end of the second-to-last one,
        // so the first and last segments are left out of the timing.
        int nnumberOfSamples=phonesIndx[phonesIndx.length-2][1]-phonesIndx[1][0];
        // Samples become seconds at 16000 samples per second; for example, 10 segments spanning
        // 32000 samples give 2 s and 8 inner segments, i.e. 4 phones per second.
        double dtime=nnumberOfSamples/16000.0;
        // The numerator counts the segments inside that span, without the first and last.
        double daveragePhonesPerSecond=(phonesIndx.length-2)/dtime;
        dtotalAveragePhonesPerSecond+=daveragePhonesPerSecond;
        lnumberOfSentences++;
        bufferedWriter.write(""+daveragePhonesPerSecond+IO.m_NEW_LINE);
      }
      bufferedWriter.close();
    }
    catch(IOException e){
      e.printStackTrace();
      End.exit();
    }
    phonesDatabaseManager.finalizeDataReading();
    
    // With no sentences the division is 0.0/0 and prints NaN.
    Print.dialog("dtotalAveragePhonesPerSecond = "+dtotalAveragePhonesPerSecond/lnumberOfSentences);
    Print.dialog("lnumberOfSentences = "+lnumberOfSentences);
  }
  ///////////////////////////////////////////////////////////////////////////
  private static String concatenateStrings(String[] in){
    // An empty array yields null, which string concatenation in the callers prints as the text
    // "null".
    if (in.length==0)return null;
    StringBuffer out=new StringBuffer(in[0]);
    for(int i=1;i<in.length;i++)out.append(" "+in[i]);
    return out.toString();
  }
  ///////////////////////////////////////////////////////////////////////////
  
  
  
  
  
  
  
  
  
  
  
  
  
  ///////////////////////////////////////////////////////////////////////////
  private static void generateWordFile(){
    // Builds trainwords.DTL (for type "train") from the word-level WRD annotations of the WAV
    // files under the subset directory, leaving out the "sa" text type, using the same steps as
    // generatePhoneFile.
    TIMITDataLocatorsFileCreator tIMITDataLocatorsFileCreator;
    tIMITDataLocatorsFileCreator=new TIMITDataLocatorsFileCreator();

    String rootDir="d:/timit/timit/"+type+"/";
    tIMITDataLocatorsFileCreator.getListOfFilesBelowGivenDirectory(rootDir,"WAV");
    tIMITDataLocatorsFileCreator.excludeTextTypeFromInitialList("sa");
    tIMITDataLocatorsFileCreator.copyInitialToFinalList();
    tIMITDataLocatorsFileCreator.compileTableAndAddAllLabelsAndEndpointsUsingPath("WRD",true);
    String outputFileName=type+"words.DTL";
    // The header declares that each entry carries labels with endpoints, the form that
    // getAllLabels and getAllEndpoints read back.
    String header="DataLocator.Type = LABELS_AND_ENDPOINTS"+IO.m_NEW_LINE+"END_OF_HEADER"+IO.m_NEW_LINE;
    tIMITDataLocatorsFileCreator.writeDataLocatorsFile(outputFileName,header);
  }
  ///////////////////////////////////////////////////////////////////////////
  /** Generate a phone DataLocator file */
  private static void generatePhoneFile(){
    TIMITDataLocatorsFileCreator tIMITDataLocatorsFileCreator;
    tIMITDataLocatorsFileCreator=new TIMITDataLocatorsFileCreator();

    String rootDir="d:/timit/timit/"+type+"/";
    tIMITDataLocatorsFileCreator.getListOfFilesBelowGivenDirectory(rootDir,"WAV");
    tIMITDataLocatorsFileCreator.excludeTextTypeFromInitialList("sa");
    tIMITDataLocatorsFileCreator.copyInitialToFinalList();
    tIMITDataLocatorsFileCreator.compileTableAndAddAllLabelsAndEndpointsUsingPath("PHN",true);
    String outputFileName=type+"phones.DTL";
    String header="DataLocator.Type = LABELS_AND_ENDPOINTS"+IO.m_NEW_LINE+"END_OF_HEADER"+IO.m_NEW_LINE;
    tIMITDataLocatorsFileCreator.writeDataLocatorsFile(outputFileName,header);
  }
  ///////////////////////////////////////////////////////////////////////////
  private static void countTriphones(){
    String dataLocatorFileName="D:/Temp/timit/monophones/sentences/"+type+"tri.DTL";
    Print.dialog("Reading "+dataLocatorFileName);
    SetOfSharedHMMsInitializer setOfSharedHMMsInitializer;
    setOfSharedHMMsInitializer=new SetOfSharedHMMsInitializer(dataLocatorFileName);
    // the triphone table
    TableOfLabels triphoneTable=setOfSharedHMMsInitializer.getTableWithAllLabelsInTranscription();
    // the monophone table
    TableOfLabels tableOfLabels61=new TableOfLabels(TableOfLabels.Type.TIMIT61);
    Print.dialog("finished building triphone table");
    long ltotalNumberOfPhones=0;
    long[] lduration=new long[61];
    double[] dduration=new double[61];
    int[] occur=new int[61];
    int[] trioccur=new int[triphoneTable.getNumberOfEntries()];
    DatabaseManager databaseManager=new DatabaseManager(dataLocatorFileName);
    while(databaseManager.isThereDataToRead()){
      DataLocator dataLocator=databaseManager.getNextDataLocator();
      String[] labels=dataLocator.getAllLabels();
      int[][] nendpoints=dataLocator.getAllEndpoints();
      for(int j=0;j<labels.length;j++){
        int ntriindex=triphoneTable.getEntry(labels[j]);
        trioccur[ntriindex]++;
        
        // the central phone of the triphone
        String centralPhone=TableOfLabels.getCentralPhoneIfTriphone(labels[j]);
        int nindex=tableOfLabels61.getEntry(centralPhone);       
        // Durations stay in samples here, unlike countPhoneDuration, which converts to
        // milliseconds.
        lduration[nindex]+=nendpoints[j][1]-nendpoints[j][0];
        occur[nindex]++;
      }
    }
    databaseManager.finalizeDataReading();
    for(int j=0;j<occur.length;j++){
      // Phones that never occur keep an average of 0.0 instead of being divided by zero.
      if (occur[j]!=0) dduration[j]=(double)lduration[j]/occur[j];
    }
    // find the triphones with maximum occurrence
    int N=10;
    // Each row is a descending top-N list of counts that starts as all zeros, so a triphone with
    // zero occurrences never enters it.
    int[][] toptriphones=new int[61][N];
    String[][] toptrilabels=new String[61][N];
    int[] nnumberOfTriphones=new int[61];
    int ntri=triphoneTable.getNumberOfEntries();
    for(int i=0;i<61;i++) {
      String centralPhone=tableOfLabels61.getFirstLabel(i);
      for(int j=0;j<ntri;j++) {
        String trilabel=triphoneTable.getFirstLabel(j);
        String label=TableOfLabels.getCentralPhoneIfTriphone(trilabel);
        // Scans every triphone for every phone, so the cost is 61 times the table size.
        if (label.equals(centralPhone)) {
          nnumberOfTriphones[i]++;
          int ncandidate=trioccur[j];
          if (toptriphones[i][N-1]<ncandidate) {
            //insert 
            int ninsertPoint;
            // Walks up from the tail until it finds a count not smaller than the candidate; for
            // the list 9,7,5,0,… and candidate 6 it stops at index 1, shifts slots 2..8 down by
            // one, and puts 6 at index 2. Equal counts stay ahead of the newcomer.
            for(ninsertPoint=N-1;ninsertPoint>=0;ninsertPoint--) {
              if (toptriphones[i][ninsertPoint]<ncandidate)continue;
              break;
            }
            for(int k=N-1;k>ninsertPoint+1;k--){
              toptriphones[i][k]=toptriphones[i][k-1];
              toptrilabels[i][k]=toptrilabels[i][k-1];
            }
            toptriphones[i][ninsertPoint+1]=ncandidate;
            toptrilabels[i][ninsertPoint+1]=trilabel;
          }
        }
      }
    }
    IO.writeVectortoASCIIFile("occur.txt",occur);
    IO.writeVectortoASCIIFile("duration.txt",dduration);
    IO.writeVectortoASCIIFile("triocc.txt",trioccur);
    StringBuffer stringBuffer = new StringBuffer();
    for(int i=0;i<61;i++) {
      // Each line holds the phone, its occurrences, and how many distinct triphones share it as
      // centre, followed by label/count pairs; empty slots print as "null 0".
      stringBuffer.append(tableOfLabels61.getFirstLabel(i)+" "+occur[i]+" "+nnumberOfTriphones[i]);
      for(int j=0;j<N;j++) {
        stringBuffer.append(" "+toptrilabels[i][j]+" "+toptriphones[i][j]);
      }
      stringBuffer.append(IO.m_NEW_LINE);
    }
    IO.writeStringToFile("summary.txt",stringBuffer.toString());
    // The code above also shows what are the most frequent triphones for each phone
  }
  ///////////////////////////////////////////////////////////////////////////
  /** 
   @return -1 if the element cannot be inserted, otherwise the position it
   has been inserted.
   */
  private static int tryToInsertInNLargestList(int[] nlistValues,String[] listLabels,int ncandidateValue,String candidateLabel){
    if (nlistValues[nlistValues.length-1]<ncandidateValue==false)return -1;
    //insert 
    int N=nlistValues.length;
    int ninsertPoint;
    for(ninsertPoint=N-1;ninsertPoint>=0;ninsertPoint--) {
      if (nlistValues[ninsertPoint]<ncandidateValue)continue;
      break;
    }
    // Shifting from the tail toward the insertion point moves each element before it is
    // overwritten, and the labels move in step with their values.
    for(int k=N-1;k>ninsertPoint+1;k--){
      nlistValues[k]=nlistValues[k-1];
      listLabels[k]=listLabels[k-1];
    }
    nlistValues[ninsertPoint+1]=ncandidateValue;
    listLabels[ninsertPoint+1]=candidateLabel;
    return ninsertPoint+1;
  }
  ///////////////////////////////////////////////////////////////////////////
  /** 
   @return -1 if the element cannot be inserted, otherwise the position it
   has been inserted.
   */
  private static int tryToInsertInNSmallestList(int[] nlistValues,String[] listLabels,int ncandidateValue,String candidateLabel){
    if (nlistValues[nlistValues.length-1]>ncandidateValue==false)return -1;
    //insert 
    int N=nlistValues.length;
    int ninsertPoint;
    for(ninsertPoint=N-1;ninsertPoint>=0;ninsertPoint--) {
      if (nlistValues[ninsertPoint]>ncandidateValue)continue;
      break;
    }
    for(int k=N-1;k>ninsertPoint+1;k--){
      nlistValues[k]=nlistValues[k-1];
      listLabels[k]=listLabels[k-1];
    }
    nlistValues[ninsertPoint+1]=ncandidateValue;
    listLabels[ninsertPoint+1]=candidateLabel;
    return ninsertPoint+1;
  }
  ///////////////////////////////////////////////////////////////////////////
  private static void countPhoneDuration(){
    TableOfLabels tableOfLabels61=new TableOfLabels(TableOfLabels.Type.TIMIT61);
    new TableOfLabels(TableOfLabels.Type.TIMIT48);
    long ltotalNumberOfPhones=0;
    long[] lduration=new long[61];
    long[] occur=new long[61];
    double[] dduration=new double[61];

    String shortestPhone=null;
    int nminNumberOfSamplesInPhone=Integer.MAX_VALUE;
    int nnumberOfElementsForShortestPhones=1000;
    int[] nlistValues=new int[nnumberOfElementsForShortestPhones];
    for(int i=0;i<nlistValues.length;i++)nlistValues[i]=Integer.MAX_VALUE;
    String[] listLabels=new String[nnumberOfElementsForShortestPhones];

    String dataLocatorFileName=type+"phones.DTL";
    DatabaseManager databaseManager=new DatabaseManager(dataLocatorFileName);
    int nsilenceIndex=tableOfLabels61.getEntry("h#");
    int npauseIndex=tableOfLabels61.getEntry("pau");
    
    try{
      BufferedWriter bufferedWriter=new BufferedWriter(new FileWriter("allPhonesDuration.txt"));
      
    while(databaseManager.isThereDataToRead()){
      DataLocator dataLocator=databaseManager.getNextDataLocator();
      String[] labels=dataLocator.getAllLabels();
      int[][] nendpoints=dataLocator.getAllEndpoints();
      for(int j=0;j<labels.length;j++){
        int nindex=tableOfLabels61.getEntry(labels[j]);
        int ndurationInSamples=nendpoints[j][1]-nendpoints[j][0];
        // Silence and pause are still counted here, so the histogram and averages include them.
        lduration[nindex]+=ndurationInSamples;
        occur[nindex]++;
          
          // silence and pauses are left out of the duration file and the short list
          if ((nindex==nsilenceIndex)||(nindex==npauseIndex)){
            continue;
          }
          bufferedWriter.write(""+ndurationInSamples+IO.m_NEW_LINE);
            int ncandidateValue=ndurationInSamples;
            String candidateLabel=labels[j];
            // Zero-length phones are allowed into the short list here, unlike in the word
            // statistics.
            tryToInsertInNSmallestList(nlistValues,listLabels,ncandidateValue,candidateLabel);
      }
    }
    bufferedWriter.close();
    }
    catch(IOException e){
      e.printStackTrace();
      End.exit();
    }    
    databaseManager.finalizeDataReading();
    
    for(int j=0;j<occur.length;j++){
      if (occur[j]!=0) {
        // average duration, truncated to two decimals
        dduration[j]=((double)lduration[j]/(16.0*(double)occur[j]));
        lduration[j]=(long)(100.0*dduration[j]);
        dduration[j]=(double)lduration[j]/100.0;
      }
    }
    for(int i=0;i<61;i++) {
      Print.dialog(""+i+"\t"+tableOfLabels61.getFirstLabel(i)+"\t"+dduration[i]);
    }
    
    IO.writeVectortoASCIIFile("phndura.txt",dduration);
    IO.writeVectortoASCIIFile("shortPhnValues.txt",nlistValues);
    IO.writeVectortoASCIIFile("shortPhnLabels.txt",listLabels);
    // Pairs each count with the first label of its table entry, one line per label in table order.
    IO.writeVectorstoASCIIFile("phnHistogram.txt",occur,tableOfLabels61.getAllFirstLabels()," ");
    IO.writeVectorstoASCIIFile("tableWithShortPhn.txt",nlistValues,listLabels," ");
  }
  ///////////////////////////////////////////////////////////////////////////
  /**
   Count the average duration of each segment in isolation.
   */
  private static void countIsolatedSegments(){
    TableOfLabels tableOfLabels61=new TableOfLabels(TableOfLabels.Type.TIMIT61);
    long ltotalNumberOfPhones=0;
    long[] lduration=new long[61];
    long[] occur=new long[61];
    int nnumberOfEntries=m_tableOfLabels.getNumberOfEntries();
    for(int i=0;i<nnumberOfEntries;i++){
      String dataLocatorFileName=SimulationFilesAndDirectories.getPrefferedName(m_tableOfLabels,i,"DTL");
      dataLocatorFileName=FileNamesAndDirectories.getAbsolutePath(dataLocatorFileName,"D:/Temp/timit/monophones/isolated/"+type+"/");
      if ((new File(dataLocatorFileName)).exists()==false) End.throwError("Could not find file "+dataLocatorFileName);
      DatabaseManager databaseManager=new DatabaseManager(dataLocatorFileName);
      while(databaseManager.isThereDataToRead()){
        DataLocator dataLocator=databaseManager.getNextDataLocator();
        String[] labels=dataLocator.getAllLabels();
        int[][] nendpoints=dataLocator.getAllEndpoints();
        for(int j=0;j<labels.length;j++){
          int nindex=tableOfLabels61.getEntry(labels[j]);
          lduration[nindex]+=nendpoints[j][1]-nendpoints[j][0];
          occur[nindex]++;
        }
      }
      databaseManager.finalizeDataReading();
    }
    for(int j=0;j<occur.length;j++){
      // Integer division truncates each average toward zero, and labels with no occurrences stay
      // at 0.
      if (occur[j]!=0) lduration[j]/=occur[j];
    }
    Print.dialog("occur");
    IO.DisplayVector(occur);
    Print.dialog("duration");
    IO.DisplayVector(lduration);
  }
  ///////////////////////////////////////////////////////////////////////////
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  private static void createWAVDataLocatorsFileForCrossWordTriphoneSentences(){
    // Input and output are the monophone and triphone sentence transcriptions; the output path is
    // the one countTriphones reads.
    String sentenceMonophoneTranscriptionsSpeechDataFileName="D:/Temp/timit/monophones/sentences/"+type+".DTL";
    String sentenceTriphoneTranscriptionsSpeechDataFileName="D:/Temp/timit/monophones/sentences/"+type+"tri.DTL";
    // These labels are excluded from context expansion and stay as monophones in the triphone
    // transcription.
    String[] contextIndependentLabels={"sil","h#"};
    CrossWordTriphoneDataLocatorsFileCreator crossWordTriphoneDataLocatorsFileCreator;
    crossWordTriphoneDataLocatorsFileCreator=new CrossWordTriphoneDataLocatorsFileCreator(contextIndependentLabels,null);
    crossWordTriphoneDataLocatorsFileCreator.convertMonophoneInCrossWordTriphoneTranscriptionKeepingOriginaLabels(sentenceMonophoneTranscriptionsSpeechDataFileName,sentenceTriphoneTranscriptionsSpeechDataFileName);
  }
}
