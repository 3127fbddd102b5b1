/*
 * Splits the BibTeX entries of all .bib files found under one directory into two output files:
 * repeated.bib receives entries whose rebuilt header line was already seen, and unique.bib
 * receives the rest. getFirstLineOfEntry skips to the next line starting with "@" and rebuilds it
 * through getKeyword as "TYPE {key,", so headers that differ only in spacing compare equal.
 * writeEntryUntilFindingABlankLine then copies that header and the following trimmed lines,
 * stopping at a blank line or at end of file. The label table is shared across all input files, so
 * a key that was first written from one file counts as repeated when it appears in another.
 */
package various;

import edu.ucsd.asr.DirectoryTree;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.TableOfLabels;

import java.io.BufferedReader;
import java.io.BufferedWriter;

//==========================================================================

public class ParseBibtexFiles
{
    /**
     * Both output names are relative, so the files are created in the working directory, not in
     * the scanned one.
     */
    private static final String m_repeatedFileName = "repeated.bib";
    private static final String m_uniqueFileName = "unique.bib";

    //--------------------------------------------------------------------------

    public static void main(String[] args) throws Exception
    {
	if(args.length != 1)
	{
	    System.out.println("Usage: <root dir with .bib file>");
	    System.exit(1);
	}

	String directory = args[0];

	DirectoryTree directoryTree = new DirectoryTree(directory, "bib");
	String[] files = directoryTree.getFilesAsStrings();
	
	// Created once, before the file loop, so duplicates are detected across files and not just
	// within a single file.
	TableOfLabels tableOfLabels = new TableOfLabels("Something", true);
	BufferedWriter bufferedWriterUnique = IO.openBufferedWriter(m_uniqueFileName);
	BufferedWriter bufferedWriterRepeated = IO.openBufferedWriter(m_repeatedFileName);

	//..................................................................

	int nuniqueEntries = 0;
	int nrepeatedEntries = 0;

	for(int i = 0; i < files.length; ++i)
	{
	    String fileName = files[i];
	    System.out.println("Processing file " + fileName);

	    BufferedReader bufferedReader = IO.openBufferedReader(fileName);

	    //..............................................................

	    for(;;)
	    {
		String line = getFirstLineOfEntry(bufferedReader);
		if(line == null)
		    break;

		BufferedWriter bufferedWriter = null;

		// The lookup uses only the rebuilt header, so two entries with the same type and key count
		// as repeats even when their bodies differ; no case folding is done, so "@Article {a," and
		// "@ARTICLE {a," differ.
		if(tableOfLabels.isLabelInTable(line) == true)
		{
		    bufferedWriter = bufferedWriterRepeated;
		    writeEntryUntilFindingABlankLine(line, bufferedReader, bufferedWriter);
		    ++nrepeatedEntries;
		}
		else
		{
		    bufferedWriter = bufferedWriterUnique;
		    writeEntryUntilFindingABlankLine(line, bufferedReader, bufferedWriter);
		    // The header is added only after a unique write, so a second, third or later copy of
		    // the same key goes to repeated.bib.
		    tableOfLabels.addNewEntryToEndOfTable(line);
		    ++nuniqueEntries;
		}
	    }

	    //..............................................................

	    bufferedReader.close();
	}

	bufferedWriterUnique.close();
	bufferedWriterRepeated.close();

	System.out.println("Wrote " + nrepeatedEntries + " entries to " + m_repeatedFileName);
	System.out.println("Wrote " + nuniqueEntries + " entries to " + m_uniqueFileName);
    }

    //--------------------------------------------------------------------------

    private static void writeEntryUntilFindingABlankLine
	(String firstLine,
	 BufferedReader bufferedReader,
	 BufferedWriter bufferedWriter) throws Exception
    {
	// Two blank lines separate entries in the output; the blank line that ended the entry in the
	// input is consumed and not copied.
	bufferedWriter.newLine();
	bufferedWriter.newLine();
	bufferedWriter.write(firstLine + IO.m_NEW_LINE);

	for(;;)
	{
	    String line = bufferedReader.readLine();
	    if(line == null)
		break;
	    
	    // Because of the trim, a line holding only whitespace also ends the entry, and indentation
	    // is lost in the output.
	    line = line.trim();
	    
	    if(line.equals("") == true)
		break;
	    else
		bufferedWriter.write(line + IO.m_NEW_LINE);
	}
    }

    //--------------------------------------------------------------------------

    private static String getFirstLineOfEntry(BufferedReader bufferedReader) throws Exception
    {
	for(;;)
	{
	    String line = bufferedReader.readLine();
	    if(line == null)
		return null;
	    
	    line = line.trim();

	    // Any text before the next "@", such as comments or blank lines, is read and dropped.
	    if(line.startsWith("@") == true)
	    {
		String[] keyWords = getKeyword(line);
		
		// When the header cannot be split, the trimmed line itself becomes the comparison key, so
		// only exactly matching text is treated as a repeat.
		if(keyWords == null)
		    return line;
		else
		    return keyWords[0] + " {" + keyWords[1] + ",";
	    }
	}
    }

    //--------------------------------------------------------------------------

    // Receives a line such as "@INPROCEEDINGS{key,"
    // Returns the entry type and the key, e.g. "@INPROCEEDINGS" and "key"
    private static String[] getKeyword(String line)
    {
	String[] output = new String[2];

	// Both searches use the first occurrence in the line, so the key is the text between the first
	// "{" and the first ","; a header like "@ARTICLE{" with its key on the next line has no comma
	// and yields null.
	int index = line.indexOf("{");

	if(index == -1)
	{
	    System.out.println("Problem parsing: " + line);
	    return null;
	}
	else
	    output[0] = line.substring(0, index).trim();

	int index2 = line.indexOf(",");
	if(index2 == -1)
	{
	    System.out.println("Problem parsing: " + line);
	    return null;
	}
	else
	    output[1] = line.substring(index + 1, index2).trim();

	return output;
    }
}
