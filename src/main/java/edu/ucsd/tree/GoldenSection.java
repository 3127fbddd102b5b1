package edu.ucsd.tree;

/**
 * One-dimensional search of an extremum of ExtremumFinder.evaluateFunction(double): the minimum
 * is first bracketed, going downhill from two starting points with golden-ratio steps, then
 * narrowed by golden-section search. Every point stays within the given bounds, which may be
 * infinite.
 */
public class GoldenSection {

  /**
   * A point of the search: its position and the function's value there (NaN until evaluated).
   */
  public static class Point {
    /** the position */
    public double x;
    /** the function value at x, or NaN when not yet evaluated */
    public double f = Double.NaN;

    /**
     * @param dx the position
     */
    public Point(double dx) {
      x = dx;
    }
  }

  /** the golden ratio */
  private static final double m_dgold = 1.618034;
  /** the golden section, 1 - 1/ratio */
  private static final double m_dsection = 0.381966;
  /** most evaluations a search may take */
  private static final int m_nmaximumSteps = 500;

  private ExtremumFinder m_function;
  /** -1 while maximizing, so that the search always minimizes */
  private double m_dsign = 1.0;

  /**
   * @param function the function to search
   */
  public GoldenSection(ExtremumFinder function) {
    m_function = function;
  }

  private void evaluate(Point point) {
    if (Double.isNaN(point.f)) {
      point.f = m_dsign * m_function.evaluateFunction(point.x);
    }
  }

  private Point newPoint(double dx) {
    Point point = new Point(dx);
    evaluate(point);
    return point;
  }

  private static double clamp(double dx, double dlow, double dhigh) {
    return Math.max(dlow, Math.min(dhigh, dx));
  }

  /**
   * Finds a minimum, starting from two points.
   * @param a the first point (its f may be known already)
   * @param b the second point, giving the first direction
   * @param dlow the lowest position allowed
   * @param dhigh the highest position allowed
   * @param dtolerance the relative precision of the position
   * @return the point of the minimum found, with its value
   */
  public Point findMinimum(Point a, Point b, double dlow, double dhigh, double dtolerance) {
    a.x = clamp(a.x, dlow, dhigh);
    b.x = clamp(b.x, dlow, dhigh);
    evaluate(a);
    evaluate(b);
    if (b.f > a.f) {
      Point temp = a;
      a = b;
      b = temp;
    }
    if (a.x == b.x) {
      return b;
    }
    // bracketing: step downhill until the value rises again, or a bound is reached
    int nsteps = 0;
    Point c = newPoint(clamp(b.x + m_dgold * (b.x - a.x), dlow, dhigh));
    while (c.f < b.f) {
      if (c.x == b.x || c.x == dlow || c.x == dhigh || ++nsteps > m_nmaximumSteps) {
        return c;
      }
      a = b;
      b = c;
      c = newPoint(clamp(b.x + m_dgold * (b.x - a.x), dlow, dhigh));
    }
    if (c.x == b.x) {
      return b;
    }
    // golden-section search in [a, c] around b
    double x0 = Math.min(a.x, c.x);
    double x3 = Math.max(a.x, c.x);
    Point p1, p2;
    if (Math.abs(x3 - b.x) > Math.abs(b.x - x0)) {
      p1 = b;
      p2 = newPoint(b.x + m_dsection * (x3 - b.x));
    } else {
      p2 = b;
      p1 = newPoint(b.x - m_dsection * (b.x - x0));
    }
    nsteps = 0;
    while (Math.abs(x3 - x0) > dtolerance * (Math.abs(p1.x) + Math.abs(p2.x)) + 1e-12
        && ++nsteps < m_nmaximumSteps) {
      if (p2.f < p1.f) {
        x0 = p1.x;
        p1 = p2;
        p2 = newPoint(p1.x + m_dsection * (x3 - p1.x));
      } else {
        x3 = p2.x;
        p2 = p1;
        p1 = newPoint(p2.x - m_dsection * (p2.x - x0));
      }
    }
    return (p1.f < p2.f) ? p1 : p2;
  }

  /**
   * Finds a maximum, starting from two positions.
   * @param dx0 the first position
   * @param dx1 the second position, giving the first direction
   * @param dlow the lowest position allowed
   * @param dhigh the highest position allowed
   * @param dtolerance the relative precision of the position
   * @return the point of the maximum found, with the function's value there
   */
  public Point findMaximum(double dx0, double dx1, double dlow, double dhigh, double dtolerance) {
    m_dsign = -1.0;
    Point point = findMinimum(new Point(dx0), new Point(dx1), dlow, dhigh, dtolerance);
    m_dsign = 1.0;
    point.f = -point.f;
    return point;
  }
}
