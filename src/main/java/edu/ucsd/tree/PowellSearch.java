package edu.ucsd.tree;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

import java.util.ArrayList;

/**
 * Powell search for the minimum.
 */
public class PowellSearch implements ExtremumFinder {

/**
 * An HyperPoint is a vector of double positions (coordinates) associated with 
 * a double value.
 * This can be used to represent results in a generic hyperspace.
 */
public static class HyperPoint {

/** Dimension of the space. */
protected static int m_nspaceDimension;
/** Position of the point. */
protected double[] m_dposition;
/** Function's value evaluated at this point. */
protected double m_dvalue;

/**
 * Constructs a point at a given position.
 * The evaluated value of the function is initially set to <i>Not a Number</i>.
 *
 * @param position position of the point in the parameter space.
 */
public HyperPoint(double[] position) {
        if (position.length != m_nspaceDimension) {
                Print.dialog("Wrong dimension of the point position.");
                End.exit();
        } else {
                // The caller's array is stored directly, while getPosition returns a copy.
                m_dposition = position;
                m_dvalue = Double.NaN;
        }
}

/**
 * Returns position of this point.
 *
 * @return position of this point in the parameter space.
 */
public double[] getPosition() { return m_dposition.clone(); }

/**
 * Returns the value attached to this point.
 *
 * @return value attached to this point.
 */
public double getValue() { return m_dvalue; }

/**
 * Returns the vector from <i>y</i> towards <i>x</i>.
 *
 * @param x head of the vector.
 * @param y tail of the vector.
 * @return the vector from <i>y</i> towards <i>x</i>.
 */
public static double[] sub(HyperPoint x, HyperPoint y) {
        double[] diff = new double[m_nspaceDimension];
        for (int i=0; i<m_nspaceDimension; i++)
                diff[i] = x.m_dposition[i] - y.m_dposition[i];
        return diff;
}

/**
 * Returns the vector between <i>x</i> and <i>y</i>.
 *
 * @param x head of the vector.
 * @param y tail of the vector.
 * @return the vector between <i>x</i> and <i>y</i>.
 */
public static double[] sub(HyperPoint x, double[] y) {
        double[] diff = new double[m_nspaceDimension];
        for (int i=0; i<m_nspaceDimension; i++)
                diff[i] = x.m_dposition[i] - y[i];
        return diff;
}

/**
 * Adds a vector <i>y</i> to the HyperPoint <i>x</i>.
 *
 * @param x HyperPoint to which we want to add.
 * @param y vector to be added to <i>x</i>.
 * @return the point corresponding to the sum of <i>x</i> and <i>y</i>.
 */
public static double[] add(HyperPoint x, double[] y) {
        double[] res = new double[m_nspaceDimension];
        for (int i=0; i<m_nspaceDimension; i++)
                res[i] = x.m_dposition[i] + y[i];
        return res;
}
} // End class HyperPoint


/** Constant for a Golden Section search. */
private static final double m_dGOLD = 0.61803399;
/** Maximum number of iterations. */
private static final int m_nmaxNumberOfIterations = 2000;
/** Function to minimize. */
private ExtremumFinder m_problem;
/** Starting point for the line minimization. */
private double[] m_dstart;
/** Direction for the line minimization. */
private double[] m_ddirection;
/** Vector of minimum values for each variable. */
private double[] m_dminValues;
/** Vector of maximum values for each variable. */
private double[] m_dmaxValues;
/** Number of function evaluations. */
private int m_ncounter;
/** Flag if we have independent constraints. */
private boolean m_oindependentConstraints;
/** Works for minimum line finding. */
private GoldenSection m_linmin = new GoldenSection(this);

/**
 * Constructs a Powell search optimizer.
 *
 * @param spaceDimension dimension of the parameter space.
 * @param problem function to minimize.
 * @param minValues position of the box lower corner in the parameter space.
 * @param maxValues position of the box upper corner in the parameter space.
 */
public PowellSearch(int spaceDimension,
                    ExtremumFinder problem,
                    double[] minValues,
                    double[] maxValues) {

        // Constants initialization
        HyperPoint.m_nspaceDimension = spaceDimension;

        // Set internal variables with default values.
        m_problem = problem;

        if ((minValues.length != spaceDimension) ||
            (maxValues.length != spaceDimension)) {
                Print.error("Wrong dimension for limit vectors...");
                End.exit();
        }

        // The limit arrays are kept as given. Infinite entries mean that side of the box is
        // unbounded.
        m_dminValues = minValues;
        m_dmaxValues = maxValues;
        m_oindependentConstraints = true;
        m_ncounter = 0;
}

/**
 * Not provide any-dimensional support, error-exit if called.
 *
 * @param parameter array of parameter values.
 * @return function value.
 */
public double evaluateFunction(double[] parameter) {
        // Only the one-parameter form is meant to be called, by the line search.
        Print.error("Class PowellSearch does not provide multidimensional support to evaluateFunction() method");
        End.exit();
        return Double.NaN;
}

/**
 * Evaluates the function to minimize.
 *
 * @param parameter 1-tuple of the parameter.
 * @return value of the function.
 */
public double evaluateFunction(double parameter) {
        double[] arg;

        m_ncounter++;
        // Maps the scalar parameter t to m_dstart + t*m_ddirection. Only valid after linmin has
        // set both fields; each call counts as one evaluation.
        arg = add(m_dstart, m_ddirection, parameter);
        return m_problem.evaluateFunction(arg);
}

/**
 * Finds the valid range within which we accept results as possible.
 *
 * @param x current position in the search space.
 * @param v current direction of the search.
 * @return an array of two doubles with the lower bound and the upper bound.
 */
private double[] getValidRange(double[] x, double[] v) {
        double m, bounds[];

        bounds = new double[2];
        if (m_oindependentConstraints) {
                // independent constraints
                bounds[0] = Double.NEGATIVE_INFINITY;
                bounds[1] = Double.POSITIVE_INFINITY;
                for (int i=0; i<HyperPoint.m_nspaceDimension; i++) {
                        // For each coordinate, keep the range of t for which x + t*v stays within
                        // [min, max]. A zero component and an infinite limit add no restriction.
                        // E.g. x=0, v=2, min=-1, max=3 gives t in [-0.5, 1.5].
                        if (v[i] > 0.0) {
                                if (!Double.isInfinite(m_dminValues[i])) {
                                        m = (m_dminValues[i] - x[i])/v[i];
                                        if (m > bounds[0])
                                                bounds[0] = m;
                                }
                                if (!Double.isInfinite(m_dmaxValues[i])) {
                                        m = (m_dmaxValues[i] - x[i])/v[i];
                                        if (m < bounds[1])
                                                bounds[1] = m;
                                }
                        } else if (v[i] < 0.0) {
                                if (!Double.isInfinite(m_dminValues[i])) {
                                        m = (m_dminValues[i] - x[i])/v[i];
                                        if (m < bounds[1])
                                                bounds[1] = m;
                                }
                                if (!Double.isInfinite(m_dmaxValues[i])) {
                                        m = (m_dmaxValues[i] - x[i])/v[i];
                                        if (m > bounds[0])
                                                bounds[0] = m;
                                }
                        }
                }
        } else {
                Print.dialog("This option still not implemented...");
                End.exit();
        }
        return bounds;
}

/**
 * Finds the minimum of the function to be minimized.
 *
 * @param startPoint coordinates of the observation point.
 * @param eigenDirections vector with all directions.
 * @param dtolerance tolerance of the algorithm.
 * @return the (local) minimum point or the interruption point if too many
 *         iterations were done.
 */
public HyperPoint findMinimum(double[] startPoint,
                              ArrayList eigenDirections,
                              double dtolerance) {

        int niter, nbig;
        double[] vector, v;
        double ddiff, dtemp;
        HyperPoint hpcurrent, hpprevious, hpstart, hpE;
        hpstart = new HyperPoint(startPoint);
        m_ncounter++;
        hpstart.m_dvalue = m_problem.evaluateFunction(hpstart.m_dposition);
        niter = 1;
        while (true) {
                // Stays -1 if every line search gave NaN, and then no direction is replaced.
                nbig = -1;
                ddiff = 0.0;
                hpcurrent = hpstart;
                for (int i=0; i<HyperPoint.m_nspaceDimension; i++) {
                        // The list must hold at least spaceDimension double[] entries.
                        vector = (double[])eigenDirections.get(i);
                        hpprevious = hpcurrent;
                        hpcurrent = linmin(hpprevious, vector, dtolerance);
                        // A NaN result is discarded and the sweep goes on from the previous point.
                        if (Double.isNaN(hpcurrent.m_dvalue)) {
                                Print.warning("We got NaN as a minimum in linmin.");
                                hpcurrent = hpprevious;
                        } else {
                                dtemp = Math.abs(hpprevious.m_dvalue - hpcurrent.m_dvalue);
                                if (dtemp > ddiff) {
                                        ddiff = dtemp;
                                        nbig = i;
                                }
                        }
                }
                // Converged when one full sweep changes the value by at most dtolerance in
                // absolute terms.
                if (Math.abs(hpstart.m_dvalue - hpcurrent.m_dvalue) <=
                          dtolerance) { return hpcurrent; }
                if (niter == m_nmaxNumberOfIterations) {
                        Print.error("maximum number of iterations exceeded!!!");
                        return hpcurrent;
                }
                boolean oshouldRemove = true;

                // Net displacement of this sweep. The extrapolated point is current +
                // displacement, which is parameter 2 from hpstart, so the range is tested at 2.
                vector = HyperPoint.sub(hpcurrent, hpstart);
                // Extrapolated point computation.
                double[] bounds = getValidRange(hpstart.m_dposition, vector);
                // boundary check. If we are not interior anymore, we do not remove the largest directions.
                if (bounds[1] >= 2.0 && bounds[0] <= 2.0) {
                        hpE = new HyperPoint(HyperPoint.add(hpcurrent, vector));
                        // function evaluation
                        m_ncounter++;
                        hpE.m_dvalue = m_problem.evaluateFunction(hpE.m_dposition);
                        // The largest-decrease direction is kept when this combined test on the
                        // start, end and extrapolated values holds.
                        if (hpE.m_dvalue >= hpstart.m_dvalue ||
                            2.0 * (hpstart.m_dvalue + hpE.m_dvalue -
                                   2 * hpcurrent.m_dvalue) *
                            Math.pow(hpstart.m_dvalue - hpcurrent.m_dvalue - ddiff, 2) >=
                            ddiff * Math.pow(hpstart.m_dvalue - hpE.m_dvalue, 2)) {
                                oshouldRemove = false;
                        }
                } else {
                        oshouldRemove = false;
                }
                if (oshouldRemove && nbig >= 0) {
                        // replacing vector of maximal decrease by new series of directions
                        // Do a linear search along the new direction.
                        Print.dialog("trying to find scale for new vector.");
                        hpE = linmin(hpcurrent, vector, dtolerance);
                        v = HyperPoint.sub(hpE, hpcurrent);
                        // the new direction is kept only if it is not negligible
                        if (norm(v) > dtolerance*norm(hpE.m_dposition)) {
                                // The caller's list is modified in place. The new direction is
                                // added last, and the list size stays at the space dimension.
                                eigenDirections.remove(nbig);
                                eigenDirections.add(v);
                        }
                        hpstart = hpE;
                } else {
                        hpstart = hpcurrent;
                }
                niter++;
        }
}

/**
 * Returns the number of cost function evaluations.
 *
 * @return number of cost function evaluations.
 */
public int getCounter() { return m_ncounter; }

/**
 * Finds the minimum in a given direction.
 * Algorithm starts from point <i>p</i> and moves in direction <i>direction</i>.
 *
 * @param p the observation point.
 * @param direction direction vector in which the minimum is searched.
 * @param dtolerance tolerance of the algorithm.
 */

private HyperPoint linmin(HyperPoint p, double[] direction, double dtolerance) {

        m_ddirection = direction;
        // Shift the origin one step back along the direction so that parameter 1 is p itself, 0 is
        // p - direction and 2 is p + direction; every bound and trial point below is in this
        // parameter.
        m_dstart = HyperPoint.sub(p, m_ddirection);
        // valid range computation
        double[] bounds = getValidRange(m_dstart, m_ddirection);
        // Bounds near 1 are snapped to 1, so that a point lying on a box face does not fail the
        // check below by rounding.
        if (Math.abs(bounds[0] - 1.0) < 1E-7) {
                bounds[0] = 1.0;
        } //guard for possible rounding errors
        if (Math.abs(bounds[1] - 1.0) < 1E-7) {
                bounds[1] = 1.0;
        } //guard for possible rounding errors
        // The range must contain 1, because p lies inside the box; otherwise the program exits.
        if (bounds[0] > 1.0 || bounds[1] < 1.0) {
                Print.dialog("bug in determining boundaries... " + bounds[0] + "\t" + bounds[1]);
                End.exit();
        }
        double next = 2;
        // The upper bound is at 1, so p sits on a face and cannot move forward. If 0 is allowed,
        // try p - direction. If both bounds are near 1 there is no room and p is returned
        // unchanged. Otherwise step a golden fraction toward the lower bound, e.g. bounds[0]=0.5
        // gives next = 1 - 0.618*0.5 = 0.691.
        if (bounds[1] < 1+dtolerance) {
                // end-point case
                if (bounds[0] < 0) {
                        next = 0;
                } else if (bounds[0] > 1-dtolerance) {
                        return p;
                } else {
                        next = 1+m_dGOLD*(bounds[0]-1);
                }
        } else if (next >= bounds[1]) {
                // The default trial point 2 is outside the box, so step a golden fraction toward
                // the upper bound, e.g. bounds[1]=1.5 gives next = 1.309.
                next = 1+m_dGOLD*(bounds[1]-1);
        }
        GoldenSection.Point a = new GoldenSection.Point(1);
        // The value at parameter 1 is already known from p, so it is reused rather than
        // recomputed.
        a.f = p.m_dvalue;
        GoldenSection.Point b = new GoldenSection.Point(next);
        GoldenSection.Point point = m_linmin.findMinimum(a, b, bounds[0], bounds[1], dtolerance);
        HyperPoint solution = new HyperPoint(add(m_dstart, m_ddirection, point.x));
        boolean otrouble = false;
        // box constraints
        for (int i=0; i<HyperPoint.m_nspaceDimension; i++) {
                // Clamp each coordinate into the box. A clamped point no longer matches point.f,
                // so it is evaluated again.
                if (solution.m_dposition[i] < m_dminValues[i]) {
                        solution.m_dposition[i] = m_dminValues[i];
                        otrouble = true;
                } else if (solution.m_dposition[i] > m_dmaxValues[i]) {
                        solution.m_dposition[i] = m_dmaxValues[i];
                        otrouble = true;
                }
        }
        if (otrouble) {
                m_ncounter += 1;
                solution.m_dvalue = m_problem.evaluateFunction(solution.m_dposition);
        } else {
                // Nothing was clamped, so the value from the line search applies and no evaluation
                // is spent.
                solution.m_dvalue = point.f;
        }
        return solution;
}

/**
 * Returns the point given by x + z*y.
 *
 * @param x initial point.
 * @param y direction of movement.
 * @param z length of the displacement.
 * @return point given by x + z*y.
 */
public static double[] add(double[] x, double[] y, double z) {

        // The output length comes from the shared dimension, not from x, so x and y must have at
        // least that many entries.
        double[] res = new double[HyperPoint.m_nspaceDimension];
        for (int i=0; i<res.length; i++) {
                res[i] = x[i]+z*y[i];
        }
        return res;
}

/**
 * Returns the norm of the vector <code>v</code>.
 *
 * @param v vector of double values.
 * @return norm of the vector <code>v</code>.
 */
private static double norm(double[] v) {
        double score = 0.0;
        for (int i=0; i<v.length; i++) {
                score += Math.pow(v[i], 2);
        }
        return Math.sqrt(score);
}

} // End class PowellSearch
