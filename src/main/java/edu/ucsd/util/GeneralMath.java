/*
 * Static helpers for integer primality, quadratic roots, in-place inversion of triangular matrices
 * and in-place transposition, plus a main that tests one number. The matrix routines report bad
 * input through Print.error and End.exit.
 */
package edu.ucsd.util;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

public class GeneralMath
{
	public static boolean isPrime( int n )
	{
		// Values below 2, including negatives, are not prime. Beyond that, only odd divisors up to
		// the square root are tried, so 9 is rejected at 3.
		if (n <= 2) return (n==2);
		if (n%2 == 0) return false;
		int end = (int)Math.sqrt(n);
		int i=3;
		while ( i <= end )
		{
			if ( n%i == 0)
				return false;
			i+=2;
		}
		return true;
	}
	
	/**
	 * Returns n itself when n is prime. Any n up to 2 climbs to 2.
	 */
	public static int getNextPrime( int n )
	{
		while ( !isPrime(n) )
			n++;
		return n;
	}
	
	public static int getPreviousPrime( int n )
	{
		if (n<3) return 2;
		while (!isPrime(n))
			n--;
		return n;
	}
	
	public static double[] solveSecondOrderEquation(double a, double b, double c)
	{	
		double[] roots;
		roots = new double[2];
		solveSecondOrderEquation(a,b,c,roots);
		return roots;
	}
	
	/**
	* For the equation a f(x)= x^2 + bx + c
	* the function calculates the roots and stores them in the roots array.
	*/
	public static void solveSecondOrderEquation(double a, double b, double c, double[] roots)
	{	
		// The code solves a*x^2 + b*x + c = 0 into a roots array of at least two slots. With a
		// zero it falls back to the linear root -c/b in both slots, and with b also zero both
		// slots become NaN. Example: a = 1, b = -3, c = 2 gives delta 1 and roots 2 and 1.
		if (a==0)
		{	
			if (b==0)
			{
				System.err.println(
				"ERROR: Tried to call second order equation a f(x) = x^2 + b x + c " + 
				"with both coefficients a and b equal to 0");
				roots[0] = roots[1] = Double.NaN;
				return;		
			}
			roots[0] = -c / b;
			roots[1] = roots[0];
			return;
		}

		double delta;
		delta = b*b - 4. * a * c;
		if (delta<0.)
		{	roots[0] = roots[1] = Double.NaN;
		}
		else
		{	
			double dtemp;
			dtemp = 1./a/2.;
			if (delta==0)
			{
				roots[0] = -b*dtemp;
				roots[1] = roots[0];
			}
			else /* two different real solutions */
			{
				double sqrtDelta = Math.sqrt(delta);
				roots[0] = dtemp*(-b+sqrtDelta);
				roots[1] = dtemp*(-b-sqrtDelta);
			}
		}
	}
	
	public static void main(String[] args)
	{
		int n = 1000003;
		if ( args.length == 1 )
			n = Integer.parseInt(args[0]);
		if (isPrime(n))
			System.out.println("" + n+" is prime");
		else
			System.out.println("" + n+" is not prime");

		System.out.println("Next prime is "+getNextPrime(n*2));
	}
	
	/**
	 * Simple lower-triangular inversion, done in place.
	 */
	public static void invertLowerTriangularMatrix(double[][] dmatrix)
	{
		int i, j, k, n = dmatrix.length;
		double dtemp;
		
		for (i=0;i<n;i++)
		{
			if (dmatrix[i][i] == 0)
			{
				Print.error("Singular lower-triangular matrix passed for inversion");
				End.exit(0);
			}
				
			// Row i is solved for ascending j, so entries of row i at k >= j still hold original
			// values while the rows above already hold the inverse. The diagonal is inverted last
			// because the divisions need its original value. Only the lower triangle is touched.
			// Example: [[2,0],[4,4]] becomes [[0.5,0],[-0.5,0.25]].
			for (j=0;j<i;j++)
			{
				dtemp=0;
				for (k=j;k<i;k++)
				{
					dtemp -= dmatrix[i][k] * dmatrix[k][j];
				}
				dmatrix[i][j] = dtemp/dmatrix[i][i];
			}
			dmatrix[i][i] = 1./dmatrix[i][i];
		}
	}
	
	/**
	 * Simple upper-triangular inversion, done in place.
	 */
	public static void invertUpperTriangularMatrix(double[][] dmatrix)
	{
		int i, j, k, n = dmatrix.length;
		double dtemp;
		
		for (i=0;i<n;i++)
		{
			if (dmatrix[i][i] == 0)
			{
				Print.error("Singular upper-triangular matrix passed for inversion");
				End.exit(0);
			}
				
			// This mirrors the lower case, working down column i and touching only entries on or
			// above the diagonal.
			for (j=0;j<i;j++)
			{
				dtemp=0;
				for (k=j;k<i;k++)
				{
					dtemp -= dmatrix[k][i] * dmatrix[j][k];
				}
				dmatrix[j][i] = dtemp/dmatrix[i][i];
			}
			dmatrix[i][i] = 1./dmatrix[i][i];
		}
	}

	/**
	 * Transpose square matrix
	 */
	public static void transposeSquareMatrix(double[][] dmatrix)
	{
		int i, j, n = dmatrix.length;
		double dtemp;
		
		for(i=0;i<n;i++)
		{
			if (dmatrix[i].length != n)
			{
				Print.error("Not a square matrix!");
				End.exit(0);
			}
			// Only j < i is visited, so each off-diagonal pair is swapped exactly once.
			for (j=0;j<i;j++)
			{
				dtemp = dmatrix[i][j];
				dmatrix[i][j] = dmatrix[j][i];
				dmatrix[j][i] = dtemp;
			}
		}
	}
}
