/*
 * Checks files made of a text header padded to a requested size and closed by END_OF_HEADER,
 * followed by binary data. Reading them back through FileWithHeaderReader gives the properties and
 * a stream positioned at the body.
 */
package edu.ucsd.asr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileWithHeaderTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void paddedHeaderAndBinaryBodyReadBack() throws Exception {
    String header = "HMMFile.Type=DIAG_LR_CHMM\r\nLabels=a=b c";
    int nbytes = FileWithHeaderWriter.getNumberOfBytesOfHeader(header);
    // Asking for three bytes more than the minimum pads with three spaces before the END_OF_HEADER
    // line.
    String formatted = FileWithHeaderWriter.formatHeader(header, nbytes + 3);
    assertEquals(nbytes + 3, formatted.length());
    assertTrue(formatted.endsWith("   END_OF_HEADER\r\n"));
    File file = new File(tmp.getRoot(), "x.hmm");
    DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
    // writeBytes writes one byte per char, so the header takes exactly formatted.length() bytes
    // before the float.
    out.writeBytes(formatted);
    out.writeFloat(2.5f);
    out.close();
    FileWithHeaderReader reader = new FileWithHeaderReader(file.getPath());
    assertTrue(reader.wasFileOpenedSuccessfully() && reader.wasEndOfHeaderIdentifierFound());
    // Only the first "=" splits key from value, so "a=b c" stays whole.
    assertEquals("a=b c", reader.getHeaderProperties().getProperty("Labels"));
    assertEquals(2.5f, reader.getDataWithoutHeader().readFloat(), 0);
    reader.closeFile();
  }

  @Test(expected = Error.class)
  public void headerLongerThanTheSizeAskedIsAnError() {
    // Five bytes cannot hold the header and its closing line.
    FileWithHeaderWriter.formatHeader("a=1", 5);
  }

  @Test
  public void missingFileOrIdentifierIsReported() throws Exception {
    assertFalse(new FileWithHeaderReader(tmp.getRoot() + "/none").wasFileOpenedSuccessfully());
    FileWithHeaderReader reader = new FileWithHeaderReader(LabelsJobs.write(tmp.getRoot(), "p.txt", "a = 1 \n").getPath());
    // A file without the identifier still opens, and its properties are read with keys and values
    // trimmed.
    assertFalse(reader.wasEndOfHeaderIdentifierFound());
    assertEquals("1", reader.getHeaderProperties().getProperty("a"));
  }
}
