/*
 * Turns a listing of photos, one whitespace-separated line each with a path, a score and 65
 * feature columns, into text printed through Print.dialog. Five methods print a Weka ARFF header
 * and then stream the listing once. For each line, parse splits it into 67 tokens, a row is built
 * from the features (or from a per-photo pixel or float file found by file name), and a label is
 * derived from the score or from the month that getMonth reads from the file name. The two
 * writeFiles methods print only a month, or a name and score, per photo. isInTrainingSet sorts
 * every line into a training or test split by plot tag, and the static flags choose the label kind
 * and which split is printed.
 */
package various;

import edu.ucsd.asr.End;
import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;
import edu.ucsd.asr.TableOfLabels;

import java.io.BufferedReader;
import java.util.StringTokenizer;

import weka.core.Utils;

/** Reads a prebuilt file that has a line per photo (path, score and 65 feature
 * columns) and prints ARFF headers and data lines for attribute selection and
 * classification in Weka. Only one score is used per output line, either as a
 * class label (two or three classes) or as a real value.
 * */

public class FormatUSFSData
{
    // constants     
    public static String m_inFileName = "G:/USFS/usfs_features/sbe_features/pre_phase_01.txt";

    // options 
    private static boolean            m_oclassification  =  true;
    /**
     * Only read when m_oclassification is true: true gives the labels low, medium and high from
     * the score, false gives true and false.
     */
    private static boolean            m_oThreeClasses    =  false;
    /**
     * Together with m_oshouldPrintTest this picks which split is printed; a line that
     * isInTrainingSet accepts is printed only when this is true, so with both flags false only the
     * header lines come out.
     */
    private static boolean            m_oshouldPrintTrain = false; 
    /**
     * Lines that isInTrainingSet rejects, those of plots 2, 7, 12, 13 and 18, are printed only
     * when this is true.
     */
    private static boolean            m_oshouldPrintTest = true; 
    
    // arrays 
    private static String []          m_fileNames;
    
    // ints 
    private static int m_ntotalNumberOfPixels = 42336;
    /**
     * tieu declares this many attributes in its header, so each float file it reads must hold
     * exactly this many values or its rows will not line up with the header.
     */
    private static int m_ntotalNumberOfTieuFeatures = 46875;
    
    // strings 
    private static String m_directoryWithTextFiles = "g:/usfs/pixels_10/";
    /**
     * Joined to the file name by plain string concatenation in tieu, so it has to keep its
     * trailing slash.
     */
    private static String m_directoryWithTieuFeaturesFiles = "g:/usfs/tieufeatures_10/";
    
    
    // TableOfLabels 
    public static TableOfLabels m_monthsTableOfLabels;

    /**
     * Runs once when the class loads, before main, so m_fileNames and the month table exist before
     * any output method runs.
     */
    static
    {
        // Each method that stores paths writes the path of line n into slot n-1, so the input can
        // hold at most 637 lines; a longer file throws ArrayIndexOutOfBoundsException, which the
        // method's catch turns into a process exit.
        m_fileNames = new String[637]; 
        
        // The six months accepted by knowledgeBased; getMonth parses two digits to an int, so "09"
        // becomes 9 and is looked up here as "9".
        String [] months = {"1", "4", "7", "9", "10", "11"};
        m_monthsTableOfLabels = new TableOfLabels(months);
        
    }

    public static void main(String[] args)
    {
        // Only knowledgeBasedPlusMonth runs; the other output methods share its signature and are
        // picked by changing this call, and none of them reads args.
        knowledgeBasedPlusMonth(args);
    }
    
    
    
  
    
