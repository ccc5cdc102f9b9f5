package fenrovex.ProcessToGradient;

import base.drawable.Category;
import base.drawable.Coord;
import base.drawable.InfoType;
import base.drawable.InfoValue;
import base.drawable.Primitive;
import base.drawable.Topology;
import base.io.MixedDataOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;

import logformat.slog2.CategoryMap;

import fenrovex.common.Slog2DataStore;

/**
 * This program parses SLOG-2 file and creates state categories
 * with 'Gradients' out of event categories.
 * This means a new state category is created and added to the 
 * category map with variable color depending on the value
 * the event category represents. Each category has info field defined
 * "value" and "percent".
 * This class 'ProcessToGradient' reads in arguments for the program
 * and organises the workflow.
 *
 */
public class ProcessToGradient {
  /**
   * The key is matched as ".?Count=", so one leading separator character is allowed, as in
   * "Count=" or " Count=".
   */
  private static final String keyname = "Count";
  public static String version = "2.2";
  private static Slog2DataStore inFile;
  private static Slog2DataStore outFile;
  private static ProcessToGradientConfig config;

  private static class MinMaxValue {
    Long min;
    Long max;
  }

  public static void main(String[] args) {
    config = new ProcessToGradientConfig(args);

    inFile = new Slog2DataStore(config.getInFilename());
    outFile = new Slog2DataStore();  // all configuration is done after reading entire file

    CategoryMap categoryMap = inFile.getCategoryMap();
    Map shadowMap = inFile.getShadowMap();
    ArrayList primitives = inFile.getPrimitives();


    /* iterate over the categories and collect those matching the configured
     * regular expression.
     * prepare to have more than one category, so we better use a map:
     * category -> index of the info field for the key.
     */
    HashMap categoryindexes = new HashMap();
    // String.matches needs the whole category name to match the regular expression.
    for (Iterator it = categoryMap.values().iterator(); it.hasNext();) {
      Category current = (Category) it.next();
      if (!current.getName().matches(config
              .getGradientCreateCategories()))  // we don't want this topic
        continue;

      // only event topology is expected
      if (!current.getTopology().equals(Topology.EVENT)) {
        System.err.println("WARNING: Found category '" + current.getName() +
            "' matching the configured regular expression '" +
            config.getGradientCreateCategories() + "' but having" + " topology '" +
            current.getTopology() + "'.");
        if (config.getVerbosity() >= 2) System.err.println(current);

      }
      // Only the first key that matches and has type INT4 is used. A category without one is
      // warned about and never added to categoryindexes.
      Integer index = null;
      String keys[] = current.getInfoKeys();

      // find index of key keyname
      for (int i = 0; i < keys.length; i++)
        if (keys[i].matches(".?" + keyname + "=") && 
	    current.getInfoTypes()[i].equals(InfoType.INT4)) {
          index = new Integer(i);
          break;
        }

      if (index != null) { // key found, add to topic list
        categoryindexes.put(current, index);
      } else { // key not found, raise a warning and drop topic.
        System.err.println("WARNING: Found category '" + current.getName() +
            "' matching the configured regular expression '" +
            config.getGradientCreateCategories() + "' but not containing" +
            " an info field \"" + keyname + "\" with type '%l'.");
        if (config.getVerbosity() >= 2) System.err.println(current);

      }
    }

    // The earliest start time over all primitives, not only the matched ones. It becomes the start
    // of the first state on each line.
    double minTime = 1.0e300; // large initial value, lowered to the earliest start time
    /* now get the maximum values for each category for each line
       * therefore we have to map values for lines.
       * each line again consists of an hash of all categories with
       * the minimum and maximum values for this category
       */

    int[] lines = inFile.getLineIDs();
    if (lines == null) {
      System.err.println("ERROR: Coundn't find any line in input file.");
      System.exit(-1);
    }
	System.out.println ("1. Determing maximum/minimum values");
    // Line ID maps to (category maps to MinMaxValue), so each line gets its own value range.
    HashMap maxminlinehash = new HashMap(); // hash for lines
    for (int i = 0; i < lines.length; i++)
      maxminlinehash.put(new Integer(lines[i]), new HashMap()); // line->categories

    // One shared zero is used as every minimum when the zero-minimum option is set, so percent
    // becomes value / max.
    Long longzero = new Long(0);
    for (Iterator it = primitives.iterator(); it.hasNext();) {
      Primitive current = (Primitive) it.next();

      if (current.getStartVertex().time < minTime)
        minTime = current.getStartVertex().time;
      if (!categoryindexes.containsKey(current.getCategory()))
        continue; // not a category we want

      // yep, creating a gradient for this category
      Integer linenum = null;
      Category currentCategory = current.getCategory();

      // check if there is more than one line ID involved in this primitive drawable
      if (current.getStartVertex().lineID == current.getFinalVertex().lineID)
        linenum = new Integer(current.getStartVertex().lineID);
      else {
        System.err.println("WARNING: Found line spreading primitive drawable with category '" +
            currentCategory.getName() + "'.");
        if (config.getVerbosity() >= 2) System.err.println(current);
        linenum = new Integer(current.getStartVertex().lineID); // step 3 puts the state on the start line
      }
      if (!((HashMap) maxminlinehash.get(linenum))
                .containsKey(currentCategory)) { // category not yet in map
        ((HashMap) maxminlinehash.get(linenum)).put(currentCategory, new MinMaxValue());
      }

      // The INT4 value is read as an Integer and widened to Long.
      Long countValue = new Long(((Integer) current
                    .getInfoValue(((Integer) categoryindexes.get(currentCategory)).intValue())
                      .getValue()).intValue());

      Long value;
      if (countValue == null) {
        System.err.println("WARNING: Found primitive drawable with category '" +
            currentCategory.getName() + "' but not containing an info"
              + " in info field 'value'.");
        if (config.getVerbosity() >= 2) System.err.println(current);
        continue;
      } else
        value = countValue;
      Long max = ((MinMaxValue) ((HashMap) maxminlinehash.get(linenum))
                    .get(currentCategory)).max;
      Long min = ((MinMaxValue) ((HashMap) maxminlinehash.get(linenum))
                    .get(currentCategory)).min;
      // Max and min are kept per line and category, updated with each primitive's value.
      if (max == null || value.compareTo(max) > 0) max = value;
      // In zero mode, min is forced to zero on every primitive, whatever the values are.
      if (config.zeroMinimum()) {
        min = longzero;
      } else {
        if (min == null || value.compareTo(min) < 0) min = value;
      }
      ((MinMaxValue) ((HashMap) maxminlinehash.get(linenum)).get(currentCategory)).max = max;
      ((MinMaxValue) ((HashMap) maxminlinehash.get(linenum)).get(currentCategory)).min = min;
    }

    if (config.getVerbosity() >= 3) {
      for (Iterator iter1 = maxminlinehash.keySet().iterator(); iter1.hasNext();) {
        Integer line = (Integer) iter1.next();
        System.out.println("D: Line " + line);
        for (Iterator iter2 = ((HashMap) maxminlinehash.get(line)).keySet()
                                .iterator(); iter2.hasNext();) {
          Category cat = (Category) iter2.next();
          System.out.print("D: <" + ((MinMaxValue) ((HashMap) maxminlinehash
                .get(line)).get(cat)).min + "," + ((MinMaxValue) ((HashMap) maxminlinehash
                .get(line)).get(cat)).max + "> ");
          System.out.println(cat);
        }
      }
    }

    /*
       * ok, now that the data has been collected we create the new categories
       * by extending copies of the existing entries.
       */
	System.out.println ("2. Add new infoKey to categories");
    for (Iterator iter3 = categoryindexes.keySet().iterator(); iter3.hasNext();) {
      Category current = (Category) iter3.next();
      String infokeys[] = current.getInfoKeys();
      InfoType infoTypes[] = current.getInfoTypes();
      int numkeys;
      // A trailing empty key is not counted and is not copied into the new key list.
      if (infokeys[infokeys.length - 1].equals("")) {
        numkeys = infokeys.length - 1;
      } else {
        numkeys = infokeys.length;
      }

      if (infoTypes.length != numkeys) {
        System.err
                .println("WARNING: Category found with different number" + " of info keys from info types");
        if (config.getVerbosity() >= 2) System.err.println(current);
      }

      String newkeys[] = new String[numkeys + 2]; // create space for two new keys
      InfoType newtypes[] = new InfoType[numkeys + 2];

      // create new info keys
      int curIndex = ((Integer) categoryindexes.get(current)).intValue();
      int oldPos = 0;
      int newPos = 0;
      // The new keys go directly after the Count key. For example, keys a, Count, b with curIndex
      // 1 become a, Count, value, percent, b.
      while (oldPos < numkeys) {
        newkeys[newPos] = infokeys[oldPos];
        newtypes[newPos] = infoTypes[oldPos];
        oldPos++;
        newPos++;
        if (oldPos == curIndex + 1) { // insert value and percent key
          newkeys[newPos] = config.getInfoSeparator() + "value=";
          newtypes[newPos] = InfoType.INT8;
          newPos++;
          newkeys[newPos] = config.getInfoSeparator() + "percent=";
          newtypes[newPos] = InfoType.FLT4;
          newPos++;
        }
      }

      // The new category keeps the old index, so putting it in the map replaces the event category
      // with a STATE category under the same key.
      Category cate = new Category(current.getIndex(), current.getName(),
          Topology.STATE, current.getColor(), current.getWidth());
      cate.setInfoKeys(newkeys);
      cate.setInfoTypes(newtypes);
      categoryMap.put(new Integer(cate.getIndex()), cate);
      if (config.getVerbosity() >= 3) System.out.println("D: New " + cate);
    }

    // map for saving last timestamp
    HashMap lastStatesStartTimeHash = new HashMap();

    // initialize hash for each line with a second hash
    for (int i = 0; i < lines.length; i++)
      lastStatesStartTimeHash.put(new Integer(lines[i]), new HashMap());

	System.out.println ("3. Manipulate primitive drawables");
    // A ListIterator is used so each event can be swapped for its new state in place, without
    // rebuilding the list.
    ListIterator iter2 = primitives.listIterator();
    while (iter2.hasNext()) {
      Primitive current = (Primitive) iter2.next();

      if (!categoryindexes.containsKey(current.getCategory()))
        continue; // not a category we want

      Integer linenum = new Integer(current.getStartVertex().lineID);
      Category currentCategory = current.getCategory();
      double max = ((MinMaxValue) ((HashMap) maxminlinehash.get(linenum))
                     .get(currentCategory)).max.doubleValue();
      double min = ((MinMaxValue) ((HashMap) maxminlinehash.get(linenum))
                     .get(currentCategory)).min.doubleValue();
      Long value = null;

      try {
        value = new Long(((Integer) current.getInfoValue(((Integer) categoryindexes
            .get(currentCategory)).intValue()).getValue()).intValue());
      } catch (ClassCastException e) {
        System.err.println("ERROR: Info value of field 'value' cannot be read as Long."
            + "This should NEVER happen!");
        if (config.getVerbosity() >= 2) System.err.println(current);
        System.exit( -1);
      }

      Float percent = null;
      // Worked example: with min 10, max 30 and value 20, percent is (20 - 10) / 20 = 0.5. Min and
      // max come from this primitive's own line and category. Where max equals min, percent is 0.
      if (value != null) percent = new Float(max == min ? 0 : (value.doubleValue() - min)
          / (max - min));
      else {
        System.err.println("ERROR: Info value of field 'value'" + " cannot be read."
              + "This should NEVER happen!");
        if (config.getVerbosity() >= 2) System.err.println(current);
        System.exit(-1);
      }

      // create a byte stream and write new value and percent;
      // a new stream is created for every primitive
      ByteArrayOutputStream bstream = new ByteArrayOutputStream();
      MixedDataOutputStream ostream = new MixedDataOutputStream(bstream);
      // The two new values are written right after the Count value, in the same place step 2 put
      // the "value=" and "percent=" keys.
      int num = ((Integer) categoryindexes.get(currentCategory)).intValue() + 1;

      try {
        for (int i = 0; i <= current.getInfoLength(); i++) {
          // add new entry at the right position behind 'value' field
          if (i == num) { // we are at the right position
            Integer vinteger = (Integer) current.getInfoValue(num - 1).getValue();
            InfoValue ivval = new InfoValue(InfoType.INT8, new Long(vinteger.intValue()));
            ivval.writeValue(ostream);
            ivval = new InfoValue(InfoType.FLT4, percent);
            ivval.writeValue(ostream);
          }

          // Null info values are skipped, and the rest are written in their original order.
          if (current.getInfoValue(i) != null)
            current.getInfoValue(i).writeValue(ostream);
        }
        bstream.close();
      } catch (IOException e) {
        System.err.println("ERROR: Writting info value to output stream failed."
            + "This should NEVER happen!");
        if (config.getVerbosity() >= 2) System.err.println(current);
        System.exit( -1);
      }

      // get start time/lineID of the entry that overlapps the new state
      double vertexTimeStart, vertexTimeEnd;
      int lineStart, lineEnd;
      vertexTimeStart = current.getStartVertex().time;
      vertexTimeEnd = current.getStartVertex().time;
      lineStart = linenum.intValue();
      lineEnd = linenum.intValue();
      // Both vertices take the event's own time. The start is moved back further down, so the
      // event time becomes the state's end.
      double vt[] = {vertexTimeStart, vertexTimeEnd};
      int li[] = {lineStart, lineEnd};
      Primitive newState = new Primitive(current.getCategoryIndex(), 
				      current.getEarliestTime(),
				      current.getLatestTime(), 
				      vt, li, bstream.toByteArray());

      // remove() must come before add(), because remove() is only valid straight after next().
      // add() inserts before the cursor, so the next next() does not revisit the new primitive.
      iter2.remove(); // remove old object from list
      // check if there was an entry for the line and category before
      if (! ((HashMap) lastStatesStartTimeHash.get(linenum))
                          .containsKey(currentCategory)) { // category don't used before
        vertexTimeStart = minTime; // use min time
      } else {
        vertexTimeStart = ((Double) ((HashMap) lastStatesStartTimeHash.get(linenum))
                             .get(currentCategory)).doubleValue(); // use old state end time
      }
      // set new end time to next one
      ((HashMap) lastStatesStartTimeHash.get(linenum))
                 .put(currentCategory, 
		      newState.getFinalVertex().time);
      // set new start time
      Coord st = newState.getStartVertex();
      st.time = vertexTimeStart;
      newState.setStartVertex(st);
      // add the new primitive in place of the old one
      iter2.add(newState);
    }

    // Keep everything unchanged except categories and the manipulated primitives
    outFile.setCategory(categoryMap);
    outFile.setShadow(shadowMap);
    outFile.setLineIDmaps(inFile.getLineIDMaps());
    outFile.setPrimitives(primitives);
    outFile.setComposites(inFile.getComposites());
    outFile.writeFile(config.getOutFilename());
  }
}
