/*
 * Checks FEA files of pattern sets and the pattern generators. A written set reads back with its
 * frames, generator, data-locator name, labels and frame statistics. Generators map sample indices
 * to frames and are rebuilt from header properties only when every key they need is present.
 */
package edu.ucsd.asr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SetOfPatternsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void feaFilesReadBackAsWritten() throws Exception {
    String file = new File(tmp.getRoot(), "a.FEA").getPath();
    SetOfPatterns setOfPatterns = new SetOfPatterns(new SeneffPatternGenerator(32, 16000, 2));
    setOfPatterns.addPattern(new Pattern(new float[][] {{1, 2}, {3, 4}, {5, 6}}));
    setOfPatterns.addPattern(new Pattern(new float[][] {{-1, 0.5f}, {7, 8}}));
    // The data-locator file name and the labels go into the header next to the patterns.
    setOfPatterns.writeToFile(file, "a.wav", "x y");
    SetOfPatterns read = new SetOfPatterns(file);
    assertEquals(2, read.getNumberOfPatterns());
    assertArrayEquals(new float[] {-1, 0.5f}, read.getPattern(1).getParametersOfGivenFrame(0), 0);
    assertArrayEquals(new float[] {5, 6}, read.getPattern(0).getParametersOfGivenFrame(2), 0);
    // The generator is rebuilt from the header and must equal the one used to write.
    assertEquals(setOfPatterns.getPatternGenerator(), read.getPatternGenerator());
    assertEquals("a.wav", read.getDataLocatorFileName());
    assertEquals("x y", read.getLabels());
    HeaderProperties header = FileWithHeaderReader.getHeaderProperties(file);
    // The average over patterns of 3 and 2 frames is (3 + 2) / 2 = 2.5.
    assertEquals(2.5, header.getDoublePropertyAndExitIfKeyNotFound("SetOfPatterns.daverageNumberOfFrames"), 0);
    assertEquals(2, read.getMinimumNumberOfFrames());
  }

  @Test
  public void samplesGoToTheFrameOfNearestWindowCenter() {
    PatternGenerator patternGenerator = new SeneffPatternGenerator(160, 16000, 40);
    // Frames here step by 160 samples: 1599 falls in frame 9, 1600 starts frame 10, and 3199 is
    // the last sample of frame 19.
    assertArrayEquals(new int[] {0, 9, 10, 19}, patternGenerator.fromSamplesToFrames(new int[] {0, 1599, 1600, 3199}));
    // The empty generator maps each sample to itself but clamps negative values to 0.
    assertArrayEquals(new int[] {0, 7}, new EmptyPatternGenerator(3).fromSamplesToFrames(new int[] {-2, 7}));
  }

  @Test
  public void unknownGeneratorsAreNotBuilt() {
    HeaderProperties headerProperties = new SeneffPatternGenerator(160, 16000, 40).getHeaderProperties();
    assertEquals(new SeneffPatternGenerator(160, 16000, 40), PatternGenerator.getPatternGenerator(headerProperties));
    // Without one of its keys, the generator is not built at all and null is returned.
    headerProperties.remove("SeneffPatternGenerator.nwindowShift");
    assertNull(PatternGenerator.getPatternGenerator(headerProperties));
    // An unknown type name also gives null.
    headerProperties.setProperty("PatternGenerator.Type", "MFCC");
    assertNull(PatternGenerator.getPatternGenerator(headerProperties));
  }
}