    /**
     * Prints the ARFF for the 65 listed features with the score as the class, and on the way
     * checks that each photo's month is one of the six in m_monthsTableOfLabels.
     */
    public static void knowledgeBased(String [] args)
    {
        // The reader is closed only after the loop ends normally; on an exception the catch exits
        // the process instead.
        BufferedReader br = IO.openBufferedReader(m_inFileName);
        int it = 1; 
        String str = null;
        
        


        // PRINT HEADERS 
        generateHeaderPrefix();         
        
        // The class attribute is printed after the feature attributes so it is the last column,
        // matching the label that each data row appends last.
        if (m_oclassification)
        {
            if (m_oThreeClasses)
            {
                // arff
                Print.dialog("@attribute beauty_score {low, medium, high}");
            }
            else
            {
                // arff
                Print.dialog("@attribute beauty_score {true, false}");
            }
        }
        else
        {
            Print.dialog( "@attribute beauty_score real" );
        }
        
        Print.dialog( "\n@data" );
       
        // per-plot photo counts (not used)
        int [] nplots = new int [20]; 
        
        try
        {
            do
            {
               
                // Reading stops at end of file or at the first blank or whitespace-only line, so
                // any lines after a blank line are never read.
                str = br.readLine();
                
                // End condition no more lines to read        
                if (str == null || str.trim().equals(""))
                    break;
               
                //  photos F:\USFS\DBase12-01\DBase12-01-resized\p001\DSC06094_6_230904.jpg 0.0924238 -21.3586 -20.6071 -13.5598 -23.6471 -6.00148 4.66199 10.3136 30.8571 65.0357 121.301 -21.3586 -12.516 -5.54952 0.25711 3.00129 8.52416 14.4623 32.4005 55.9181 90.7799 5.79155 44.2493 51.2269 5.98 6.59286 7.25571 7.84333 8.94818 10.352 11.4416 20.3529 37.7182 79.5043 134.069 29.7189 47.5338 65.4632 2.43142 2.75 2.66355 2.75 4.2818 20.8403 36.4567 49.7882 2.79161 1.13929 1.39435 1.33503 3.22047 4.65504 4.36939 4.34178 3.6031 2.72886
        //  photos F:\USFS\DBase12-01\DBase12-01-resized\p020\DSC03877_2_190105.jpg 0.174827 -13.0826 -13.7665 -11.444 -16.5764 -3.80152 -3.69557 1.01428 11.0276 28.5976 96.0593 -13.0826 -7.8755 -4.08933 -0.390333 -0.801667 -0.627 2.7659 0.8726 16.9309 49.8474 0.823545 14.179 12.8322 4.57438 5.29705 5.28562 7.26808 9.16249 11.6363 14.2473 24.2775 53.1876 56.4588 3.38957 4.30895 3.55351 2.43345 2.6392 2.67507 2.59324 3.16225 23.0121 42.0831 43.0744 2.65916 2.87584 2.18 2.11503 3.04702 4.61875 4.13956 4.18753 5.22109 5.01593
       
                String [] words = parse(str); 
                
                // Parses the 50 histogram columns as doubles to average them, so a non-numeric
                // value in those columns ends the run here, before the line is printed.
                double [] doutput = getColorContents(words); 
                
                // The month is taken from the file name alone, not from any column of the listing.
                int nmonth = getMonth(FileNamesAndDirectories.getFileNameFromPath(words[0]));
                
                // getEntry is compared with -1 as its not-found result; a month such as 12 is not
                // in the table and goes to End.throwError with the month in the message.
                int nentry = m_monthsTableOfLabels.getEntry(Integer.toString(nmonth));
                if (nentry == -1) End.throwError(nmonth + " not found !");
                
                // Slot it-1 because the counter starts at 1 for the first line.
                m_fileNames[it-1] = words[0];

                StringBuffer out = new StringBuffer();
                
                // Tokens 2 to 66 are the features, in the order generateHeaderPrefix declares
                // them; token 0 is the path and token 1 the score.
                for (int i = 0; i < 65; ++i)
                {
                    // Every feature is followed by a comma, so the label appended next needs no
                    // separator of its own.
                    out.append(words[i+2] + ",");
                }
                
                // The label branch is fixed by the static flags, so every row of one run has the
                // kind of label that the header's class attribute declared.
                if (m_oclassification)
                {
                    if (m_oThreeClasses)
                    {
                        // The bounds are strict: a score of exactly 45 or exactly -49 is medium,
                        // 50.2 is high and -60 is low.
                        double dscore = Double.parseDouble(words[1]);
                        if (dscore > 45) out.append("high");
                        else if (dscore < -49) out.append("low");
                        else out.append("medium");
                    }
                    else
                    {
                        // A score of exactly 1.07 counts as true; 1.069 is false.
                        if (Double.parseDouble(words[1]) >= 1.07) out.append("true");
                        else out.append("false");
                        
                    }
                }
                else
                {
                    // Copied as the original token text, so the value keeps its input formatting
                    // in the regression output.
                    out.append(words[1]);                    
                }
                
                // get file name 
                String fileName = FileNamesAndDirectories.getFileNameFromPath(words[0]);
                // The split is chosen from the plot tag found in the file name; see
                // isInTrainingSet for which tags go to the test set.
                boolean oisInTrainingSet = isInTrainingSet(fileName);
                
                if (oisInTrainingSet)
                {
                    if (m_oshouldPrintTrain) Print.dialog(out.toString());                    
                }
                else
                {    
                    if (m_oshouldPrintTest) Print.dialog(out.toString());
                }
                
                // Counts lines read; it sets the m_fileNames slot and is reported by the catch.
                ++it; 
    
            }
            while (str != null);
            
            // Close input stream.
            br.close();
                       
        }
        catch (Exception e)
        {
            // Reports the 1-based number and the text of the line being handled when the exception
            // was thrown, then stops the whole process with status 1.
            Print.dialog(it + " " + str);
            e.printStackTrace();
            System.exit(1);
        }

    }
    
