package garnotro;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class PairGenerator
{
    private BufferedReader   bufferedReader; //file being read from
    private String           delimiter;
    private String[]         keywords;
    private StringBuffer     currentLine;
    private int              currentIndex;
    /* when the end of the pair is reached, currentIndex is not altered.  This
     * insures that if another pair finds currentIndex already at the end, it knows that
     * getNextLine() needs to be called.  Otherwise, there is not way to distinguish between
     * a getKeyValuePair() call immediately after a previous pair, and a old pair who's value
     * ended at the EOF
     */
    private static final char eof = '\u0000'; //returned on end of file or read error

    /** Construct a new <code>PairGenerator</code> for the specified <code>Reader</code>
      * and with the specified <code>delimiter</code> separated by the <code>keywords</code>
      */
    PairGenerator(Reader reader, String delimiter, String[] keywords)
    {
        bufferedReader = new BufferedReader(reader);
        this.delimiter = delimiter;
        this.keywords = keywords;
        currentLine = null;
        currentIndex = 0;
    }

    /* the following code is entirely based on the assumption that key, value, and keyword are
     * space delimited with no other whitespace in them
     */
    /** Close the <code>PairGenerator</code>, ignoring any failure
      */
    void close()
    {
        try
        {
            bufferedReader.close();
        }
        catch ( IOException ie )
        {
        }
    }

    /** Return the next line of text before the <code>delimiter</code>, or if there
      * isn't one, the rest of the input; <code>null</code> once the input is used up
      */
    String getNextLine()
    {
        StringBuffer currentLine;
        char currentChar;
        int length_match; //the number of characters of the delimiter currently
        //found in a row

        currentLine = new StringBuffer();
        length_match = 0;

        while( true )
        {
            currentChar = getNextChar();
            if( currentChar == eof )
                break;

            //do check
            if( delimiter.charAt( length_match ) == currentChar )
            {
                length_match++;
                currentLine.append( currentChar );
                if( length_match == delimiter.length() )
                {
                    currentLine.setLength( currentLine.length() - delimiter.length() );
                    break;
                }
            }
            else
            {
                currentLine.append( currentChar );
                int k = length_match;
                while( k > 0 && !currentLine.substring( currentLine.length() - k ).equals( delimiter.substring( 0, k ) ) )
                    k--;
                length_match = k;
            }
        }
        this.currentLine = new StringBuffer( currentLine.toString().trim() );
        currentIndex = 0;

        if( this.currentLine.length() == 0 && currentChar == eof ) //very last line
        {
            this.currentLine = null;
            return null;
        }
        else
            return this.currentLine.toString();
    }

    private char getNextChar()
    {
        int currentChar;

        try
        {
            if( ( currentChar = bufferedReader.read() ) == -1 ) //end of file encountered
            {
                return eof;
            }
        }
        catch ( IOException ie )
        {
            return eof;
        }

        return( (char)currentChar );
    }

    KeyValuePair getNextKeyValuePair()
    {
        KeyValuePair pair = new KeyValuePair();
        String currentPhrase;
        StringBuffer valueBuffer;

        if( ( currentPhrase = getNextPhrase() ) == null )
            return null;

        if( !isKeyword( currentPhrase ) )
        {
            return null;
        }
        pair.key = currentPhrase.trim();

        valueBuffer = new StringBuffer();

        while( true )
        {
            if( ( currentPhrase = getNextPhrase() ) == null )
                break;
            if( !isKeyword( currentPhrase ) )
                valueBuffer.append( currentPhrase );
            else
            {
                currentIndex -= currentPhrase.length();
                //so the next phrase is unaltered
                break;
            }
        }
        pair.value = valueBuffer.toString().trim();

        return pair;
    }

    private String getNextPhrase()
    {
        StringBuffer nextPhrase;
        char currentChar;

        nextPhrase = new StringBuffer();
        try
        {
            while( true )
            {
                currentChar = currentLine.charAt( currentIndex );
                if( !Character.isWhitespace( currentChar ) )
                {
                    break;
                }
                nextPhrase.append( currentChar );
                currentIndex++;
            }
        }
        catch ( IndexOutOfBoundsException iobe )
        {
            /* do not increment currentIndex (see the note at the top)*/
        }

        try
        {
            while( true )
            {
                currentChar = currentLine.charAt( currentIndex );

                if( Character.isWhitespace( currentChar ) )
                {
                    break;
                }
                nextPhrase.append( currentChar );
                currentIndex++;
            }
        }
        catch ( IndexOutOfBoundsException iobe )
        {
        }

        if( nextPhrase.toString().length() == 0 )
            return null;
        else
            return nextPhrase.toString();
    }

    private boolean isKeyword( String string )
    {
        String testString = string.trim();
        if( testString.length() == 0 ) return false;
        if( keywords == null ) return false;
        for( int i = 0; i < keywords.length; i++ )
        {
            if( testString.equals( keywords[i].trim() ) )
                return true;
        }
        return false;
    }
}
