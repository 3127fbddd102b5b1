/*
 * Holds the count statistics of one n-gram context and turns them into smoothed probabilities and
 * into gamma-weighted log-probability terms. Every value has the form (count + offset) / (sum of
 * offset times m_nX + m_nN). The offsets come either from a caller's array or from the static
 * table m_dbeta, indexed by level, by Dirichlet bucket and by position. The base class uses one
 * offset and m_n1. ContextInfo2, 3 and 4 each add one more count term and pick the offset from the
 * context's own count; every count past the order shares the last offset. m_dbeta must be assigned
 * before any probability getter runs.
 */
package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

public class ContextInfo {

  // for count filtering (min counts) we need to keep track of this ...
  int m_ncount = 0;

  // N_x_ from static parameters
  int m_nN;
  
  // N_{d4}(x_)
  int m_n1;
  
  // dynamic, changes it bayesian iterations, defaults to 0.
  double m_dgamma = 0.0;

  // this points to the appropriate value in the NOidex vector
  short m_backoffBucket;
  
  // points to corresponding Dirichlet value in a DirichletIndex vector
  short m_dirichletBucket;
  
  // static member, defined by NGramInfo instances
  static protected double[][][] m_dbeta;

  /**
   * Bucket indices are narrowed to short, so values outside -32768..32767 wrap. While m_dgamma
   * keeps its default of 0, the EM methods return 0 for any finite log value.
   */
  protected ContextInfo( int ncount, int nN, int n1, int backoffBucket, int dirichletBucket ) {
    m_ncount = ncount;
    m_nN = nN;
    m_n1 = n1;
    m_backoffBucket = (short)backoffBucket;
    m_dirichletBucket = (short)dirichletBucket;
  }

  /**
   * Factory methods, one per order; the number of count parameters selects the implementation.
   */
  public static ContextInfo getContextInfo(int ncount, int nN, int n1, int backoffBucket, int dirichletBucket) {
    return new ContextInfo( ncount, nN, n1, backoffBucket, dirichletBucket );
  }

  public static ContextInfo getContextInfo( int ncount, int nN, int n1, int n2, int backoffBucket, int dirichletBucket) {
    return new ContextInfo2( ncount, nN, n1, n2, backoffBucket, dirichletBucket );
  }

  public static ContextInfo getContextInfo(int ncount, int nN, int n1, int n2, int n3, int backoffBucket, int dirichletBucket) {
    return new ContextInfo3( ncount, nN, n1, n2, n3, backoffBucket, dirichletBucket );
  }
  
  public static ContextInfo getContextInfo(int ncount, int nN, int n1, int n2, int n3, int n4, int backoffBucket, int dirichletBucket) {
    return new ContextInfo4( ncount, nN, n1, n2, n3, n4, backoffBucket, dirichletBucket );
  }

  /**
   * Called for bucketed GT Estimates
   */
  public double evaluateEMContribution( double doffset ) {
    // A context with count 0 contributes 0 instead of gamma times the log of its offset-only
    // probability.
    if ( m_ncount == 0 ) return 0;
    // Example: count 3, offset 0.5, m_n1 4 and m_nN 10 give (3 + 0.5) / (0.5*4 + 10) = 3.5 / 12 ≈
    // 0.292, whose log is then weighted by m_dgamma.
    double dprobability = ( m_ncount + doffset ) / ( doffset * m_n1 + m_nN );
    return m_dgamma * Math.log( dprobability );
  }

  /**
   * Called for Dirichlet smoothing over the whole vocabulary
   */
  public double evaluateEMDirichletContribution( double doffset ) {

    // Spreads the offset over the vocabulary size held in NGramInfo instead of over m_n1. There is
    // no zero-count guard, so a count of 0 still gives log(offset / (offset*V + m_nN)).
    double dprobability = ( m_ncount + doffset ) / ( doffset * NGramInfo.m_nvocabularySize + m_nN );
    return m_dgamma * Math.log( dprobability );
  }

  /**
   * Reads only doffset[0], so the array needs at least one element. The subclasses override this
   * overload but not the scalar one.
   */
  public double evaluateEMContribution( double[] doffset ) {
    return this.evaluateEMContribution( doffset[0] );
  }

