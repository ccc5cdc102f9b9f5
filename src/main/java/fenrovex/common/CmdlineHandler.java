package fenrovex.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * This class CmdlineHandler parses the command line against the registered options. An option
 * is a regular expression that has to match the whole argument, e.g. "--?version".
 */
public class CmdlineHandler {
  /**
   * Kept in registration order because parse takes the first pattern that matches, so an earlier
   * option wins when two patterns match one argument.
   */
  private LinkedHashMap options = new LinkedHashMap(); // option -> Boolean (takes a value)
  private HashMap values = new HashMap(); // option -> ArrayList of the values given

  public void register(String option, boolean takesValue) {
    options.put(option, Boolean.valueOf(takesValue));
  }

  /**
   * Returns false after an ERROR line for an unknown option or an option without its value.
   */
  public boolean parse(String[] args) {
    for (int i = 0; i < args.length; i++) {
      String option = null;
      for (Iterator it = options.keySet().iterator(); it.hasNext() && option == null;) {
        String candidate = (String) it.next();
        // String.matches needs the whole argument to match, so "-v" does not take "-vv"; a pattern
        // may list alternatives, as in "-h|--help".
        if (args[i].matches(candidate))
          option = candidate;
      }
      if (option == null) {
        System.err.println("ERROR: Unknown option '" + args[i] + "'.");
        return false;
      }
      // A flag gets an empty list here, so isSet is true for it; a repeated option appends to the
      // same list.
      if (!values.containsKey(option))
        values.put(option, new ArrayList());
      // The next argument is always taken as the value, even one that looks like an option, so "-i
      // -o" sets the input to "-o".
      if (((Boolean) options.get(option)).booleanValue()) {
        if (i + 1 == args.length) {
          System.err.println("ERROR: Option '" + args[i] + "' needs a value.");
          return false;
        }
        ((ArrayList) values.get(option)).add(args[++i]);
      }
    }
    return true;
  }

  public boolean isSet(String option) {
    return values.containsKey(option);
  }

  /**
   * Gives null for an option not given on the command line.
   */
  public List getValues(String option) {
    return (List) values.get(option);
  }
}
