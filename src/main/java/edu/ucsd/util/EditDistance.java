/*
 * Computes a weighted edit distance between two token sequences by dynamic programming, keeping
 * only the previous and current rows of the table. Rows follow x and columns follow y. Taking a
 * token of x alone counts as an insertion, taking a token of y alone as a deletion, and a
 * mismatched pair as a substitution, each charged its configured cost. Every cell is a
 * DistanceInfo carrying the operation counts along with the score, so the counts of the winning
 * path come back with the total. The third overload also records each cell's move and walks back
 * from the final cell to tally the tokens involved.
 */
package edu.ucsd.util;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

import java.util.Hashtable;

public class EditDistance 
{
	private float m_fINS;
	private float m_fSUB;
	private float m_fDEL;
	
	/**
	 * With all three costs equal to 1, the score is the plain Levenshtein distance.
	 */
	public EditDistance(float INS, float SUB, float DEL)
	{
		m_fINS = INS;
		m_fSUB = SUB;
		m_fDEL = DEL;
	}
	
	/**
	 * Returns aggregate insertions, substitutions, deletions and score.
	 */
	public DistanceInfo evaluateDistance(short[] x, short[] y)
	{
		DistanceInfo[] current = new DistanceInfo[y.length + 1];
		for (int k = 0; k <= y.length; k++)
		{
			// Row zero stands for the empty prefix of x, where reaching column k takes k
			// deletions.
			current[k] = new DistanceInfo(0, 0, k, k*m_fDEL);
		}
		DistanceInfo[] previous;
		for (int i = 1; i <= x.length; i++)
		{
			previous = current;
			current = new DistanceInfo[y.length+1];
			// Column zero of row i pairs i tokens of x with nothing from y, so it has one more
			// insertion than the row above.
			current[0] = new DistanceInfo(
					previous[0].insertions + 1,
					previous[0].substitutions, previous[0].deletions, 
					(previous[0].score + m_fINS));
			for (int k = 1; k <= y.length; k++)
			{
				// Cell k starts from the diagonal move, which is free on a match and costs m_fSUB
				// otherwise. Because the tests below use strict comparisons, on equal scores the
				// diagonal beats an insertion, and an insertion beats a deletion.
				if (x[i-1] == y[k-1])
				{
					current[k] = new DistanceInfo(
							previous[k-1].insertions,
							previous[k-1].substitutions,
							previous[k-1].deletions, 
							previous[k-1].score);
				}
				else
				{
					current[k] = new DistanceInfo(
							previous[k-1].insertions,
							previous[k-1].substitutions + 1,
							previous[k-1].deletions, 
							previous[k-1].score + m_fSUB);
				}
				// current[k] was created fresh in this row, so overwriting its fields leaves
				// previous[k-1] untouched.
				if (previous[k].score + m_fINS < current[k].score)
				{
					current[k].insertions = previous[k].insertions + 1;
					current[k].substitutions = previous[k].substitutions;
					current[k].deletions = previous[k].deletions;
					current[k].score = previous[k].score + m_fINS;
				}
				if (current[k-1].score + m_fDEL < current[k].score)
				{
					current[k].insertions = current[k-1].insertions;
					current[k].substitutions = current[k-1].substitutions;
					current[k].deletions = current[k-1].deletions + 1;
					current[k].score = current[k-1].score + m_fDEL;
				}
			}
		}
		// Example with all costs 1, x = {a, b}, y = {a}: row one ends with score 0. In row two the
		// substitution would give 2, but the insertion from above gives 1, so the result is one
		// insertion with score 1. An empty x returns row zero's last cell, which is y.length
		// deletions.
		return current[y.length];
	}

	/**
	 * Returns aggregate insertions, substitutions, deletions and score.
	 */
	public DistanceInfo evaluateDistance(String[] x, String[] y)
	{
		DistanceInfo[] current = new DistanceInfo[y.length + 1];
		for (int k = 0; k <= y.length; k++)
		{
			current[k] = new DistanceInfo(0, 0, k, k*m_fDEL);
		}
		DistanceInfo[] previous;
		for (int i = 1; i <= x.length; i++)
		{
			previous = current;
			current = new DistanceInfo[y.length+1];
			current[0] = new DistanceInfo(
					previous[0].insertions + 1,
					previous[0].substitutions, previous[0].deletions, 
					(previous[0].score + m_fINS));
			for (int k = 1; k <= y.length; k++)
			{
				// Tokens match regardless of letter case.
				if (x[i-1].equalsIgnoreCase(y[k-1]))
				{
					current[k] = new DistanceInfo(
							previous[k-1].insertions,
							previous[k-1].substitutions,
							previous[k-1].deletions, 
							previous[k-1].score);
				}
				else
				{
					current[k] = new DistanceInfo(
							previous[k-1].insertions,
							previous[k-1].substitutions + 1,
							previous[k-1].deletions, 
							previous[k-1].score + m_fSUB);
				}
				if (previous[k].score + m_fINS < current[k].score)
				{
					current[k].insertions = previous[k].insertions + 1;
					current[k].substitutions = previous[k].substitutions;
					current[k].deletions = previous[k].deletions;
					current[k].score = previous[k].score + m_fINS;
				}
				if (current[k-1].score + m_fDEL < current[k].score)
				{
					current[k].insertions = current[k-1].insertions;
					current[k].substitutions = current[k-1].substitutions;
					current[k].deletions = current[k-1].deletions + 1;
					current[k].score = current[k-1].score + m_fDEL;
				}
			}
		}
		return current[y.length];
	}
	