  /**
   * Need to know the order and return a probability using the appropriate parameters
   * @param nlevel level to get probability for
   * @return  probability
   */
  public double getProbability(int nlevel) {
    if ( m_ncount > 0 ) {
    // nlevel and m_dirichletBucket must be valid indices into m_dbeta, or an
    // ArrayIndexOutOfBoundsException is thrown.
    double doffset = m_dbeta[nlevel][m_dirichletBucket][0];
    return ( m_ncount + doffset ) / ( doffset * m_n1 + m_nN );
    } else return 0.0;
  }

  /**
     * Overridden by the higher order classes, which do not support pure Dirichlet
     */
  public double getUnigramDirichletProbability() {
    // Always reads slot [0][0][0] and ignores this context's bucket. With count 0, offset 1, V
    // 1000 and m_nN 500 the result is 1 / 1500, so unseen words still get mass.
    double doffset = m_dbeta[0][0][0];
    return ( m_ncount + doffset ) / ( doffset * NGramInfo.m_nvocabularySize + m_nN );
  }

  /**
   * Order Two
   */
  protected static class ContextInfo2 extends ContextInfo {
    // N_{d3}(x_)
    int m_n2;

    protected ContextInfo2( int ncount, int nN, int n1, int n2, int backoffBucket, int dirichletBucket ) {
      super( ncount, nN, n1, backoffBucket, dirichletBucket );
      m_n2 = n2;
    }

    /**
     * Count 1 takes doffset[0] and any count of 2 or more takes doffset[1], so at least two
     * offsets are needed. Example: offsets 0.2 and 0.6, m_n1 3, m_n2 2 and m_nN 10 give a
     * denominator of 0.6 + 1.2 + 10 = 11.8. Count 1 then yields 1.2 / 11.8 ≈ 0.102 and count 5
     * yields 5.6 / 11.8 ≈ 0.475.
     */
    public double evaluateEMContribution( double[] doffset ) {
      double dprobability;
      switch ( m_ncount ) {
        case 0:
          return 0.0;
        case 1:
          dprobability = ( 1 + doffset[0] );
          break;
        default:
          dprobability = ( m_ncount + doffset[1] );
          break;
      }
      // The denominator is the same for every nonzero count of this context; only the numerator
      // depends on the case.
      dprobability /= ( doffset[0] * m_n1 + doffset[1] * m_n2 + m_nN );
      return m_dgamma * Math.log( dprobability );
    }

    /**
     * Uses the same case split, with the offsets read from m_dbeta[nlevel][m_dirichletBucket],
     * which must hold at least two values.
     */
    public double getProbability( int nlevel ) {
      double[] doffset = m_dbeta[nlevel][m_dirichletBucket];
      switch ( m_ncount ) {
        case 0:
          return 0.0;
        case 1:
          return ( 1 + doffset[0] ) / ( doffset[0] * m_n1 + doffset[1] * m_n2 + m_nN );
        default:
          return ( m_ncount + doffset[1] ) / ( doffset[0] * m_n1 + doffset[1] * m_n2 + m_nN );
      }
    }

    /**
     * Prints an error and calls End.exit(0). The return exists only because the compiler needs a
     * value on this path.
     */
    public double getUnigramDirichletProbability() {
      Print.error( "Should not use pure Dirichlet in ContextInfo2..." );
      End.exit( 0 );
      return Double.NEGATIVE_INFINITY;
    }
  }

  /**
   * Order Three Stuff
   */
  protected static class ContextInfo3 extends ContextInfo2 {
    // N_{d4}(x_)
    int m_n3;

    protected ContextInfo3( int ncount, int nN, int n1, int n2, int n3, int backoffBucket, int dirichletBucket ) {
      super( ncount, nN, n1, n2, backoffBucket, dirichletBucket );
      m_n3 = n3;
    }

