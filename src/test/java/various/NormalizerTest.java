/*
 * Tests Normalizer, which maps a float range onto an integer range. It is linear with four
 * arguments and logarithmic when the fifth argument is true.
 */
package various;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NormalizerTest {

  @Test
  public void mapsLinearlyWithoutClamping() {
    Normalizer normalizer = new Normalizer(0f, 10f, 0, 255);
    // The value 5 is halfway through 0 to 10, and 0.5 * 255 = 127.5 rounds to 128. The value 20
    // gives 2 * 255 = 510.
    assertEquals(128, normalizer.normalize(5f));
    assertEquals(510, normalizer.normalize(20f));
    assertEquals(0, normalizer.normalize(-1f));
  }

  @Test
  public void mapsLogarithmically() {
    Normalizer normalizer = new Normalizer(1f, 100f, 10, 20, true);
    // log 10 lies halfway between log 1 and log 100, so the result is 10 + 0.5 * 10 = 15.
    assertEquals(15, normalizer.normalize(10f));
    assertEquals(20, normalizer.normalize(100f));
  }
}
