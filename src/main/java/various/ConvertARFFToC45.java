package various;

import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.IOException;

import weka.core.Attribute;
import weka.core.Instance;
import weka.core.Instances;

/**
 * Converts an ARFF file into the files of C4.5 (and of rule learners that read its format, such
 * as Ripper): the .names file (class values, then each attribute with its values or
 * "continuous"), the .data file and, from a second ARFF file, the .test file (one case a line,
 * values separated by commas, the class last). The class is the last attribute.
 */
public class ConvertARFFToC45 {

  /**
   * Writes the .names and .data files of an ARFF file, and the .test file of a second one, all
   * named as the first ARFF file with its extension substituted.
   */
  public static void main(String[] args) throws Exception {
    if (args.length != 1 && args.length != 2) {
      Print.dialog("Usage: <arff file> [<test arff file>]");
      Print.dialog("Writes <arff file stem>.names and .data, and .test from the test file.");
      System.exit(1);
    }
    Instances instances = new Instances(new BufferedReader(new FileReader(args[0])));
    instances.setClassIndex(instances.numAttributes() - 1);
    renameAttributes(instances);
    writeNames(instances, FileNamesAndDirectories.substituteExtension(args[0], "names"));
    write(instances, FileNamesAndDirectories.substituteExtension(args[0], "data"));
    if (args.length == 2) {
      Instances testInstances = new Instances(new BufferedReader(new FileReader(args[1])));
      testInstances.setClassIndex(testInstances.numAttributes() - 1);
      renameAttributes(testInstances);
      write(testInstances, FileNamesAndDirectories.substituteExtension(args[0], "test"));
    }
  }

  /**
   * Renames the attributes and the nominal values that C4.5 could not read: every character
   * other than a letter, a digit, '_', '-' or '.' becomes '_' (C4.5 takes ',', ':', '|' and '?'
   * as separators, comments and missing values).
   */
  public static void renameAttributes(Instances instances) {
    for (int i = 0; i < instances.numAttributes(); i++) {
      Attribute attribute = instances.attribute(i);
      instances.renameAttribute(i, toC45Name(attribute.name()));
      attribute = instances.attribute(i);
      if (attribute.isNominal()) {
        for (int j = 0; j < attribute.numValues(); j++) {
          instances.renameAttributeValue(i, j, toC45Name(attribute.value(j)));
        }
      }
    }
  }

  /**
   * Writes the instances as a C4.5 .data (or .test) file: one case a line, the values separated
   * by commas, '?' for a missing value.
   */
  public static void write(Instances instances, String fileName) throws IOException {
    BufferedWriter bufferedWriter = IO.openBufferedWriter(fileName);
    int nnumberOfAttributes = instances.numAttributes();
    for (int i = 0; i < instances.numInstances(); i++) {
      Instance instance = instances.instance(i);
      StringBuffer line = new StringBuffer();
      for (int j = 0; j < nnumberOfAttributes; j++) {
        if (j > 0) {
          line.append(',');
        }
        line.append(instance.toString(j));
      }
      bufferedWriter.write(line.toString());
      bufferedWriter.newLine();
    }
    IO.closeBufferedWriter(bufferedWriter);
  }

  /**
   * Writes the C4.5 .names file: the class values on the first line, then one line for each
   * other attribute, its values or "continuous" (a string or date attribute is "ignore").
   */
  private static void writeNames(Instances instances, String fileName) throws IOException {
    BufferedWriter bufferedWriter = IO.openBufferedWriter(fileName);
    bufferedWriter.write(valuesToString(instances.classAttribute()) + ".");
    bufferedWriter.newLine();
    bufferedWriter.newLine();
    for (int i = 0; i < instances.numAttributes(); i++) {
      if (i == instances.classIndex()) {
        continue;
      }
      Attribute attribute = instances.attribute(i);
      bufferedWriter.write(attribute.name() + ": " + valuesToString(attribute) + ".");
      bufferedWriter.newLine();
    }
    IO.closeBufferedWriter(bufferedWriter);
  }

  /** Returns the values of a nominal attribute separated by commas, or its C4.5 type. */
  private static String valuesToString(Attribute attribute) {
    if (attribute.isNumeric()) {
      return "continuous";
    }
    if (!attribute.isNominal()) {
      return "ignore";
    }
    StringBuffer values = new StringBuffer();
    for (int j = 0; j < attribute.numValues(); j++) {
      if (j > 0) {
        values.append(", ");
      }
      values.append(attribute.value(j));
    }
    return values.toString();
  }

  /** Returns the name with each character C4.5 could not read replaced by '_'. */
  private static String toC45Name(String name) {
    return name.replaceAll("[^A-Za-z0-9_.\\-]", "_");
  }
}
