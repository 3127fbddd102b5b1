/*
 * Compares two classifiers run on the same items with McNemar's test. main2 reads two result files
 * line by line, checks that paired lines share the correct label, and counts the four
 * agree/disagree outcomes in a 2x2 table. That table goes either to an exact binomial test over
 * the discordant counts or to a chi-square test with continuity correction. main runs both tests
 * on a fixed table.
 */
package run;

import edu.ucsd.asr.End;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;

import java.util.StringTokenizer;

public class McNemarTest
{
   /**
    * The fixed table has 26 items both get wrong, 1005 and 1000 discordant items and 37 both get
    * right; the exact test runs one-tailed at alpha 0.5, then the chi-square test runs.
    */
   public static void main(String[] args)
   {
      int[][] ncontingencytable = new int[2][2];
      ncontingencytable[0][0] = 26;
      ncontingencytable[0][1] = 1005;
      ncontingencytable[1][0] = 1000;
      ncontingencytable[1][1] = 37;
      mcNemarTest(ncontingencytable, 1, 0.5);
      
      // McNemar's test with continuity correction
      
      mcNemarTest(ncontingencytable);
   }
   
   /**
    * Expects five arguments; t and alpha only affect the exact test, and Boolean.parseBoolean
    * makes any fifth argument other than "true", in any case, select the chi-square test.
    */
   public static void main2(String[] args)
   {
      if ( args.length != 5 )
      {
         Print.dialog("Usage: < file 1> < file 2><t desired test [t = 1, one-tail; t = 2, two-tail (default)]> <alpha significance level> <true for McNemar´s exact test.>  ");  
         Print.dialog("Both files should had been obtained using the -p 0 option in Weka");
         Print.dialog("Example of file format for distribution classifiers (includes margin):\n:(index, recognized label, best class score, correct label)");
         Print.dialog("0 labelA 0.3311950309901129 labelA");
         Print.dialog("1 labelB 0.3311837847532588 labelA");
         Print.dialog("2 labelB 0.3311837847532588 labelC");
         Print.dialog("...");
         Print.dialog("\nExample of file format for non-distribution classifiers:\n:(index, recognized label, correct label)");
         Print.dialog("0 labelA labelA");
         Print.dialog("1 labelB labelA");
         Print.dialog("2 labelB labelC");
         Print.dialog("...");         
         System.exit(1);
      }
      
      String[] lines1 = IO.readArrayOfStringsFromFile(args[0]);
      String[] lines2 = IO.readArrayOfStringsFromFile(args[1]);

      int t = Integer.parseInt(args[2]);
      double alpha = Double.parseDouble(args[3]);
      boolean isMcNemarExactTest = Boolean.parseBoolean(args[4]);
      
      if ( lines1 == null )
      {
         Print.error("Problem reading file " + args[0]);
         System.exit(1);
      }
      
      if ( lines2 == null )
      {
         Print.error("Problem reading file " + args[1]);
         System.exit(1);
      }
      
      // A length mismatch only warns; the shorter file sets how many line pairs are compared.
      if ( lines1.length != lines2.length )
      {
         Print.warning(args[0] + " has " + lines1.length + " and " + args[1] + " has " + lines2.length);
      }
      
      int[][] ncontingencyTable = new int[2][2];
      int nnumberOfLines = lines1.length > lines2.length ? lines2.length : lines1.length;
      
      for (int i = 0; i < nnumberOfLines; i++)
      {
         // Lines are paired by position in the files, not by their index field.
         Line line1 = new Line(lines1[i]);
         Line line2 = new Line(lines2[i]);
         
         // A blank or unparsed line leaves its correct label unset, and the pair is skipped.
         if ( line1.m_correctLabel == null || line2.m_correctLabel == null )
         {
            continue;
         }

         if ( ! line1.m_correctLabel.equals(line2.m_correctLabel) )
         {
            // Paired lines must describe the same item, so differing correct labels abort the run.
            End.throwError("Correct labels are different:\n" + line1.m_correctLabel + " and " + line2.m_correctLabel);
         }

         // Row index is whether file 2 is right and column index whether file 1 is right: file 1
         // right and file 2 wrong goes to [0][1].
         if ( line1.m_omatch )
         {
            if ( line2.m_omatch )
            {
               ncontingencyTable[1][1]++;
            }
            else
            {
               ncontingencyTable[0][1]++;
            }
         }
         else
         {
            if ( line2.m_omatch )
            {
               ncontingencyTable[1][0]++;
            }
            else
            {
               ncontingencyTable[0][0]++;
            }
         }
      }
      
      System.out.println("[0][0] => # of simultaneous mistakes of (both) classifiers");
      System.out.println("[1][1] => # of simultaneous correct answers");
      IO.DisplayMatrix(ncontingencyTable);

      // Only the discordant cells [0][1] and [1][0] enter either test; the warning is printed but
      // the test still runs.
      if ( ncontingencyTable[0][1] + ncontingencyTable[1][0] < 10 )
      {
         System.out.println("WARNING!!! The test does not work well in this case:");
         System.out.println("ncontingencyTable[0][1] + ncontingencyTable[1][0] < 10");
         System.out.println("The result below is not adequate!");
      }
      
      if ( isMcNemarExactTest )
      {
         mcNemarTest(ncontingencyTable, t, alpha);
      }
      else
      {
         mcNemarTest(ncontingencyTable);
      }
   }
   
