/* Stand-in for the SLOG-2 SDK: the categories of a log by their index (Integer -> Category). */
package logformat.slog2;

import java.util.TreeMap;

public class CategoryMap extends TreeMap {
}
