/* Stand-in for the SLOG-2 SDK: a category of drawables, with its info keys and types. */
package base.drawable;

import java.awt.Color;
import java.util.Arrays;

public class Category {
  private int index;
  private String name;
  private Topology topology;
  private Color color;
  private int width;
  private String[] infoKeys = new String[0];
  private InfoType[] infoTypes = new InfoType[0];

  public Category(int index, String name, Topology topology, Color color, int width) {
    this.index = index;
    this.name = name;
    this.topology = topology;
    this.color = color;
    this.width = width;
  }

  public int getIndex() { return index; }
  public String getName() { return name; }
  public Topology getTopology() { return topology; }
  public Color getColor() { return color; }
  public int getWidth() { return width; }
  public String[] getInfoKeys() { return infoKeys; }
  public void setInfoKeys(String[] infoKeys) { this.infoKeys = infoKeys; }
  public InfoType[] getInfoTypes() { return infoTypes; }
  public void setInfoTypes(InfoType[] infoTypes) { this.infoTypes = infoTypes; }

  public String toString() {
    return "Category[" + index + ", " + name + ", " + topology + ", keys=" + Arrays.asList(infoKeys)
        + ", types=" + Arrays.asList(infoTypes) + "]";
  }
}