   /**
    * Computes (|b - c| - 1)^2 / (b + c) from the discordant cells and compares it with 3.841459,
    * the chi-square critical value for one degree of freedom at 0.05.
    */
   public static void mcNemarTest(int[][] ncontingencyTable)
   {
      // For the fixed table in main, |1005 - 1000| - 1 = 4, and 16 / 2005 is about 0.008, well
      // under the critical value.
      double x = Math.abs(ncontingencyTable[0][1] - ncontingencyTable[1][0]) - 1;
      
      // With no discordant items the statistic is set to 0 instead of dividing by zero.
      x = ( ncontingencyTable[0][1] + ncontingencyTable[1][0] == 0 ) ? 0 : x * x / (ncontingencyTable[0][1] + ncontingencyTable[1][0]);
      
      double t = 3.841459;

      if (  x > t )
      {
         Print.dialog("Classifiers are NOT equivalent. SIGNIFICANT (0.05)" + ".Result: " + x + " > " + t);
      }
      else
      {
         Print.dialog("Classifiers are equivalent. NOT significant (0.05)" + ".Result: " + x + " <= " + t);
      }
   }
   
   /**  McNemar's exact test.
    * 0 < alpha < 1
    */
   public static void mcNemarTest(int[][] ncontingencyTable, int t, double alpha){

        // An alpha outside (0, 1) prints an error and returns before anything is computed.
        if ( alpha <= 0 || alpha >= 1 )
        {
            Print.error("Requires 0 < alpha < 1.");
            return;
         }

        // Data of contingency table are:

        int a = ncontingencyTable[0][0];
        int b = ncontingencyTable[0][1];
        int c = ncontingencyTable[1][0];
        int d = ncontingencyTable[1][1];

        int r1 = a + b;
        int r2 = c + d;
        int c1 = a + c;
        int c2 = b + d;
        // c2 = b + d counts items file 1 got right and r2 = c + d those file 2 got right, so p1
        // and p2 below are the two accuracies; with n = 0 both become NaN.
        int n = c1 + c2;

        //Proportion of success for Sample 1
        double p1 = (double)c2/(double)n;

        // Proportion of sucess for Sample 2
        double p2 = (double)r2/(double)n;

        // The expected values for MacNemar´s test assuming same proportions p:
        double p = 0.5;

        // Sum of diagonal.
        int m = b + c;

        // The one-sided probability sums binomial(m, 0.5) terms from the larger discordant count
        // up to m. With b = 4 and c = 1, m = 5 and x = 4, so P = C(5,4)/32 + C(5,5)/32 = 6/32 =
        // 0.1875.
        int x = Math.max( b, c);

        System.out.println("x: " + x);

        // Binomial tail probability
        double P = 0;
        for(int i = x; i <= m; i++ )
        {
            // Each term is built in logarithms because C(m, i) for m = 2005 is far beyond the
            // double range, while the product with 0.5^m is not.
            P = P + Math.exp(logNChooseK(m, i) + i * Math.log(p) + (m - i) * Math.log(1.0 - p));
        }

        // For a two saided test.
        if (t == 2)
        {
         // Doubling the one-sided tail gives the two-sided probability, 0.375 in the example
         // above. This P is then compared with alpha.
         P = 2 * P;
         }

        System.out.println("Table for the McNemar''s exact test.");
        System.out.println("-------------------------------------------");
        System.out.println("      Proportion of success  ");
        System.out.println( "--------------------------------");
        System.out.println("    Sample 1        Sample 2           P  ");
        System.out.println("-------------------------------------------");
        System.out.println(" " + p1 + "   " + p2 + "   " + P);
        System.out.println("-------------------------------------------");

        // Only t equal to 1 or 2 prints a verdict; any other value prints the table alone.
        if (t == 1)
        {
           System.out.println("For a selected one-saided test.");
         System.out.println("With a given significance of: " + alpha);
         // The result counts as significant when P is at most alpha.
         if ( P > alpha )
         {
            System.out.println("P: " + P );
            System.out.println("The alternative results not significative." );
         }
         else if ( P <= alpha )
         {
            System.out.println("P: " + P );
            System.out.println("The alternative results significative.");
         }
      }
      else if (t == 2)
      {
         System.out.println("For a selected two-saided test.");
         System.out.println("With a given significance of: " + alpha);
         if ( P > alpha )
         {
            System.out.println("The alternative results not significative." );
         }
         else if ( P <= alpha )
         {
            System.out.println("The alternative results significative.");
         }
      }
   }
   
