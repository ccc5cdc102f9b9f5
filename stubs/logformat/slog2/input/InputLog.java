/*
 * Stand-in for the SLOG-2 SDK: reads a whole log in the stand-in's own plain-text format, one
 * record a line, tab-separated (C category, S shadow, L line-ID map, P primitive, X composite).
 */
package logformat.slog2.input;

import base.drawable.Category;
import base.drawable.Composite;
import base.drawable.InfoType;
import base.drawable.InfoValue;
import base.drawable.Primitive;
import base.drawable.Topology;
import base.io.MixedDataOutputStream;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import logformat.slog2.CategoryMap;
import logformat.slog2.LineIDMap;
import logformat.slog2.LineIDMapList;

public class InputLog {
  private CategoryMap categoryMap = new CategoryMap();
  private Map shadowMap = new TreeMap();
  private LineIDMapList lineIDMaps = new LineIDMapList();
  private ArrayList primitives = new ArrayList();
  private ArrayList composites = new ArrayList();

  public InputLog(String filename) throws IOException {
    BufferedReader in = new BufferedReader(new FileReader(filename));
    ArrayList parts = null; // the primitives of an open composite
    int compositeIndex = 0, compositeSize = 0, number = 0;
    String line;
    try {
      while ((line = in.readLine()) != null) {
        number++;
        if (line.length() == 0 || line.startsWith("#"))
          continue;
        String[] f = line.split("\t", -1);
        if (f[0].equals("C")) {
          String[] rgb = f[4].split(",");
          Category c = new Category(Integer.parseInt(f[1]), f[2], Topology.valueOf(f[3]),
              new Color(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]),
                        Integer.parseInt(rgb[2])), Integer.parseInt(f[5]));
          String[] names = f[6].length() == 0 ? new String[0] : f[6].split(",");
          InfoType[] types = new InfoType[names.length];
          for (int i = 0; i < names.length; i++)
            types[i] = InfoType.valueOf(names[i]);
          c.setInfoTypes(types);
          c.setInfoKeys((String[]) Arrays.copyOfRange(f, 7, f.length));
          categoryMap.put(new Integer(c.getIndex()), c);
        } else if (f[0].equals("S")) {
          shadowMap.put(Topology.valueOf(f[1]), category(f[2]));
        } else if (f[0].equals("L")) {
          LineIDMap map = new LineIDMap(f[1]);
          for (int i = 2; i + 1 < f.length; i += 2)
            map.put(Integer.valueOf(f[i]), f[i + 1]);
          lineIDMaps.add(map);
        } else if (f[0].equals("P")) {
          (parts == null ? primitives : parts).add(primitive(f));
        } else if (f[0].equals("X") && parts == null) {
          compositeIndex = Integer.parseInt(f[1]);
          compositeSize = Integer.parseInt(f[2]);
          parts = new ArrayList();
        } else {
          throw new IllegalArgumentException("unexpected record '" + f[0] + "'");
        }
        if (parts != null && parts.size() == compositeSize) {
          composites.add(new Composite(compositeIndex,
                                       (Primitive[]) parts.toArray(new Primitive[0])));
          parts = null;
        }
      }
      if (parts != null)
        throw new IllegalArgumentException("composite lacks primitives");
    } catch (RuntimeException e) {
      throw new IOException("line " + number + ": " + e.getMessage());
    } finally {
      in.close();
    }
  }

  private Category category(String index) {
    Category c = (Category) categoryMap.get(Integer.valueOf(index));
    if (c == null)
      throw new IllegalArgumentException("unknown category " + index);
    return c;
  }

  private Primitive primitive(String[] f) throws IOException {
    InfoType[] types = category(f[1]).getInfoTypes();
    String[] t = f[2].split(","), l = f[3].split(",");
    double[] times = new double[t.length];
    int[] lineIDs = new int[t.length];
    double earliest = Double.MAX_VALUE, latest = -Double.MAX_VALUE;
    for (int i = 0; i < t.length; i++) {
      times[i] = Double.parseDouble(t[i]);
      lineIDs[i] = Integer.parseInt(l[i]);
      earliest = Math.min(earliest, times[i]);
      latest = Math.max(latest, times[i]);
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    MixedDataOutputStream out = new MixedDataOutputStream(bytes);
    for (int i = 4; i < f.length; i++)
      new InfoValue(types[i - 4], types[i - 4].parse(f[i])).writeValue(out);
    Primitive p = new Primitive(Integer.parseInt(f[1]), earliest, latest, times, lineIDs,
                                bytes.toByteArray());
    p.resolveCategory(categoryMap);
    return p;
  }

  public CategoryMap getCategoryMap() { return categoryMap; }
  public Map getShadowMap() { return shadowMap; }
  public LineIDMapList getLineIDMapList() { return lineIDMaps; }
  public ArrayList getPrimitives() { return primitives; }
  public ArrayList getComposites() { return composites; }
}
