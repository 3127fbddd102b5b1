package edu.ucsd.tree;

import edu.ucsd.asr.HeaderProperties;
import edu.ucsd.asr.Print;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Example that trains each n-gram model (Katz, absolute discounting, Dirichlet) on a text corpus,
 * reports its held-out perplexity and saves its grammar network (.WND); then, given a WSJ-shaped
 * directory, runs ReduxGramGenerator's pipeline on it.
 * <p>
 * Usage: java edu.ucsd.tree.LanguageModelExample corpus.txt outputDir [wsjRoot]
 * <br>The corpus holds one sentence a line; every fifth sentence (the 1st, 6th, ...) is held out.
 */
public class LanguageModelExample {

  /**
   * @param args the corpus, the output directory and optionally a WSJ root directory
   */
  public static void main(String[] args) throws IOException {
    if (args.length < 2) {
      Print.dialog("Usage: java edu.ucsd.tree.LanguageModelExample corpus.txt outputDir [wsjRoot]");
      return;
    }
    String outputDir = args[1];
    new File(outputDir).mkdirs();
    ArrayList training = new ArrayList();
    ArrayList heldOut = new ArrayList();
    BufferedReader reader = new BufferedReader(new FileReader(args[0]));
    String line;
    int nsentence = 0;
    while ((line = reader.readLine()) != null) {
      line = line.trim();
      if (line.length() == 0) {
        continue;
      }
      ((nsentence++ % 5 == 0) ? heldOut : training).add(line.split("\\s+"));
    }
    reader.close();
    String heldOutFile = new File(outputDir, "heldOut.hot").getPath();

    KatzModel katz = new KatzModel(3, GramModel.BackoffType.STANDARD);
    fill(katz, training, heldOut, heldOutFile);
    katz.transform2KatzModel(2);
    report("Katz", katz, outputDir);

    AbsDiscounting absolute = new AbsDiscounting(3, GramModel.BackoffType.STANDARD);
    fill(absolute, training, heldOut, heldOutFile);
    absolute.runTraining(2, false, 0.001);
    report("AbsDiscounting", absolute, outputDir);

    DirichletModel dirichlet = new DirichletModel(3, GramModel.BackoffType.STANDARD);
    fill(dirichlet, training, heldOut, heldOutFile);
    dirichlet.transform2Dirichlet(0.5, true);
    report("Dirichlet", dirichlet, outputDir);

    if (args.length > 2) {
      String reduxDir = new File(outputDir, "redux").getPath() + "/";
      new File(reduxDir).mkdirs();
      ReduxGramGenerator redux = new ReduxGramGenerator(3, args[2], reduxDir, 325000, 1625000,
          GramModel.BackoffType.STANDARD, Grammar.VocabularyType.CLOSED_5K);
      redux.saveStructure(reduxDir + "counts.LM", true);
      redux.pruneContexts(new String[] {reduxDir + "heldOut.hot"}, reduxDir + "pruned.LM");
      ReduxGramGenerator reloaded = new ReduxGramGenerator(reduxDir + "pruned.LM");
      Print.dialog("ReduxGramGenerator pruned model reloaded, backoff " + reloaded.getBackoffType());
    }
  }

  /**
   * Adds the training and held-out sentences to the model, the held-out ones through their file
   * so that the model knows their number of words.
   */
  private static void fill(GramModel model, ArrayList training, ArrayList heldOut, String heldOutFile) {
    // the probability domain is one flag for every model of the process; each model starts linear
    GramModel.ProbabilityNode.m_oisLogProbability = false;
    for (int i = 0; i < training.size(); i++) {
      model.addText((String[]) training.get(i));
    }
    for (int i = 0; i < heldOut.size(); i++) {
      model.addTextToHeldOutSet((String[]) heldOut.get(i));
    }
    model.saveHeldOutData(heldOutFile);
    model.loadHeldOutData(heldOutFile);
  }

  /**
   * Prints the held-out perplexity and saves the model's grammar network.
   */
  private static void report(String name, GramModel model, String outputDir) {
    double dbits = model.getAverageCodingLengthOfHeldOutData();
    Print.dialog(name + " held-out perplexity: " + Math.pow(2.0, -dbits));
    HeaderProperties hp = new HeaderProperties();
    hp.setProperty("Network.InputClass", "WORDS");
    hp.setProperty("Network.OutputClass", "WORDS");
    Network net = new Network(hp);
    model.generateNetwork(net);
    net.saveNetwork(new File(outputDir, name + ".WND").getPath());
  }
}