   // nChooseK / n over k /
   public static double nChooseK(int n, int k)
   {
      double d = 1.0;
      if ((n >= 0) && (k >= 0) && (n >= k))
      {
         // Multiplies the integers above the larger of k and n - k up to n, then divides by the
         // smaller factorial: n = 5, k = 2 gives 4 * 5 / 2! = 10.
         int minnk = Math.min(n - k, k);
         int maxnk = Math.max(n - k, k);
         for (int i = maxnk; i < n; i++)
         {
            d = d * (i + 1);
         }
         d = d / factorial(minnk);
      }
      else
      {
         // Negative arguments or k greater than n give NaN.
         d = Double.NaN;
      }
      return d;
   }
   
   // Natural logarithm of n over k, for 0 <= k <= n.
   private static double logNChooseK(int n, int k)
   {
      double d = 0.0;
      for (int j = 1; j <= k; j++)
      {
         // Adds log((n - k + j) / j) for j = 1..k, which is the logarithm of the product n! / (k!
         // (n - k)!); k = 0 returns 0, that is log 1.
         d = d + Math.log(n - k + j) - Math.log(j);
      }
      return d;
   }
   
   // Helper for nChooseK.
   public static double factorial(int n)
   {
      double d = 1.0;
      
      if (n >= 0)
      {
         // 170! is the largest factorial a double can hold, so larger n give positive infinity;
         // negative n give NaN.
         if (n <= 170)
         {
            for (int i = 1; i <= n; i++)
            {
               d = d * i;
            }
         }
         else
         {
            d = Double.POSITIVE_INFINITY;
         }
      }
      else
      {
         d = Double.NaN;
      }
      
      return d;
   }
   
   // Test for the difference of two proportions.
   public static void differenceOfTwoProportionsTest(int[][] ncontingencyTable)
   {
    // Input data 

      int a = ncontingencyTable[0][0];
      int b = ncontingencyTable[0][1];
      int c = ncontingencyTable[1][0];
      int d = ncontingencyTable[1][1];

      int r1 = a + b;
      int r2 = c + d;
      int c1 = a + c;
      int c2 = b + d;
      int n = c1 + c2;

      //Proportion of success for Sample 1
      double p1 = (double) c1 / (double) n;

      // Proportion of sucess for Sample 2
      double p2 = (double) r1 / (double) n;
      
      // compute statistic
      double z = Math.abs(ncontingencyTable[0][1] - ncontingencyTable[1][0]) - 1;
      
      z = z / Math.sqrt(ncontingencyTable[0][1] + ncontingencyTable[1][0]);
   
   }

   /**
    * Parses one line of a result file; a null, blank or wrongly sized line leaves every field at
    * its default, including a null m_correctLabel that main2 uses to skip the pair.
    */
   private static class Line
   {
      public Line(String line)
      {
         if ( line != null )
         {
            if ( line.trim().equals("") )
            {
               return ;
            }
            
            StringTokenizer stringTokenizer = new StringTokenizer(line);

            // Three tokens are index, recognized label and correct label; four add a best-class
            // score between the two labels.
            if ( stringTokenizer.countTokens() != 4 && stringTokenizer.countTokens() != 3 )
            {
               System.err.println("Error parsing: " + line);
               return;
            }
            
            // Integer.parseInt throws NumberFormatException when the first token is not an
            // integer.
            m_nindex = Integer.parseInt(stringTokenizer.nextToken());
            m_recognizedLabel = stringTokenizer.nextToken();

            // Two tokens left means the line includes the best class score.
            if ( stringTokenizer.countTokens() == 2 )
            {
               // For "1 labelB 0.3311837847532588 labelA" two tokens remain after the label, so
               // the score is read and labelA becomes the correct label.
               m_dbestClassScore = Double.parseDouble(stringTokenizer.nextToken());
            }
            else
            {
               m_dbestClassScore = Double.NaN;
            }

            m_correctLabel = stringTokenizer.nextToken();
            m_omatch = false;
            
            // A match means the recognized and correct labels are equal strings, compared
            // case-sensitively.
            if ( m_recognizedLabel.equals(m_correctLabel) )
            {
               m_omatch = true;
            }
         }
      }

      private int m_nindex;
      private String m_recognizedLabel;
      private double m_dbestClassScore;
      private String m_correctLabel;
      private boolean m_omatch;
   }   
}