    /**
     * Counts 1 and 2 use doffset[0] and doffset[1], and counts of 3 or more share doffset[2].
     * Example: offsets 0.1, 0.3 and 0.5 with m_n1 4, m_n2 2, m_n3 1 and m_nN 20 give a denominator
     * of 21.5, so count 2 yields 2.3 / 21.5 ≈ 0.107.
     */
    public double evaluateEMContribution( double[] doffset ) {
      double dprobability;
      switch ( m_ncount ) {
        case 0:
          return 0.0;
        case 1:
          dprobability = ( 1 + doffset[0] );
          break;
        case 2:
          dprobability = ( 2 + doffset[1] );
          break;
        default:
          dprobability = ( m_ncount + doffset[2] );
      }
      dprobability /= ( doffset[0] * m_n1 + doffset[1] * m_n2 + doffset[2] * m_n3 + m_nN );
      return m_dgamma * Math.log( dprobability );
    }

    public double getProbability( int nlevel ) {
      double[] doffset = m_dbeta[nlevel][m_dirichletBucket];
      switch ( m_ncount ) {
        case 0:
          return 0.0;
        case 1:
          return ( 1 + doffset[0] ) / ( doffset[0] * m_n1 + doffset[1] * m_n2 + doffset[2] * m_n3 + m_nN );
        case 2:
          return ( 2 + doffset[1] ) / ( doffset[0] * m_n1 + doffset[1] * m_n2 + doffset[2] * m_n3 + m_nN );
        default:
          return ( m_ncount + doffset[2] ) / ( doffset[0] * m_n1 + doffset[1] * m_n2 + doffset[2] * m_n3 + m_nN );
      }
    }

    public double getUnigramDirichletProbability() {
      Print.error( "Should not use pure Dirichlet in ContextInfo3..." );
      End.exit( 0 );
      return Double.NEGATIVE_INFINITY;
    }
  }

  /**
   * Offset positions 0 to 2 serve counts 1 to 3, and position 3 serves every count of 4 or more.
   */
  protected static class ContextInfo4 extends ContextInfo3 {
    // N_{d5}(c_)
    int m_n4;

    protected ContextInfo4( int ncount, int nN, int n1, int n2, int n3, int n4, int backoffBucket, int dirichletBucket ) {
      super( ncount, nN, n1, n2, n3, backoffBucket, dirichletBucket );
      m_n4 = n4;
    }

    /**
     * Needs at least four offsets. With every offset 0 the result reduces to gamma * log(count /
     * m_nN).
     */
    public double evaluateEMContribution( double[] doffset ) {
      double dprobability;
      switch ( m_ncount ) {
        case 0:
          return 0.0;
        case 1:
          dprobability = ( 1 + doffset[0] );
          break;
        case 2:
          dprobability = ( 2 + doffset[1] );
          break;
        case 3:
          dprobability = ( 3 + doffset[2] );
          break;
        default:
          dprobability = ( m_ncount + doffset[3] );
      }
      dprobability /= ( doffset[0] * m_n1 + doffset[1] * m_n2 + doffset[2] * m_n3 + doffset[3] * m_n4 + m_nN );
      return m_dgamma * Math.log( dprobability );
    }

    public double getProbability( int nlevel ) {
      double[] doffset = m_dbeta[nlevel][m_dirichletBucket];
      switch ( m_ncount ) {
        case 0:
          return 0.0;
        case 1:
          return ( 1 + doffset[0] ) / ( doffset[0] * m_n1 + doffset[1] * m_n2 + doffset[2] * m_n3 + doffset[3] * m_n4 + m_nN );
        case 2:
          return ( 2 + doffset[1] ) / ( doffset[0] * m_n1 + doffset[1] * m_n2 + doffset[2] * m_n3 + doffset[3] * m_n4 + m_nN );
        case 3:
          return ( 3 + doffset[2] ) / ( doffset[0] * m_n1 + doffset[1] * m_n2 + doffset[2] * m_n3 + doffset[3] * m_n4 + m_nN );
        default:
          return ( m_ncount + doffset[3] ) / ( doffset[0] * m_n1 + doffset[1] * m_n2 + doffset[2] * m_n3 + doffset[3] * m_n4 + m_nN );
      }
    }

    /**
     * Exits like the lower-order overrides; only the base class computes this probability.
     */
    public double getUnigramDirichletProbability() {
      Print.error( "Should not use pure Dirichlet in ContextInfo4..." );
      End.exit( 0 );
      return Double.NEGATIVE_INFINITY;
    }
  }
}
