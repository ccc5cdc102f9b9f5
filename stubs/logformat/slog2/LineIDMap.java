/* Stand-in for the SLOG-2 SDK: a titled map of labels by line ID (Integer -> String). */
package logformat.slog2;

import java.util.TreeMap;

public class LineIDMap extends TreeMap {
  private String title;

  public LineIDMap(String title) {
    this.title = title;
  }

  public String getTitle() { return title; }
}
