/*
 * Checks that TrainingManager takes its settings from a TRN header file. Keys prefixed
 * TrainingManager. set the matching fields, the other prefixes build the table of labels, pattern
 * generator and directories, and a missing database type stops construction with an Error.
 */
package edu.ucsd.asr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrainingManagerTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** The keys TrainingManager.<field name without m_> of the TRN header set the fields; absent flags are false. */
  @Test
  public void trnKeysSetTheFields() throws Exception {
    File trn = folder.newFile("a.trn");
    // The TIDIGITS table has 12 entries and the empty generator is given 39 parameters, the two
    // numbers checked below.
    String header = "TableOfLabels.Type=TIDIGITS\nPatternGenerator.Type=ALIEN\nEmptyPatternGenerator.nnumberOfParameters=39\n"
        + "SimulationFilesAndDirectories.TrainSpeechDataRootDirectory=c:/train\nSimulationFilesAndDirectories.TestSpeechDataRootDirectory=test\n"
        + "TrainingManager.databaseType=DECTALK\nTrainingManager.nmaximumNumberOfGaussiansPerMixture=3\n"
        + "TrainingManager.oshouldRunClassification=true\nTrainingManager.oshouldCreateHMMFiles=false\nEND_OF_HEADER\n";
    Files.write(trn.toPath(), header.getBytes());
    TrainingManager trainingManager = create(trn);
    assertSame(Database.Type.DECTALK, trainingManager.m_databaseType);
    assertEquals(3, trainingManager.m_nmaximumNumberOfGaussiansPerMixture);
    assertTrue(trainingManager.m_oshouldRunClassification);
    assertFalse(trainingManager.m_oshouldCreateHMMFiles);
    // This flag has no key in the header, so it stays false.
    assertFalse(trainingManager.m_oshouldRunRecognitionForTestingData);
    assertEquals(12, trainingManager.m_tableOfLabels.getNumberOfEntries());
    assertEquals(39, trainingManager.m_patternGenerator.getNumberOfParameters());
    assertEquals("c:/train", trainingManager.m_simulationFilesAndDirectories.getTrainSpeechDataRootDirectory());
    // the database type is required
    Files.write(trn.toPath(), header.replace("TrainingManager.databaseType", "x").getBytes());
    try {
      create(trn);
      fail("no database type");
    } catch (Error e) {
      // Only the start of the message is fixed, so text after it may vary.
      assertTrue(e.getMessage().startsWith("TrainingManager.databaseType was not found"));
    }
  }

  private static TrainingManager create(File trn) {
    // The anonymous subclass makes the class instantiable; runSimulation does nothing, so only the
    // header reading in the constructor is exercised.
    return new TrainingManager(trn.getPath()) {
      public void runSimulation() {
      }
    };
  }
}
