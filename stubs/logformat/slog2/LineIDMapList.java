/* Stand-in for the SLOG-2 SDK: the line-ID maps of a log. */
package logformat.slog2;

import java.util.ArrayList;

public class LineIDMapList extends ArrayList {
}