    /**
     * Same flow as knowledgeBased, but each row holds the values of a per-photo float file instead
     * of the listed columns, with one attribute per value in the header; from the listing only the
     * path and score are used.
     */
    public static void tieu(String [] args)
    {
        BufferedReader br = IO.openBufferedReader(m_inFileName);
        int it = 1; 
        String str = null;
        

        // PRINT HEADERS 
        generateHeaderForPixels(m_ntotalNumberOfTieuFeatures);         
        
        if (m_oclassification)
        {
            if (m_oThreeClasses)
            {
                // arff
                Print.dialog("@attribute beauty_score {low, medium, high}");
            }
            else
            {
                // arff
                Print.dialog("@attribute beauty_score {true, false}");
            }
        }
        else
        {
            Print.dialog( "@attribute beauty_score real" );
        }
        
        Print.dialog( "\n@data" );
       
        
        // per-plot photo counts (not used)
        int [] nplots = new int [20]; 
        
        try
        {
            do
            {
               
                str = br.readLine();
                
                // End condition no more lines to read        
                if (str == null || str.trim().equals(""))
                    break;
               
                //  photos F:\USFS\DBase12-01\DBase12-01-resized\p001\DSC06094_6_230904.jpg 0.0924238 -21.3586 -20.6071 -13.5598 -23.6471 -6.00148 4.66199 10.3136 30.8571 65.0357 121.301 -21.3586 -12.516 -5.54952 0.25711 3.00129 8.52416 14.4623 32.4005 55.9181 90.7799 5.79155 44.2493 51.2269 5.98 6.59286 7.25571 7.84333 8.94818 10.352 11.4416 20.3529 37.7182 79.5043 134.069 29.7189 47.5338 65.4632 2.43142 2.75 2.66355 2.75 4.2818 20.8403 36.4567 49.7882 2.79161 1.13929 1.39435 1.33503 3.22047 4.65504 4.36939 4.34178 3.6031 2.72886
                //  photos F:\USFS\DBase12-01\DBase12-01-resized\p020\DSC03877_2_190105.jpg 0.174827 -13.0826 -13.7665 -11.444 -16.5764 -3.80152 -3.69557 1.01428 11.0276 28.5976 96.0593 -13.0826 -7.8755 -4.08933 -0.390333 -0.801667 -0.627 2.7659 0.8726 16.9309 49.8474 0.823545 14.179 12.8322 4.57438 5.29705 5.28562 7.26808 9.16249 11.6363 14.2473 24.2775 53.1876 56.4588 3.38957 4.30895 3.55351 2.43345 2.6392 2.67507 2.59324 3.16225 23.0121 42.0831 43.0744 2.65916 2.87584 2.18 2.11503 3.04702 4.61875 4.13956 4.18753 5.22109 5.01593
                
                String [] words = parse(str); 
                
                // Recorded before the feature file is read, so the slot holds the path even if
                // that read fails.
                m_fileNames[it-1] = words[0];

                // Only the base name of the listed path is kept; its extension is then swapped for
                // float by substituteExtension.
                String fileWithTieuFeatures = FileNamesAndDirectories.getFileNameFromPath(m_fileNames[it-1]);
                fileWithTieuFeatures = FileNamesAndDirectories.substituteExtension(fileWithTieuFeatures, "float");
                fileWithTieuFeatures = m_directoryWithTieuFeaturesFiles + fileWithTieuFeatures; // feature files are looked up by file name only
                // The vector's length sets how many values this row gets, while the header was
                // printed with m_ntotalNumberOfTieuFeatures attributes, so the two must agree.
                float [] features = IO.readFiletoFloatVector(fileWithTieuFeatures);

                StringBuffer out = new StringBuffer();
                
                // Values are written in Java's float-to-string form, so small or large values
                // appear in scientific notation such as 1.0E-5, which ARFF numeric attributes
                // accept.
                for (int i = 0; i < features.length; ++i)
                {
                    out.append(features[i] + ",");
                }
                
                // Same score thresholds as knowledgeBased.
                if (m_oclassification)
                {
                    if (m_oThreeClasses)
                    {
                        double dscore = Double.parseDouble(words[1]);
                        if (dscore > 45) out.append("high");
                        else if (dscore < -49) out.append("low");
                        else out.append("medium");
                    }
                    else
                    {
                        if (Double.parseDouble(words[1]) >= 1.07) out.append("true");
                        else out.append("false");
                        
                    }
                }
                else
                {
                    out.append(words[1]);                    
                }
                
                // get file name 
                String fileName = FileNamesAndDirectories.getFileNameFromPath(words[0]);
                boolean oisInTrainingSet = isInTrainingSet(fileName);
                
                if (oisInTrainingSet)
                {
                    if (m_oshouldPrintTrain) Print.dialog(out.toString());                    
                }
                else
                {    
                    if (m_oshouldPrintTest) Print.dialog(out.toString());
                }
                
                
                ++it; 
                
            }
            while (str != null);
 
            
            
            // Close input stream.
            br.close();
            
            
            
        }
        catch (Exception e)
        {
            Print.dialog(it + " " + str);
            e.printStackTrace();
            System.exit(1);
        }

    }

    
    /**
     * Same flow as tieu, but the per-photo data is a comma-separated text file in
     * m_directoryWithTextFiles, and exactly m_ntotalNumberOfPixels values are taken from it.
     */
    public static void pixelsFromMatlabTXT(String [] args)
    {
        BufferedReader br = IO.openBufferedReader(m_inFileName);
        int it = 1; 
        String str = null;
        

        // PRINT HEADERS 
        generateHeaderForPixels(m_ntotalNumberOfPixels);         
        
        if (m_oclassification)
        {
            if (m_oThreeClasses)
            {
                // arff
                Print.dialog("@attribute beauty_score {low, medium, high}");
            }
            else
            {
                // arff
                Print.dialog("@attribute beauty_score {true, false}");
            }
        }
        else
        {
            Print.dialog( "@attribute beauty_score real" );
        }
        
        Print.dialog( "\n@data" );
       
        
        // per-plot photo counts (not used)
        int [] nplots = new int [20]; 
        
        try
        {
            do
            {
               
                str = br.readLine();
                
                // End condition no more lines to read        
                if (str == null || str.trim().equals(""))
                    break;
               
                //  photos F:\USFS\DBase12-01\DBase12-01-resized\p001\DSC06094_6_230904.jpg 0.0924238 -21.3586 -20.6071 -13.5598 -23.6471 -6.00148 4.66199 10.3136 30.8571 65.0357 121.301 -21.3586 -12.516 -5.54952 0.25711 3.00129 8.52416 14.4623 32.4005 55.9181 90.7799 5.79155 44.2493 51.2269 5.98 6.59286 7.25571 7.84333 8.94818 10.352 11.4416 20.3529 37.7182 79.5043 134.069 29.7189 47.5338 65.4632 2.43142 2.75 2.66355 2.75 4.2818 20.8403 36.4567 49.7882 2.79161 1.13929 1.39435 1.33503 3.22047 4.65504 4.36939 4.34178 3.6031 2.72886
                //  photos F:\USFS\DBase12-01\DBase12-01-resized\p020\DSC03877_2_190105.jpg 0.174827 -13.0826 -13.7665 -11.444 -16.5764 -3.80152 -3.69557 1.01428 11.0276 28.5976 96.0593 -13.0826 -7.8755 -4.08933 -0.390333 -0.801667 -0.627 2.7659 0.8726 16.9309 49.8474 0.823545 14.179 12.8322 4.57438 5.29705 5.28562 7.26808 9.16249 11.6363 14.2473 24.2775 53.1876 56.4588 3.38957 4.30895 3.55351 2.43345 2.6392 2.67507 2.59324 3.16225 23.0121 42.0831 43.0744 2.65916 2.87584 2.18 2.11503 3.04702 4.61875 4.13956 4.18753 5.22109 5.01593
                
                String [] words = parse(str); 
                
                m_fileNames[it-1] = words[0];

                String fileWithPixels = FileNamesAndDirectories.getFileNameFromPath(m_fileNames[it-1]);
                fileWithPixels = FileNamesAndDirectories.substituteExtension(fileWithPixels, "txt");
                fileWithPixels = m_directoryWithTextFiles + fileWithPixels; // pixels text files are looked up by file name only
                // The whole file is read into one string before it is split.
                String pixelsString = IO.readTextFiletoString(fileWithPixels); 

                StringBuffer out = new StringBuffer();
                
                // Only commas separate tokens here, so spaces or line breaks around values stay
                // inside the tokens and are copied into the row as they are.
                StringTokenizer pixelTokenizer = new StringTokenizer(pixelsString, ",");
                
                // Exactly m_ntotalNumberOfPixels tokens are taken: extra values in the file are
                // ignored, and a shorter file makes nextToken throw NoSuchElementException, which
                // ends the run through the catch.
                for (int i = 0; i < m_ntotalNumberOfPixels; ++i)
                {
                    out.append(pixelTokenizer.nextToken()+ ",");
                }
                
                if (m_oclassification)
                {
                    if (m_oThreeClasses)
                    {
                        double dscore = Double.parseDouble(words[1]);
                        if (dscore > 45) out.append("high");
                        else if (dscore < -49) out.append("low");
                        else out.append("medium");
                    }
                    else
                    {
                        if (Double.parseDouble(words[1]) >= 1.07) out.append("true");
                        else out.append("false");
                        
                    }
                }
                else
                {
                    out.append(words[1]);                    
                }
                
                // get file name 
                String fileName = FileNamesAndDirectories.getFileNameFromPath(words[0]);
                boolean oisInTrainingSet = isInTrainingSet(fileName);
                
                if (oisInTrainingSet)
                {
                    if (m_oshouldPrintTrain) Print.dialog(out.toString());                    
                }
                else
                {    
                    if (m_oshouldPrintTest) Print.dialog(out.toString());
                }
                
                
                ++it; 
                
            }
            while (str != null);
 
            
            
            // Close input stream.
            br.close();
            
            
            
        }
        catch (Exception e)
        {
            Print.dialog(it + " " + str);
            e.printStackTrace();
            System.exit(1);
        }

    }
    
