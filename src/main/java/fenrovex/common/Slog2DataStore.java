/*
 * Holds the five parts of a log as fields that start out empty. A store built with the no-argument
 * constructor and filled through only some setters can therefore still be written. The file
 * constructor replaces every field with what InputLog read. Getters return the field objects
 * themselves, so changes made to a returned list or map are what writeFile later writes. Read and
 * write failures print an error and exit with -1 instead of throwing.
 */
package fenrovex.common;

import base.drawable.Coord;
import base.drawable.Primitive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import logformat.slog2.CategoryMap;
import logformat.slog2.LineIDMapList;
import logformat.slog2.input.InputLog;
import logformat.slog2.output.OutputLog;

/**
 * This class Slog2DataStore holds a whole SLOG-2 log in memory (categories, shadow categories,
 * line-ID maps, primitives and composites), read from a file or set part by part, and writes
 * it to a file.
 */
public class Slog2DataStore {
  private CategoryMap categoryMap = new CategoryMap();
  private Map shadowMap = new TreeMap(); // Topology -> shadow Category
  private LineIDMapList lineIDMaps = new LineIDMapList();
  private ArrayList primitives = new ArrayList();
  private ArrayList composites = new ArrayList();

  public Slog2DataStore() {
  }

  public Slog2DataStore(String filename) {
    try {
      InputLog in = new InputLog(filename);
      categoryMap = in.getCategoryMap();
      shadowMap = in.getShadowMap();
      lineIDMaps = in.getLineIDMapList();
      primitives = in.getPrimitives();
      composites = in.getComposites();
    } catch (IOException e) {
      System.err.println("ERROR: Cannot read SLOG-2 file '" + filename + "': " + e.getMessage());
      System.exit(-1);
    }
  }

  public CategoryMap getCategoryMap() { return categoryMap; }
  public Map getShadowMap() { return shadowMap; }
  public LineIDMapList getLineIDMaps() { return lineIDMaps; }
  public ArrayList getPrimitives() { return primitives; }
  public ArrayList getComposites() { return composites; }
  public void setCategory(CategoryMap categoryMap) { this.categoryMap = categoryMap; }
  public void setShadow(Map shadowMap) { this.shadowMap = shadowMap; }
  public void setLineIDmaps(LineIDMapList lineIDMaps) { this.lineIDMaps = lineIDMaps; }
  public void setPrimitives(ArrayList primitives) { this.primitives = primitives; }
  public void setComposites(ArrayList composites) { this.composites = composites; }

  /** The sorted distinct line IDs of the primitives' vertices, null when there are none. */
  public int[] getLineIDs() {
    TreeSet ids = new TreeSet();
    for (Iterator it = primitives.iterator(); it.hasNext();) {
      Coord[] vertices = ((Primitive) it.next()).getVertices();
      for (int i = 0; i < vertices.length; i++)
        ids.add(new Integer(vertices[i].lineID));
    }
    // Returns null rather than an empty array, so callers must check for null before using the
    // result.
    if (ids.isEmpty())
      return null;
    int[] lines = new int[ids.size()];
    int i = 0;
    for (Iterator it = ids.iterator(); it.hasNext();)
      lines[i++] = ((Integer) it.next()).intValue();
    return lines;
  }

  public void writeFile(String filename) {
    try {
      // All five parts are written in one call, whether or not they were read from a file or set
      // through setters.
      new OutputLog(filename).write(categoryMap, shadowMap, lineIDMaps, primitives, composites);
    } catch (IOException e) {
      System.err.println("ERROR: Cannot write SLOG-2 file '" + filename + "': " + e.getMessage());
      System.exit(-1);
    }
  }
}
