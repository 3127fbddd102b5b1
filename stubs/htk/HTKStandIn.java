/*
 * Imitates the HTK tools in one Java process, one tool per run, chosen by the first argument. Its
 * main departure is training: HRest and HERest re-estimate from a single hard Viterbi alignment,
 * giving each frame to its nearest Gaussian, where HTK's HRest and HERest use Baum-Welch over all
 * alignments. Several tools also accept switches they never act on, and model and label files are
 * understood only as far as the parsers below go.
 */
package htk;

import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.*;

/**
 * Stand-in for the tools of the HTK toolkit (not available here), as HTKToolsCaller runs them:
 * HCopy, HLEd, HLStats, HBuild, HParse, HInit, HRest, HERest, HHEd, HVite and HResults. Each reads
 * its options and input files and writes the files HTK would, in HTK's formats: parameter files
 * (MFCC computed from the WAV, NIST or raw input), label files and MLFs, bigrams and SLF networks,
 * HMM definition files (MMFs with ~o, ~s, ~t and ~h macros), recognition MLFs (Viterbi decoding of
 * the network) and HResults' report. The training tools (HInit, HRest, HERest) estimate the models
 * from the listed parameter files and their transcriptions (Viterbi training); HHEd edits them
 * (merging, MU, TI, MM, CL, RO, TB, ST, AU, CO, with tree clustering on the questions and the
 * occupation statistics). Started as
 * "java htk.HTKStandIn TOOL options...", through the scripts beside this file.
 */
public class HTKStandIn {

  public static void main(String[] args) throws Exception {
    String tool = args[0];
    String[] rest = Arrays.copyOfRange(args, 1, args.length);
    try {
      switch (tool) {
        case "HCopy": hcopy(new Options(rest, "T1 C1 S1")); break;
        case "HLEd": hled(new Options(rest, "T1 G1 l1 i1 S1 n1 I1 C1")); break;
        case "HLStats": hlstats(new Options(rest, "T1 b1 o0 s2 C1 I1 S1")); break;
        case "HBuild": hbuild(new Options(rest, "T1 z0 n1 s2 C1")); break;
        case "HParse": hparse(new Options(rest, "T1 C1")); break;
        case "HInit": case "HRest": hinitOrHrest(new Options(rest, "T1 i1 I1 l1 o1 C1 M1 S1 m1 u1 w1 v1"), tool.equals("HInit")); break;
        case "HERest": herest(new Options(rest, "T1 u1 w1 v1 I1 C1 M1 t1 S1 H1 s1 m1 d1")); break;
        case "HHEd": hhed(new Options(rest, "T1 H1 w1 d1 M1 C1")); break;
        case "HVite": hvite(new Options(rest, "T1 C1 H1 d1 l1 i1 w1 L1 t1 p1 s1 S1 I1 y1 o1 a0 m0")); break;
        case "HResults": hresults(new Options(rest, "T1 e2 p0 I1 C1 L1 S1 f0")); break;
        default: throw new IllegalArgumentException("unknown tool " + tool);
      }
    } catch (Exception e) {
      System.err.println("  ERROR [+0000]  " + tool + ": " + e.getMessage());
      System.exit(1);
    }
  }

  // ---------------------------------------------------------------- options, files

  /** HTK's command line: options (each with a known number of arguments) and positional ones. */
  static class Options {
    Map<String, List<String>> values = new HashMap<>();
    List<String> positional = new ArrayList<>();

    Options(String[] args, String spec) {
      Map<String, Integer> counts = new HashMap<>();
      for (String s : ("A0 D0 V0 " + spec).split(" ")) {
        counts.put(s.substring(0, 1), Integer.parseInt(s.substring(1)));
      }
      for (int i = 0; i < args.length; i++) {
        String a = args[i];
        if (a.length() == 2 && a.charAt(0) == '-' && counts.containsKey(a.substring(1))) {
          String key = a.substring(1);
          List<String> list = values.computeIfAbsent(key, k -> new ArrayList<>());
          int n = counts.get(key);
          if (n == 0) {
            list.add("");
          }
          for (int j = 0; j < n; j++) {
            list.add(args[++i]);
          }
        } else {
          // A switch missing from the spec is kept as a positional argument, while the HTK tools
          // stop with an unknown-switch error.
          positional.add(a);
        }
      }
    }

    boolean has(String key) {
      return values.containsKey(key);
    }

    String get(String key) {
      List<String> list = values.get(key);
      return list == null ? null : list.get(0);
    }

    List<String> all(String key) {
      return values.getOrDefault(key, new ArrayList<>());
    }
  }

  static List<String> lines(String fileName) throws IOException {
    List<String> result = new ArrayList<>();
    for (String line : Files.readAllLines(new File(fileName).toPath(), java.nio.charset.StandardCharsets.ISO_8859_1)) {
      if (line.trim().length() > 0) {
        result.add(line.trim());
      }
    }
    return result;
  }

  static void write(String fileName, String text) throws IOException {
    File file = new File(fileName);
    if (file.getParentFile() != null) {
      file.getParentFile().mkdirs();
    }
    Files.write(file.toPath(), text.getBytes("ISO-8859-1"));
  }

  static String baseName(String path) {
    String name = path.replace('\\', '/');
    name = name.substring(name.lastIndexOf('/') + 1);
    int dot = name.lastIndexOf('.');
    return dot > 0 ? name.substring(0, dot) : name;
  }

  /** A configuration file: "KEY = value" lines, with an optional "TOOL:" before the key. */
  static Map<String, String> config(Options options) throws IOException {
    Map<String, String> config = new HashMap<>();
    for (String fileName : options.all("C")) {
      for (String line : lines(fileName)) {
        if (line.startsWith("#") || line.indexOf('=') < 0) {
          continue;
        }
        String key = line.substring(0, line.indexOf('=')).trim();
        // The module or tool prefix before ':' is dropped, so a setting scoped to one module
        // applies to every tool here, whereas HTK applies it only where the prefix matches.
        key = key.substring(key.lastIndexOf(':') + 1).trim().toUpperCase();
        String value = line.substring(line.indexOf('=') + 1).trim();
        config.put(key, value.replaceAll("^\"|\"$", ""));
      }
    }
    return config;
  }

  static double number(Map<String, String> config, String key, double defaultValue) {
    return config.containsKey(key) ? Double.parseDouble(config.get(key)) : defaultValue;
  }

  static boolean flag(Map<String, String> config, String key, boolean defaultValue) {
    return config.containsKey(key) ? config.get(key).toUpperCase().startsWith("T") : defaultValue;
  }

  /** The files of -S (one a line, the first word of each line) followed by the positional ones. */
  static List<String> scriptFiles(Options options, int nfirstPositional) throws IOException {
    List<String> files = new ArrayList<>();
    if (options.has("S")) {
      for (String line : lines(options.get("S"))) {
        files.add(line);
      }
    }
    files.addAll(options.positional.subList(Math.min(nfirstPositional, options.positional.size()), options.positional.size()));
    return files;
  }

  // ---------------------------------------------------------------- labels and MLFs

  /** A label: start and end in 100 ns units (-1 when absent) and a name. */
  static class Label {
    long start, end;
    String name;
    double score = Double.NaN;

    Label(long start, long end, String name) {
      this.start = start;
      this.end = end;
      this.name = name;
    }
  }

  /** Reads an MLF ("#!MLF!#", then per file a quoted pattern, its labels and "."): base name to labels. */
  static LinkedHashMap<String, List<Label>> readMLF(String fileName) throws IOException {
    LinkedHashMap<String, List<Label>> mlf = new LinkedHashMap<>();
    List<Label> current = null;
    for (String line : lines(fileName)) {
      if (line.equals("#!MLF!#")) {
        continue;
      } else if (line.startsWith("\"")) {
        current = new ArrayList<>();
        mlf.put(baseName(line.replace("\"", "")), current);
      } else if (line.equals(".")) {
        current = null;
      } else if (current != null) {
        current.add(parseLabel(line, 1));
      }
    }
    return mlf;
  }

  /** Parses "start end name ..." (times multiplied by the factor) or "name ...". */
  static Label parseLabel(String line, long factor) {
    String[] t = line.trim().split("\\s+");
    if (t.length >= 3 && t[0].matches("-?\\d+") && t[1].matches("-?\\d+")) {
      return new Label(Long.parseLong(t[0]) * factor, Long.parseLong(t[1]) * factor, t[2]);
    }
    return new Label(-1, -1, t[0]);
  }

  static String mlfText(LinkedHashMap<String, List<Label>> mlf, String extension, boolean oscores) {
    StringBuilder s = new StringBuilder("#!MLF!#\n");
    for (Map.Entry<String, List<Label>> entry : mlf.entrySet()) {
      s.append("\"*/").append(entry.getKey()).append('.').append(extension).append("\"\n");
      for (Label label : entry.getValue()) {
        if (label.start >= 0) {
          s.append(label.start).append(' ').append(label.end).append(' ');
        }
        s.append(label.name);
        if (oscores && !Double.isNaN(label.score)) {
          s.append(String.format(Locale.US, " %.6f", label.score));
        }
        s.append('\n');
      }
      s.append(".\n");
    }
    return s.toString();
  }

  /** Reads label files or MLFs given as files: base name to labels. */
  static LinkedHashMap<String, List<Label>> readLabelFiles(List<String> files, String format) throws IOException {
    LinkedHashMap<String, List<Label>> result = new LinkedHashMap<>();
    // TIMIT label times are sample numbers at 16 kHz
    long factor = "TIMIT".equalsIgnoreCase(format) ? 625 : 1;
    for (String fileName : files) {
      List<String> lines = lines(fileName);
      if (!lines.isEmpty() && lines.get(0).equals("#!MLF!#")) {
        result.putAll(readMLF(fileName));
      } else {
        List<Label> labels = new ArrayList<>();
        for (String line : lines) {
          labels.add(parseLabel(line, factor));
        }
        result.put(baseName(fileName), labels);
      }
    }
    return result;
  }

  /** The central phone of a triphone l-c+r. */
  static String central(String name) {
    String c = name.substring(name.indexOf('-') + 1);
    return c.indexOf('+') >= 0 ? c.substring(0, c.indexOf('+')) : c;
  }

  // ---------------------------------------------------------------- HLEd

  static void hled(Options options) throws IOException {
    List<String> script = lines(options.positional.get(0));
    LinkedHashMap<String, List<Label>> input = readLabelFiles(scriptFiles(options, 1), options.get("G"));
    Set<String> noBoundary = new HashSet<>();
    LinkedHashSet<String> seen = new LinkedHashSet<>();
    // Only DE, RE, TC and NB change anything; any other command passes without effect or error,
    // while HLEd also carries out commands such as EX, IS and ME.
    for (String command : script) {
      String[] t = command.split("\\s+");
      for (List<Label> labels : input.values()) {
        if (t[0].equals("DE")) {
          labels.removeIf(label -> Arrays.asList(t).subList(1, t.length).contains(label.name));
        } else if (t[0].equals("RE")) {
          for (Label label : labels) {
            if (Arrays.asList(t).subList(2, t.length).contains(label.name)) {
              label.name = t[1];
            }
          }
        } else if (t[0].equals("TC")) {
          String[] names = new String[labels.size()];
          for (int i = 0; i < names.length; i++) {
            names[i] = central(labels.get(i).name);
          }
          for (int i = 0; i < names.length; i++) {
            if (noBoundary.contains(names[i])) {
              continue;
            }
            int left = i - 1, right = i + 1;
            while (left >= 0 && noBoundary.contains(names[left])) {
              left--;
            }
            while (right < names.length && noBoundary.contains(names[right])) {
              right++;
            }
            labels.get(i).name = (left >= 0 ? names[left] + "-" : "") + names[i] + (right < names.length ? "+" + names[right] : "");
          }
        }
      }
      if (t[0].equals("NB")) {
        noBoundary.addAll(Arrays.asList(t).subList(1, t.length));
      }
    }
    for (List<Label> labels : input.values()) {
      for (Label label : labels) {
        seen.add(label.name);
      }
    }
    // Without -i the edited labels are not written at all, whereas HLEd then writes each edited
    // file as a separate label file.
    if (options.has("i")) {
      write(options.get("i"), mlfText(input, "lab", false));
    }
    if (options.has("n")) {
      write(options.get("n"), String.join("\n", seen) + "\n");
    }
    System.out.println("HLEd: " + input.size() + " label files, " + seen.size() + " distinct labels");
  }

