package edu.ucsd.asr;

/**
 * Ends the program, or throws an unchecked error for the caller's caller to see.
 */
public class End {

  /** Ends the program with status 1, after an error. */
  public static void exit() {
    exit(1);
  }

  /**
   * Ends the program with the given status.
   * @param nstatus exit status
   */
  public static void exit(int nstatus) {
    System.exit(nstatus);
  }

  /**
   * Prints the message as an error and ends the program with status 1.
   * @param message why the program ends
   */
  public static void exit(String message) {
    Print.error(message);
    System.exit(1);
  }

  /**
   * Throws an unchecked error with the given message.
   * @param message the error's description
   */
  public static void throwError(String message) {
    throw new Error(message);
  }
}
