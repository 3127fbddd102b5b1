package edu.ucsd.util;

/**
 * Measures the memory that the program's objects take.
 */
public class ObjectScale {

  /**
   * Runs the garbage collector a few times, then reads the memory in use.
   * @return the number of bytes of the heap in use
   */
  public static long getUsedMemory() {
    Runtime runtime = Runtime.getRuntime();
    long used = runtime.totalMemory() - runtime.freeMemory();
    for (int i = 0; i < 4; i++) {
      runtime.gc();
      long now = runtime.totalMemory() - runtime.freeMemory();
      if (now >= used) {
        break;
      }
      used = now;
    }
    return runtime.totalMemory() - runtime.freeMemory();
  }
}