    /**
     * Declares the 65 features in the order of tokens 2 to 66 of each listing line: 30 red, green
     * and blue histogram bins, 15 single measures, then 20 yellow and brown bins. The caller
     * prints the class attribute afterwards.
     */
    public static void generateHeaderPrefix()
    {

        // print info here 
        Print.dialog( "@relation USFS_Forestry_Scenic_Beauty" );
        for (int i = 1; i <= 10; ++i) Print.dialog("@attribute red_histogram" + i + " real");
        for (int i = 1; i <= 10; ++i) Print.dialog("@attribute green_histogram" + i + " real");
        for (int i = 1; i <= 10; ++i) Print.dialog("@attribute blue_histogram" + i + " real");
        Print.dialog( "@attribute long_lines real" );
        Print.dialog( "@attribute short_lines real" );
        Print.dialog( "@attribute red_sharpness real" );
        Print.dialog( "@attribute green_sharpness real" );
        Print.dialog( "@attribute blue_sharpness real" );
        Print.dialog( "@attribute red_standard_deviation real" );
        Print.dialog( "@attribute green_standard_deviation real" );
        Print.dialog( "@attribute blue_standard_deviation real" );
        Print.dialog( "@attribute red_entropy real" );
        Print.dialog( "@attribute green_entropy real" );
        Print.dialog( "@attribute blue_entropy real" );
        Print.dialog( "@attribute compression_ratio real" );
        Print.dialog( "@attribute red_fractal_dimension real" );
        Print.dialog( "@attribute green_fractal_dimension real" );
        Print.dialog( "@attribute blue_fractal_dimension real" );
        for (int i = 1; i <= 10; ++i) Print.dialog("@attribute yellow_histogram" + i + " real");
        for (int i = 1; i <= 10; ++i) Print.dialog("@attribute brown_histogram" + i + " real");

    }

