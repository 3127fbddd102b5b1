package edu.ucsd.tree;

import edu.ucsd.asr.Database;
import edu.ucsd.asr.DirectoryTree;
import edu.ucsd.asr.End;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.FileWithHeaderReader;
import edu.ucsd.asr.HeaderProperties;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.TIMITPathOrganizer;
import edu.ucsd.asr.TableOfLabels;
import edu.ucsd.util.ObjectScale;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.StringTokenizer;

/** 
Main functionality to build the pronunciation model for a database. It takes the database and optional input disctionary as the source. User may select to read the pronunciations from dictionary, directory (TIMIT) or to make this tarining over the selected database. 
*/
public class WordTree
{
	/**
	 * Read from the configuration file given to main; every process method reads its WordTree.*
	 * keys from here.
	 */
	private static HeaderProperties m_headerProperties;

	/**
	File extension of the configuration file (without dot).
	*/
	private static String FILE_EXTENSION = "TRN";

	/** Class which is used to look up input labels;
	*/
	private static TableOfLabels m_tol;

	/**
	Type of the database providing the transcription files.
	*/
	private static Database.Type m_databaseType;

	/**
	Entry point for the WordTree code.
	@param args the properties file name

	*/
	public static void main(String[] args) 
	{
		// With no argument the configuration is read from ./config/Dict.TRN. The extension must be
		// TRN, in any case.
		String filename;
		if (args.length > 0)
			filename = args[0];
		else
			filename = "./config/Dict.TRN";

		FileNamesAndDirectories.checkExtensionWithCaseIgnoredAndExitOnError(filename, FILE_EXTENSION);
		FileWithHeaderReader fileWithHeaderReader = new FileWithHeaderReader(filename);

		if (fileWithHeaderReader.wasFileOpenedSuccessfully() && fileWithHeaderReader.wasEndOfHeaderIdentifierFound())
			m_headerProperties = fileWithHeaderReader.getHeaderProperties();
		else
		{
			Print.error("Could not read the header of configuration file " + filename);
			End.exit();
		}
			
		// The network gets its own property set. The input class comes from TableOfLabels.Type in
		// the configuration, and the output class is always WORDS.
		HeaderProperties hp = new HeaderProperties();
		String property = m_headerProperties.getPropertyAndExitIfKeyNotFound("TableOfLabels.Type");

		m_tol = new TableOfLabels(m_headerProperties);
		hp.setProperty("Network.InputClass", property);
		hp.setProperty("Network.OutputClass", "WORDS");
		Network net = new Network(hp);
		Print.dialog("Network initialized");

		long time = System.currentTimeMillis();

		property = m_headerProperties.getPropertyAndExitIfKeyNotFound("WordTree.Database");	
		m_databaseType = Database.Type.getTypeAndExitOnError(property);
		if(m_databaseType.equals(Database.Type.TIMIT)) {
			Print.dialog("Processing TIMIT database");
			processTIMIT(net);
		} else if(m_databaseType.equals(Database.Type.TIDIGITS)) {
			Print.dialog("Processing TIDIGITS");
			processTIDIGITS(net);
		} else if(m_databaseType.equals(Database.Type.WSJ0)) {
			Print.dialog("Processing WSJ0 database.");
			processWSJ0(net);
		} else {
			Print.error("Only TIMIT, WSJ0 and TIDIGITS have implementation at this time");
			End.exit();
		}

		// Runs once, after the database branch has inserted all pronunciations.
		net.finalizeDictionary();

		// The timing covers database processing and finalizeDictionary only, not saving or
		// reloading.
		time = System.currentTimeMillis() - time;

		String outputdir = m_headerProperties.getPropertyAndExitIfKeyNotFound("WordTree.OutputDir");
		outputdir = FileNamesAndDirectories.forceEndingWithSlash(outputdir);
		String file1 = m_headerProperties.getPropertyAndExitIfKeyNotFound("WordTree.OutputDictionaryFileName");
		FileNamesAndDirectories.checkExtensionWithCaseIgnoredAndExitOnError(file1, "PND");
		String file2 = m_headerProperties.getPropertyAndExitIfKeyNotFound("WordTree.OutputDictionaryHashtableName");
		FileNamesAndDirectories.checkExtensionWithCaseIgnoredAndExitOnError(file2, "HSH");
		// Only the PND file name is prefixed with the output directory; the HSH name goes into the
		// network header as given.
		file1 = outputdir + file1;
		net.m_headerProperties.setProperty("Network.OutputHashtableFileName", file2);
		net.saveNetwork(file1);

		// Drops the reference to the built network so the memory figure below reflects the
		// RecurrentNetwork loaded back from file1.
		net = null;


		long initmem = ObjectScale.getUsedMemory();
		RecurrentNetwork recnet0 = new RecurrentNetwork(file1);
		long memory = ObjectScale.getUsedMemory() - initmem;

		Print.dialog("Running time is: " + time + ", used memory is: " + memory);

		// Waits for one line on standard input before the program ends; the line is echoed twice
		// without a newline.
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String input;
		try
		{
			Print.dialog("Type your lucky line:");
			input = in.readLine();
			System.out.print(input);
			System.out.print(input);
		} catch(IOException e)
		{
			e.printStackTrace();
			System.out.println("Damn exception!");
		}
	}


