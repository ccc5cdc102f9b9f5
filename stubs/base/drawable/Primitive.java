/* Stand-in for the SLOG-2 SDK: a drawable of one category, its vertices and its info bytes. */
package base.drawable;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class Primitive {
  private int categoryIndex;
  private double earliest;
  private double latest;
  private Coord[] vertices;
  private byte[] infoBytes;
  private Category category;
  private ArrayList infoValues = new ArrayList(); // decoded when the category is resolved

  public Primitive(int categoryIndex, double earliest, double latest, double[] times,
                   int[] lineIDs, byte[] infoBytes) {
    this.categoryIndex = categoryIndex;
    this.earliest = earliest;
    this.latest = latest;
    this.infoBytes = infoBytes;
    vertices = new Coord[times.length];
    for (int i = 0; i < times.length; i++)
      vertices[i] = new Coord(times[i], lineIDs[i]);
  }

  /** Looks up the category by its index and decodes the info bytes by its info types. */
  public void resolveCategory(Map categoryMap) {
    category = (Category) categoryMap.get(new Integer(categoryIndex));
    infoValues = new ArrayList();
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(infoBytes));
    InfoType[] types = category.getInfoTypes();
    try {
      for (int i = 0; i < types.length && in.available() > 0; i++)
        infoValues.add(new InfoValue(types[i], types[i].read(in)));
    } catch (IOException e) {
      // a truncated value ends the list
    }
  }

  public Category getCategory() { return category; }
  public int getCategoryIndex() { return categoryIndex; }
  public double getEarliestTime() { return earliest; }
  public double getLatestTime() { return latest; }
  public Coord[] getVertices() { return vertices; }
  public Coord getStartVertex() { return vertices[0]; }
  public Coord getFinalVertex() { return vertices[vertices.length - 1]; }

  public void setStartVertex(Coord start) {
    vertices[0] = start;
    earliest = Math.min(earliest, start.time);
    latest = Math.max(latest, start.time);
  }

  public int getInfoLength() {
    return Math.max(category.getInfoKeys().length, infoValues.size());
  }

  public InfoValue getInfoValue(int i) {
    return i < infoValues.size() ? (InfoValue) infoValues.get(i) : null;
  }

  public String toString() {
    return "Primitive[category " + categoryIndex + ", " + Arrays.asList(vertices) + ", "
        + infoValues + "]";
  }
}
