package examples;

import edu.ucsd.asr.HTKToolsCaller;
import edu.ucsd.asr.Print;

/**
 * Trains and tests HMMs with the HTK tools (found on the PATH) for the simulation of a TRN file.
 * Usage: java examples.HTKToolsCallerExample &lt;global HTK flags, e.g. "-A -T 1"&gt;
 * &lt;directory with the configuration files&gt; &lt;true to build the monophone network from bigrams&gt;
 * &lt;TRN file&gt; [jar]
 * With "jar" the shared triphone HMM files are then also converted into zip files.
 */
public class HTKToolsCallerExample {

  /**
   * Creates the caller and runs the simulation.
   * @param args the global flags, the configuration directory, the bigram flag, the TRN file and
   * optionally "jar"
   */
  public static void main(String[] args) {
    if (args.length < 4) {
      Print.dialog("Usage: java examples.HTKToolsCallerExample <global HTK flags> <configuration directory> "
          + "<use bigrams: true|false> <TRN file> [jar]");
      System.exit(1);
    }
    HTKToolsCaller htkToolsCaller = new HTKToolsCaller(args[0], args[1], Boolean.valueOf(args[2]).booleanValue(), args[3]);
    htkToolsCaller.runSimulation();
    if (args.length > 4 && args[4].equals("jar")) {
      htkToolsCaller.convertAllHMMFilesToJAR();
    }
    Print.dialog("Simulation finished");
  }
}