	/**
	Method processTIMIT processes the TIMIT type of database, either from dictionary or timit files. Both transcription are extracted from WRD and PHN files in the TIMIT database directory. Derived transcriptions are put into output dictionary.
	@param net Dictionary network
	*/
	private static void processTIMIT(Network net)
	{
		// The two sources are independent. With both set, dictionary entries are inserted first
		// and directory entries after them.
		boolean oDictionary = m_headerProperties.getBooleanPropertyAndExitIfKeyNotFound("WordTree.ofromTIMITDictionary");
		boolean oDirectory = m_headerProperties.getBooleanPropertyAndExitIfKeyNotFound("WordTree.ofromDatabaseDirectory");
		if(oDictionary)
		{
			String dictionaryFile = m_headerProperties.getPropertyAndExitIfKeyNotFound("WordTree.TimitDictionary");
			BufferedReader in;
			try
			{
				in = new BufferedReader(new FileReader(dictionaryFile));
				String line = in.readLine();
				while(line != null)
				{
					// Each line is a word followed by its phones. Slashes around the sequence and
					// a trailing 1 or 2 on every phone are removed, so "/ae1 b/" becomes "ae b".
					StringTokenizer st = new StringTokenizer(line);
					String name = st.nextToken();
					String sequence = "";
					while(st.hasMoreTokens())
					{
						String temp = st.nextToken();
						if(temp.startsWith("/"))
							temp = temp.substring(1);
						if(temp.endsWith("/"))
							temp = temp.substring(0, temp.length() - 1);
						// strip the stress mark
						if(temp.endsWith("1") || temp.endsWith("2"))
							temp = temp.substring(0, temp.length() - 1);
						sequence = sequence + temp + " ";

					}
					if(sequence.endsWith(" "))
						sequence = sequence.substring(0, sequence.length() - 1);
					net.insertWord(sequence, name);
					line = in.readLine();
				}
				in.close();
			} catch (IOException e)
			{
				e.printStackTrace();
				End.exit();
			}
		}

		if(oDirectory)
		{
			// Unlike the other keys this one is optional; anything other than "true", ignoring
			// case, counts as false.
			boolean oSA = (Boolean.valueOf(m_headerProperties.getProperty("WordTree.IncludeSA", "false"))).booleanValue();
			String rootdir = m_headerProperties.getPropertyAndExitIfKeyNotFound("WordTree.DatabaseRootDir");
			rootdir = FileNamesAndDirectories.forceEndingWithSlash(rootdir);
			String wrdfile = "WRD";
			String phnfile = "PHN";
			String wavfile = "WAV";
			DirectoryTree dt = new DirectoryTree(rootdir, wrdfile);
			Print.dialog("Directories scanned...");

			String phnfilename = "";
			String wrdfilename = "";
			String[] wrdTokens, phnTokens;
			String[] words, transcriptions;
			int leftmargin, rightmargin, numberOwords;

			TIMITPathOrganizer tpo = new TIMITPathOrganizer();

			while((wrdfilename = dt.nextFile()) != null)
			{
				// Each WRD file is paired with the PHN file of the same path, and the PHN path is
				// also used to find the sentence type.
				phnfilename = FileNamesAndDirectories.substituteExtension(wrdfilename, phnfile);
				tpo.interpretTIMITFilePath(phnfilename);
				// SA sentences are skipped unless WordTree.IncludeSA is set
				if(!oSA)
					if( tpo.getTextType().equalsIgnoreCase("SA"))
					{
					continue;
					}
				wrdTokens = readTIMITFile(wrdfilename);
				phnTokens = readTIMITFile(phnfilename);
				// WRD tokens come in triples of start, end and word. Leftover tokens are ignored,
				// e.g. 7 tokens give 2 words.
				numberOwords = wrdTokens.length / 3;
				words = new String[numberOwords];
				transcriptions = new String[numberOwords];
				for(int i = 0; i < numberOwords; i++)
				{	leftmargin = Integer.parseInt(wrdTokens[3 * i]);
					rightmargin = Integer.parseInt(wrdTokens[3 * i + 1]);
					words[i] = wrdTokens[3 * i + 2].toLowerCase();
					transcriptions[i] = getTranscriptions(leftmargin, rightmargin, phnTokens);

					// A word whose time marks do not line up with the phones is reported and
					// skipped; the rest of the file is still processed.
					if(!(transcriptions[i].equals("error")))	
						net.insertWord(transcriptions[i], words[i]);
					else
						Print.error("Error in: " + wrdfilename + " in word: " + words[i]);
				}
			}
		}

		// pau is entered as the pronunciation of <EOS> once all database words are in, and the
		// table update follows every insertion.
		net.insertWord("pau", "<EOS>");
		net.updateTableFromIOHashtable(false);
	}

