/*
 * Checks a round trip of header properties through a file: the written text, integer lookup, and
 * slash replacement on the read copy.
 */
package edu.ucsd.asr;

import static org.junit.Assert.assertEquals;

import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HeaderPropertiesTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void writesAndReadsAHeaderFile() throws Exception {
    HeaderProperties properties = new HeaderProperties();
    properties.setProperty("b.path", "c:\\temp\\x");
    properties.setProperty("a.count", " 3 ");
    String fileName = new File(tmp.getRoot(), "h.txt").getPath();
    properties.writeToFileWithHeader(fileName);
    // Keys come out sorted, values trimmed, lines end in CRLF, and END_OF_HEADER closes the file.
    assertEquals("a.count=3\r\nb.path=c:\\temp\\x\r\nEND_OF_HEADER\r\n", LabelsJobs.read(tmp.getRoot(), "h.txt"));
    HeaderProperties read = HeaderProperties.readFromFile(fileName);
    assertEquals(3, read.getIntegerPropertyAndExitIfKeyNotFound("a.count"));
    HeaderProperties.replaceBackByForwardSlash(read);
    assertEquals("c:/temp/x", read.getProperty("b.path"));
  }

  @Test(expected = Error.class)
  public void readingAFileWithoutHeaderIsAnError() throws Exception {
    // Unlike FileWithHeaderReader, readFromFile treats a missing END_OF_HEADER as an Error.
    HeaderProperties.readFromFile(LabelsJobs.write(tmp.getRoot(), "p.txt", "a=1\n").getPath());
  }
}