  // ---------------------------------------------------------------- HCopy

  /** HTK's parameter kind codes and qualifier bits. */
  static final String[] BASE_KINDS = {"WAVEFORM", "LPC", "LPREFC", "LPCEPSTRA", "LPDELCEP", "IREFC", "MFCC", "FBANK", "MELSPEC", "USER"};

  static int parmKind(String kind) {
    String[] parts = kind.toUpperCase().split("_");
    int code = Arrays.asList(BASE_KINDS).indexOf(parts[0]);
    if (code < 0) {
      throw new IllegalArgumentException("parameter kind " + kind + " is not supported");
    }
    String qualifiers = "ENDACZK0";
    int[] bits = {0100, 0200, 0400, 01000, 02000, 04000, 010000, 020000};
    for (int i = 1; i < parts.length; i++) {
      code |= bits[qualifiers.indexOf(parts[i])];
    }
    return code;
  }

  /** Reads RIFF WAV (16-bit PCM), NIST SPHERE or headerless 16-bit samples; returns {samples, period in 100 ns}. */
  static Object[] readSpeech(String fileName, Map<String, String> config) throws IOException {
    byte[] bytes = Files.readAllBytes(new File(fileName).toPath());
    String head = new String(bytes, 0, Math.min(bytes.length, 1024), "ISO-8859-1");
    int offset = 0, count;
    double period = number(config, "SOURCERATE", 625);
    ByteOrder order = ByteOrder.LITTLE_ENDIAN;
    // HTK takes the input format from SOURCEFORMAT, with its own header format as the default.
    // Here the format is guessed from the first bytes, and anything without a RIFF or NIST_1A
    // header, HTK-format files included, is read as raw little-endian 16-bit samples.
    if (head.startsWith("RIFF")) {
      ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
      int pos = 12;
      count = 0;
      while (pos + 8 <= bytes.length) {
        String id = new String(bytes, pos, 4, "ISO-8859-1");
        int size = b.getInt(pos + 4);
        if (id.equals("fmt ")) {
          if (b.getShort(pos + 8) != 1 || b.getShort(pos + 10) != 1 || b.getShort(pos + 22) != 16) {
            throw new IOException(fileName + " is not 16-bit mono PCM");
          }
          period = 1e7 / b.getInt(pos + 12);
        } else if (id.equals("data")) {
          offset = pos + 8;
          count = Math.min(size, bytes.length - offset) / 2;
          break;
        }
        pos += 8 + size + (size & 1);
      }
    } else if (head.startsWith("NIST_1A")) {
      offset = Integer.parseInt(head.split("\n")[1].trim());
      for (String line : head.split("\n")) {
        String[] t = line.trim().split("\\s+");
        if (t[0].equals("sample_rate")) {
          period = 1e7 / Double.parseDouble(t[2]);
        } else if (t[0].equals("sample_byte_format") && t[2].equals("10")) {
          order = ByteOrder.BIG_ENDIAN;
        }
      }
      count = (bytes.length - offset) / 2;
    } else {
      count = bytes.length / 2;
    }
    ByteBuffer b = ByteBuffer.wrap(bytes, offset, count * 2).order(order);
    double[] samples = new double[count];
    for (int i = 0; i < count; i++) {
      samples[i] = b.getShort();
    }
    return new Object[] {samples, period};
  }

  static void hcopy(Options options) throws IOException {
    Map<String, String> config = config(options);
    String kind = config.getOrDefault("TARGETKIND", "MFCC_E_D_A").toUpperCase();
    // HCopy also converts to other kinds such as FBANK, MELSPEC and LPC; here only MFCC targets
    // are computed.
    if (!kind.startsWith("MFCC")) {
      throw new IllegalArgumentException("TARGETKIND " + kind + " is not supported, only MFCC");
    }
    List<String> pairs = options.has("S") ? lines(options.get("S")) : Collections.singletonList(String.join(" ", options.positional));
    for (String pair : pairs) {
      String[] files = pair.split("\\s+");
      Object[] speech = readSpeech(files[0], config);
      float[][] frames = mfcc((double[]) speech[0], (Double) speech[1], config, kind);
      writeParameters(files[1], frames, (int) number(config, "TARGETRATE", 100000), parmKind(kind));
    }
    System.out.println("HCopy: " + pairs.size() + " files converted to " + kind);
  }