	/**
	Method processWSJ0 reads the WSJ0 pronunciation dictionary (ISIP format) and puts the pronunciations ending with sil into the output dictionary.
	@param net Dictionary network
	*/
	private static void processWSJ0(Network net)
	{
		String ISIPFileName = null;
		ISIPFileName = m_headerProperties.getPropertyAndExitIfKeyNotFound("WordTree.WSJ0Dictionary");
		File file = new File(ISIPFileName);
		int nsil=0,nsp=0;

		try
		{
			BufferedReader bre = new BufferedReader(new FileReader(file));
			String line = bre.readLine();

			// The ISIP Dictionaries used for WSJ0 have comments from where we need to skip first.
			while(line != null && line.startsWith("#"))
				line = bre.readLine();
			// Lines starting with # after the first entry are not skipped; they are parsed as
			// entries.
			while(line!= null)
			{
				// Example: "cat k ae t sil" gives word "cat" and phones k, ae, t, with the
				// terminator read separately from the phones.
				StringTokenizer strtok = new StringTokenizer(line);
				String word = strtok.nextToken();
				// The first token on each line is word, and the last is either sp or sil. 
				// The rest are pronunciations inbetwene them.
				String [] phones = new String [strtok.countTokens()-1];

				for(int i=0;i<phones.length;i++)
					phones[i] = strtok.nextToken();
				String last = strtok.nextToken();
				// Only the sil variants are inserted; the sp variants are just counted
				if(last.equalsIgnoreCase("sil"))
				{
					nsil++;
					net.insertWord(phones,word);
				} else if (last.equalsIgnoreCase("sp"))
					nsp++;
				else
				{
					// Any other terminator ends the program through End.exit(0).
					Print.error("All pronunciations should have ended either with sil or sp\n" + line);
					End.exit(0);
				}	
				
				line = bre.readLine();
			}
			// Each pronunciation is expected once with sil and once with sp. Only the counts are
			// compared, not which lines pair up.
			if(nsil != nsp)
			{
				Print.error("Expected was equal number of sil and sp. but nsp = " + nsp + " and nsil = " + nsil);
				End.exit(0);			
			}
		

		} catch (IOException e)
		{
			e.printStackTrace();
			End.exit();
		}
		// sil is entered as the pronunciation of <EOS>.
		net.insertWord("sil", "<EOS>");
		net.updateTableFromIOHashtable(false);
	}


	/**
	processTIDIGITS processes the TIDIGITS database. Derived transcriptions are put into output dictionary.
	@param net Dictionary network
	*/
	private static void processTIDIGITS(Network net)
	{
		boolean oinputDictionary = m_headerProperties.getBooleanPropertyAndExitIfKeyNotFound("WordTree.oPNDSource");
		if(oinputDictionary)
		{ 
			String filename = m_headerProperties.getPropertyAndExitIfKeyNotFound("WordTree.InputDictionaryFileName");

			Network bigD = new Network(filename, false);
			HashSet words = null;
			// The input dictionary must have the same input and output classes as the network
			// being built; it is then cut down to the eleven digit words.
			if(bigD.m_inputClass == net.m_inputClass && bigD.m_outputClass == net.m_outputClass)
			{
				words = new HashSet(10);
				words.add("one");
				words.add("two");
				words.add("three");
				words.add("four");
				words.add("five");
				words.add("six");
				words.add("seven");
				words.add("eight");
				words.add("nine");
				words.add("zero");
				words.add("oh");
				net.truncateDictionary(bigD, words);
			} else
			{

				Print.error("Incompatible classes for desired pronunciation model and input dictionary!");
				End.exit();
			}

		}
		// Every digit is also inserted with its own name as a single-symbol pronunciation, whether
		// or not an input dictionary was used.
		net.insertWord("one", "one");
		net.insertWord("two", "two");
		net.insertWord("three", "three");	
		net.insertWord("four", "four");
		net.insertWord("five", "five");
		net.insertWord("six", "six");
		net.insertWord("seven", "seven");
		net.insertWord("eight", "eight");
		net.insertWord("nine", "nine");
		net.insertWord("zero", "zero");
		net.insertWord("oh", "oh");
		net.insertWord("pau", "<EOS>");
		net.updateTableFromIOHashtable(false);
	}

