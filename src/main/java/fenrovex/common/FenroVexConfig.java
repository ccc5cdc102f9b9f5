/*
 * Parses the options every tool shares, plus the tool's own options and config-file sections, into
 * fields that callers read through getters. readConfiguration drives the whole sequence. It
 * registers the common options and lets the subclass register its own, then parses and handles
 * help and verbosity. Next it fills toolConfig from the config file and calls
 * readToolConfiguration, so the subclass can combine file and command-line values. Last it demands
 * -i and -o. Each failure prints usage to stderr and ends the JVM through System.exit, so no error
 * is returned to a caller. Section matching and the help text both use toolName, so a subclass has
 * to set it before readConfiguration runs.
 */
package fenrovex.common;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * This class FenroVexConfig reads the options all tools share (input and output file, config
 * file, verbosity, help) and the config file sections named after the tool. Each tool extends
 * it with its own options.
 */
public abstract class FenroVexConfig {

  /** One "key = value" line of the config file, both trimmed. */
  public static class ConfigData {
    /**
     * Both fields hold trimmed text. "create_gradients = Gauge a " gives the key
     * "create_gradients" and the value "Gauge a".
     */
    public String key;
    public String value;

    public ConfigData(String key, String value) {
      this.key = key.trim();
      this.value = value.trim();
    }
  }

  /**
   * These strings are regular expressions that CmdlineHandler matches against a whole argument, so
   * "-h|--help" accepts either spelling. The same strings are the keys later passed to isSet and
   * getValues.
   */
  private String optInFile = "-i";
  private String optOutFile = "-o";
  private String optConfigFile = "-c";
  private String optVerbosity = "-v";
  private String optHelp = "-h|--help";
  private String[] cmdline;
  private String inFilename;
  private String outFilename;
  private int verbosity = 0;
  protected String toolName;
  protected CmdlineHandler cmdlineHandler = new CmdlineHandler();
  /**
   * readConfigFile adds one list per section header equal to toolName, in file order. A file with
   * two [ProcessToGradient] headers therefore yields two lists here.
   */
  protected LinkedList toolConfig = new LinkedList(); /* one ArrayList of ConfigData per section */

  public FenroVexConfig(String[] cmdline) {
    this.cmdline = cmdline;
  }

  protected void readConfiguration() {
    cmdlineHandler.register(optInFile, true);
    cmdlineHandler.register(optOutFile, true);
    cmdlineHandler.register(optConfigFile, true);
    cmdlineHandler.register(optVerbosity, true);
    cmdlineHandler.register(optHelp, false);
    // Tool options must be registered before parse. Parse rejects any argument that matches no
    // registered pattern, and it takes the first matching pattern in registration order.
    registerToolOptions();
    if (!cmdlineHandler.parse(cmdline))
      exitWithHelp(-1);
    // Help is looked at only after a successful parse, so "-h -x" still stops on the unknown "-x"
    // with status -1.
    if (cmdlineHandler.isSet(optHelp))
      exitWithHelp(0);
    if (cmdlineHandler.isSet(optVerbosity)) {
      try {
        // Only the first -v value counts, so "-v 2 -v 3" gives 2. Because -v always consumes the
        // next argument, "-v -1" is accepted and gives -1.
        verbosity = Integer.parseInt((String) cmdlineHandler.getValues(optVerbosity).get(0));
      } catch (NumberFormatException e) {
        System.err.println("ERROR: Illegal value to verbosity option (-v).");
        exitWithHelp(-1);
      }
    }
    // The config file is read before readToolConfiguration, so the subclass sees toolConfig
    // already filled. Only the first -c value is used.
    if (cmdlineHandler.isSet(optConfigFile))
      readConfigFile((String) cmdlineHandler.getValues(optConfigFile).get(0));
    readToolConfiguration();
    // This check comes last, so -h works without -i and -o, and option or config errors are
    // reported before this one.
    if (!cmdlineHandler.isSet(optInFile) || !cmdlineHandler.isSet(optOutFile)) {
      System.err.println("ERROR: You have to specify an input file (-i) and an output file (-o).");
      exitWithHelp(-1);
    }
    inFilename = (String) cmdlineHandler.getValues(optInFile).get(0);
    outFilename = (String) cmdlineHandler.getValues(optOutFile).get(0);
  }

  /** Collects the "key = value" lines of every section named toolName, in file order. */
  private void readConfigFile(String filename) {
    // Reading rules: each line is trimmed, and blank lines or lines starting with "#" are skipped.
    // Key lines before any header, or under a header for another tool, are dropped.
    try {
      BufferedReader in = new BufferedReader(new FileReader(filename));
      ArrayList section = null;
      String line;
      while ((line = in.readLine()) != null) {
        line = line.trim();
        if (line.length() == 0 || line.startsWith("#"))
          continue;
        if (line.startsWith("[") && line.endsWith("]")) {
          // A header for another tool sets section to null, so following key lines are ignored
          // until the next header. In "[Other]\nx = 1\n[ProcessToGradient]\ny = 2", only y is
          // kept.
          section = line.substring(1, line.length() - 1).trim().equals(toolName)
              ? new ArrayList() : null;
          if (section != null)
            toolConfig.add(section);
        } else if (section != null && line.indexOf('=') > 0) {
          // The split is at the first '=', so "a = b=c" gives key "a" and value "b=c". A line
          // whose '=' is at position 0, or that has no '=', fails the check above and is ignored.
          section.add(new ConfigData(line.substring(0, line.indexOf('=')),
                                     line.substring(line.indexOf('=') + 1)));
        }
      }
      in.close();
    } catch (IOException e) {
      System.err.println("ERROR: Cannot read config file '" + filename + "'.");
      // A file that does not exist also ends here, because the reader's FileNotFoundException is
      // an IOException.
      exitWithHelp(-1);
    }
  }

  /**
   * Never returns, so code after each call site runs only on success. A status of -1 shows up to a
   * parent process as exit code 255.
   */
  private void exitWithHelp(int status) {
    printHelpMsg();
    System.exit(status);
  }

  public void printHelpMsg() {
    // The class name is built from toolName twice, giving for example
    // "fenrovex.ProcessToGradient.ProcessToGradient".
    System.err.println("Usage: java fenrovex." + toolName + "." + toolName
        + " -i <input file> -o <output file> [options]");
    System.err.println("General options:" + "\n" +
                       "\t-i <file>             SLOG-2 input file" + "\n" +
                       "\t-o <file>             SLOG-2 output file" + "\n" +
                       "\t[-c <file>]           config file, section [" + toolName + "]" + "\n" +
                       "\t[-v <level>]          verbosity (default 0)" + "\n" +
                       "\t[-h]                  print this help");
    printToolHelpMsg();
  }

  public String getInFilename() {
    return inFilename;
  }

  public String getOutFilename() {
    return outFilename;
  }

  public int getVerbosity() {
    return verbosity;
  }

  /** The character put before new info keys, as in " Count=". */
  public String getInfoSeparator() {
    // Returns the text that goes before each added key. With " ", a new key "value=" is written as
    // " value=" even when the key it follows has no leading space.
    return " ";
  }

  public abstract void printToolHelpMsg();

  protected abstract void registerToolOptions();

  protected abstract void readToolConfiguration();
}