	/**
	 * Returns aggregate insertions, substitutions, deletions and score.
	 * Hashtable arguments are filled with edit information for each 
	 * operation.  The (String x) is mapped to (Integer # insertions).
	 * The (String y->x) is mapped to (Integer # substitutions).
	 * The (String y) is mapped to (Integer # deletions).
	 */
	public DistanceInfo evaluateDistance(String[] x, String[] y, 
			Hashtable insertions, Hashtable substitutions, Hashtable deletions)
	{
		DistanceInfo[] current = new DistanceInfo[y.length + 1];
		// transition records the move that won each cell: 1 for insertion, 2 for match, 3 for
		// substitution, 4 for deletion. It is overwritten together with the score, so it names the
		// final choice.
		int[][] transition = new int[x.length+1][y.length+1];
		for (int k = 0; k <= y.length; k++)
		{
			current[k] = new DistanceInfo(0, 0, k, k*m_fDEL);
			transition[0][k] = 4;
		}
		DistanceInfo[] previous;
		for (int i = 1; i <= x.length; i++)
		{
			previous = current;
			current = new DistanceInfo[y.length+1];
			current[0] = new DistanceInfo(
					previous[0].insertions + 1,
					previous[0].substitutions, previous[0].deletions, 
					(previous[0].score + m_fINS));
			transition[i][0] = 1;
			for (int k = 1; k <= y.length; k++)
			{
				if (x[i-1].equalsIgnoreCase(y[k-1]))
				{
					current[k] = new DistanceInfo(
							previous[k-1].insertions,
							previous[k-1].substitutions,
							previous[k-1].deletions, 
							previous[k-1].score);
					transition[i][k] = 2;
				}
				else
				{
					current[k] = new DistanceInfo(
							previous[k-1].insertions,
							previous[k-1].substitutions + 1,
							previous[k-1].deletions, 
							previous[k-1].score + m_fSUB);
					transition[i][k] = 3;
				}
				if (previous[k].score + m_fINS < current[k].score)
				{
					current[k].insertions = previous[k].insertions + 1;
					current[k].substitutions = previous[k].substitutions;
					current[k].deletions = previous[k].deletions;
					current[k].score = previous[k].score + m_fINS;
					transition[i][k] = 1;
				}
				if (current[k-1].score + m_fDEL < current[k].score)
				{
					current[k].insertions = current[k-1].insertions;
					current[k].substitutions = current[k-1].substitutions;
					current[k].deletions = current[k-1].deletions + 1;
					current[k].score = current[k-1].score + m_fDEL;
					transition[i][k] = 4;
				}
			}
		}
		int i = x.length;
		int k = y.length;
		// Walks back from the last cell to the origin. Row zero holds only deletion moves and
		// column zero only insertion moves, so the walk stays inside the table.
		while (i+k > 0)
		{
			switch(transition[i][k])
			{
				case 1:
					i--;
					// The tables are added to, not cleared, so passing the same ones to several
					// calls accumulates counts. Keys are the exact strings, so insertions of "Cat"
					// and "cat" are counted separately even though matching ignores case.
					if (insertions.containsKey(x[i]))
					{
						int tmp = ((Integer)insertions.get(x[i])).intValue();
						insertions.put(x[i], new Integer(tmp + 1));
					}
					else
						insertions.put(x[i], new Integer(1));
					break;
				case 2:
					i--;
					k--;
					break;
				case 3:
					i--;
					k--;
					String key = y[k]+"->"+x[i];
					if (substitutions.containsKey(key))
					{
						int tmp = ((Integer)substitutions.get(key)).intValue();
						substitutions.put(key, new Integer(tmp + 1));
					}
					else
						substitutions.put(key, new Integer(1));
					break;
				case 4:
					k--;
					if (deletions.containsKey(y[k]))
					{
						int tmp = ((Integer)deletions.get(y[k])).intValue();
						deletions.put(y[k], new Integer(tmp + 1));
					}
					else
						deletions.put(y[k], new Integer(1));
					break;
				default:
					Print.error("Error in backtracking the edit distance");
					End.exit();
			}
		}
		return current[y.length];
	}
	
	/**
	 * Aggregate data for evaluateDistance.
	 */
	public static class DistanceInfo
	{
		/**
		 * The fields are public and mutable, and evaluateDistance updates them in place when a
		 * cheaper move is found.
		 */
		public int insertions;
		public int substitutions;
		public int deletions;
		public float score;
		
		/**
		 * All-argument constructor.
		 * @param INS Number of insertions.
		 * @param SUB Number of substitutions.
		 * @param DEL Number of deletions.
		 * @param value Aggregate score of distance.
		 */
		public DistanceInfo(int INS, int SUB, int DEL, float value)
		{
			insertions = INS;
			substitutions = SUB;
			deletions = DEL;
			score = value;
		}
		
		/**
		 * Empty constructor.
		 */
		public DistanceInfo()
		{
			insertions = 0; substitutions = 0; deletions = 0; score = (float)0;
		}
	}
}