  static void writeParameters(String fileName, float[][] frames, int period, int kind) throws IOException {
    new File(fileName).getAbsoluteFile().getParentFile().mkdirs();
    try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)))) {
      int size = frames.length == 0 ? 0 : frames[0].length;
      out.writeInt(frames.length);
      out.writeInt(period);
      out.writeShort(4 * size);
      out.writeShort(kind);
      for (float[] frame : frames) {
        for (float v : frame) {
          out.writeFloat(v);
        }
      }
    }
  }

  static float[][] readParameters(String fileName) throws IOException {
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName)))) {
      int n = in.readInt();
      in.readInt();
      int size = in.readShort() / 4;
      in.readShort();
      float[][] frames = new float[n][size];
      for (int t = 0; t < n; t++) {
        for (int i = 0; i < size; i++) {
          frames[t][i] = in.readFloat();
        }
      }
      return frames;
    }
  }

  /** Mel-frequency cepstra with HTK's defaults: static (c1..cN, then E or c0), then deltas and accelerations. */
  static float[][] mfcc(double[] x, double period, Map<String, String> config, String kind) {
    int window = (int) Math.round(number(config, "WINDOWSIZE", 250000) / period);
    int shift = (int) Math.round(number(config, "TARGETRATE", 100000) / period);
    double preemphasis = number(config, "PREEMCOEF", 0.97);
    int nchannels = (int) number(config, "NUMCHANS", 20);
    int nceps = (int) number(config, "NUMCEPS", 12);
    double lifter = number(config, "CEPLIFTER", 22);
    boolean hamming = flag(config, "USEHAMMING", true);
    // Only _E, _0, _D and _A change the frames. _N, _Z, _C and _K set their header bits through
    // parmKind but leave the data as it is, whereas HTK drops absolute energy for _N, subtracts
    // the cepstral mean for _Z, compresses for _C and appends a checksum for _K.
    boolean energy = kind.contains("_E"), zeroth = kind.contains("_0");
    int nframes = x.length < window ? 0 : 1 + (x.length - window) / shift;
    int fftSize = 1;
    while (fftSize < window) {
      fftSize *= 2;
    }
    double fs = 1e7 / period, melHigh = mel(number(config, "HIFREQ", fs / 2)), melLow = mel(number(config, "LOFREQ", 0));
    int nstatic = nceps + (energy ? 1 : 0) + (zeroth ? 1 : 0);
    double[][] statics = new double[nframes][nstatic];
    double maxEnergy = -1e30;
    for (int t = 0; t < nframes; t++) {
      double[] re = new double[fftSize], im = new double[fftSize];
      double e = 0;
      for (int i = 0; i < window; i++) {
        e += x[t * shift + i] * x[t * shift + i];
      }
      for (int i = window - 1; i >= 0; i--) {
        double s = x[t * shift + i] - preemphasis * x[t * shift + Math.max(i - 1, 0)];
        re[i] = hamming ? s * (0.54 - 0.46 * Math.cos(2 * Math.PI * i / (window - 1))) : s;
      }
      fft(re, im);
      double[] fbank = new double[nchannels];
      for (int k = 1; k < fftSize / 2; k++) {
        double m = (mel(k * fs / fftSize) - melLow) / (melHigh - melLow) * (nchannels + 1);
        int c = (int) Math.floor(m);
        double magnitude = Math.hypot(re[k], im[k]), w = m - c;
        if (c >= 1 && c <= nchannels) {
          fbank[c - 1] += (1 - w) * magnitude;
        }
        if (c >= 0 && c < nchannels) {
          fbank[c] += w * magnitude;
        }
      }
      for (int j = 0; j < nchannels; j++) {
        fbank[j] = Math.log(Math.max(fbank[j], 1.0));
      }
      for (int i = 1; i <= nceps; i++) {
        double c = 0;
        for (int j = 0; j < nchannels; j++) {
          c += fbank[j] * Math.cos(Math.PI * i * (j + 0.5) / nchannels);
        }
        statics[t][i - 1] = Math.sqrt(2.0 / nchannels) * c * (1 + lifter / 2 * Math.sin(Math.PI * i / lifter));
      }
      int next = nceps;
      if (zeroth) {
        double c0 = 0;
        for (int j = 0; j < nchannels; j++) {
          c0 += fbank[j];
        }
        statics[t][next++] = Math.sqrt(2.0 / nchannels) * c0;
      }
      if (energy) {
        statics[t][next] = Math.log(Math.max(e, 1e-10));
        maxEnergy = Math.max(maxEnergy, statics[t][next]);
      }
    }
    if (energy && flag(config, "ENORMALISE", true)) {
      double floor = maxEnergy - number(config, "SILFLOOR", 50) * Math.log(10) / 10, scale = number(config, "ESCALE", 0.1);
      for (double[] frame : statics) {
        frame[nstatic - 1] = 1 - (maxEnergy - Math.max(frame[nstatic - 1], floor)) * scale;
      }
    }
    double[][] all = statics;
    if (kind.contains("_D")) {
      double[][] d = deltas(statics, (int) number(config, "DELTAWINDOW", 2));
      all = join(all, d);
      if (kind.contains("_A")) {
        all = join(all, deltas(d, (int) number(config, "ACCWINDOW", 2)));
      }
    }
    float[][] result = new float[nframes][];
    for (int t = 0; t < nframes; t++) {
      result[t] = new float[all[t].length];
      for (int i = 0; i < all[t].length; i++) {
        result[t][i] = (float) all[t][i];
      }
    }
    return result;
  }

  static double mel(double f) {
    return 1127 * Math.log(1 + f / 700);
  }

  static double[][] deltas(double[][] c, int theta) {
    double[][] d = new double[c.length][];
    double norm = 0;
    for (int k = 1; k <= theta; k++) {
      norm += 2 * k * k;
    }
    for (int t = 0; t < c.length; t++) {
      d[t] = new double[c[t].length];
      for (int i = 0; i < c[t].length; i++) {
        for (int k = 1; k <= theta; k++) {
          d[t][i] += k * (c[Math.min(t + k, c.length - 1)][i] - c[Math.max(t - k, 0)][i]) / norm;
        }
      }
    }
    return d;
  }

  static double[][] join(double[][] a, double[][] b) {
    double[][] r = new double[a.length][];
    for (int t = 0; t < a.length; t++) {
      r[t] = Arrays.copyOf(a[t], a[t].length + b[t].length);
      System.arraycopy(b[t], 0, r[t], a[t].length, b[t].length);
    }
    return r;
  }

  /** In-place radix-2 FFT. */
  static void fft(double[] re, double[] im) {
    int n = re.length;
    for (int i = 1, j = 0; i < n; i++) {
      int bit = n >> 1;
      for (; (j & bit) != 0; bit >>= 1) {
        j ^= bit;
      }
      j ^= bit;
      if (i < j) {
        double tr = re[i]; re[i] = re[j]; re[j] = tr;
        double ti = im[i]; im[i] = im[j]; im[j] = ti;
      }
    }
    for (int len = 2; len <= n; len <<= 1) {
      double angle = -2 * Math.PI / len;
      for (int i = 0; i < n; i += len) {
        for (int k = 0; k < len / 2; k++) {
          double wr = Math.cos(angle * k), wi = Math.sin(angle * k);
          double xr = re[i + k + len / 2] * wr - im[i + k + len / 2] * wi;
          double xi = re[i + k + len / 2] * wi + im[i + k + len / 2] * wr;
          re[i + k + len / 2] = re[i + k] - xr;
          im[i + k + len / 2] = im[i + k] - xi;
          re[i + k] += xr;
          im[i + k] += xi;
        }
      }
    }
  }

  // ---------------------------------------------------------------- HMM definitions

  /** An emitting state: a mixture of diagonal Gaussians, maybe a macro (~s). */
  static class State {
    String macro;
    float[] weights;
    float[][] means, variances;

    State copy() {
      State s = new State();
      s.weights = weights.clone();
      s.means = new float[means.length][];
      s.variances = new float[means.length][];
      for (int k = 0; k < means.length; k++) {
        s.means[k] = means[k].clone();
        s.variances[k] = variances[k].clone();
      }
      return s;
    }

    double logProbability(float[] x) {
      double best = Double.NEGATIVE_INFINITY, sum = 0;
      double[] scores = new double[weights.length];
      for (int k = 0; k < weights.length; k++) {
        scores[k] = logProbability(k, x);
        best = Math.max(best, scores[k]);
      }
      for (double s : scores) {
        sum += Math.exp(s - best);
      }
      return best + Math.log(sum);
    }

    /** The weighted log likelihood of component k. */
    double logProbability(int k, float[] x) {
      double s = Math.log(weights[k]);
      for (int i = 0; i < x.length; i++) {
        double d = x[i] - means[k][i];
        s -= 0.5 * (Math.log(2 * Math.PI * variances[k][i]) + d * d / variances[k][i]);
      }
      return s;
    }

    /** The component that scores the frame best. */
    int nearest(float[] x) {
      int best = 0;
      for (int k = 1; k < weights.length; k++) {
        best = logProbability(k, x) > logProbability(best, x) ? k : best;
      }
      return best;
    }
  }

  /** A transition matrix, maybe a macro (~t). */
  static class Transitions {
    String macro;
    float[][] a;
  }

  /** A model (~h): its emitting states and its transitions. */
  static class Model {
    String name;
    State[] states;
    Transitions transitions;
  }

  /** An HMM definition file: global options, state and transition macros and models, in order. */
  static class MMF {
    String options = "";
    LinkedHashMap<String, State> stateMacros = new LinkedHashMap<>();
    LinkedHashMap<String, Transitions> transitionMacros = new LinkedHashMap<>();
    LinkedHashMap<String, Model> models = new LinkedHashMap<>();

    private String text;
    private int position;
    private String pushedBack;

    void read(String fileName) throws IOException {
      text = new String(Files.readAllBytes(new File(fileName).toPath()), "ISO-8859-1");
      position = 0;
      String token;
      while ((token = next()) != null) {
        if (token.equals("~o")) {
          StringBuilder s = new StringBuilder();
          while ((token = next()) != null && !token.startsWith("~")) {
            s.append(' ').append(token);
          }
          pushedBack = token;
          options = s.toString().trim();
        } else if (token.equals("~s")) {
          String name = next();
          State state = readState(next());
          state.macro = name;
          stateMacros.put(name, state);
        } else if (token.equals("~t")) {
          String name = next();
          Transitions t = readTransitions(next());
          t.macro = name;
          transitionMacros.put(name, t);
        } else if (token.equals("~h")) {
          Model model = readModel();
          models.put(model.name, model);
        } else {
          // Only ~o, ~s, ~t and ~h macros are understood. Other HTK macro kinds, such as ~v
          // variance macros or ~m mixture macros, raise this error, while HTK reads them.
          throw new IllegalArgumentException("unexpected " + token + " in " + fileName);
        }
      }
    }

    private String next() {
      if (pushedBack != null) {
        String t = pushedBack;
        pushedBack = null;
        return t;
      }
      while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
        position++;
      }
      if (position >= text.length()) {
        return null;
      }
      int start = position;
      char c = text.charAt(position);
      if (c == '<') {
        position = text.indexOf('>', start) + 1;
        return text.substring(start, position).toUpperCase();
      }
      if (c == '"') {
        position = text.indexOf('"', start + 1) + 1;
        return text.substring(start + 1, position - 1);
      }
      if (c == '~') {
        position += 2;
        return text.substring(start, position);
      }
      while (position < text.length() && !Character.isWhitespace(text.charAt(position)) && text.charAt(position) != '<') {
        position++;
      }
      return text.substring(start, position);
    }

    private float[] floats(int n) {
      float[] f = new float[n];
      for (int i = 0; i < n; i++) {
        f[i] = Float.parseFloat(next());
      }
      return f;
    }

    private State readState(String token) {
      if (token.equals("~s")) {
        String name = next();
        State s = stateMacros.get(name);
        if (s == null) {
          throw new IllegalArgumentException("undefined state macro " + name);
        }
        return s;
      }
      int n = 1;
      if (token.equals("<NUMMIXES>")) {
        n = Integer.parseInt(next());
        token = next();
      }
      State s = new State();
      s.weights = new float[n];
      s.means = new float[n][];
      s.variances = new float[n][];
      s.weights[0] = 1;
      for (int m = 0; m < n; m++) {
        int k = 0;
        if (token.equals("<MIXTURE>")) {
          k = Integer.parseInt(next()) - 1;
          s.weights[k] = Float.parseFloat(next());
          token = next();
        }
        if (!token.equals("<MEAN>")) {
          throw new IllegalArgumentException("expected <MEAN>, found " + token);
        }
        s.means[k] = floats(Integer.parseInt(next()));
        if (!next().equals("<VARIANCE>")) {
          throw new IllegalArgumentException("only diagonal covariances are supported");
        }
        s.variances[k] = floats(Integer.parseInt(next()));
        token = next();
        if ("<GCONST>".equals(token)) {
          next();
          token = next();
        }
      }
      pushedBack = token;
      return s;
    }

    private Transitions readTransitions(String token) {
      if (token.equals("~t")) {
        String name = next();
        Transitions t = transitionMacros.get(name);
        if (t == null) {
          throw new IllegalArgumentException("undefined transition macro " + name);
        }
        return t;
      }
      Transitions t = new Transitions();
      int n = Integer.parseInt(next());
      t.a = new float[n][];
      for (int i = 0; i < n; i++) {
        t.a[i] = floats(n);
      }
      return t;
    }

    private Model readModel() {
      Model model = new Model();
      model.name = next();
      next(); // <BEGINHMM>
      String token = next();
      while (!token.equals("<NUMSTATES>")) {
        token = next();
      }
      model.states = new State[Integer.parseInt(next()) - 2];
      while (!(token = next()).equals("<ENDHMM>")) {
        if (token.equals("<STATE>")) {
          int i = Integer.parseInt(next());
          model.states[i - 2] = readState(next());
        } else if (token.equals("<TRANSP>") || token.equals("~t")) {
          model.transitions = readTransitions(token);
        }
      }
      return model;
    }

    /** Writes the options, the macros that the models use and the models. */
    String text(Collection<Model> toWrite) {
      StringBuilder s = new StringBuilder("~o\n" + options + "\n");
      LinkedHashSet<Transitions> usedT = new LinkedHashSet<>();
      LinkedHashSet<State> usedS = new LinkedHashSet<>();
      for (Model m : toWrite) {
        if (m.transitions.macro != null) {
          usedT.add(m.transitions);
        }
        for (State st : m.states) {
          if (st.macro != null) {
            usedS.add(st);
          }
        }
      }
      for (Transitions t : usedT) {
        s.append("~t \"").append(t.macro).append("\"\n");
        appendTransitions(s, t);
      }
      for (State st : usedS) {
        s.append("~s \"").append(st.macro).append("\"\n");
        appendState(s, st);
      }
      for (Model m : toWrite) {
        s.append("~h \"").append(m.name).append("\"\n<BEGINHMM>\n<NUMSTATES> ").append(m.states.length + 2).append('\n');
        for (int i = 0; i < m.states.length; i++) {
          s.append("<STATE> ").append(i + 2).append('\n');
          if (m.states[i].macro != null) {
            s.append("~s \"").append(m.states[i].macro).append("\"\n");
          } else {
            appendState(s, m.states[i]);
          }
        }
        if (m.transitions.macro != null) {
          s.append("~t \"").append(m.transitions.macro).append("\"\n");
        } else {
          appendTransitions(s, m.transitions);
        }
        s.append("<ENDHMM>\n");
      }
      return s.toString();
    }

    static void appendState(StringBuilder s, State st) {
      if (st.weights.length > 1) {
        s.append("<NUMMIXES> ").append(st.weights.length).append('\n');
      }
      for (int k = 0; k < st.weights.length; k++) {
        if (st.weights.length > 1) {
          s.append("<MIXTURE> ").append(k + 1).append(' ').append(format(st.weights[k])).append('\n');
        }
        double gconst = 0;
        for (float v : st.variances[k]) {
          gconst += Math.log(2 * Math.PI * v);
        }
        s.append("<MEAN> ").append(st.means[k].length).append('\n').append(vector(st.means[k]));
        s.append("<VARIANCE> ").append(st.variances[k].length).append('\n').append(vector(st.variances[k]));
        s.append("<GCONST> ").append(format((float) gconst)).append('\n');
      }
    }

    static void appendTransitions(StringBuilder s, Transitions t) {
      s.append("<TRANSP> ").append(t.a.length).append('\n');
      for (float[] row : t.a) {
        s.append(vector(row));
      }
    }
  }

  static String format(float v) {
    return String.format(Locale.US, "%e", v);
  }

  static String vector(float[] v) {
    StringBuilder s = new StringBuilder();
    for (float f : v) {
      s.append(' ').append(format(f));
    }
    return s.append('\n').toString();
  }

  /** Loads the models of -H files, or of the files of -d named by the list. */
  static MMF loadModels(Options options, List<String> names) throws IOException {
    MMF mmf = new MMF();
    for (String fileName : options.all("H")) {
      mmf.read(fileName);
    }
    if (options.has("d")) {
      for (String name : names) {
        if (!mmf.models.containsKey(name)) {
          mmf.read(new File(options.get("d"), name).getPath());
        }
      }
    }
    return mmf;
  }

  /** Checks that each model of an HMM list (the last word of each line, the physical model) is loaded. */
  static void checkModels(MMF mmf, String listFileName) throws IOException {
    for (String line : lines(listFileName)) {
      String[] f = line.split("\\s+");
      if (!mmf.models.containsKey(f[f.length - 1])) {
        throw new IllegalArgumentException("HMM " + f[f.length - 1] + " of list " + listFileName + " is not defined");
      }
    }
  }

  /** The names of an HMM list: the first word of each line. */
  static List<String> listNames(String fileName) throws IOException {
    List<String> names = new ArrayList<>();
    for (String line : lines(fileName)) {
      names.add(line.split("\\s+")[0]);
    }
    return names;
  }

  // ---------------------------------------------------------------- HInit, HRest, HERest

  /** The frames that an alignment gives each state (per component, each frame to its nearest: count, sums,
   * sums of squares) and the transitions it takes, kept by identity so that shared states and transitions pool. */
  static class Statistics {
    IdentityHashMap<State, double[][]> frames = new IdentityHashMap<>();
    IdentityHashMap<Transitions, double[][]> transitions = new IdentityHashMap<>();

    /** Adds the frames from "from" on, aligned to the model's emitting states (0 the first), and their transitions. */
    void add(Model model, float[][] x, int from, int[] states) {
      int n = model.states.length, previous = 0;
      double[][] a = transitions.computeIfAbsent(model.transitions, k -> new double[n + 2][n + 2]);
      for (int t = 0; t < states.length; t++) {
        a[previous][states[t] + 1]++;
        previous = states[t] + 1;
        State st = model.states[states[t]];
        float[] f = x[from + t];
        double[] s = frames.computeIfAbsent(st, k -> new double[st.weights.length][2 * f.length + 1])[st.nearest(f)];
        s[0]++;
        for (int i = 0; i < f.length; i++) {
          s[1 + i] += f[i];
          s[1 + f.length + i] += f[i] * f[i];
        }
      }
      a[previous][n + 1]++;
    }

    double occupation(State st) {
      double o = 0;
      for (double[] s : frames.getOrDefault(st, new double[0][])) {
        o += s[0];
      }
      return o;
    }

    /** Sets each component with frames to their mean and variance (floored), the weights to the components'
     * shares (floored at 1e-5), and each transition row with counts to their shares. */
    void update(double floor) {
      for (Map.Entry<State, double[][]> e : frames.entrySet()) {
        State st = e.getKey();
        double total = occupation(st), sum = 0;
        for (int k = 0; k < st.weights.length; k++) {
          double[] s = e.getValue()[k];
          int d = st.means[k].length;
          for (int i = 0; i < d && s[0] > 0; i++) {
            st.means[k][i] = (float) (s[1 + i] / s[0]);
            st.variances[k][i] = (float) Math.max(s[1 + d + i] / s[0] - st.means[k][i] * (double) st.means[k][i], floor);
          }
          st.weights[k] = (float) Math.max(s[0] / total, 1e-5);
          sum += st.weights[k];
        }
        for (int k = 0; k < st.weights.length; k++) {
          st.weights[k] /= sum;
        }
      }
      for (Map.Entry<Transitions, double[][]> e : transitions.entrySet()) {
        for (int i = 0; i < e.getValue().length; i++) {
          double sum = Arrays.stream(e.getValue()[i]).sum();
          for (int j = 0; j < e.getValue().length && sum > 0; j++) {
            e.getKey().a[i][j] = (float) (e.getValue()[i][j] / sum);
          }
        }
      }
    }
  }

  /** Frames split evenly over n states. */
  static int[] evenly(int n, int nframes) {
    int[] states = new int[nframes];
    for (int t = 0; t < nframes; t++) {
      states[t] = (int) ((long) t * n / nframes);
    }
    return states;
  }

  /** The best (Viterbi) path of frames from..to-1 through the model's emitting states (0 the first), or null if none. */
  static int[] align(Model model, float[][] x, int from, int to) {
    int n = model.states.length, T = to - from;
    float[][] a = model.transitions.a;
    double[][] score = new double[T][n];
    int[][] back = new int[T][n];
    for (int t = 0; t < T; t++) {
      for (int j = 0; j < n; j++) {
        score[t][j] = t == 0 ? Math.log(a[0][j + 1]) : Double.NEGATIVE_INFINITY;
        for (int i = 0; i < n && t > 0; i++) {
          double s = score[t - 1][i] + Math.log(a[i + 1][j + 1]);
          if (s > score[t][j]) {
            score[t][j] = s;
            back[t][j] = i;
          }
        }
        score[t][j] += model.states[j].logProbability(x[from + t]);
      }
    }
    int[] states = new int[T];
    double best = Double.NEGATIVE_INFINITY;
    for (int i = 0; i < n && T > 0; i++) {
      if (score[T - 1][i] + Math.log(a[i + 1][n + 1]) > best) {
        best = score[T - 1][i] + Math.log(a[i + 1][n + 1]);
        states[T - 1] = i;
      }
    }
    for (int t = T - 1; t > 0; t--) {
      states[t - 1] = back[t][states[t]];
    }
    return best > Double.NEGATIVE_INFINITY ? states : null;
  }

  /** The frame period of a parameter file, in 100 ns units. */
  static int period(String fileName) throws IOException {
    try (DataInputStream in = new DataInputStream(new FileInputStream(fileName))) {
      in.readInt();
      return in.readInt();
    }
  }

  /** HInit and HRest: estimate the prototype's model (named by -o, or the prototype's name) from the segments
   * labelled -l in the -I MLF of the -S files. HInit first splits each segment evenly over the emitting states,
   * HRest aligns it to the given model; then both re-estimate and realign by Viterbi until the alignment holds
   * (at most -i passes). With no segment of the label the prototype is kept. Writes to the -M directory. */
  static void hinitOrHrest(Options options, boolean ohinit) throws IOException {
    MMF mmf = new MMF();
    String prototype = options.positional.get(0);
    mmf.read(prototype);
    Model model = mmf.models.values().iterator().next();
    // Without -l the model's own name is used as the label, so segments always come from the -I
    // MLF, whereas HInit without -l takes each whole file as one segment.
    String label = options.has("l") ? options.get("l") : model.name;
    int n = model.states.length;
    LinkedHashMap<String, List<Label>> mlf = readMLF(options.get("I"));
    List<float[][]> segments = new ArrayList<>();
    for (String file : scriptFiles(options, 1)) {
      float[][] x = readParameters(file);
      int period = period(file);
      for (Label l : mlf.getOrDefault(baseName(file), new ArrayList<>())) {
        int from = (int) Math.round((double) l.start / period), to = (int) Math.min(Math.round((double) l.end / period), x.length);
        if (l.name.equals(label) && l.start >= 0 && to - from >= n) {
          segments.add(Arrays.copyOfRange(x, from, to));
        }
      }
    }
    double floor = options.has("v") ? Double.parseDouble(options.get("v")) : 0.01;
    int npasses = 0, nmaximum = options.has("i") ? Integer.parseInt(options.get("i")) : 20;
    List<int[]> previous = null;
    while (!segments.isEmpty() && npasses < nmaximum) {
      List<int[]> alignment = new ArrayList<>();
      for (float[][] segment : segments) {
        // Both tools alternate hard alignment and re-estimation here. HTK's HRest instead
        // re-estimates by Baum-Welch, so only HInit's Viterbi segmentation has a close match in
        // HTK.
        alignment.add(ohinit && npasses == 0 ? evenly(n, segment.length) : align(model, segment, 0, segment.length));
      }
      if (previous != null && Arrays.deepEquals(alignment.toArray(), previous.toArray())) {
        break;
      }
      Statistics statistics = new Statistics();
      for (int s = 0; s < segments.size(); s++) {
        if (alignment.get(s) != null) {
          statistics.add(model, segments.get(s), 0, alignment.get(s));
        }
      }
      statistics.update(floor);
      previous = alignment;
      npasses++;
    }
    if (segments.isEmpty()) {
      System.out.println("WARNING  " + (ohinit ? "HInit" : "HRest") + ": no segment of " + label + " in " + options.get("I") + ", prototype kept");
    }
    if (options.has("o")) {
      model.name = options.get("o");
    }
    String outputName = options.has("o") ? options.get("o") : new File(prototype).getName();
    write(new File(options.has("M") ? options.get("M") : ".", outputName).getPath(), mmf.text(Collections.singletonList(model)));
    System.out.println("model " + model.name + " estimated from " + segments.size() + " segments in " + npasses + " passes, written");
  }

  /** Whether every state of the models has the same one Gaussian, as the prototypes of a flat start. */
  static boolean flat(MMF mmf) {
    State first = null;
    for (Model m : mmf.models.values()) {
      for (State st : m.states) {
        first = first == null ? st : first;
        if (st.weights.length > 1 || !Arrays.equals(st.means[0], first.means[0]) || !Arrays.equals(st.variances[0], first.variances[0])) {
          return false;
        }
      }
    }
    return true;
  }

  /** The chain of a transcription's labels, as a network for forced alignment. */
  static Network chain(List<Label> labels) {
    Network network = new Network();
    int last = network.node("!NULL");
    for (Label label : labels) {
      int n = network.node(label.name);
      network.link(last, n, 0);
      last = n;
    }
    network.link(last, network.node("!NULL"), 0);
    return network;
  }

  /** HERest: aligns each -S file to its transcription in the -I MLF by Viterbi through the models of the list
   * (as HVite -a), or, while the models are a flat start (where every path scores the same), splits it evenly
   * over the states of the transcription; re-estimates each state's components (each frame to its nearest),
   * weights and transitions from the frames they get; writes the models to the -M directory (or over the -H
   * file), and with -s the state occupation statistics: the frames that each model's states got. */
  static void herest(Options options) throws IOException {
    String list = options.positional.get(0);
    Map<String, String> physicalOf = new LinkedHashMap<>();
    for (String line : lines(list)) {
      String[] f = line.split("\\s+");
      physicalOf.put(f[0], f[f.length - 1]);
    }
    List<String> names = listNames(list);
    MMF mmf = loadModels(options, names);
    checkModels(mmf, list);
    LinkedHashMap<String, List<Label>> mlf = readMLF(options.get("I"));
    boolean oflat = flat(mmf);
    Statistics statistics = new Statistics();
    Map<String, Integer> seen = new HashMap<>();
    int nfiles = 0;
    for (String file : scriptFiles(options, 1)) {
      List<Label> transcription = mlf.get(baseName(file));
      float[][] x = readParameters(file);
      int period = period(file);
      Map<String, String[]> pronunciations = new HashMap<>();
      int nstates = 0;
      for (Label label : transcription == null ? new ArrayList<Label>() : transcription) {
        pronunciations.put(label.name, new String[] {label.name});
        Model m = mmf.models.get(physicalName(label.name, physicalOf));
        nstates += m == null ? 0 : m.states.length;
      }
      // HERest has no such flat-start case: it re-estimates by Baum-Welch over all alignments,
      // flat start or not, where this code aligns each file to one path.
      List<Label> aligned = transcription == null || x.length < nstates ? null : oflat ? transcription
          : decode(chain(transcription), x, period, pronunciations, new HashMap<>(), physicalOf, mmf, 1, 0, true, true);
      if (aligned == null) {
        System.out.println("WARNING  HERest: " + file + " cannot be aligned to its transcription, skipped");
        continue;
      }
      nfiles++;
      int offset = 0;
      for (Label label : aligned) {
        Model m = mmf.models.get(physicalName(label.name, physicalOf));
        if (m == null) {
          throw new IllegalArgumentException("no model for " + label.name);
        }
        int from = oflat ? (int) ((long) offset * x.length / nstates) : (int) (label.start / period);
        int to = oflat ? (int) ((long) (offset + m.states.length) * x.length / nstates) : (int) (label.end / period);
        offset += m.states.length;
        statistics.add(m, x, from, oflat ? evenly(m.states.length, to - from) : align(m, x, from, to));
        seen.merge(label.name, 1, Integer::sum);
      }
    }
    if (options.has("s")) {
      StringBuilder s = new StringBuilder();
      int i = 0;
      for (String name : names) {
        Model model = mmf.models.get(physicalOf.get(name));
        s.append(String.format(Locale.US, "%5d \"%s\" %5d", ++i, name, seen.getOrDefault(name, 0)));
        for (State st : model.states) {
          s.append(String.format(Locale.US, " %10.6f", statistics.occupation(st)));
        }
        s.append('\n');
      }
      write(options.get("s"), s.toString());
    }
    // -u and -t are parsed but not used: means, variances, weights and transitions are all updated
    // every time, and nothing is pruned. HERest updates only the parameter kinds that -u names and
    // prunes its forward-backward pass by -t.
    statistics.update(options.has("v") ? Double.parseDouble(options.get("v")) : 0.01);
    String input = options.all("H").get(options.all("H").size() - 1);
    // All models go into one file named after the last -H file, whereas HERest writes each loaded
    // definition file back under its own name.
    String output = options.has("M") ? new File(options.get("M"), new File(input).getName()).getPath() : input;
    write(output, mmf.text(mmf.models.values()));
    System.out.println("HERest: " + mmf.models.size() + " models re-estimated from " + nfiles + " files" + (oflat ? " (flat start: even split)" : "")
        + ", written to " + output);
  }

  // ---------------------------------------------------------------- HHEd

  static boolean glob(String pattern, String name) {
    StringBuilder regex = new StringBuilder();
    for (char c : pattern.toCharArray()) {
      regex.append(c == '*' ? ".*" : c == '?' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
    }
    return name.matches(regex.toString());
  }

  /** An item of an HHEd item list: model name patterns, and "state" with a range or "transP". */
  static class Item {
    List<String> patterns = new ArrayList<>();
    String part = "";
    int first, last;

    boolean matches(String name) {
      for (String p : patterns) {
        if (glob(p, name)) {
          return true;
        }
      }
      return false;
    }
  }

  /** Parses "{a.state[2-4].mix, ("x","y").transP}". */
  static List<Item> items(String list) {
    list = list.trim();
    list = list.substring(list.indexOf('{') + 1, list.lastIndexOf('}'));
    List<String> parts = new ArrayList<>();
    int depth = 0, start = 0;
    for (int i = 0; i < list.length(); i++) {
      char c = list.charAt(i);
      depth += c == '(' ? 1 : c == ')' ? -1 : 0;
      if (c == ',' && depth == 0) {
        parts.add(list.substring(start, i));
        start = i + 1;
      }
    }
    parts.add(list.substring(start));
    List<Item> items = new ArrayList<>();
    for (String part : parts) {
      part = part.trim();
      Item item = new Item();
      String models = part.startsWith("(") ? part.substring(1, part.indexOf(')')) : part.split("\\.")[0];
      String rest = part.substring(part.startsWith("(") ? part.indexOf(')') + 1 : models.length());
      for (String p : models.split(",")) {
        item.patterns.add(p.trim().replace("\"", ""));
      }
      if (rest.startsWith(".state[")) {
        item.part = "state";
        String[] range = rest.substring(7, rest.indexOf(']')).split("-");
        item.first = Integer.parseInt(range[0].trim());
        item.last = Integer.parseInt(range[range.length - 1].trim());
      } else if (rest.startsWith(".transP")) {
        item.part = "transP";
      }
      items.add(item);
    }
    return items;
  }

  /** Mean, variance and occupation of a group of states, pooled as one Gaussian. */
  static double logLikelihood(List<State> states, List<Double> occupations) {
    int d = states.get(0).means[0].length;
    double occ = 0;
    double[] sum = new double[d], sumSquares = new double[d];
    for (int s = 0; s < states.size(); s++) {
      State st = states.get(s);
      double o = occupations.get(s);
      occ += o;
      for (int k = 0; k < st.weights.length; k++) {
        for (int i = 0; i < d; i++) {
          sum[i] += o * st.weights[k] * st.means[k][i];
          sumSquares[i] += o * st.weights[k] * (st.variances[k][i] + st.means[k][i] * st.means[k][i]);
        }
      }
    }
    if (occ <= 0) {
      return 0;
    }
    double l = 0;
    for (int i = 0; i < d; i++) {
      double mean = sum[i] / occ, variance = Math.max(sumSquares[i] / occ - mean * mean, 1e-6);
      l += 1 + Math.log(2 * Math.PI * variance);
    }
    return -0.5 * occ * l;
  }

  /** A leaf of a decision tree: the answers that lead to it and the states of the models there. */
  static class Leaf {
    List<String> questions = new ArrayList<>();
    List<Boolean> answers = new ArrayList<>();
    List<String> names = new ArrayList<>();
    List<State> states = new ArrayList<>();
    List<Double> occupations = new ArrayList<>();
    State tied;

    boolean holdsFor(String name, Map<String, List<String>> questionPatterns) {
      for (int i = 0; i < questions.size(); i++) {
        boolean yes = false;
        for (String p : questionPatterns.get(questions.get(i))) {
          yes |= glob(p, name);
        }
        if (yes != answers.get(i)) {
          return false;
        }
      }
      return true;
    }
  }

  /** A tree of one TB command: its item, its state and its leaves. */
  static class Tree {
    String macroPrefix;
    Item item;
    int state;
    Set<String> centrals = new HashSet<>();
    List<Leaf> leaves = new ArrayList<>();
  }

  static void hhed(Options options) throws IOException {
    List<String> names = listNames(options.positional.get(1));
    MMF mmf = loadModels(options, names);
    List<String> script = lines(options.positional.get(0));
    checkModels(mmf, options.positional.get(1));
    Map<String, double[]> occupations = new HashMap<>();
    double occupationThreshold = 0;
    Map<String, List<String>> questions = new LinkedHashMap<>();
    List<Tree> trees = new ArrayList<>();
    List<String> writeOrder = new ArrayList<>();
    for (String name : names) {
      if (mmf.models.containsKey(name)) {
        writeOrder.add(name);
      }
    }
    for (String name : mmf.models.keySet()) {
      if (!writeOrder.contains(name)) {
        writeOrder.add(name);
      }
    }
    int macroCounter = 0;
    for (String command : script) {
      String[] t = command.trim().split("\\s+", 2);
      String arguments = t.length > 1 ? t[1].trim() : "";
      switch (t[0]) {
        case "MU": {
          int n = Integer.parseInt(arguments.split("\\s+")[0]);
          Set<State> done = Collections.newSetFromMap(new IdentityHashMap<>());
          for (Item item : items(arguments.substring(arguments.indexOf('{')))) {
            for (Model m : mmf.models.values()) {
              for (int j = item.first; item.matches(m.name) && j <= item.last && j - 2 < m.states.length; j++) {
                if (done.add(m.states[j - 2])) {
                  split(m.states[j - 2], n);
                }
              }
            }
          }
          System.out.println("MU: " + done.size() + " states now have " + n + " mixture components");
          break;
        }
        case "TI": {
          String macro = arguments.split("\\s+")[0].replace("\"", "");
          State tied = null;
          for (Item item : items(arguments.substring(arguments.indexOf('{')))) {
            for (Model m : mmf.models.values()) {
              if (item.matches(m.name)) {
                // Only state item.first of each item is tied, so a range such as state[2-4] ties
                // state 2 alone, whereas HHEd ties every item the list names into the one macro.
                tied = tied == null ? m.states[item.first - 2] : tied;
                m.states[item.first - 2] = tied;
              }
            }
          }
          if (tied == null) {
            throw new IllegalArgumentException("TI " + macro + ": no state matches");
          }
          tied.macro = macro;
          break;
        }
        case "MM": {
          String prefix = arguments.split("\\s+")[0].replace("\"", "");
          for (Item item : items(arguments.substring(arguments.indexOf('{')))) {
            for (String name : writeOrder) {
              Model m = mmf.models.get(name);
              if (item.matches(m.name) && item.part.equals("transP") && m.transitions.macro == null) {
                m.transitions.macro = prefix + (++macroCounter);
              }
            }
          }
          break;
        }
        case "CL": {
          LinkedHashMap<String, Model> clones = new LinkedHashMap<>();
          for (String name : listNames(arguments.replace("\"", ""))) {
            Model mono = mmf.models.get(mmf.models.containsKey(name) ? name : central(name));
            if (mono == null) {
              throw new IllegalArgumentException("CL: no model for the central phone of " + name);
            }
            Model clone = new Model();
            clone.name = name;
            clone.transitions = mono.transitions;
            clone.states = new State[mono.states.length];
            for (int j = 0; j < clone.states.length; j++) {
              clone.states[j] = mono.states[j].macro != null ? mono.states[j] : mono.states[j].copy();
            }
            clones.put(name, clone);
          }
          mmf.models = clones;
          writeOrder = new ArrayList<>(clones.keySet());
          System.out.println("CL: " + clones.size() + " models cloned");
          break;
        }
        case "RO": {
          String[] a = arguments.split("\\s+");
          occupationThreshold = Double.parseDouble(a[0]);
          for (String line : lines(a[1].replace("\"", ""))) {
            String[] f = line.split("\\s+");
            double[] o = new double[f.length - 3];
            for (int j = 0; j < o.length; j++) {
              o[j] = Double.parseDouble(f[j + 3]);
            }
            occupations.put(f[1].replace("\"", ""), o);
          }
          break;
        }
        case "QS": {
          String name = arguments.split("\\s+")[0].replace("\"", "");
          String list = arguments.substring(arguments.indexOf('{') + 1, arguments.lastIndexOf('}'));
          List<String> patterns = new ArrayList<>();
          for (String p : list.split(",")) {
            patterns.add(p.trim().replace("\"", ""));
          }
          questions.put(name, patterns);
          break;
        }
        case "TB": {
          String[] a = arguments.split("\\s+", 3);
          Tree tree = new Tree();
          tree.macroPrefix = a[1].replace("\"", "");
          tree.item = items(a[2]).get(0);
          tree.state = tree.item.first;
          Leaf root = new Leaf();
          for (String name : writeOrder) {
            Model m = mmf.models.get(name);
            if (tree.item.matches(name) && tree.state - 2 < m.states.length) {
              double[] o = occupations.get(name);
              root.names.add(name);
              root.states.add(m.states[tree.state - 2]);
              root.occupations.add(o != null && tree.state - 2 < o.length ? o[tree.state - 2] : 1.0);
              tree.centrals.add(central(name));
            }
          }
          if (root.names.isEmpty()) {
            break;
          }
          tree.leaves.add(root);
          growTree(tree, questions, Double.parseDouble(a[0]), occupationThreshold);
          for (Leaf leaf : tree.leaves) {
            int best = 0;
            for (int i = 1; i < leaf.states.size(); i++) {
              best = leaf.occupations.get(i) > leaf.occupations.get(best) ? i : best;
            }
            leaf.tied = leaf.states.get(best).copy();
            leaf.tied.macro = tree.macroPrefix + (tree.leaves.indexOf(leaf) + 1);
            for (String name : leaf.names) {
              mmf.models.get(name).states[tree.state - 2] = leaf.tied;
            }
          }
          trees.add(tree);
          System.out.println("TB " + tree.macroPrefix + ": " + root.names.size() + " states -> " + tree.leaves.size() + " clusters");
          break;
        }
        case "ST": {
          // HHEd's ST writes its trees in a node-numbered form that its LT command loads again.
          // Here each leaf is written as its chain of answers and its macro name, a form no
          // command here reads back.
          StringBuilder s = new StringBuilder();
          for (Map.Entry<String, List<String>> q : questions.entrySet()) {
            s.append("QS \"").append(q.getKey()).append("\" { ").append(String.join(",", q.getValue())).append(" }\n");
          }
          for (Tree tree : trees) {
            s.append(tree.item.patterns).append("[").append(tree.state).append("]\n");
            for (Leaf leaf : tree.leaves) {
              s.append("  ");
              for (int i = 0; i < leaf.questions.size(); i++) {
                s.append(leaf.answers.get(i) ? "" : "!").append(leaf.questions.get(i)).append(' ');
              }
              s.append("-> \"").append(leaf.tied.macro).append("\"\n");
            }
          }
          write(arguments.replace("\"", ""), s.toString());
          break;
        }
        case "AU": {
          int added = 0;
          for (String name : listNames(arguments.replace("\"", ""))) {
            if (mmf.models.containsKey(name)) {
              continue;
            }
            Model model = synthesize(name, mmf, trees, questions);
            if (model == null) {
              System.out.println("AU: no tree for " + name + ", left out");
              continue;
            }
            mmf.models.put(name, model);
            writeOrder.add(name);
            added++;
          }
          System.out.println("AU: " + added + " models synthesized");
          break;
        }
        case "CO": {
          StringBuilder s = new StringBuilder();
          Map<String, String> physical = new LinkedHashMap<>();
          List<String> physicalOrder = new ArrayList<>();
          for (String name : writeOrder) {
            Model m = mmf.models.get(name);
            String key = System.identityHashCode(m.transitions) + "";
            for (State st : m.states) {
              key += "," + System.identityHashCode(st);
            }
            if (physical.containsKey(key)) {
              s.append(name).append(' ').append(physical.get(key)).append('\n');
            } else {
              physical.put(key, name);
              physicalOrder.add(name);
              s.append(name).append('\n');
            }
          }
          write(arguments.replace("\"", ""), s.toString());
          LinkedHashMap<String, Model> kept = new LinkedHashMap<>();
          for (String name : physicalOrder) {
            kept.put(name, mmf.models.get(name));
          }
          mmf.models = kept;
          writeOrder = physicalOrder;
          System.out.println("CO: " + physicalOrder.size() + " physical models");
          break;
        }
        default:
          // HHEd has further commands, such as LT for loading trees, which end in this error here.
          throw new IllegalArgumentException("HHEd command " + t[0] + " is not supported");
      }
    }
    List<Model> toWrite = new ArrayList<>();
    for (String name : writeOrder) {
      toWrite.add(mmf.models.get(name));
    }
    // -M is parsed but the edited models go only to the -w file, while HHEd writes them into the
    // -M directory when one is given.
    write(options.get("w"), mmf.text(toWrite));
    System.out.println("HHEd: " + toWrite.size() + " models written to " + options.get("w"));
  }

  /** Splits the heaviest component until the state has n, moving the two halves 0.2 standard deviations apart. */
  static void split(State st, int n) {
    while (st.weights.length < n) {
      int k = 0, m = st.weights.length;
      for (int i = 1; i < m; i++) {
        k = st.weights[i] > st.weights[k] ? i : k;
      }
      st.weights = Arrays.copyOf(st.weights, m + 1);
      st.means = Arrays.copyOf(st.means, m + 1);
      st.variances = Arrays.copyOf(st.variances, m + 1);
      st.weights[k] /= 2;
      st.weights[m] = st.weights[k];
      st.means[m] = st.means[k].clone();
      st.means[k] = st.means[k].clone();
      st.variances[m] = st.variances[k].clone();
      for (int i = 0; i < st.means[k].length; i++) {
        float offset = (float) (0.2 * Math.sqrt(st.variances[k][i]));
        st.means[k][i] -= offset;
        st.means[m][i] += offset;
      }
    }
  }

  /** Splits leaves while a question gains more log likelihood than the threshold. */
  static void growTree(Tree tree, Map<String, List<String>> questions, double threshold, double minimumOccupation) {
    while (true) {
      double bestGain = threshold;
      Leaf bestLeaf = null;
      String bestQuestion = null;
      for (Leaf leaf : tree.leaves) {
        double l = logLikelihood(leaf.states, leaf.occupations);
        for (Map.Entry<String, List<String>> q : questions.entrySet()) {
          Leaf[] parts = answer(leaf, q.getKey(), questions);
          if (parts == null || occupation(parts[0]) < minimumOccupation || occupation(parts[1]) < minimumOccupation) {
            continue;
          }
          double gain = logLikelihood(parts[0].states, parts[0].occupations) + logLikelihood(parts[1].states, parts[1].occupations) - l;
          if (gain > bestGain) {
            bestGain = gain;
            bestLeaf = leaf;
            bestQuestion = q.getKey();
          }
        }
      }
      if (bestLeaf == null) {
        return;
      }
      Leaf[] parts = answer(bestLeaf, bestQuestion, questions);
      int index = tree.leaves.indexOf(bestLeaf);
      tree.leaves.set(index, parts[0]);
      tree.leaves.add(index + 1, parts[1]);
    }
  }

  static double occupation(Leaf leaf) {
    double o = 0;
    for (double d : leaf.occupations) {
      o += d;
    }
    return o;
  }

  /** The yes and no parts of a leaf for a question, or null if either is empty. */
  static Leaf[] answer(Leaf leaf, String question, Map<String, List<String>> questions) {
    Leaf[] parts = {new Leaf(), new Leaf()};
    for (int p = 0; p < 2; p++) {
      parts[p].questions.addAll(leaf.questions);
      parts[p].questions.add(question);
      parts[p].answers.addAll(leaf.answers);
      parts[p].answers.add(p == 0);
    }
    for (int i = 0; i < leaf.names.size(); i++) {
      boolean yes = false;
      for (String pattern : questions.get(question)) {
        yes |= glob(pattern, leaf.names.get(i));
      }
      Leaf part = parts[yes ? 0 : 1];
      part.names.add(leaf.names.get(i));
      part.states.add(leaf.states.get(i));
      part.occupations.add(leaf.occupations.get(i));
    }
    return parts[0].names.isEmpty() || parts[1].names.isEmpty() ? null : parts;
  }

  /** A model for an unseen name: each state from the leaf of its tree that the name's answers reach. */
  static Model synthesize(String name, MMF mmf, List<Tree> trees, Map<String, List<String>> questions) {
    String c = central(name);
    Model example = null;
    for (Model m : mmf.models.values()) {
      if (central(m.name).equals(c)) {
        example = m;
        break;
      }
    }
    if (example == null) {
      return null;
    }
    Model model = new Model();
    model.name = name;
    model.transitions = example.transitions;
    model.states = example.states.clone();
    for (Tree tree : trees) {
      if (!(tree.item.matches(name) || tree.centrals.contains(c)) || tree.state - 2 >= model.states.length) {
        continue;
      }
      for (Leaf leaf : tree.leaves) {
        if (leaf.holdsFor(name, questions)) {
          model.states[tree.state - 2] = leaf.tied;
          break;
        }
      }
    }
    return model;
  }

  // ---------------------------------------------------------------- networks: HLStats, HBuild, HParse

  /** A word network (HTK's SLF): nodes with words (!NULL for none) and weighted links. */
  static class Network {
    List<String> words = new ArrayList<>();
    List<int[]> links = new ArrayList<>();
    List<Double> weights = new ArrayList<>();

    int node(String word) {
      words.add(word);
      return words.size() - 1;
    }

    void link(int from, int to, double weight) {
      links.add(new int[] {from, to});
      weights.add(weight);
    }

    String text() {
      StringBuilder s = new StringBuilder("VERSION=1.0\nN=" + words.size() + " L=" + links.size() + "\n");
      for (int i = 0; i < words.size(); i++) {
        s.append("I=").append(i).append(" W=").append(words.get(i)).append('\n');
      }
      for (int i = 0; i < links.size(); i++) {
        s.append("J=").append(i).append(" S=").append(links.get(i)[0]).append(" E=").append(links.get(i)[1]);
        s.append(String.format(Locale.US, " l=%.4f", weights.get(i))).append('\n');
      }
      return s.toString();
    }

    static Network read(String fileName) throws IOException {
      Network network = new Network();
      for (String line : lines(fileName)) {
        Map<String, String> f = new HashMap<>();
        for (String field : line.split("\\s+")) {
          if (field.indexOf('=') > 0) {
            f.put(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
          }
        }
        if (f.containsKey("I")) {
          int i = Integer.parseInt(f.get("I"));
          while (network.words.size() <= i) {
            network.words.add("!NULL");
          }
          network.words.set(i, f.getOrDefault("W", "!NULL"));
        } else if (f.containsKey("J")) {
          network.link(Integer.parseInt(f.get("S")), Integer.parseInt(f.get("E")), Double.parseDouble(f.getOrDefault("l", "0")));
        }
      }
      return network;
    }
  }

  static void hlstats(Options options) throws IOException {
    String start = options.has("s") ? options.all("s").get(0) : "!ENTER", end = options.has("s") ? options.all("s").get(1) : "!EXIT";
    // the words are the labels seen, as the list names them
    LinkedHashSet<String> vocabulary = new LinkedHashSet<>();
    Map<String, Integer> unigrams = new HashMap<>();
    Map<String, Map<String, Integer>> bigrams = new HashMap<>();
    int total = 0;
    for (List<Label> labels : readLabelFiles(options.positional.subList(1, options.positional.size()), null).values()) {
      String previous = start;
      List<String> names = new ArrayList<>();
      for (Label label : labels) {
        names.add(label.name);
      }
      names.add(end);
      for (String name : names) {
        vocabulary.add(name);
        unigrams.merge(name, 1, Integer::sum);
        bigrams.computeIfAbsent(previous, k -> new HashMap<>()).merge(name, 1, Integer::sum);
        previous = name;
        total++;
      }
    }
    Map<String, Double> p1 = new HashMap<>();
    for (String w : vocabulary) {
      p1.put(w, (unigrams.getOrDefault(w, 0) + 1.0) / (total + vocabulary.size()));
    }
    StringBuilder grams1 = new StringBuilder(), grams2 = new StringBuilder();
    int n2 = 0;
    double discount = 0.5;
    List<String> histories = new ArrayList<>(vocabulary);
    histories.add(0, start);
    for (String a : histories) {
      Map<String, Integer> following = bigrams.getOrDefault(a, new HashMap<>());
      double count = 0, seen = 0, seenUnigrams = 0;
      for (int c : following.values()) {
        count += c;
      }
      for (Map.Entry<String, Integer> e : following.entrySet()) {
        double p = (e.getValue() - discount) / count;
        seen += p;
        seenUnigrams += p1.get(e.getKey());
        grams2.append(String.format(Locale.US, "%.6f %s %s\n", Math.log10(p), a, e.getKey()));
        n2++;
      }
      double backoff = following.isEmpty() ? 1 : (1 - seen) / Math.max(1 - seenUnigrams, 1e-10);
      double p = a.equals(start) ? 1e-99 : p1.get(a);
      grams1.append(String.format(Locale.US, "%.6f %s %.6f\n", Math.log10(p), a, Math.log10(Math.max(backoff, 1e-10))));
    }
    write(options.get("b"), "\\data\\\nngram 1=" + histories.size() + "\nngram 2=" + n2 + "\n\n\\1-grams:\n" + grams1
        + "\n\\2-grams:\n" + grams2 + "\n\\end\\\n");
    System.out.println("HLStats: " + total + " labels, " + n2 + " bigrams written to " + options.get("b"));
  }

  static void hbuild(Options options) throws IOException {
    String start = options.has("s") ? options.all("s").get(0) : "!ENTER", end = options.has("s") ? options.all("s").get(1) : "!EXIT";
    Map<String, double[]> unigrams = new LinkedHashMap<>();
    Map<String, Double> bigrams = new HashMap<>();
    int section = 0;
    for (String line : lines(options.get("n"))) {
      if (line.startsWith("\\")) {
        section = line.startsWith("\\1") ? 1 : line.startsWith("\\2") ? 2 : 0;
        continue;
      }
      String[] f = line.split("\\s+");
      if (section == 1) {
        unigrams.put(f[1], new double[] {Double.parseDouble(f[0]), f.length > 2 ? Double.parseDouble(f[2]) : 0});
      } else if (section == 2) {
        bigrams.put(f[1] + " " + f[2], Double.parseDouble(f[0]));
      }
    }
    List<String> wordList = listNames(options.positional.get(0));
    Network network = new Network();
    int startNode = network.node(wordList.contains(start) ? start : "!NULL");
    int endNode = network.node(wordList.contains(end) ? end : "!NULL");
    Map<String, Integer> nodes = new LinkedHashMap<>();
    for (String w : wordList) {
      if (!w.equals(start) && !w.equals(end) && unigrams.containsKey(w) && !nodes.containsKey(w)) {
        nodes.put(w, network.node(w));
      }
    }
    double ln10 = Math.log(10);
    for (String a : nodes.keySet()) {
      network.link(startNode, nodes.get(a), ln10 * bigram(start, a, unigrams, bigrams));
      for (String b : nodes.keySet()) {
        network.link(nodes.get(a), nodes.get(b), ln10 * bigram(a, b, unigrams, bigrams));
      }
      network.link(nodes.get(a), endNode, ln10 * bigram(a, end, unigrams, bigrams));
    }
    write(options.positional.get(1), network.text());
    System.out.println("HBuild: network of " + nodes.size() + " words written to " + options.positional.get(1));
  }

  static double bigram(String a, String b, Map<String, double[]> unigrams, Map<String, Double> bigrams) {
    Double p = bigrams.get(a + " " + b);
    if (p != null) {
      return p;
    }
    double[] u = unigrams.get(b);
    return (unigrams.containsKey(a) ? unigrams.get(a)[1] : 0) + (u == null ? -99 : u[0]);
  }

  /** HParse: "$name = expression;" definitions, then the main expression, with | [ ] { } < > ( ). */
  static void hparse(Options options) throws IOException {
    String text = new String(Files.readAllBytes(new File(options.positional.get(0)).toPath()), "ISO-8859-1");
    text = text.replaceAll("(?s)/\\*.*?\\*/", "");
    List<String> tokens = new ArrayList<>();
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("[|\\[\\](){}<>;=]|[^\\s|\\[\\](){}<>;=]+").matcher(text);
    while (m.find()) {
      tokens.add(m.group());
    }
    Grammar grammar = new Grammar(tokens);
    int start = grammar.network.node("!NULL"), end = grammar.network.node("!NULL");
    while (grammar.position < tokens.size()) {
      if (tokens.get(grammar.position).startsWith("$") && grammar.position + 1 < tokens.size() && tokens.get(grammar.position + 1).equals("=")) {
        String name = tokens.get(grammar.position);
        grammar.position += 2;
        int from = grammar.position;
        grammar.skipExpression();
        grammar.variables.put(name, from);
        grammar.position++; // ;
      } else {
        int[] main = grammar.expression();
        grammar.network.link(start, main[0], 0);
        grammar.network.link(main[1], end, 0);
      }
    }
    write(options.positional.get(1), grammar.network.text());
    System.out.println("HParse: network of " + grammar.network.words.size() + " nodes written to " + options.positional.get(1));
  }

  static class Grammar {
    List<String> tokens;
    int position;
    Map<String, Integer> variables = new HashMap<>();
    Network network = new Network();

    Grammar(List<String> tokens) {
      this.tokens = tokens;
    }

    String peek() {
      return position < tokens.size() ? tokens.get(position) : ";";
    }

    void skipExpression() {
      int depth = 0;
      while (depth > 0 || !peek().equals(";")) {
        depth += "([{<".contains(peek()) ? 1 : ")]}>".contains(peek()) ? -1 : 0;
        position++;
      }
    }

    /** An expression as {entry node, exit node}, both !NULL. */
    int[] expression() {
      int in = network.node("!NULL"), out = network.node("!NULL");
      do {
        if (peek().equals("|")) {
          position++;
        }
        int[] s = sequence();
        network.link(in, s[0], 0);
        network.link(s[1], out, 0);
      } while (peek().equals("|"));
      return new int[] {in, out};
    }

    int[] sequence() {
      int in = network.node("!NULL"), last = in;
      while (!"|)]}>;".contains(peek())) {
        int[] f = factor();
        network.link(last, f[0], 0);
        last = f[1];
      }
      return new int[] {in, last};
    }

    int[] factor() {
      String t = tokens.get(position++);
      if ("([{<".contains(t)) {
        int[] e = expression();
        position++; // closing bracket
        if (t.equals("[") || t.equals("{")) {
          network.link(e[0], e[1], 0);
        }
        if (t.equals("{") || t.equals("<")) {
          network.link(e[1], e[0], 0);
        }
        return e;
      }
      if (t.startsWith("$")) {
        Integer at = variables.get(t);
        if (at == null) {
          throw new IllegalArgumentException("undefined variable " + t);
        }
        int saved = position;
        position = at;
        int[] e = expression();
        position = saved;
        return e;
      }
      int n = network.node(t);
      return new int[] {n, n};
    }
  }

  // ---------------------------------------------------------------- HVite

  /** A model instance in the decoding graph: a phone of a word node. */
  static class Unit {
    int node, position, offset;
    String phone;
    Model model;
    double[][] logA;
    List<int[]> predecessors = new ArrayList<>();
    List<Double> predecessorWeights = new ArrayList<>();
    double startWeight = Double.NEGATIVE_INFINITY, finalWeight = Double.NEGATIVE_INFINITY;
  }

  static void hvite(Options options) throws IOException {
    Map<String, String> physicalOf = new LinkedHashMap<>();
    for (String line : lines(options.positional.get(1))) {
      String[] f = line.split("\\s+");
      physicalOf.put(f[0], f.length > 1 ? f[1] : f[0]);
    }
    MMF mmf = loadModels(options, new ArrayList<>(new LinkedHashSet<>(physicalOf.values())));
    Map<String, String[]> pronunciations = new HashMap<>();
    Map<String, String> outputSymbols = new HashMap<>();
    for (String line : lines(options.positional.get(0))) {
      String[] f = line.split("\\s+");
      int first = 1;
      if (f.length > 1 && f[1].startsWith("[")) {
        outputSymbols.put(f[0], f[1].substring(1, f[1].length() - 1));
        first = 2;
      }
      // putIfAbsent keeps only the first pronunciation of a word, while HVite takes further lines
      // for the same word as alternative pronunciations.
      pronunciations.putIfAbsent(f[0], Arrays.copyOfRange(f, first, f.length));
    }
    double scale = options.has("s") ? Double.parseDouble(options.get("s")) : 1, penalty = options.has("p") ? Double.parseDouble(options.get("p")) : 0;
    // Only the letters W and S of -o have an effect; others, such as T, which makes HVite leave
    // times out of its labels, change nothing here.
    boolean phoneLevel = options.has("o") && options.get("o").contains("W"), noScores = options.has("o") && options.get("o").contains("S");
    LinkedHashMap<String, List<Label>> references = options.has("a") ? readMLF(options.get("I")) : null;
    Network loop = options.has("a") ? null : Network.read(options.get("w"));
    LinkedHashMap<String, List<Label>> output = new LinkedHashMap<>();
    int nfiles = 0;
    for (String file : scriptFiles(options, 2)) {
      nfiles++;
      Network network = references != null ? chain(references.getOrDefault(baseName(file), new ArrayList<>())) : loop;
      List<Label> labels = decode(network, readParameters(file), period(file), pronunciations, outputSymbols, physicalOf, mmf, scale, penalty, phoneLevel, noScores);
      if (labels == null) {
        System.out.println("WARNING [-8232]  HVite: no tokens survived to the end of " + file);
      } else {
        output.put(baseName(file), labels);
      }
    }
    // Output goes only to the -i MLF; -l, which HVite uses as the directory for separate label
    // files, is parsed but not used.
    write(options.get("i"), mlfText(output, options.has("y") ? options.get("y") : "rec", !noScores));
    System.out.println("HVite: " + output.size() + " of " + nfiles + " files recognized, written to " + options.get("i"));
  }

  /** Reaches the word nodes (and the end) from a node through !NULL nodes: node to best summed weight. */
  static void closure(Network network, int from, double weight, Map<Integer, Double> reached, Set<Integer> visiting, List<List<Integer>> outgoing) {
    for (int l : outgoing.get(from)) {
      int to = network.links.get(l)[1];
      double w = weight + network.weights.get(l);
      if (network.words.get(to).equals("!NULL") && !outgoing.get(to).isEmpty()) {
        if (visiting.add(to)) {
          closure(network, to, w, reached, visiting, outgoing);
          visiting.remove(to);
        }
      } else if (w > reached.getOrDefault(to, Double.NEGATIVE_INFINITY)) {
        reached.put(to, w);
      }
    }
  }

  /**
   * Every state of every unit is scored at each frame with no beam; HVite's -t pruning threshold
   * is parsed but not used here.
   */
  static List<Label> decode(Network network, float[][] frames, int period, Map<String, String[]> pronunciations, Map<String, String> outputSymbols,
                            Map<String, String> physicalOf, MMF mmf, double scale, double penalty, boolean phoneLevel, boolean noScores) {
    int nnodes = network.words.size();
    List<List<Integer>> outgoing = new ArrayList<>();
    boolean[] hasIncoming = new boolean[nnodes];
    for (int i = 0; i < nnodes; i++) {
      outgoing.add(new ArrayList<>());
    }
    for (int l = 0; l < network.links.size(); l++) {
      outgoing.get(network.links.get(l)[0]).add(l);
      hasIncoming[network.links.get(l)[1]] = true;
    }
    // units of each word node
    List<Unit> units = new ArrayList<>();
    Map<Integer, List<Unit>> unitsOfNode = new HashMap<>();
    int nstates = 0;
    for (int n = 0; n < nnodes; n++) {
      String word = network.words.get(n);
      if (word.equals("!NULL")) {
        continue;
      }
      String[] phones = pronunciations.get(word);
      if (phones == null) {
        throw new IllegalArgumentException("word " + word + " is not in the dictionary");
      }
      List<Unit> list = new ArrayList<>();
      for (int k = 0; k < phones.length; k++) {
        Unit u = new Unit();
        u.node = n;
        u.position = k;
        u.phone = phones[k];
        u.model = mmf.models.get(physicalName(phones[k], physicalOf));
        if (u.model == null) {
          throw new IllegalArgumentException("no model for " + phones[k]);
        }
        float[][] a = u.model.transitions.a;
        u.logA = new double[a.length][a.length];
        for (int i = 0; i < a.length; i++) {
          for (int j = 0; j < a.length; j++) {
            u.logA[i][j] = a[i][j] > 0 ? Math.log(a[i][j]) : Double.NEGATIVE_INFINITY;
          }
        }
        u.offset = nstates;
        nstates += u.model.states.length;
        if (k > 0) {
          u.predecessors.add(new int[] {units.size() - 1});
          u.predecessorWeights.add(0.0);
        }
        units.add(u);
        list.add(u);
      }
      unitsOfNode.put(n, list);
    }
    for (int n = 0; n < nnodes; n++) {
      List<Unit> own = unitsOfNode.get(n);
      Map<Integer, Double> reached = new HashMap<>();
      closure(network, n, 0, reached, new HashSet<>(), outgoing);
      if (!hasIncoming[n] && own != null) {
        own.get(0).startWeight = penalty;
      }
      if (own != null && outgoing.get(n).isEmpty()) {
        own.get(own.size() - 1).finalWeight = 0;
      }
      for (Map.Entry<Integer, Double> e : reached.entrySet()) {
        List<Unit> targets = unitsOfNode.get(e.getKey());
        double w = scale * e.getValue();
        if (!hasIncoming[n] && own == null && targets != null) {
          targets.get(0).startWeight = Math.max(targets.get(0).startWeight, w + penalty);
        } else if (own != null && targets != null) {
          targets.get(0).predecessors.add(new int[] {units.indexOf(own.get(own.size() - 1))});
          targets.get(0).predecessorWeights.add(w + penalty);
        } else if (own != null && outgoing.get(e.getKey()).isEmpty()) {
          Unit last = own.get(own.size() - 1);
          last.finalWeight = Math.max(last.finalWeight, w);
        }
      }
    }
    int T = frames.length;
    if (T == 0 || nstates == 0) {
      return null;
    }
    double[] score = new double[nstates], next = new double[nstates];
    int[][] back = new int[T][nstates];
    float[][] pathScores = new float[T][nstates];
    Arrays.fill(score, Double.NEGATIVE_INFINITY);
    double[] exitScore = new double[units.size()];
    int[] exitState = new int[units.size()];
    for (int t = 0; t < T; t++) {
      IdentityHashMap<State, Double> emission = new IdentityHashMap<>();
      for (int v = 0; v < units.size() && t > 0; v++) {
        Unit u = units.get(v);
        int n = u.model.states.length;
        exitScore[v] = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < n; i++) {
          double s = score[u.offset + i] + u.logA[i + 1][n + 1];
          if (s > exitScore[v]) {
            exitScore[v] = s;
            exitState[v] = u.offset + i;
          }
        }
      }
      Arrays.fill(next, Double.NEGATIVE_INFINITY);
      for (Unit u : units) {
        int n = u.model.states.length;
        double entry = t == 0 ? u.startWeight : Double.NEGATIVE_INFINITY;
        int entryFrom = -1;
        for (int p = 0; p < u.predecessors.size() && t > 0; p++) {
          int v = u.predecessors.get(p)[0];
          double s = exitScore[v] + u.predecessorWeights.get(p);
          if (s > entry) {
            entry = s;
            entryFrom = exitState[v];
          }
        }
        for (int j = 0; j < n; j++) {
          double best = entry + u.logA[0][j + 1];
          int from = entryFrom * 2 + 1;
          for (int i = 0; i < n && t > 0; i++) {
            double s = score[u.offset + i] + u.logA[i + 1][j + 1];
            if (s > best) {
              best = s;
              from = (u.offset + i) * 2;
            }
          }
          if (best == Double.NEGATIVE_INFINITY) {
            continue;
          }
          State st = u.model.states[j];
          Double b = emission.get(st);
          if (b == null) {
            b = st.logProbability(frames[t]);
            emission.put(st, b);
          }
          next[u.offset + j] = best + b;
          pathScores[t][u.offset + j] = (float) (best + b);
          back[t][u.offset + j] = from;
        }
      }
      double[] swap = score;
      score = next;
      next = swap;
    }
    double best = Double.NEGATIVE_INFINITY;
    int bestState = -1;
    for (Unit u : units) {
      int n = u.model.states.length;
      for (int i = 0; i < n && u.finalWeight > Double.NEGATIVE_INFINITY; i++) {
        double s = score[u.offset + i] + u.logA[i + 1][n + 1] + u.finalWeight;
        if (s > best) {
          best = s;
          bestState = u.offset + i;
        }
      }
    }
    if (bestState < 0) {
      return null;
    }
    // back trace: the frame at which each unit instance starts
    int[] stateAt = new int[T];
    boolean[] startsUnit = new boolean[T];
    int s = bestState;
    for (int t = T - 1; t >= 0; t--) {
      stateAt[t] = s;
      int b = back[t][s];
      startsUnit[t] = t == 0 || (b & 1) == 1;
      s = b >> 1;
    }
    List<Label> labels = new ArrayList<>();
    Unit[] unitOfState = new Unit[nstates];
    for (Unit u : units) {
      for (int j = 0; j < u.model.states.length; j++) {
        unitOfState[u.offset + j] = u;
      }
    }
    for (int t = 0; t < T; t++) {
      Unit u = unitOfState[stateAt[t]];
      if (startsUnit[t] && (phoneLevel || u.position == 0)) {
        String word = network.words.get(u.node);
        String name = phoneLevel ? u.phone : outputSymbols.getOrDefault(word, word);
        labels.add(new Label((long) t * period, (long) (t + 1) * period, name));
        labels.get(labels.size() - 1).score = pathScores[t][stateAt[t]] - (t == 0 ? 0 : pathScores[t - 1][stateAt[t - 1]]);
      } else if (!labels.isEmpty()) {
        labels.get(labels.size() - 1).end = (long) (t + 1) * period;
        labels.get(labels.size() - 1).score += pathScores[t][stateAt[t]] - pathScores[t - 1][stateAt[t - 1]];
      }
    }
    labels.removeIf(label -> label.name.isEmpty());
    return labels;
  }

  static String physicalName(String phone, Map<String, String> physicalOf) {
    if (physicalOf.containsKey(phone)) {
      return physicalOf.get(phone);
    }
    for (Map.Entry<String, String> e : physicalOf.entrySet()) {
      if (central(e.getKey()).equals(phone)) {
        return e.getValue();
      }
    }
    return phone;
  }

  // ---------------------------------------------------------------- HResults

  static void hresults(Options options) throws IOException {
    Map<String, String> equivalent = new HashMap<>();
    List<String> e = options.all("e");
    for (int i = 0; i + 1 < e.size(); i += 2) {
      equivalent.put(e.get(i + 1), e.get(i));
    }
    LinkedHashMap<String, List<Label>> references = readMLF(options.get("I"));
    List<String> recFiles = options.positional.subList(1, options.positional.size());
    LinkedHashMap<String, List<Label>> recognized = readLabelFiles(recFiles, null);
    int sentences = 0, correctSentences = 0, hits = 0, deletions = 0, substitutions = 0, insertions = 0, n = 0;
    TreeMap<String, TreeMap<String, Integer>> confusion = new TreeMap<>();
    for (Map.Entry<String, List<Label>> entry : recognized.entrySet()) {
      List<Label> reference = references.get(entry.getKey());
      if (reference == null) {
        System.err.println("WARNING [-3331]  HResults: no reference for " + entry.getKey());
        continue;
      }
      String[] ref = names(reference, equivalent), rec = names(entry.getValue(), equivalent);
      int[][] cost = new int[ref.length + 1][rec.length + 1];
      for (int i = 0; i <= ref.length; i++) {
        for (int j = 0; j <= rec.length; j++) {
          if (i == 0 || j == 0) {
            cost[i][j] = 7 * (i + j);
          } else {
            cost[i][j] = Math.min(cost[i - 1][j - 1] + (ref[i - 1].equals(rec[j - 1]) ? 0 : 10), Math.min(cost[i - 1][j], cost[i][j - 1]) + 7);
          }
        }
      }
      int errors = 0;
      for (int i = ref.length, j = rec.length; i > 0 || j > 0; ) {
        if (i > 0 && j > 0 && cost[i][j] == cost[i - 1][j - 1] + (ref[i - 1].equals(rec[j - 1]) ? 0 : 10)) {
          confusion.computeIfAbsent(ref[i - 1], k -> new TreeMap<>()).merge(rec[j - 1], 1, Integer::sum);
          if (ref[i - 1].equals(rec[j - 1])) {
            hits++;
          } else {
            substitutions++;
            errors++;
          }
          i--;
          j--;
        } else if (i > 0 && cost[i][j] == cost[i - 1][j] + 7) {
          confusion.computeIfAbsent(ref[i - 1], k -> new TreeMap<>()).merge("Del", 1, Integer::sum);
          deletions++;
          errors++;
          i--;
        } else {
          confusion.computeIfAbsent("Ins", k -> new TreeMap<>()).merge(rec[j - 1], 1, Integer::sum);
          insertions++;
          errors++;
          j--;
        }
      }
      n += ref.length;
      sentences++;
      correctSentences += errors == 0 ? 1 : 0;
    }
    StringBuilder s = new StringBuilder();
    s.append("====================== HTK Results Analysis =======================\n");
    s.append("  Date: ").append(new Date()).append('\n');
    s.append("  Ref : ").append(options.get("I")).append('\n');
    s.append("  Rec : ").append(String.join(" ", recFiles)).append('\n');
    s.append("------------------------ Overall Results --------------------------\n");
    s.append(String.format(Locale.US, "SENT: %%Correct=%.2f [H=%d, S=%d, N=%d]\n", percent(correctSentences, sentences), correctSentences,
        sentences - correctSentences, sentences));
    s.append(String.format(Locale.US, "WORD: %%Corr=%.2f, Acc=%.2f [H=%d, D=%d, S=%d, I=%d, N=%d]\n", percent(hits, n),
        percent(hits - insertions, n), hits, deletions, substitutions, insertions, n));
    // Apart from the -p matrix, only the overall lines are printed; -f, which makes HResults also
    // report each file's results, is parsed but not used.
    if (options.has("p")) {
      s.append("------------------------ Confusion Matrix -------------------------\n");
      TreeSet<String> columns = new TreeSet<>();
      for (Map<String, Integer> row : confusion.values()) {
        columns.addAll(row.keySet());
      }
      columns.remove("Del");
      s.append("      ");
      for (String c : columns) {
        s.append(String.format(" %5s", c.length() > 5 ? c.substring(0, 5) : c));
      }
      s.append("   Del\n");
      for (Map.Entry<String, TreeMap<String, Integer>> row : confusion.entrySet()) {
        s.append(String.format("%-6s", row.getKey().length() > 6 ? row.getKey().substring(0, 6) : row.getKey()));
        for (String c : columns) {
          s.append(String.format(" %5d", row.getValue().getOrDefault(c, 0)));
        }
        s.append(String.format(" %5d\n", row.getValue().getOrDefault("Del", 0)));
      }
    }
    s.append("===================================================================\n");
    System.out.print(s);
  }

  static double percent(int a, int b) {
    return b == 0 ? 0 : 100.0 * a / b;
  }

  static String[] names(List<Label> labels, Map<String, String> equivalent) {
    List<String> names = new ArrayList<>();
    for (Label label : labels) {
      String name = equivalent.getOrDefault(label.name, label.name);
      if (!name.equals("???")) {
        names.add(name);
      }
    }
    return names.toArray(new String[0]);
  }
}
