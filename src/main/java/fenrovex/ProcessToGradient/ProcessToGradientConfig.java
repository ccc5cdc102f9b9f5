/*
 * Holds the settings for the gradient tool: a regular expression naming the categories that get
 * gradients, and whether each minimum is fixed at zero or found from the data.
 * readToolConfiguration first loads values from the tool section of a config file through
 * fillData, then lets the -g and -m command-line options replace them. If no expression is set by
 * either source, the help text is printed and the program exits.
 */
package fenrovex.ProcessToGradient;

import java.util.ArrayList;
import java.util.Iterator;

import fenrovex.common.FenroVexConfig;

/**
 * This class ProcessToGradientConfig gets all parameters to the command line and acts
 * as a saver for all these settings
 */

public class ProcessToGradientConfig extends FenroVexConfig {

  private String optGradientCategories = "-g";   /* reg. Expr. for the gradient categories */
  private String optZeroMinimum = "-m";  /* setup if minimum should detect value by data or zero by default */
  private String optVersion = "--?version";  /* print version */
  private String gradientCreateCategories; /* reg. Ex. for the gradient categories */
  /**
   * When true, ProcessToGradient sets every per-line minimum to 0, so percent becomes value
   * divided by max; for example, 15 with max 30 gives 0.5.
   */
  private boolean zeroMinimum = false;

  public ProcessToGradientConfig(String[] cmdline) {
    super(cmdline);
    toolName = "ProcessToGradient";

    readConfiguration();
  }

 public String getGradientCreateCategories() {
    return gradientCreateCategories;
  }



  public void printToolHelpMsg() {
    System.err.println("Tool specific options:");
    System.err
            .println("\t[-g <regexp>]        Regular expression describing the names of" + "\n" +
                     "\t                      Categories to create gradients for." + "\n" +
                     "\t[-m <zero|detect>     Setup if the value minimum should be detected or" + "\n" +
		     "\t                      assumed as zero" +                   "\n" +
                     "\t--version             print version");
  }

  /**
   * -g and -m are registered as taking a value and the version option as taking none, which is why
   * their values can be read with getValues(...).get(0) below.
   */
  protected void registerToolOptions() {
    cmdlineHandler.register(optGradientCategories, true);
    cmdlineHandler.register(optZeroMinimum, true);
    cmdlineHandler.register(optVersion, false);
  }



  protected void readToolConfiguration() {
    // Config-file values are loaded before the command line is checked, so a -g or -m given on the
    // command line replaces the file's setting.
    fillData();
    StringBuffer msg = new StringBuffer();
    if (cmdlineHandler.isSet(optGradientCategories)) {
      gradientCreateCategories = (String) cmdlineHandler
                                  .getValues(optGradientCategories).get(0);
      msg.append("\n gradient categories = " + gradientCreateCategories);
    }
    if (cmdlineHandler.isSet(optZeroMinimum)) {
      // Only "zero" and "detect" are accepted; any other word prints a warning and keeps the
      // earlier setting, from the file or the default false.
      if ( ((String) cmdlineHandler.getValues(optZeroMinimum).get(0)).
	                  equals("zero") ) {
        zeroMinimum = true;
	msg.append("\n gradient categories = " + gradientCreateCategories);
      } else if ( ((String) cmdlineHandler.getValues(optZeroMinimum).get(0)).
	                  equals("detect") ) {
        zeroMinimum = false;
	msg.append("\n gradient categories = " + gradientCreateCategories);
      } else {
        System.err.println("WARNING: Illegal value to minimum option " + "(-m)." + " Valid are " +
                                 "'zero' and 'detect'.");
      }
    }
    // The version request exits with status 0 before the missing-expression check, so it works
    // without -g.
    if (cmdlineHandler.isSet(optVersion)) {
      System.out.println("Version: " + ProcessToGradient.version);
      System.exit(0);
    }
 
    if(getVerbosity() >= 0)
      System.err.println(msg);

    // A null here means neither -g nor a create_gradients entry supplied an expression.
    if (gradientCreateCategories == null) {
      System.err.println("ERROR: You have to specify which categories to use"
            + " for making gradients.");
      printHelpMsg();
      System.exit(-1);
    }
  }


  public boolean zeroMinimum () {
    return zeroMinimum;
  }


  private void fillData() {
    // With no tool configuration, both fields keep their defaults.
    if (toolConfig == null || toolConfig.isEmpty()) {
      if (getVerbosity() >= 1)
        System.err.println("INFO: No config file specified or no tool" + " specific configuration found.");
      return;
    }
    ConfigData d;
    // Only the first element of toolConfig is scanned, and a later entry with the same key
    // overwrites an earlier one.
    Iterator it = ((ArrayList) toolConfig.getFirst()).iterator();
    while (it.hasNext()) {
      d = (ConfigData) it.next();
      gradientCreateCategories = d.key.equals("create_gradients") ? d.value.trim()
                                : gradientCreateCategories;
      if (d.key.equals("minimum")) {
        if (d.value.equals("zero"))
	  zeroMinimum = true;
	else {
	  if (d.value.equals("detect"))
	    zeroMinimum = false;
	  else {
	    if (getVerbosity() >= 1)
              System.err.println("WARNING: Illegal value to minimum option in " + "config file." +
                                 " Valid are 'zero' and 'detect'.");
	  }
	}
      }
    }
  }
}