    /**
     * One real attribute per value, named p1 to pN with nnumberOfPixels as N; tieu and
     * pixelsFromMatlabTXT pass different counts.
     */
    public static void generateHeaderForPixels(int nnumberOfPixels)
    {

        // print info here 
        Print.dialog( "@relation USFS_Forestry_Scenic_Beauty" );
        // One printed line per attribute, so for 46875 features the header alone is 46875 lines.
        for (int i = 1; i <= nnumberOfPixels; ++i) Print.dialog("@attribute p" + i + " real");

    }
             
    // just tokenizes a string into 67 tokens including filename and score
    public static String [] parse(String str)
    {
        // Splits on default whitespace, so tabs and repeated spaces count as one separator, and a
        // path holding a space would split into two tokens and shift every later column by one.
        StringTokenizer st = new StringTokenizer(str);
        // A wrong count is only reported here: extra tokens past 67 are dropped, and fewer than 67
        // make the loop below throw NoSuchElementException into the caller's try.
        if (st.countTokens() != 67) 
            Print.dialog("Error " + st.countTokens() + " tokens");
        
        
        String [] soutput = new String[67]; // path and scores + 65 
        
        for (int i = 0; i < soutput.length; ++i)
        {
            soutput[i] = st.nextToken();           
        }

        return soutput;
    }
    
    // avarages values inside a gvein array
    private static double getAverage(String [] soutput, int nfirst, int nlast)
    {
        // Worked case: nfirst 1 and nlast 10 give ntotal 10 and read tokens 2 to 11, the first ten
        // feature columns, since token 0 is the path and token 1 the score.
        int ntotal = nlast - nfirst + 1;
        double temp[] = new double[ntotal];
        for (int i = 0; i < ntotal; ++i)
        {
            // The +1 moves from feature numbering to token numbering, so nlast can be at most 65,
            // as token 66 is the last of the 67.
            temp[i] = Double.parseDouble(soutput[nfirst+1+i]);
        }
        // Utils.mean returns the arithmetic mean of the parsed values.
        return Utils.mean(temp);
    }
    
    // averages of the color histograms
    private static double [] getColorContents(String [] soutput)
    {
        // Five averages in a fixed order: the red, green, blue, yellow and brown histogram groups.
        double [] doutput = new double[5];
        
        // Feature ranges follow generateHeaderPrefix: 1 to 10 red, 11 to 20 green, 21 to 30 blue.
        doutput[0] = getAverage(soutput, 1, 10);  // contrast_red_avg  
        doutput[1] = getAverage(soutput, 11, 20); // contrast_green_avg    
        doutput[2] = getAverage(soutput, 21, 30); // contrast_blue_avg     
        // skip sobel lines
        doutput[3] = getAverage(soutput, 46, 55); // contrast_yellow_avg    
        // Features 46 to 55 and 56 to 65 are the yellow and brown bins; the 15 single measures in
        // features 31 to 45 are not averaged.
        doutput[4] = getAverage(soutput, 56, 65); // contrast_brown_avg      

        return doutput;
    }
    
    
    /**
     * Returns false only for the five test plots; a name with no tag from p001 to p020 leaves
     * nindex at -1 and is counted as training.
     */
    public static boolean isInTrainingSet(String fileName)
    {
     // get file name 
        int nindex = -1; 
        
        // Tags are tried from 1 upward and the first one found in the name wins, so a name that
        // holds two tags goes with the lower plot.
        for (int i = 1; i <= 20; ++i)
        {
            // Builds a zero-padded three-digit tag: 7 gives p007 and 12 gives p012; plot numbers
            // above 20 are never tried.
            if (i > 9) nindex = fileName.indexOf("p0" + i);
            else nindex = fileName.indexOf("p00" + i);
            if (nindex != -1)
            {
                // nindex changes here from a string position to the plot number, and only that
                // number is tested below.
                nindex = i;
                break;
            }

        }
        // plots 2, 7, 12, 13 and 18 form the test set
        if (nindex == 2 || nindex == 7 || nindex == 12 || nindex == 13 || nindex == 18) return false;
        else return true; 
    }
    
    // from the string name and returns the month
    public static int getMonth(String fileNameWithoutPath)
    {
        // delete extension
        String fileName = FileNamesAndDirectories.deleteExtension(fileNameWithoutPath);
        int nlast = fileName.length();


        // The month is the middle two of the last six characters (day, month, year) of the name
        // without its extension. A name ending in "_230904" gives "230904", then "09", then 9. A name under six
        // characters throws StringIndexOutOfBoundsException, and any non-digit throws
        // NumberFormatException; callers end the run on both.
        String date = fileName.substring(nlast-6, nlast);
        String month = date.substring(2, 4);
        return Integer.parseInt(month);
    }
    
