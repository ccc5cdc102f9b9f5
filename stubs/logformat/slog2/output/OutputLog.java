/*
 * Stand-in for the SLOG-2 SDK: writes a whole log in the stand-in's own plain-text format, the
 * records that InputLog reads. Info values are written by the types of the written categories.
 */
package logformat.slog2.output;

import base.drawable.Category;
import base.drawable.Composite;
import base.drawable.Coord;
import base.drawable.InfoValue;
import base.drawable.Primitive;

import java.awt.Color;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import logformat.slog2.CategoryMap;
import logformat.slog2.LineIDMap;

public class OutputLog {
  private PrintWriter out;

  public OutputLog(String filename) throws IOException {
    out = new PrintWriter(new FileWriter(filename));
  }

  /** Writes all records and closes the file. */
  public void write(CategoryMap categoryMap, Map shadowMap, List lineIDMaps, List primitives,
                    List composites) throws IOException {
    for (Iterator it = categoryMap.values().iterator(); it.hasNext();) {
      Category c = (Category) it.next();
      Color color = c.getColor();
      StringBuffer line = new StringBuffer("C\t" + c.getIndex() + "\t" + c.getName() + "\t"
          + c.getTopology() + "\t" + color.getRed() + "," + color.getGreen() + ","
          + color.getBlue() + "\t" + c.getWidth() + "\t");
      for (int i = 0; i < c.getInfoTypes().length; i++)
        line.append((i > 0 ? "," : "") + c.getInfoTypes()[i]);
      for (int i = 0; i < c.getInfoKeys().length; i++)
        line.append("\t" + c.getInfoKeys()[i]);
      out.println(line);
    }
    for (Iterator it = shadowMap.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      out.println("S\t" + e.getKey() + "\t" + ((Category) e.getValue()).getIndex());
    }
    for (Iterator it = lineIDMaps.iterator(); it.hasNext();) {
      LineIDMap map = (LineIDMap) it.next();
      StringBuffer line = new StringBuffer("L\t" + map.getTitle());
      for (Iterator labels = map.entrySet().iterator(); labels.hasNext();) {
        Map.Entry e = (Map.Entry) labels.next();
        line.append("\t" + e.getKey() + "\t" + e.getValue());
      }
      out.println(line);
    }
    for (Iterator it = primitives.iterator(); it.hasNext();)
      write((Primitive) it.next(), categoryMap);
    for (Iterator it = composites.iterator(); it.hasNext();) {
      Composite composite = (Composite) it.next();
      Primitive[] parts = composite.getPrimitives();
      out.println("X\t" + composite.getCategoryIndex() + "\t" + parts.length);
      for (int i = 0; i < parts.length; i++)
        write(parts[i], categoryMap);
    }
    out.close();
    if (out.checkError())
      throw new IOException("writing failed");
  }

  private void write(Primitive p, CategoryMap categoryMap) {
    p.resolveCategory(categoryMap);
    Coord[] v = p.getVertices();
    StringBuffer times = new StringBuffer(), lines = new StringBuffer();
    for (int i = 0; i < v.length; i++) {
      times.append((i > 0 ? "," : "") + v[i].time);
      lines.append((i > 0 ? "," : "") + v[i].lineID);
    }
    StringBuffer line = new StringBuffer("P\t" + p.getCategoryIndex() + "\t" + times + "\t" + lines);
    InfoValue value;
    for (int i = 0; (value = p.getInfoValue(i)) != null; i++)
      line.append("\t" + value);
    out.println(line);
  }
}
