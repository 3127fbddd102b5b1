/*
 * Prints an ARFF version of C4.5-style data to standard output. Given a names file and a data
 * file, it builds the header from the names file, whose first meaningful line lists the class
 * values and whose later "name: values" lines declare attributes, and then reprints each data line
 * with its comma-separated fields trimmed. Given only a data file, it reads space-separated lines
 * whose first token is dropped and whose second is the class, and moves the class to the end. With
 * no arguments it converts lrs.data instead. Lines starting with "|" are skipped as comments, and
 * the file reader already drops blank lines.
 */
package various;

import edu.ucsd.asr.TableOfLabels;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *
 * Converts C4.5 header and data file to ARFF */
public class ConvertC45ToARFF
{
    
    public static void main(String args[]) {
        
        // With no arguments the lrs.data conversion runs and the process then exits with status 1.
        if (args.length == 0) {
            makeLRSpectrometer();
            
            System.exit(1);
        }
        
        if (args.length != 2 && args.length != 1){
            System.out.println("Usage: <header> <data>");
            System.out.println("Example: adult.names adult.data");
            System.out.println("or: <data>");
            System.out.println("Example: adult.data");
            System.exit(1);
        }
        
        String header = null;
        String data = null;
        
        if(args.length==2){
        	header = args[0];
        	data = args[1];
        }else{
        	data = args[0];
        }
        String [] lines = null;
        
        int numberOfAttributes = 0;
        
        if(args.length==2){
        	lines = readArrayOfStringsFromFile(header);
        	boolean gotClass = false;
        	String classLine = null;
        	// The relation name joins both file names, for example '@relation
        	// 'adult.names_adult.data''.
        	System.out.println("@relation '"+header + "_" + data + "'\n");
        	for (int i = 0; i < lines.length; i++) {
        		String line = lines[i].trim();
        		if (line.startsWith("|") || line.equals(""))
        			continue;
        		// The class line is built first but printed after all attributes, so the class
        		// ends up as the last ARFF attribute, matching its last position in C4.5 data
        		// lines.
        		if(!gotClass){
        			classLine = toWekaFormat("class",nominalValues(line));
        			gotClass = true;
        			numberOfAttributes++;
        		}else{
        			// The name and value list are split on ':'; a wrong token count is only
        			// reported, and with more than two parts only the first two are used.
        			StringTokenizer stringTokenizer = new StringTokenizer(line, ":");
        			if(stringTokenizer.countTokens()!=2)
        				System.err.println("Error parsing line:\n" + line);
        			String attributeName = stringTokenizer.nextToken();
        			String values = stringTokenizer.nextToken();
        			// A value list ending in "continuous." marks a numeric attribute; anything
        			// else is treated as a period-terminated list of nominal values.
        			if (values.endsWith("continuous.")) {
        				System.out.println("@attribute "+attributeName + " numeric");
        				numberOfAttributes++;
        			}else {
        				System.out.println(toWekaFormat(attributeName,nominalValues(values)));
        				numberOfAttributes++;
        			}
        		}
        	}
        	System.out.println(classLine + "\n\n" + "@data\n");
        }
        if(args.length==2) {
            lines = readArrayOfStringsFromFile(data);
			for (int i = 0; i < lines.length; i++) {
				// Data lines are not reordered here; C4.5 already puts the class last.
				if (!lines[i].trim().startsWith("|"))
					System.out.println(formatDataLine(lines[i],
							numberOfAttributes));
			}
        } else{
            lines = readArrayOfStringsFromFile(data);
			for (int i = 0; i < lines.length; i++) {
				if (!lines[i].trim().startsWith("|"))
					System.out.println(formatDataLine(lines[i]));
			}
        }
    }
    
    private static void printHeader(int n){
        for (int i = 1; i <= n; i++) 
            System.out.println("@attribute feature_" + i + " numeric");
    }
    
    /**
     * Both bounds are inclusive: printHeader(3, 5) prints feature_3, feature_4 and feature_5.
     */
    private static void printHeader(int nbegin, int nend){
        for (int i = nbegin; i <= nend; i++) 
            System.out.println("@attribute feature_" + i + " numeric");
    }
    