    /**
     * Like knowledgeBased but with the month from the file name as the first column of every row.
     * The month is not checked against m_monthsTableOfLabels here, so the input must only hold
     * photos from months 1, 4, 7, 9, 10 and 11, the nominal values the header declares, or Weka
     * will not load the rows.
     */
    public static void knowledgeBasedPlusMonth(String [] args)
    {
        BufferedReader br = IO.openBufferedReader(m_inFileName);
        int it = 1; 
        String str = null;
        


        // PRINT HEADERS 
        generateHeaderPrefixPlusMonth();         
        
        if (m_oclassification)
        {
            if (m_oThreeClasses)
            {
                // arff
                Print.dialog("@attribute beauty_score {low, medium, high}");
            }
            else
            {
                // arff
                Print.dialog("@attribute beauty_score {true, false}");
            }
        }
        else
        {
            Print.dialog( "@attribute beauty_score real" );
        }
        
        Print.dialog( "\n@data" );
       
        // per-plot photo counts (not used)
        int [] nplots = new int [20]; 
        
        try
        {
            do
            {
               
                str = br.readLine();
                
                // End condition no more lines to read        
                if (str == null || str.trim().equals(""))
                    break;
               
                //  photos F:\USFS\DBase12-01\DBase12-01-resized\p001\DSC06094_6_230904.jpg 0.0924238 -21.3586 -20.6071 -13.5598 -23.6471 -6.00148 4.66199 10.3136 30.8571 65.0357 121.301 -21.3586 -12.516 -5.54952 0.25711 3.00129 8.52416 14.4623 32.4005 55.9181 90.7799 5.79155 44.2493 51.2269 5.98 6.59286 7.25571 7.84333 8.94818 10.352 11.4416 20.3529 37.7182 79.5043 134.069 29.7189 47.5338 65.4632 2.43142 2.75 2.66355 2.75 4.2818 20.8403 36.4567 49.7882 2.79161 1.13929 1.39435 1.33503 3.22047 4.65504 4.36939 4.34178 3.6031 2.72886
                //  photos F:\USFS\DBase12-01\DBase12-01-resized\p020\DSC03877_2_190105.jpg 0.174827 -13.0826 -13.7665 -11.444 -16.5764 -3.80152 -3.69557 1.01428 11.0276 28.5976 96.0593 -13.0826 -7.8755 -4.08933 -0.390333 -0.801667 -0.627 2.7659 0.8726 16.9309 49.8474 0.823545 14.179 12.8322 4.57438 5.29705 5.28562 7.26808 9.16249 11.6363 14.2473 24.2775 53.1876 56.4588 3.38957 4.30895 3.55351 2.43345 2.6392 2.67507 2.59324 3.16225 23.0121 42.0831 43.0744 2.65916 2.87584 2.18 2.11503 3.04702 4.61875 4.13956 4.18753 5.22109 5.01593
                
                String [] words = parse(str); 
                
                double [] doutput = getColorContents(words); 
                
                // A name whose last six characters do not parse as a date throws here and ends the
                // run before anything is printed for the line.
                int nmonth = getMonth(FileNamesAndDirectories.getFileNameFromPath(words[0]));
                              
                m_fileNames[it-1] = words[0];

                StringBuffer out = new StringBuffer();
                

                // The month goes first because the header declares it before the 65 features, and
                // the values of a row must follow the order of the attributes.
                out.append(nmonth + ",");
                // Then the 65 features as in knowledgeBased, so each row has 66 values before its
                // label.
                for (int i = 0; i < 65; ++i)
                {
                    out.append(words[i+2] + ",");
                }
                
                if (m_oclassification)
                {
                    if (m_oThreeClasses)
                    {
                        double dscore = Double.parseDouble(words[1]);
                        if (dscore > 45) out.append("high");
                        else if (dscore < -49) out.append("low");
                        else out.append("medium");
                    }
                    else
                    {
                        if (Double.parseDouble(words[1]) >= 1.07) out.append("true");
                        else out.append("false");
                        
                    }
                }
                else
                {
                    out.append(words[1]);                    
                }
                
                // get file name 
                String fileName = FileNamesAndDirectories.getFileNameFromPath(words[0]);
                boolean oisInTrainingSet = isInTrainingSet(fileName);
                
                if (oisInTrainingSet)
                {
                    if (m_oshouldPrintTrain) Print.dialog(out.toString());                    
                }
                else
                {    
                    if (m_oshouldPrintTest) Print.dialog(out.toString());
                }
                
                ++it; 
    
            }
            while (str != null);
            
            // Close input stream.
            br.close();
                       
        }
        catch (Exception e)
        {
            Print.dialog(it + " " + str);
            e.printStackTrace();
            System.exit(1);
        }

    }
    
    /**
     * Same as generateHeaderPrefix with the nominal month attribute added in front, giving 66
     * feature attributes before the caller's class attribute.
     */
    public static void generateHeaderPrefixPlusMonth()
    {

        // print info here 
        Print.dialog( "@relation USFS_Forestry_Scenic_Beauty" );
        
        // month comes first, before the image features
        Print.dialog("@attribute month {1,4,7,9,10,11}");
        
        for (int i = 1; i <= 10; ++i) Print.dialog("@attribute red_histogram" + i + " real");
        for (int i = 1; i <= 10; ++i) Print.dialog("@attribute green_histogram" + i + " real");
        for (int i = 1; i <= 10; ++i) Print.dialog("@attribute blue_histogram" + i + " real");
        Print.dialog( "@attribute long_lines real" );
        Print.dialog( "@attribute short_lines real" );
        Print.dialog( "@attribute red_sharpness real" );
        Print.dialog( "@attribute green_sharpness real" );
        Print.dialog( "@attribute blue_sharpness real" );
        Print.dialog( "@attribute red_standard_deviation real" );
        Print.dialog( "@attribute green_standard_deviation real" );
        Print.dialog( "@attribute blue_standard_deviation real" );
        Print.dialog( "@attribute red_entropy real" );
        Print.dialog( "@attribute green_entropy real" );
        Print.dialog( "@attribute blue_entropy real" );
        Print.dialog( "@attribute compression_ratio real" );
        Print.dialog( "@attribute red_fractal_dimension real" );
        Print.dialog( "@attribute green_fractal_dimension real" );
        Print.dialog( "@attribute blue_fractal_dimension real" );
        for (int i = 1; i <= 10; ++i) Print.dialog("@attribute yellow_histogram" + i + " real");
        for (int i = 1; i <= 10; ++i) Print.dialog("@attribute brown_histogram" + i + " real");

    }