	/** Method processes .wrd, and .phn files and stores byte sequence from them into a string array. It returns contents of tokenized files.
	@return a String array containing contents of the file.
	*/
	protected static String[] readTIMITFile(String filename)
	{

		File temp = new File(filename);
		int length = (int)temp.length();
		byte[] data = new byte[length];
		int i = 0;
		try
		{
			FileInputStream fin = new FileInputStream(temp);
			if(fin.read(data) < length)
				Print.error("Unexpected EOF encountered reading" + filename );
			fin.close();

		}
		catch(IOException e) {
			e.printStackTrace();
			End.exit();
		}
		String strData = new String(data);
		// Only newline and space separate tokens. Tabs and carriage returns stay inside tokens, so
		// a CRLF file leaves "\r" on the last token of each line.
		StringTokenizer strTok = new StringTokenizer(strData, "\n ");
		String[] retData = new String[strTok.countTokens()];

		while(strTok.hasMoreTokens())
			retData[i++] = strTok.nextToken();
		return retData;
	}

	/** It is used only for TIMIT corpus. A word has been said or not . If it is said then it gives a pronunciation of the word from TIMIT database.
	@param low is a left time mark from .wrd files where the word starts.
	@param high is a right time mark from .wrd files where the word ends.
	@param list is an array of tokens from the .phn file (start, end, phone)
	@return pronunciation of the word, if a given "word" was actually not said interval, then it returns pau; "error" if the time marks do not line up.
	*/
	private static String getTranscriptions(int low, int high, String[] list)
	{
		// list holds triples of start, end and phone in time order. Example: low 0, high 300 and
		// phones "0 100 pau 100 200 k 200 300 ae" give "k ae".
		int i = 0;
		for(i = 0; Integer.parseInt(list[3 * i]) < low; i++) ; // skip phones before low
		// The word must start exactly on a phone boundary.
		if(Integer.parseInt(list[3 * i]) != low) return "error";
		String result;
		// Leading pauses are dropped: result stays empty until a non-pau phone appears. Any label
		// the table maps to the same entry as pau counts as pau.
		if(m_tol.getEntry(list[3 * i + 2]) == m_tol.getEntry("pau"))
			result = "";
		else
			result = list[3 * i + 2];
		// The hyphenated TIMIT label ax-h is renamed axh.
		if(result.equalsIgnoreCase("ax-h"))
			result = "axh";

		String tmp;
		int currentHigh = Integer.parseInt(list[3 * i + 1]) ; 
		// A first phone that ends before the word starts is treated as misaligned.
		if (currentHigh  < low)
			return "error";
		// Phones are consumed until their end reaches high. Once a non-pau phone has been taken,
		// every later phone is appended, pau included.
		while(currentHigh < high)
		{		

			i++;
			tmp = list[3 * i + 2];
			if(tmp.equalsIgnoreCase("ax-h"))
				tmp = "axh";
			// concatenate the result
			if(result.length() > 0 )
				result = result + " " + tmp;
			else if(m_tol.getEntry(tmp) != m_tol.getEntry("pau"))
				result = tmp;

			// the next phone must start where the previous one ended
			int currentLow = Integer.parseInt(list[3 * i]) ;
			if( currentLow  != currentHigh)
				return "error";
			currentHigh = Integer.parseInt(list[3 * i + 1]);
			if (currentLow > currentHigh)
				return "error";

		}
		// The word must also end exactly on a phone boundary.
		if (currentHigh > high) 
			return "error"; 
		// cut trailing pau
		int n = result.lastIndexOf(" ");
		// Only one trailing pau is removed, and only when the result has more than one phone;
		// pauses inside the word are kept.
		if(n > 0)
		{
			String suspect = result.substring(n + 1);
			if (m_tol.getEntry(suspect) == m_tol.getEntry("pau"))
				result = result.substring(0, n);
		}
		// A word covered only by pauses is transcribed as "pau".
		if(result.length() == 0)
			result = "pau";
		return result;
	}
}
