/*
 * Reads and writes continuous hidden Markov models stored as a text header of key=value properties
 * followed by a binary body of big-endian floats. The header key HMMFile.Type picks the body
 * layout: left-to-right files store only the self-loop probability of each emitting state, and the
 * reader rebuilds the rest of the transition matrix from it, while ergodic files store the full
 * N-by-N matrix. Both layouts then hold N-2 diagonal Gaussian mixtures. Writing maps the model's
 * topology to one of the same two types, builds the header (with frame limits taken from a pattern
 * file when that file exists), pads it to a multiple of four bytes and writes the body in the
 * order the readers expect.
 */
package edu.ucsd.asr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class HMMFile {
/*
  HMM file format (after the header):
  - 32 bit float for the number of states             (=N)
  - 32 bit float for the dimension of feature vectors (=Q)
  
  Description specific for the topology described by the transition matrix (DIAG_ERGODIC_CHMM):
  - N*N 32 bit floats describing the transition matrix
  - the mixtures of Gaussian PDFs with diagonal covariance of the N-2 states that can generate
  cepstrum vectors. We do not consider Gaussian PDFs for the first and last states that do not 
  generate cepstrum vectors.
  
  Description specific for left-to-right topology, without skips allowed and diagonal covariance (DIAG_LR_CHMM):
  - N-2 32-bit floats, one float per each left-to-right non-skip state, the float describes the transition probability a_ii
  - the mixtures of Gaussian PDFs with diagonal covariance of the N-2 states that can generate
  cepstrum vectors. We do not consider Gaussian PDFs for the first and last states that do not 
  generate cepstrum vectors.
 */
	private static int getMinimumNumberOfFrames(HeaderProperties headerProperties)
	{
		// The key spelling must match what the writers emit, otherwise the value falls back to
		// "-1". A present but non-numeric value makes Integer.valueOf throw NumberFormatException,
		// which nothing here catches.
		String strValue = headerProperties.getProperty("nminimumNumberOfFrames", "-1");
		
		return Integer.valueOf(strValue);
	}
	
	private static int getMaximumNumberOfFrames(HeaderProperties headerProperties)
	{
		String strValue = headerProperties.getProperty("nmaximumNumberOfFrames", "-1");
		
		return Integer.valueOf(strValue);
	}
	
	/**
	 * Same dispatch as read(String), but on a reader the caller has already opened. Frame limits
	 * missing from the header reach the model as -1.
	 */
	public static HMM read(FileWithHeaderReader fileWithHeaderReader)
	{
		HMM hmm; 
		
		HeaderProperties headerProperties = fileWithHeaderReader.getHeaderProperties();
		
		String strTypeOfHMMFile = headerProperties.getProperty("HMMFile.Type"); 
		// Without the type key the body layout cannot be chosen, so End.exit is called before any
		// body bytes are read.
		if (strTypeOfHMMFile == null)
		{
			Print.error("Could not find key HMMFile.Type in property:\n" + headerProperties.toString());
			End.exit();
		}
		
		// Both limits are read from the header before the body so they can be handed to whichever
		// layout reader is chosen below.
		int nnminimumNumberOfFrames = getMinimumNumberOfFrames(headerProperties);
		int nnmaximumNumberOfFrames = getMaximumNumberOfFrames(headerProperties);
		
		// read data from the file
		DataInputStream dataInputStream = fileWithHeaderReader.getDataWithoutHeader();
		
		// Types are matched by name: Type.toString returns the string given at construction, such
		// as "DIAG_LR_CHMM", which is exactly what the writers put after "HMMFile.Type=".
		if (strTypeOfHMMFile.equals(Type.DIAG_LR_CHMM.toString()))
		{
			hmm = readDIAG_LR_CHMM(dataInputStream, nnmaximumNumberOfFrames, nnminimumNumberOfFrames);
		}
		else if (strTypeOfHMMFile.equals(Type.DIAG_ERGODIC_CHMM.toString()))
		{
			hmm = readDIAG_ERGODIC_CHMM(dataInputStream, nnmaximumNumberOfFrames, nnminimumNumberOfFrames);
		}
		else 
		{
			Print.error(strTypeOfHMMFile + " is not a valid HMMFile.Type");
			End.exit();
			// The assignment makes hmm definitely assigned on every path, so if End.exit returns,
			// the method returns null.
			hmm = null;
		} 
		
		return hmm;
	}
	
	/**
	 * Opens the named file itself and otherwise follows the same steps as the reader overload.
	 */
	public static HMM read(String strFileName)
	{
		HMM hmm; 
		
		FileWithHeaderReader fileWithHeaderReader = new FileWithHeaderReader(strFileName);
		HeaderProperties headerProperties = fileWithHeaderReader.getHeaderProperties();
		
		String strTypeOfHMMFile = headerProperties.getProperty("HMMFile.Type"); 
		if (strTypeOfHMMFile == null)
		{
			Print.error("Could not find key HMMFile.Type in file " + strFileName);
			End.exit();
		}
		
		int nnminimumNumberOfFrames = getMinimumNumberOfFrames(headerProperties);
		int nnmaximumNumberOfFrames = getMaximumNumberOfFrames(headerProperties);
		
		// read data from the file
		DataInputStream dataInputStream = fileWithHeaderReader.getDataWithoutHeader();
		
		if (strTypeOfHMMFile.equals(Type.DIAG_LR_CHMM.toString()))
		{
			hmm = readDIAG_LR_CHMM(dataInputStream, nnmaximumNumberOfFrames, nnminimumNumberOfFrames);
		}
		else if (strTypeOfHMMFile.equals(Type.DIAG_ERGODIC_CHMM.toString()))
		{
			hmm = readDIAG_ERGODIC_CHMM(dataInputStream, nnmaximumNumberOfFrames, nnminimumNumberOfFrames);
		}
		else 
		{
			Print.error(strTypeOfHMMFile + " is not a valid HMMFile.Type");
			End.exit();
			hmm = null;
		} 
		
		return hmm;
	}
	
	/**
	 * Loads a fresh model and copies it into an instance the caller already holds, so existing
	 * references see the loaded values. Both the argument and the loaded model must be
	 * ContinuousHMM, or the casts throw ClassCastException.
	 */
	public static void read(String strFileName, HMM hmm)
	{
		((ContinuousHMM) hmm).copy((ContinuousHMM) read(strFileName));
	}

	public static void read(FileWithHeaderReader fileWithHeaderReader, HMM hmm)
	{
		((ContinuousHMM) hmm).copy((ContinuousHMM) read(fileWithHeaderReader));
	}
	
	/**
	 * Body layout: N and Q as floats, then N-2 self-loop probabilities, then N-2 mixtures of
	 * dimension Q. The stream must already be positioned just past the header.
	 */
	private static HMM readDIAG_LR_CHMM(DataInputStream dataInputStream, int nmaximumNumberOfFrames, int nminimumNumberOfFrames)
	{	
		ContinuousHMM hmm;
		
		try {
			// Counts are stored as floats and truncated to int by the cast, for example 5.0f
			// becomes 5.
			int nN = (int)dataInputStream.readFloat();
			int nQ = (int)dataInputStream.readFloat();
			float[][] dA = new float[nN][nN];
			// Only the N-2 inner states emit vectors. N below 2 makes this size negative and
			// throws NegativeArraySizeException.
			MixtureOfGaussianPDFs[] mixturesOfGaussianPDFs = new MixtureOfGaussianPDFs[nN-2];		
			
			// For each emitting state i, the next float is a_ii, and the only other transition
			// a_i,i+1 is set to 1-a_ii so the row sums to one. Example with N=5 and floats 0.6,
			// 0.7, 0.8: row 1 is {0, 0.6, 0.4, 0, 0} and row 3 ends with 0.8 at [3][3] and about
			// 0.2 at [3][4].
			for (int i = 1; i<nN-1; i++)
			{
				dA[i][i] = dataInputStream.readFloat();
				dA[i][i+1] = 1-dA[i][i];
			}

			// The entry state always moves to state 1, and the exit state gets a self-loop of 1.
			// Every other entry keeps the 0 from array creation.
			dA[0][1] = 1.0f;
			dA[nN-1][nN-1] = 1.0f;
			
			for (int i = 0; i<mixturesOfGaussianPDFs.length; i++)
			{
				// Mixture i belongs to state i+1. Each call consumes exactly the bytes that
				// writeToStream produced, so the order must match the writers.
				mixturesOfGaussianPDFs[i] = MixtureOfGaussianPDFs.readFromStream(dataInputStream, nQ, CovarianceMatrix.Type.DIAGONAL);
			}
			dataInputStream.close();
			
			hmm = new ContinuousHMM(dA, mixturesOfGaussianPDFs, HMM.Topology.LEFTRIGHT_NO_SKIPS);
			hmm.setMaximumNumberOfFrames(nmaximumNumberOfFrames);
			hmm.setMinimumNumberOfFrames(nminimumNumberOfFrames);

			// The model is checked only after both frame limits have been set.
			hmm.isModelOk();
		}
		catch (IOException e)
		{
			// Any IOException, including an EOFException from a truncated body, yields null.
			// Callers, including the copying overloads, receive that null.
			e.printStackTrace();
			hmm = null;
			try { dataInputStream.close(); } catch (IOException eClose) {}
		}
		return hmm;
	}

	/**
	 * Body layout: N and Q as floats, then the full N-by-N transition matrix, then N-2 mixtures.
	 * The matrix is taken as stored, with no normalisation.
	 */
	private static HMM readDIAG_ERGODIC_CHMM(DataInputStream dataInputStream, int nmaximumNumberOfFrames, int nminimumNumberOfFrames)
	{	
		ContinuousHMM hmm;
		
		try {
			int nN = (int)dataInputStream.readFloat();
			int nQ = (int)dataInputStream.readFloat();
			float[][] dA = new float[nN][nN];
			MixtureOfGaussianPDFs[] mixturesOfGaussianPDFs = new MixtureOfGaussianPDFs[nN-2];		
				
			// The matrix is read row-major (row i, then column j), the same order
			// writeDIAG_ERGODIC_CHMM uses, so rows and columns are not swapped on a round trip.
			for (int i = 0; i<nN; i++)
			{
				for (int j = 0; j<nN; j++)
				{
					dA[i][j] = dataInputStream.readFloat();
				}
			}
				
			for (int i = 0; i<mixturesOfGaussianPDFs.length; i++)
			{
				mixturesOfGaussianPDFs[i] = MixtureOfGaussianPDFs.readFromStream(dataInputStream, nQ, CovarianceMatrix.Type.DIAGONAL);
			}
			dataInputStream.close();
			
			hmm = new ContinuousHMM(dA, mixturesOfGaussianPDFs, HMM.Topology.DESCRIBED_BY_TRANSITION_MATRIX);
			hmm.setMaximumNumberOfFrames(nmaximumNumberOfFrames);
			hmm.setMinimumNumberOfFrames(nminimumNumberOfFrames);
			
			hmm.isModelOk();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			hmm = null;
			try { dataInputStream.close(); } catch (IOException eClose) {}
		}
		return hmm;
	}
	
	/**
	 * Returns true only when the chosen layout writer finished without an IOException. Models
	 * whose type is not CONTINUOUS, or whose topology maps to neither file type, are rejected with
	 * an error message and false.
	 */
	public static boolean write
	(
	 HMM hmm,  
	 String strFileName, 
	 String strNamePatternsGenerator, 
	 String strNameSingleHMMConfigurationFile,
	 String strLabels
	 )
	{
		boolean bReturnValue; 
		
		// Stays null for any topology other than the two below, which routes execution to the
		// "file type not supported" branch.
		Type HMMFile_type = null;
		if (hmm.m_topology == HMM.Topology.LEFTRIGHT_NO_SKIPS)
		{
			HMMFile_type = Type.DIAG_LR_CHMM;
		}
		else if (hmm.m_topology == HMM.Topology.DESCRIBED_BY_TRANSITION_MATRIX)
		{
			HMMFile_type = Type.DIAG_ERGODIC_CHMM;
		}

		
		if (hmm.getType() == HMM.Type.CONTINUOUS)
		{
			if (HMMFile_type == Type.DIAG_LR_CHMM)
			{
				bReturnValue = writeDIAG_LR_CHMM(
					(ContinuousHMM)hmm, strFileName, strNamePatternsGenerator, strNameSingleHMMConfigurationFile, strLabels
				);
			}
			else if (HMMFile_type == Type.DIAG_ERGODIC_CHMM)
			{
				bReturnValue = writeDIAG_ERGODIC_CHMM(
					(ContinuousHMM)hmm, strFileName, strNamePatternsGenerator, strNameSingleHMMConfigurationFile, strLabels
				);			
			}
			else
			{
				Print.error("HMMFile: could not write file. HMM file type not supported.");
				bReturnValue = false;
			}
		}
		else
		{
			Print.error("HMMFile: could not write file. HMM configuration not supported.");
			bReturnValue = false;
		}
		return bReturnValue;
	}
	
	/**
	 * Writes the left-to-right layout read back by readDIAG_LR_CHMM. The file is created or
	 * overwritten at strFileName.
	 */
	private static boolean writeDIAG_LR_CHMM
	(
	 ContinuousHMM continuousHMM,  
	 String strFileName, 
	 String strNamePatternsGenerator, 
	 String strNameSingleHMMConfigurationFile,
	 String strLabels
	 )
	{
		String strHeader = null;
		
		// Frame limits are written only when the pattern file exists. Otherwise the header omits
		// them, and a later read gives the model -1 for both.
		if ((strNamePatternsGenerator != null) && (new File(strNamePatternsGenerator).exists()))
		{
			SetOfPatterns setOfPatterns = new SetOfPatterns(strNamePatternsGenerator);
			int nminimumNumberOfFrames = setOfPatterns.getMinimumNumberOfFrames();
			int nmaximumNumberOfFrames = setOfPatterns.getMaximumNumberOfFrames();
	
			// Lines are separated by "\r\n", and the last line, Labels, has no separator of its
			// own.
			strHeader = new StringBuffer()
						.append("HMMFile.Type=").append(Type.DIAG_LR_CHMM.toString()).append("\r\n")
						.append("HMMConfiguration=").append(strNameSingleHMMConfigurationFile).append("\r\n")
						.append("PatternGenerator=").append(strNamePatternsGenerator).append("\r\n")
						.append("nminimumNumberOfFrames=").append(nminimumNumberOfFrames).append("\r\n")
						.append("nmaximumNumberOfFrames=").append(nmaximumNumberOfFrames).append("\r\n")
						.append("Labels=").append(strLabels)
						.toString();
			setOfPatterns = null;
		}
		else
		{
			strHeader = new StringBuffer()
						.append("HMMFile.Type=").append(Type.DIAG_LR_CHMM.toString()).append("\r\n")
						.append("HMMConfiguration=").append(strNameSingleHMMConfigurationFile).append("\r\n")
						.append("PatternGenerator=").append(strNamePatternsGenerator).append("\r\n")
						.append("Labels=").append(strLabels)
						.toString();
		}

		// the header size is rounded up to a multiple of four bytes
		int nnumberOfBytesOfHeader = FileWithHeaderWriter.getNumberOfBytesOfHeader(strHeader);
		// Rounds up to the next multiple of four, for example 37 bytes gives ceil(9.25)=10, so 40
		// bytes, while exactly 40 stays 40.
		int nDesiredNumberOfBytesOfHeader = 4*(int)Math.ceil((double)nnumberOfBytesOfHeader/4); 
		
		strHeader = FileWithHeaderWriter.formatHeader(strHeader, nDesiredNumberOfBytesOfHeader);
		
		float[][] dA = continuousHMM.getTransitionMatrix();
		MixtureOfGaussianPDFs[] mixturesOfGaussianPDFs = continuousHMM.getMixturesOfGaussianPDFs();	
		// N comes from the matrix, not from a separate field, so it always matches the number of
		// rows written below.
		int nN = dA.length; // number of states
		int nQ = continuousHMM.getSpaceDimension();
		
		FileOutputStream fileOutputStream = null;
		try
		{
			fileOutputStream = new FileOutputStream(strFileName);
	        DataOutputStream dataOutputStream = new DataOutputStream(fileOutputStream);
	        
	        // writeBytes keeps only the low byte of each char, so header text such as file names
	        // or labels must be single-byte characters to survive intact.
	        dataOutputStream.writeBytes(strHeader);
	        
	        // write the number of states and cepstrum vector dimension
	        dataOutputStream.writeFloat(nN);
	        // Both counts are widened from int to float so that the reader's readFloat calls line
	        // up.
	        dataOutputStream.writeFloat(nQ);
 	        
	        // Only a_ii of the emitting states is stored. Any other transition, or an a_i,i+1 that
	        // differs from 1-a_ii, is not written and comes back rebuilt from a_ii on reading.
	        for (int i = 1; i<nN-1; i++)
			{
				dataOutputStream.writeFloat(dA[i][i]);
			}
	        
	        // Mixtures are written in state order, one per emitting state, to match the reading
	        // loop.
	        for (int i = 0; i<mixturesOfGaussianPDFs.length; i++)
			{
	        	mixturesOfGaussianPDFs[i].writeToStream(dataOutputStream);
			}
		    
		    dataOutputStream.close();
		    fileOutputStream.close();
		    return true;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			// A partially written file stays on disk, and false tells the caller the write failed.
			try { if (fileOutputStream != null) fileOutputStream.close(); } catch (IOException eClose) {}
			return false;
		}
	}

	/**
	 * Writes the ergodic layout read back by readDIAG_ERGODIC_CHMM. It differs from the
	 * left-to-right writer only in the type name and in storing the full matrix.
	 */
	private static boolean writeDIAG_ERGODIC_CHMM
	(
	 ContinuousHMM continuousHMM,  
	 String strFileName, 
	 String strNamePatternsGenerator, 
	 String strNameSingleHMMConfigurationFile,
	 String strLabels
	 )
	{
		String strHeader = null;
		
		// As in the left-to-right writer, frame limits enter the header only if the pattern file
		// exists.
		if ((strNamePatternsGenerator != null) && (new File(strNamePatternsGenerator).exists()))
		{
			SetOfPatterns setOfPatterns = new SetOfPatterns(strNamePatternsGenerator);
			int nminimumNumberOfFrames = setOfPatterns.getMinimumNumberOfFrames();
			int nmaximumNumberOfFrames = setOfPatterns.getMaximumNumberOfFrames();
	
			strHeader = new StringBuffer()
						.append("HMMFile.Type=").append(Type.DIAG_ERGODIC_CHMM.toString()).append("\r\n")
						.append("HMMConfiguration=").append(strNameSingleHMMConfigurationFile).append("\r\n")
						.append("PatternGenerator=").append(strNamePatternsGenerator).append("\r\n")
						.append("nminimumNumberOfFrames=").append(nminimumNumberOfFrames).append("\r\n")
						.append("nmaximumNumberOfFrames=").append(nmaximumNumberOfFrames).append("\r\n")
						.append("Labels=").append(strLabels)
						.toString();
			setOfPatterns = null;
		}
		else
		{
			strHeader = new StringBuffer()
						.append("HMMFile.Type=").append(Type.DIAG_ERGODIC_CHMM.toString()).append("\r\n")
						.append("HMMConfiguration=").append(strNameSingleHMMConfigurationFile).append("\r\n")
						.append("PatternGenerator=").append(strNamePatternsGenerator).append("\r\n")
						.append("Labels=").append(strLabels)
						.toString();
		}

		// the header size is rounded up to a multiple of four bytes
		int nnumberOfBytesOfHeader = FileWithHeaderWriter.getNumberOfBytesOfHeader(strHeader);
		// Same rounding up to a multiple of four bytes, for example 41 bytes becomes 44.
		int nDesiredNumberOfBytesOfHeader = 4*(int)Math.ceil((double)nnumberOfBytesOfHeader/4); 
		
		strHeader = FileWithHeaderWriter.formatHeader(strHeader, nDesiredNumberOfBytesOfHeader);
		
		float[][] dA = continuousHMM.getTransitionMatrix();
		MixtureOfGaussianPDFs[] mixturesOfGaussianPDFs = continuousHMM.getMixturesOfGaussianPDFs();	
		int nN = dA.length; // number of states
		int nQ = continuousHMM.getSpaceDimension();
		
		FileOutputStream fileOutputStream = null;
		try
		{
			fileOutputStream = new FileOutputStream(strFileName);
	        DataOutputStream dataOutputStream = new DataOutputStream(fileOutputStream);
	        
	        dataOutputStream.writeBytes(strHeader);
	        
	        // write the number of states and cepstrum vector dimension
	        dataOutputStream.writeFloat(nN);
	        dataOutputStream.writeFloat(nQ);
 	        
	        // Every one of the N*N entries is written row-major, including rows 0 and N-1, so the
	        // reader needs nothing rebuilt.
	        for (int i = 0; i<nN; i++)
			{
	        	for (int j = 0; j<nN; j++)
	        	{
					dataOutputStream.writeFloat(dA[i][j]);
	        	}
			}
	        
	        for (int i = 0; i<mixturesOfGaussianPDFs.length; i++)
			{
	        	mixturesOfGaussianPDFs[i].writeToStream(dataOutputStream);
			}
		    
		    dataOutputStream.close();
		    fileOutputStream.close();
		    return true;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			try { if (fileOutputStream != null) fileOutputStream.close(); } catch (IOException eClose) {}
			return false;
		}
	}
	
    /**
     * A fixed set of named constants compared by identity. equals and hashCode are final and keep
     * Object's behaviour, and toString returns the name that is written to and matched against the
     * header.
     */
    public static class Type
    {
    	private String m_strName;
        protected Type(String strName) {m_strName = strName;}
        public final boolean equals(Object obj) {return super.equals(obj);}
        public final int hashCode() {return super.hashCode();}
        public final String toString() {return m_strName;}
        
        public static final Type DIAG_LR_CHMM = new Type("DIAG_LR_CHMM");
        public static final Type DIAG_ERGODIC_CHMM = new Type("DIAG_ERGODIC_CHMM");
    }
}
