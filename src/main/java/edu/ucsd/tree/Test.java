/*
 * Prints the int cast of 1.9f, which truncates toward zero to 1.
 */
package edu.ucsd.tree;

import edu.ucsd.asr.Print;

public class Test {

    public static void main( String[] args ) {
        float x = 1.9f;
        int y = (int) x;
        Print.dialog( "x = " + y );

    }

}