    private static String formatDataLine(String line, int numberOfAttributes) {
        StringTokenizer stringTokenizer = new StringTokenizer(line, ",");
        int n = stringTokenizer.countTokens();
        // A mismatch only prints a warning; the line is still reformatted with whatever fields it
        // has.
        if (n != numberOfAttributes)
            System.err
                    .println("# attributes should be " + numberOfAttributes
                            + " but it's " + n + " in line " + line);
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < n - 1; i++)
            stringBuffer.append(stringTokenizer.nextToken().trim() + ",");
        stringBuffer.append(stringTokenizer.nextToken().trim());
        return stringBuffer.toString();
    }
    
    /**
     * Example: "7 2 0.1 0.3" gives n = 4, drops "7", holds "2", and returns "0.1,0.3,2".
     */
    private static String formatDataLine(String line) {
    	StringTokenizer stringTokenizer = new StringTokenizer(line, " ");
    	int n = stringTokenizer.countTokens();
    	StringBuffer stringBuffer = new StringBuffer();
        // get rid of line number
    	stringTokenizer.nextToken();
        // the class comes second in the input and goes last in the output
    	String classString = stringTokenizer.nextToken();
    	for (int i = 2; i < n; i++)
    		stringBuffer.append(stringTokenizer.nextToken().trim() + ",");
    	stringBuffer.append(classString.trim());
    	return stringBuffer.toString();
    }
    
    private static String takeDot(String last) {
        last = last.trim();
        // Drops the last character after trimming, which is expected to be the period that ends a
        // C4.5 value list, so " >50K." becomes ">50K".
        last = last.substring(0, last.length() - 1);
        return last;
    }
    
    private static String toWekaFormat(String attributeName, String []nominalValues) {
        String out = "@attribute " + attributeName + " {";
        for (int i = 0; i < nominalValues.length - 1; i++) {
            out += nominalValues[i].trim() + ",";
        }
        out += takeDot(nominalValues[nominalValues.length - 1]) + "}";
        return out;
    }
    
    private static String [] nominalValues(String line){
        StringTokenizer stringTokenizer = new StringTokenizer(line, ",");
        int n = stringTokenizer.countTokens();
        // Fewer than two values only prints a warning; tokens are returned untrimmed, and
        // toWekaFormat trims them.
        if(n<2)System.err.println("Problem parsing line:\n" + line);
        String [] out = new String [n];
        for (int i = 0; i < n ; i++) {
                out[i] = stringTokenizer.nextToken();
            }
        return out;
    }
    
    /**
     * Returns the non-blank lines of the passed file in the same order as
     * seen in the file, or null if there are none.
     */
    public static String[] readArrayOfStringsFromFile(String fileName) {
        Vector v = readVectorOfStringsFromFile(fileName);
        // Callers use lines.length directly, so a file with no non-blank lines is not handled by
        // them.
        if (v.size() < 1)
            return null;
        String[] out = new String[v.size()];
        for (int i = 0; i < out.length; i++)
            out[i] = (String) v.elementAt(i);
        return out;
    }
    
    public static Vector readVectorOfStringsFromFile(String filename) {
        
        if (filename == null)
            System.err.println("Passed a string that is null !");
        
        Vector vectorOfStrings = new Vector();
        // A read error is printed and whatever lines were read before it are still returned.
        try {
            BufferedReader bufferedReader = new BufferedReader(
            new FileReader(filename));
            String s = null;
            while ((s = bufferedReader.readLine()) != null) {
                if (s.trim().equals("")){
                   continue;
                }
                vectorOfStrings.addElement(s);
            }
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
            System.err.println("Problem reading file " + filename);
        }
        return vectorOfStrings;
    }
    
    private static void makeLRSpectrometer() {
    	String file = "lrs.data";
    	String[] lines = readArrayOfStringsFromFile(file);
    	int i = 0;
    	for (i = 0; i < lines.length; i++) {
    		String t = lines[i].trim();
    		String line = "";
    		// A record starts with "(" and may span several lines until one ends with ")"; for
    		// example, "(1 2 0.5" followed by "0.7)" joins to "1 2 0.5 0.7" once the ")" is
    		// removed, and prints "0.5,0.7,2".
    		if (t.startsWith("(")) {
    			line = t.substring(1, t.length());
    			while (!t.endsWith(")")) {
    				t = lines[++i].trim();
    				line += " " + t;
    			}
    			// This removes the closing ")", while substring(1) above removed the opening "(";
    			// a one-line record such as "(1 2 3)" never enters the loop.
    			line = line.substring(0, line.length() - 1);
    			System.out.println(formatDataLine(line));
    		} else
    			continue;
    	}
    }
    /**
     * Prints the distinct labels found in the second column of the data
     * lines of spectrometer.arff.
     */
    private static void detectLRSpectrometerHeader() {
        String file = "spectrometer.arff";
        String[] lines = readArrayOfStringsFromFile(file);
        
        edu.ucsd.asr.TableOfLabels tableOfLabels = null;
        for (int i = 0; i < lines.length; i++) {
        	String t = lines[i].trim();
        	// Blank lines and ARFF header lines starting with "@" are skipped, so only data rows
        	// are scanned.
        	if(t.equals("")||t.startsWith("@"))
        		continue;
        	StringTokenizer stringTokenizer = new StringTokenizer(t, ",");
        	// The first field is discarded and the second is taken as the label.
        	stringTokenizer.nextToken();
        	String token = stringTokenizer.nextToken();
        	// The first label creates the table and later labels are appended only when absent, so
        	// labels keep their order of first appearance.
        	if(tableOfLabels == null)
        		tableOfLabels = new TableOfLabels(token,true);
        	else if(!tableOfLabels.isLabelInTable(token))
        			tableOfLabels.addNewEntryToEndOfTable(token);
        }
        String [] x = tableOfLabels.getAllFirstLabels();
        // The labels are printed comma-separated with no trailing newline.
        System.out.print(x[0]);
        for(int i = 1; i < x.length; i++){
        	System.out.print("," + x[i]);
        }
    }
    
    
}