    /**
     * Prints the 65 listed features with a true/false is_summer label in place of the score, true
     * only for months 7 and 9; m_oclassification and m_oThreeClasses have no effect here.
     */
    public static void isItSummerUsingKnowledgeBased(String [] args)
    {
        BufferedReader br = IO.openBufferedReader(m_inFileName);
        int it = 1; 
        String str = null;
        


        // PRINT HEADERS 
        generateHeaderPrefix();         
        
        // Takes the place of the beauty_score attribute, so the header ends with the 65 features
        // and then is_summer, matching the label appended to each row.
        Print.dialog("@attribute is_summer {true, false}");
        
        Print.dialog( "\n@data" );
       
        // per-plot photo counts (not used)
        int [] nplots = new int [20]; 
        
        try
        {
            do
            {
               
                str = br.readLine();
                
                // End condition no more lines to read        
                if (str == null || str.trim().equals(""))
                    break;
               
                //  photos F:\USFS\DBase12-01\DBase12-01-resized\p001\DSC06094_6_230904.jpg 0.0924238 -21.3586 -20.6071 -13.5598 -23.6471 -6.00148 4.66199 10.3136 30.8571 65.0357 121.301 -21.3586 -12.516 -5.54952 0.25711 3.00129 8.52416 14.4623 32.4005 55.9181 90.7799 5.79155 44.2493 51.2269 5.98 6.59286 7.25571 7.84333 8.94818 10.352 11.4416 20.3529 37.7182 79.5043 134.069 29.7189 47.5338 65.4632 2.43142 2.75 2.66355 2.75 4.2818 20.8403 36.4567 49.7882 2.79161 1.13929 1.39435 1.33503 3.22047 4.65504 4.36939 4.34178 3.6031 2.72886
                //  photos F:\USFS\DBase12-01\DBase12-01-resized\p020\DSC03877_2_190105.jpg 0.174827 -13.0826 -13.7665 -11.444 -16.5764 -3.80152 -3.69557 1.01428 11.0276 28.5976 96.0593 -13.0826 -7.8755 -4.08933 -0.390333 -0.801667 -0.627 2.7659 0.8726 16.9309 49.8474 0.823545 14.179 12.8322 4.57438 5.29705 5.28562 7.26808 9.16249 11.6363 14.2473 24.2775 53.1876 56.4588 3.38957 4.30895 3.55351 2.43345 2.6392 2.67507 2.59324 3.16225 23.0121 42.0831 43.0744 2.65916 2.87584 2.18 2.11503 3.04702 4.61875 4.13956 4.18753 5.22109 5.01593
                
                String [] words = parse(str); 
                
                double [] doutput = getColorContents(words); 
                
                int nmonth = getMonth(FileNamesAndDirectories.getFileNameFromPath(words[0]));
                              
                m_fileNames[it-1] = words[0];

                StringBuffer out = new StringBuffer();
                
                for (int i = 0; i < 65; ++i)
                {
                    out.append(words[i+2] + ",");
                }
                
                // Example: a name ending in _230904 gives month 9 and the label true; month 10
                // gives false.
                if (nmonth == 7 || nmonth == 9) out.append("true");
                else out.append("false");
                
                // get file name 
                String fileName = FileNamesAndDirectories.getFileNameFromPath(words[0]);
                boolean oisInTrainingSet = isInTrainingSet(fileName);
                
                if (oisInTrainingSet)
                {
                    if (m_oshouldPrintTrain) Print.dialog(out.toString());                    
                }
                else
                {    
                    if (m_oshouldPrintTest) Print.dialog(out.toString());
                }
                
                ++it; 
    
            }
            while (str != null);
            
            // Close input stream.
            br.close();
                       
        }
        catch (Exception e)
        {
            Print.dialog(it + " " + str);
            e.printStackTrace();
            System.exit(1);
        }

    }
    
