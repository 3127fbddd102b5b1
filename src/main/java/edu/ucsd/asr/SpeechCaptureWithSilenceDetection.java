/*
 * Captures audio from a sound input line on its own thread, cuts it into fixed-size chunks and
 * runs a GSMVad on each pair of chunks to find where a spoken word begins and ends. The
 * constructor sizes the buffers from the AudioFormat and calls initCapture, which resets the
 * search state and starts run. run opens the line, waits for the record button, then passes every
 * chunk it reads to detectSilence. detectSilence keeps all chunks in a rolling buffer, copies word
 * pairs into the caller's sample array and calls makeDecisionAboutEndpoints, which moves from
 * searching the begin to searching the end. extractSilenceInEndOfWordAndNotify trims trailing
 * silence and reports through EngineStates.
 */
package edu.ucsd.asr;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

public class SpeechCaptureWithSilenceDetection extends VoiceActivityDetector implements Runnable
{
	/**
	 * Number of chunks that fit in the caller's sample array; for example, 16000 samples at 160
	 * samples per chunk gives 100. It is also the length of the per-chunk decision history.
	 */
	private final int m_nmaximumWordDurationInChunks;
	private int m_nmaximumSoundDurationInChunk;
	private final DataLine.Info m_dataLineInfo;
	private final int m_nnumberOfSamplesPerChunk;
	private final int m_nnumberOfFramesPerChunk;
	private final AudioFormat m_audioFormat;
	/**
	 * Caller-supplied array that receives only the chunk pairs kept as part of the word, packed
	 * from index 0.
	 */
	private int[] m_nsoundSamples;
	/**
	 * Count of chunks copied into m_nsoundSamples; it grows by 2 per stored pair and shrinks when
	 * trailing silence is trimmed.
	 */
	private int m_nnumberOfCurrentlyValidChunks;
	private byte[] m_bsoundBytes;
	/**
	 * Holds an even chunk in its first half and the following odd chunk in its second half, so
	 * vadDetector always gets two chunks at once.
	 */
	private int m_n2ChunkAudioData[];
	public int m_nwholeSoundSamples[];//records the whole speech sample.
	/**
	 * Starts at -1 so that the first chunk read is 0, and wraps back to 0 after 1000 chunks.
	 */
	public int m_nchunksNumber; //index of the current chunk.
	public int[] m_nVADDecision;  // stores VAD decisions on each chunk
	public int m_nstartIndex, m_nbeginIndex;     // first valid chunk index and begin index of the word
	/**
	 * One VAD flag per stored chunk, parallel to m_nsoundSamples; zero means silence.
	 */
	private byte[] m_bhistoryOfSilenceDetectionPerChunk;
	private EngineStates m_engineStates;
	private int m_nnumberOfSpeechChunksIn5LastChunks;
	private int m_nnumberOfSpeechChunksInNLastChunks;
	private static final int m_nbeginExtension= 5;
	private static final int m_nendExtension= 15;
	private static final int m_nbeginNeeded= 5;
	private static final int m_nendNoMoreThan= 2;
	/**
	 * Becomes true once the first pair is stored; before that, any pair containing a silent chunk
	 * is dropped.
	 */
	private boolean m_oisStarted;
	private boolean m_oisSearchingBeginOfWord;
	private boolean m_oisSearchingEndOfWord;
	private boolean m_oisWordCaptured;
	private Thread m_captureThread;
	private TargetDataLine m_targetDataLine;
	private GSMVad m_vad;
    /**
     * Decisions for the even and odd chunk of the current pair, read back after vadDetector runs.
     */
    private byte m_bflag[] = new byte[2];
    /**
     * Eight values for each of the two chunks in a pair, copied into m_fFloatSequence.
     */
    private float float8by2[] = new float[8*2];
    public float [] m_fFloatSequence;
    
