/*
 * Builds a grammar file from a prompts file. Each line is cut before its first "(", lowercased,
 * and has the listed punctuation characters and the digit '2' replaced by spaces. Each result is
 * written as "(sentencestart ... sentenceend)", the alternatives are joined by " | ", and the
 * whole list is wrapped in outer parentheses in grammar.txt.
 */
package various;

import edu.ucsd.asr.IO;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

public class RecognizeTIMITSentences
{
    public static void main(String[] args)
    {
	String prompts = "c:/htk/sentences/prompts.txt";
	Vector oldEntries = IO.readVectorOfStringsFromFile(prompts);
	Vector newEntries = new Vector();

	char oldCharacter1 = '.';
	char oldCharacter2 = ',';
	char oldCharacter3 = ';';
	char oldCharacter4 = '?';
	char oldCharacter5 = '"';
	char oldCharacter6 = '!';
	char oldCharacter7 = ':';
	char oldCharacter8 = '2';
 
	char newCharacter = ' ';

	//..................................................................

	try
	{
	    BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter("grammar.txt"));
	    
	    bufferedWriter.write("(");

	    for(int i = 0; i < oldEntries.size(); ++i)
	    {
		String s = (String)oldEntries.elementAt(i);
		
		// Every prompt line must contain "("; the text before it is the sentence, and indexOf
		// returning -1 would make substring throw.
		int nindex = s.indexOf("(");
		s = s.substring(0, nindex);
		s = s.toLowerCase();

		// Characters become spaces rather than being removed, so the word count is kept; "She had
		// dark suits. (sa1)" becomes "she had dark suits  ", whose trailing spaces separate it
		// from "sentenceend".
		s = s.replace(oldCharacter1, newCharacter);
		s = s.replace(oldCharacter2, newCharacter);
		s = s.replace(oldCharacter3, newCharacter);
		s = s.replace(oldCharacter4, newCharacter);
		s = s.replace(oldCharacter5, newCharacter);
		s = s.replace(oldCharacter6, newCharacter);
		s = s.replace(oldCharacter7, newCharacter);
		s = s.replace(oldCharacter8, newCharacter);

		newEntries.addElement(s);

		// The separator is left off after the last entry so the list does not end in " | ".
		bufferedWriter.write("(sentencestart " + s + "sentenceend)" + (i < oldEntries.size() - 1 ? " | " : ""));
		bufferedWriter.newLine();
	    }

	    bufferedWriter.write(")");
	    bufferedWriter.close();
	}
	catch(IOException e)
	{
	    e.printStackTrace();
	}
    }
}