    /**
     * Prints just the month of each photo in the selected split, one per line and with no ARFF
     * header; for the same input and flags the lines come in the same order as the data rows of
     * the ARFF methods.
     */
    public static void writeFilesWithMonths(String [] args)
    {
        BufferedReader br = IO.openBufferedReader(m_inFileName);
        int it = 1; 
        String str = null;
       
        try
        {
            do
            {
               
                str = br.readLine();
                
                // End condition no more lines to read        
                if (str == null || str.trim().equals(""))
                    break;
               
                //  photos F:\USFS\DBase12-01\DBase12-01-resized\p001\DSC06094_6_230904.jpg 0.0924238 -21.3586 -20.6071 -13.5598 -23.6471 -6.00148 4.66199 10.3136 30.8571 65.0357 121.301 -21.3586 -12.516 -5.54952 0.25711 3.00129 8.52416 14.4623 32.4005 55.9181 90.7799 5.79155 44.2493 51.2269 5.98 6.59286 7.25571 7.84333 8.94818 10.352 11.4416 20.3529 37.7182 79.5043 134.069 29.7189 47.5338 65.4632 2.43142 2.75 2.66355 2.75 4.2818 20.8403 36.4567 49.7882 2.79161 1.13929 1.39435 1.33503 3.22047 4.65504 4.36939 4.34178 3.6031 2.72886
                //  photos F:\USFS\DBase12-01\DBase12-01-resized\p020\DSC03877_2_190105.jpg 0.174827 -13.0826 -13.7665 -11.444 -16.5764 -3.80152 -3.69557 1.01428 11.0276 28.5976 96.0593 -13.0826 -7.8755 -4.08933 -0.390333 -0.801667 -0.627 2.7659 0.8726 16.9309 49.8474 0.823545 14.179 12.8322 4.57438 5.29705 5.28562 7.26808 9.16249 11.6363 14.2473 24.2775 53.1876 56.4588 3.38957 4.30895 3.55351 2.43345 2.6392 2.67507 2.59324 3.16225 23.0121 42.0831 43.0744 2.65916 2.87584 2.18 2.11503 3.04702 4.61875 4.13956 4.18753 5.22109 5.01593
                
                String [] words = parse(str); 
                
                String fileName = FileNamesAndDirectories.getFileNameFromPath(words[0]);
                int nmonth = getMonth(fileName);

                // Same split test as the ARFF methods, so with equal flags this list has one line
                // per printed data row.
                boolean oisInTrainingSet = isInTrainingSet(fileName);
                
                if (oisInTrainingSet)
                {
                    // Printed as the bare number, for example 9, with no file name.
                    if (m_oshouldPrintTrain) Print.dialog("" + nmonth);                    
                }
                else
                {    
                    if (m_oshouldPrintTest) Print.dialog("" + nmonth);
                }
                
                ++it; 
    
            }
            while (str != null);
            
            // Close input stream.
            br.close();
                       
        }
        catch (Exception e)
        {
            Print.dialog(it + " " + str);
            e.printStackTrace();
            System.exit(1);
        }

    }
    
    /**
     * Prints the file name and score of each photo in the selected split, separated by a space,
     * with no header.
     */
    public static void writeFilesWithNamesAndScores(String [] args)
    {
        BufferedReader br = IO.openBufferedReader(m_inFileName);
        int it = 1; 
        String str = null;
       
        try
        {
            do
            {
               
                str = br.readLine();
                
                // End condition no more lines to read        
                if (str == null || str.trim().equals(""))
                    break;
               
                //  photos F:\USFS\DBase12-01\DBase12-01-resized\p001\DSC06094_6_230904.jpg 0.0924238 -21.3586 -20.6071 -13.5598 -23.6471 -6.00148 4.66199 10.3136 30.8571 65.0357 121.301 -21.3586 -12.516 -5.54952 0.25711 3.00129 8.52416 14.4623 32.4005 55.9181 90.7799 5.79155 44.2493 51.2269 5.98 6.59286 7.25571 7.84333 8.94818 10.352 11.4416 20.3529 37.7182 79.5043 134.069 29.7189 47.5338 65.4632 2.43142 2.75 2.66355 2.75 4.2818 20.8403 36.4567 49.7882 2.79161 1.13929 1.39435 1.33503 3.22047 4.65504 4.36939 4.34178 3.6031 2.72886
                //  photos F:\USFS\DBase12-01\DBase12-01-resized\p020\DSC03877_2_190105.jpg 0.174827 -13.0826 -13.7665 -11.444 -16.5764 -3.80152 -3.69557 1.01428 11.0276 28.5976 96.0593 -13.0826 -7.8755 -4.08933 -0.390333 -0.801667 -0.627 2.7659 0.8726 16.9309 49.8474 0.823545 14.179 12.8322 4.57438 5.29705 5.28562 7.26808 9.16249 11.6363 14.2473 24.2775 53.1876 56.4588 3.38957 4.30895 3.55351 2.43345 2.6392 2.67507 2.59324 3.16225 23.0121 42.0831 43.0744 2.65916 2.87584 2.18 2.11503 3.04702 4.61875 4.13956 4.18753 5.22109 5.01593
                
                String [] words = parse(str); 
                
                String fileName = FileNamesAndDirectories.getFileNameFromPath(words[0]);
                // The score is parsed and printed back as a double, so its text may differ from
                // the input; 1.50 comes back as 1.5.
                double dscore = Double.parseDouble(words[1]);
                int nmonth = getMonth(fileName);
                
                boolean oisInTrainingSet = isInTrainingSet(fileName);
                
                if (oisInTrainingSet)
                {
                    if (m_oshouldPrintTrain) Print.dialog(fileName + " " + dscore);                    
                }
                else
                {    
                    if (m_oshouldPrintTest) Print.dialog(fileName + " " + dscore);
                }
                
                ++it; 
    
            }
            while (str != null);
            
            // Close input stream.
            br.close();
                       
        }
        catch (Exception e)
        {
            Print.dialog(it + " " + str);
            e.printStackTrace();
            System.exit(1);
        }

    }
        
}
