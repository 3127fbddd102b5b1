package edu.ucsd.tree;

/* This interface is used to make an object evaluate a function to extremize.
 * It is not necessary that all the classes that implement "ExtremumFinder" give a meaningful 
 * value for the parameter "h"
 */

public interface ExtremumFinder
{
    /**
     * The array form takes every coordinate of the point. The single-value form takes h.
     */
    public double evaluateFunction(double [] arguments);
    public double evaluateFunction(double h);
}