	public SpeechCaptureWithSilenceDetection(int[] nsoundSamples,int nnumberOfSamplesPerChunk,AudioFormat audioFormat,EngineStates engineStates)
	{
        m_nsoundSamples=nsoundSamples; //array of int samples to hold all samples from samplingRate*maximumWordDuration

		m_nnumberOfSamplesPerChunk=nnumberOfSamplesPerChunk; // number of samples per chunk
		m_audioFormat=audioFormat;
		m_engineStates=engineStates;
		m_vad=new  GSMVad(); //performs voice activity detection
		m_nmaximumWordDurationInChunks=m_nsoundSamples.length/m_nnumberOfSamplesPerChunk; //size of speech segment that captures words
		m_nmaximumSoundDurationInChunk = 1000;
		// Rolling record of every chunk read, 1000 chunks long, indexed by chunk number times
		// samples per chunk.
		m_nwholeSoundSamples = new int[m_nmaximumSoundDurationInChunk * m_nnumberOfSamplesPerChunk];
		m_bhistoryOfSilenceDetectionPerChunk=new byte[m_nmaximumWordDurationInChunks]; //array to store VAD decisions
		m_n2ChunkAudioData = new int[2* m_nnumberOfSamplesPerChunk];
        m_nVADDecision = new int[m_nmaximumSoundDurationInChunk];
        m_fFloatSequence = new float[m_nmaximumSoundDurationInChunk*8];
		int nnumberOfBytesPerFrame=m_audioFormat.getFrameSize();
		// For 16-bit stereo, a 4-byte frame over 2 bytes per sample gives 2 samples per frame. A
		// 160-sample chunk is then 80 frames and 320 bytes, so each read fills exactly one chunk.
		int nnumberOfSamplesPerFrame=nnumberOfBytesPerFrame/(m_audioFormat.getSampleSizeInBits()/8);
		m_nnumberOfFramesPerChunk=m_nnumberOfSamplesPerChunk/nnumberOfSamplesPerFrame;
		int nbufferLengthInBytes= m_nnumberOfFramesPerChunk * nnumberOfBytesPerFrame;
		m_bsoundBytes = new byte[nbufferLengthInBytes];
		m_targetDataLine=null;
		m_dataLineInfo=new DataLine.Info(TargetDataLine.class, audioFormat);
		// An unsupported format ends the process before any thread starts.
		if (!AudioSystem.isLineSupported(m_dataLineInfo))
		{
			System.out.println("Line matching " + m_dataLineInfo + " not supported.");
			System.exit(1);
		}
		initCapture();
	}
	public void stopCapture()
	{
		// Clearing the thread reference ends the loop in run after the current read. That loop
		// tests this reference first, so it never reads from the line closed below.
		m_captureThread=null;
		if(m_targetDataLine!=null)
		{
			
			m_targetDataLine.stop();
			m_targetDataLine.close();
			m_targetDataLine=null;
		}
		// Also called from the capture thread itself once the stop button flag is seen.
		m_engineStates.notifySpeechCaptured();
	}
	public boolean isCapturing()
	{
		if(m_captureThread==null) return false;
		else return true;
	}
	public void initCapture()
	{
		// Only one capture thread may run; a call while one is active only prints a warning.
		if(m_captureThread==null)
		{
			m_engineStates.waitToStartSearchingBeginOfWord();
			m_engineStates.notifySearchingBeginOfWord();
			m_nnumberOfCurrentlyValidChunks=0;
			m_nchunksNumber=-1;
			m_nnumberOfSpeechChunksIn5LastChunks=0;
			m_nnumberOfSpeechChunksInNLastChunks=0;
			m_oisSearchingBeginOfWord=true;
			m_oisSearchingEndOfWord=false;
			m_oisWordCaptured=false;
			m_oisStarted=false;
			m_nbeginIndex = -1;
			m_nstartIndex = -1;
			m_captureThread = new Thread(this);
    		m_captureThread.start();
    	}
    	else
		{
			System.out.println("WARNING: can't init. thread running.");
		}
	}
	public void run()
	{
		try
		{
			m_targetDataLine = (TargetDataLine)AudioSystem.getLine(m_dataLineInfo);
			m_targetDataLine.open(m_audioFormat,m_targetDataLine.getBufferSize());
		}
		catch (LineUnavailableException ex)
		{
			System.out.println("Unable to open the line: " + ex);
			ex.printStackTrace();
			System.exit(1);
		}
		// The line is opened at once but started only after the record button, so no audio is read
		// before then.
		m_engineStates.waitForRecordButtonPresed();
		m_targetDataLine.start();
		int nnumBytesRead;
		// The loop ends when stopCapture clears the thread reference or the read returns -1.
		while(m_captureThread!=null && (nnumBytesRead=m_targetDataLine.read(m_bsoundBytes, 0, m_bsoundBytes.length)) != -1)
		{
			detectSilence(m_bsoundBytes);
		}
		
	}
	public int getNumberOfCurrentlyValidChunks()
	{
		return m_nnumberOfCurrentlyValidChunks;
	}
	public int getNumberOfCurrentlyTotalChunks()
	{
		return m_nchunksNumber;
	}
	public int getMaximumWordDurationInChunks()
	{
		return m_nmaximumWordDurationInChunks;
	}
	/**
	 * Conveniience method to convert a byte array of PCM audio data
	 * to an array of integer audio samples. Supports 8-bit and 16-bit
	 * samples.
	 * return an int array of audio samples, or null for other sample sizes
	 */
	public static int [] getAudioData(byte [] baudioBytes, AudioFormat audioFormat)
	{
		// A 16-bit sample keeps the high byte with its sign and masks the low byte to 0..255; for
		// example, big-endian bytes -1 and 1 give -1<<8 | 1 = -255. 8-bit bytes are copied as
		// signed values.
		int []naudioSamples = null;
		int nlengthInBytes=baudioBytes.length;
		if (audioFormat.getSampleSizeInBits() == 16)
		{
			int nlengthInSamples=nlengthInBytes/2;
			naudioSamples = new int[nlengthInSamples];
			// convert 16-bit audio data to ints
			if (audioFormat.isBigEndian()){// handle big endian data
				for(int i=0;i<nlengthInSamples;i++)
				{
					int MSB = (int) baudioBytes[2*i];
					int LSB= (int) baudioBytes[2*i+1];
					naudioSamples[i] = MSB << 8 | (255 & LSB);
				}
			}
			else
			{ // handle little endian data
				for(int i=0;i<nlengthInSamples;i++)
				{
					int LSB = (int) baudioBytes[2*i];
					int MSB= (int) baudioBytes[2*i+1];
					naudioSamples[i] = MSB << 8 | (255 & LSB);
				}
			}
		}
		else if(audioFormat.getSampleSizeInBits() == 8)
		{
			// handle 8-bit audio data
			int nlengthInSamples=nlengthInBytes;
			naudioSamples = new int[nlengthInSamples];
				
			for(int i=0;i<nlengthInBytes;i++)
			{
				naudioSamples[i]= baudioBytes[i];
			}
		}
		else
		{
			// Any sample size other than 8 or 16 bits yields null.
			return null;
		}
		return naudioSamples;

	}
	private void detectSilence(byte m_bsoundBytes[])
	{
		int [] nchunkOfAudioData = getAudioData(m_bsoundBytes, m_audioFormat);
		m_nchunksNumber++;
		// After 1000 chunks the counter restarts at 0, so the rolling buffers are overwritten from
		// the start.
		if (m_nchunksNumber >= m_nmaximumSoundDurationInChunk)
		{
			System.out.println("Please say something, I have no enought memory to remeber it");
			m_nchunksNumber = 0;
		}
		System.arraycopy(nchunkOfAudioData,0,m_nwholeSoundSamples,m_nchunksNumber*m_nnumberOfSamplesPerChunk,nchunkOfAudioData.length);
		// Even chunks are only buffered; vadDetector runs on the odd chunk, once both halves of
		// the pair are present.
		if ((m_nchunksNumber%2)==0)
		{// even chunk number
			System.arraycopy(nchunkOfAudioData, 0, m_n2ChunkAudioData, 0,
			 m_nnumberOfSamplesPerChunk);
			return;
		}
		System.arraycopy(nchunkOfAudioData,0,m_n2ChunkAudioData,m_nnumberOfSamplesPerChunk,m_nnumberOfSamplesPerChunk);
		m_vad.vadDetector(m_bflag, float8by2, m_n2ChunkAudioData);
		// The chunk number is odd here, so the pair's first chunk, at m_nchunksNumber-1, is never
		// below 0.
		m_nVADDecision [m_nchunksNumber] = m_bflag[1];
		m_nVADDecision [m_nchunksNumber-1] = m_bflag[0];
		// Copies all 16 values per pair. For chunks 2 and 3 this writes entries 16 to 31.
		System.arraycopy(float8by2, 0, m_fFloatSequence, (m_nchunksNumber - 1)*8, 16);
		if (m_vad.m_nindexOfCurrentChunk%50==1)
		{// print out info every 50 chunks
			System.out.println("thvad="+m_vad.m_fthvad+'\t'+" pvad="+m_vad.m_fpvad);
		}
		// The stop button finalizes with whatever has been stored so far, even if no begin was
		// found.
		if(m_engineStates.m_oisStopButtonPressed==true)
		{
			extractSilenceInEndOfWordAndNotify();
			stopCapture();
		}
		// After the endpoints are found, chunks still go into the rolling buffers but are no
		// longer added to the word.
		if(m_oisWordCaptured) 
			return;
		if (m_nchunksNumber == 1 )
		{// first chunk pair is only used to calculate VAD decisions
			return;
		}
		// Until a word has started, a pair is stored only when both chunks are flagged as speech;
		// after that, every pair is stored, silent or not.
		if((m_bflag[0]==0 || m_bflag[1]==0) && !m_oisStarted )
		{
			
			return;
		}
		// Each stored pair needs two free chunk slots. At max-2 the array is full, so a word whose
		// end is still being searched is finalized here.
		if(m_nnumberOfCurrentlyValidChunks>=m_nmaximumWordDurationInChunks-2)
		{
			if(m_oisSearchingEndOfWord)
			{
				extractSilenceInEndOfWordAndNotify();
				return;
			}
			else
			{
				System.out.println(m_nnumberOfCurrentlyValidChunks+";"+m_nmaximumWordDurationInChunks);
				System.out.println("Error in logic: buffer is full but is not searching word ending !");
				System.out.println("m_nnumberOfCurrentlyValidChunks="+m_nnumberOfCurrentlyValidChunks);
				return;
			}
		}
		// Pairs are packed at m_nnumberOfCurrentlyValidChunks, so the word in m_nsoundSamples is
		// contiguous whatever the chunk numbers are.
		System.arraycopy(m_n2ChunkAudioData,0,m_nsoundSamples,m_nnumberOfCurrentlyValidChunks*m_nnumberOfSamplesPerChunk,m_n2ChunkAudioData.length);
		m_bhistoryOfSilenceDetectionPerChunk[m_nnumberOfCurrentlyValidChunks]= m_bflag[0];
		m_bhistoryOfSilenceDetectionPerChunk[m_nnumberOfCurrentlyValidChunks+1]= m_bflag[1];

		if (m_nnumberOfCurrentlyValidChunks == 0)
		{// mark the begining of a word
			// Records the chunk number, not the array index, of the first stored chunk.
			m_nstartIndex = m_nchunksNumber - 1;
			m_oisStarted = true;
			System.out.println ("m_nstartIndex="+m_nstartIndex);
			System.out.println ("m_bflag[0]="+m_bflag[0]);
			System.out.println ("m_bflag[1]="+m_bflag[1]);
		}
		m_nnumberOfCurrentlyValidChunks= m_nnumberOfCurrentlyValidChunks+2;
		makeDecisionAboutEndpoints();
	}
	private void makeDecisionAboutEndpoints()
	{
		if(m_oisSearchingBeginOfWord)
		{ // search start point
			// Sums the flags of up to the last five stored chunks, from index valid-1 down to
			// max(valid-5,0). At valid 4 only four are summed, so with speech flags of 1 a sum of
			// 5 is first reachable at valid 6, with indices 5 down to 1 all speech.
			m_nnumberOfSpeechChunksIn5LastChunks= m_bhistoryOfSilenceDetectionPerChunk[m_nnumberOfCurrentlyValidChunks-1];
			for(int i=m_nnumberOfCurrentlyValidChunks-2; i>=Math.max(m_nnumberOfCurrentlyValidChunks-5,0); i--)
			{
				m_nnumberOfSpeechChunksIn5LastChunks+= m_bhistoryOfSilenceDetectionPerChunk[i];
			}
			if(m_nnumberOfSpeechChunksIn5LastChunks == m_nbeginNeeded)
			{
				//begin of word detected
				m_engineStates.notifySearchingEndOfWord();
				System.out.println("Begin of Word Detected");
				System.out.println("m_nchunksNumber="+m_nchunksNumber);
				System.out.println("m_nnumberOfCurrnetlyValidChunks="+m_nnumberOfCurrentlyValidChunks);
				// begin of word marked by the current chunk - 5
				m_nbeginIndex = Math.max(m_nchunksNumber - 5,m_nstartIndex );
				m_oisSearchingBeginOfWord=false;
				m_oisSearchingEndOfWord=true;
			}
			
		}
		else if (m_oisSearchingEndOfWord )
		{ // search end point
			// Sums up to the last 15 stored flags, from index valid-1 down to max(valid-15,0). The
			// end is declared when at most 2 of them are speech.
			m_nnumberOfSpeechChunksInNLastChunks= m_bhistoryOfSilenceDetectionPerChunk[m_nnumberOfCurrentlyValidChunks-1];
			for(int i=m_nnumberOfCurrentlyValidChunks-2; i>=Math.max(m_nnumberOfCurrentlyValidChunks-15,0); i--)
			{	
				m_nnumberOfSpeechChunksInNLastChunks+= m_bhistoryOfSilenceDetectionPerChunk[i];
								
			} //end of looping

			if(m_nnumberOfSpeechChunksInNLastChunks <=m_nendNoMoreThan)
			{
					//end of word detected
					System.out.println("End of Word Detected");
					System.out.println("m_nchunksNumber="+m_nchunksNumber);
					System.out.println("m_nnumberOfCurrnetlyValidChunks="+m_nnumberOfCurrentlyValidChunks);
					extractSilenceInEndOfWordAndNotify();
			}
		}
	}
	private void extractSilenceInEndOfWordAndNotify()
	{
		int nnumberOfSilenceChunks=0;
		int nrange = 15;
		// Looks back at most 15 chunks, and fewer if fewer are stored, so the index below never
		// goes negative.
		if(m_nnumberOfCurrentlyValidChunks < nrange)
		{
			nrange = m_nnumberOfCurrentlyValidChunks;
		}
		// count the trailing silent chunks and drop them from the word
		for(int i=0;i<nrange; i++ )
		{
			// Counting stops at the first non-silent flag. A history ending 1,0,0,0 drops 3 chunks
			// from the valid count, while their samples stay in m_nsoundSamples.
			if(m_bhistoryOfSilenceDetectionPerChunk[m_nnumberOfCurrentlyValidChunks-1-i] == 0)
			{
				nnumberOfSilenceChunks++;
			}
			else 
				break;
		}
		m_nnumberOfCurrentlyValidChunks=m_nnumberOfCurrentlyValidChunks-nnumberOfSilenceChunks;
		m_engineStates.notifyEndPointsWereDetected();
		// Makes detectSilence ignore further pairs until initCapture resets this flag.
		m_oisWordCaptured=true;
		m_oisSearchingBeginOfWord=false;
		m_oisSearchingEndOfWord=false;
	}
	public synchronized void waitForHavingEndOfWordDetected()
    {
	    try
	    {
		    // Blocks on this object's monitor until another thread calls notify or notifyAll on
		    // it. An interrupt is printed and swallowed, so the caller returns in either case.
		    this.wait();
		 }
		 catch (InterruptedException ex)
		 {
		      System.out.println("DigitsRecognizer was waiting rts and was interrupted...");
		 }
		 catch(Exception ex) {
			 ex.printStackTrace();
		 }
    }
	

}
