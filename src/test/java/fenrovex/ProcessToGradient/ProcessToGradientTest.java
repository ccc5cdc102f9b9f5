/*
 * Runs ProcessToGradient.main end to end. Each test writes a text log into a temporary folder and
 * runs main, then checks the printed text or reads the output back through Slog2DataStore. run
 * calls main in this JVM and captures stdout and stderr into one buffer. child starts a separate
 * JVM for the paths that call System.exit, which would otherwise end the test run. convert pairs
 * the fixed LOG input with extra options and returns the written primitives. assertPrimitive
 * checks the start and final vertex times, the final line ID and the info values in order.
 */
package fenrovex.ProcessToGradient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import base.drawable.Category;
import base.drawable.Composite;
import base.drawable.Primitive;
import base.drawable.Topology;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import logformat.slog2.LineIDMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fenrovex.common.Slog2DataStore;

/**
 * Runs ProcessToGradient as the command line does, on small logs in the stand-in's format.
 */
public class ProcessToGradientTest {
  private static final String LOG = "C\t0\tGauge a\tEVENT\t1,2,3\t1\tINT4,INT4,INT4\ta=\t Count=\t b=\n"
      + "C\t1\tGauge b\tEVENT\t4,5,6\t1\tINT4\tCount=\n"
      + "C\t2\tOther\tSTATE\t7,8,9\t2\tINT4\tn=\t\n"
      + "S\tSTATE\t2\nL\tRanks\t0\tr0\t1\tr1\n"
      + "P\t2\t0.5,1.0\t1,1\t3\n"
      + "P\t0\t2.0\t0\t7\t10\t9\nP\t0\t3.0\t0\t7\t30\t9\nP\t0\t4.0\t0\t7\t20\t9\n"
      + "P\t0\t4.0\t1\t7\t20\t9\nP\t0\t6.0\t1\t7\t40\t9\n"
      + "P\t1\t5.0\t0\t5\nP\t1\t6.0\t0\t15\n"
      + "X\t2\t1\nP\t2\t1.0,2.0\t0,0\t4\n";

  /**
   * Each test gets a fresh folder, so reused names such as "in.slog2" and "out.slog2" never clash
   * between tests.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private String file(String name, String text) throws Exception {
    File f = new File(tmp.getRoot(), name);
    Files.write(f.toPath(), text.getBytes());
    return f.getPath();
  }

  /** Runs main in this JVM and returns what it printed to stdout and stderr. */
  private String run(String... args) {
    PrintStream out = System.out, err = System.err;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Both streams go to one buffer with autoflush, so warnings and normal output keep the order
    // in which they were printed.
    System.setOut(new PrintStream(bytes, true));
    System.setErr(new PrintStream(bytes, true));
    try {
      ProcessToGradient.main(args);
    } finally {
      // Restoring in finally means that a main which throws does not leave later tests writing
      // into this buffer.
      System.setOut(out);
      System.setErr(err);
    }
    return bytes.toString();
  }

  /** Runs main in a child JVM, for the paths that end in System.exit. */
  private String child(int status, String... args) throws Exception {
    List cmd = new ArrayList(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), ProcessToGradient.class.getName()));
    cmd.addAll(Arrays.asList(args));
    // Merging stderr into stdout and reading all output before waitFor keeps the child from
    // blocking on a full pipe.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    // The child's output is the assertion message, so a wrong exit status shows what the child
    // printed.
    assertEquals(out, status, p.waitFor());
    return out;
  }

  private static void assertPrimitive(Object o, double start, double end, int line, Object... values) {
    Primitive p = (Primitive) o;
    // A delta of 0 demands the exact time.
    assertEquals(start, p.getStartVertex().time, 0);
    assertEquals(end, p.getFinalVertex().time, 0);
    assertEquals(line, p.getFinalVertex().lineID);
    List got = new ArrayList();
    // getInfoValue returns null past the last decoded value, so got holds exactly the decoded
    // values.
    for (int i = 0; p.getInfoValue(i) != null; i++)
      got.add(p.getInfoValue(i).getValue());
    assertEquals(Arrays.asList(values), got);
  }

  private ArrayList convert(String... options) throws Exception {
    // Every call writes the same output path, overwriting the previous result.
    String out = tmp.getRoot() + "/out.slog2";
    List args = new ArrayList(Arrays.asList("-i", file("in.slog2", LOG), "-o", out));
    args.addAll(Arrays.asList(options));
    run((String[]) args.toArray(new String[0]));
    return new Slog2DataStore(out).getPrimitives();
  }

  @Test
  public void convertsCountEventsToGradientStates() throws Exception {
    String out = tmp.getRoot() + "/out.slog2";
    String printed = run("-i", file("in.slog2", LOG), "-o", out, "-g", "Gauge.*");
    // "(?s)" lets ".*" span newlines. The output must contain "1. ", "2. " and "3. " in that
    // order.
    assertTrue(printed, printed.matches("(?s).*1\\. .*2\\. .*3\\. .*"));
    Slog2DataStore log = new Slog2DataStore(out);
    Category a = (Category) log.getCategoryMap().get(0), b = (Category) log.getCategoryMap().get(1);
    assertEquals(Topology.STATE, a.getTopology());
    // "value=" and "percent=" are inserted right after the Count key, each with the " " separator,
    // and get the types INT8 and FLT4.
    assertEquals(Arrays.asList("a=", " Count=", " value=", " percent=", " b="), Arrays.asList(a.getInfoKeys()));
    assertEquals("[INT4, INT4, INT8, FLT4, INT4]", Arrays.asList(a.getInfoTypes()).toString());
    assertEquals(Arrays.asList("Count=", " value=", " percent="), Arrays.asList(b.getInfoKeys()));
    ArrayList p = log.getPrimitives();
    assertPrimitive(p.get(0), 0.5, 1.0, 1, 3);
    assertPrimitive(p.get(1), 0.5, 2.0, 0, 7, 10, 10L, 0f, 9);
    assertPrimitive(p.get(2), 2.0, 3.0, 0, 7, 30, 30L, 1f, 9);
    assertPrimitive(p.get(3), 3.0, 4.0, 0, 7, 20, 20L, 0.5f, 9);
    assertPrimitive(p.get(4), 0.5, 4.0, 1, 7, 20, 20L, 0f, 9);
    assertPrimitive(p.get(5), 4.0, 6.0, 1, 7, 40, 40L, 1f, 9);
    assertPrimitive(p.get(6), 0.5, 5.0, 0, 5, 5L, 0f);
    assertPrimitive(p.get(7), 5.0, 6.0, 0, 15, 15L, 1f);
    Category other = (Category) log.getCategoryMap().get(2);
    assertEquals("Other STATE [n=, ]", other.getName() + " " + other.getTopology() + " " + Arrays.asList(other.getInfoKeys()));
    // Categories that are not converted keep their keys, and the STATE shadow still refers to
    // category 2.
    assertEquals(other, log.getShadowMap().get(Topology.STATE));
    LineIDMap map = (LineIDMap) log.getLineIDMaps().get(0);
    assertEquals("Ranks {0=r0, 1=r1}", map.getTitle() + " " + map);
    Composite c = (Composite) log.getComposites().get(0);
    assertEquals(2, c.getCategoryIndex());
    // Composite parts are written back unchanged.
    assertPrimitive(c.getPrimitives()[0], 1.0, 2.0, 0, 4);
    // A primitive spanning lines counts on its start line; a line with a single value gets percent 0.
    run("-i", file("edge.slog2", "C\t0\tG\tSTATE\t1,2,3\t1\tINT4\tCount=\nL\tR\t0\tr0\t1\tr1\n"
        + "P\t0\t1.0,2.0\t0,0\t5\nP\t0\t3.0,4.0\t0,1\t7\nP\t0\t5.0,6.0\t1,1\t9\n"), "-o", out, "-g", "G");
    p = new Slog2DataStore(out).getPrimitives();
    assertPrimitive(p.get(1), 1.0, 3.0, 0, 7, 7L, 1f);
    assertPrimitive(p.get(2), 1.0, 5.0, 1, 9, 9L, 0f);
  }

  @Test
  public void zeroMinimumGivesValueOverMax() throws Exception {
    ArrayList p = convert("-g", "Gauge a", "-m", "zero");
    assertPrimitive(p.get(1), 0.5, 2.0, 0, 7, 10, 10L, new Float(10.0 / 30), 9);
    assertPrimitive(p.get(4), 0.5, 4.0, 1, 7, 20, 20L, 0.5f, 9);
  }

  @Test
  public void configFileIsReadAndOverriddenByCommandLine() throws Exception {
    // The [Other] section is ignored. The first [ProcessToGradient] section selects "Gauge a" (the
    // trailing space is trimmed) with minimum zero, and a later section says detect.
    String config = file("tool.cfg", "[Other]\ncreate_gradients = Nothing\n# comment\n"
        + "[ProcessToGradient]\ncreate_gradients = Gauge a \nminimum = zero\n"
        + "[ProcessToGradient]\nminimum = detect\n");
    // 0.5 is the zero-minimum result 20/40, so minimum = zero is the setting in effect here.
    assertPrimitive(convert("-c", config).get(4), 0.5, 4.0, 1, 7, 20, 20L, 0.5f, 9);
    // -m detect on the command line gives (20 - 20) / (40 - 20) = 0.
    assertPrimitive(convert("-c", config, "-m", "detect").get(4), 0.5, 4.0, 1, 7, 20, 20L, 0f, 9);
    // -g replaces the configured category list. Under the configured zero minimum, Gauge b's 5 out
    // of a maximum of 15 gives 1/3.
    assertPrimitive(convert("-c", config, "-g", "Gauge b").get(6), 0.5, 5.0, 0, 5, 5L, 1f / 3);
  }

  @Test
  public void versionPrintsAndExits() throws Exception {
    assertEquals("Version: 2.2\n", child(0, "--version"));
    assertEquals("Version: 2.2\n", child(0, "-version"));
  }

  @Test
  public void helpAndUsageErrors() throws Exception {
    assertTrue(child(0, "-h").contains("[-g <regexp>]"));
    String in = file("in.slog2", LOG);
    // System.exit(-1) reaches the parent as 255. Without -g the tool reports the missing
    // categories and prints usage.
    String out = child(255, "-i", in, "-o", "x");
    assertTrue(out, out.contains("ERROR: You have to specify which categories") && out.contains("Usage:"));
    // Without -i and -o, the input and output error comes first even though -g is given.
    assertTrue(child(255, "-g", "G").contains("ERROR: You have to specify an input file"));
    assertTrue(child(255, "-i", in, "-x").contains("ERROR: Unknown option '-x'."));
    // A value option that is the last argument has no value to consume.
    assertTrue(child(255, "-i", in, "-g").contains("ERROR: Option '-g' needs a value."));
    // A primitive of an undefined category makes the log reader fail, and the read error is
    // printed with the reader's line number.
    out = child(255, "-i", file("bad.slog2", "P\t9\t1.0\t0\n"), "-o", "x", "-g", "G");
    assertTrue(out, out.matches("(?s).*ERROR: Cannot read SLOG-2 file .*bad.slog2': line 1: unknown category 9\n"));
  }

  @Test
  public void warnsAboutUnusableCategoriesAndIllegalMinimum() throws Exception {
    // Renaming " Count=" to " Size=" leaves Gauge a with no Count key. Its category is expected to
    // draw a warning and stay an EVENT. Both -m max and the config's "minimum = none" are illegal
    // and should each be warned about.
    String in = file("in.slog2", LOG.replace("\t Count=", "\t Size="));
    String out = run("-i", in, "-o", tmp.getRoot() + "/out.slog2", "-g", "Gauge.*|Other", "-m", "max",
        "-v", "1", "-c", file("tool.cfg", "[ProcessToGradient]\nminimum = none\n"));
    assertTrue(out, out.contains("WARNING: Illegal value to minimum option in config file."));
    assertTrue(out, out.contains("WARNING: Illegal value to minimum option (-m)."));
    assertTrue(out, out.contains("WARNING: Found category 'Other' matching the configured regular expression"
        + " 'Gauge.*|Other' but having topology 'STATE'."));
    assertTrue(out, out.contains("WARNING: Found category 'Gauge a' matching"));
    Category a = (Category) new Slog2DataStore(tmp.getRoot() + "/out.slog2").getCategoryMap().get(0);
    assertEquals(Topology.EVENT, a.getTopology());
  }

  @Test
  public void verbosityControlsDebugOutput() throws Exception {
    String in = file("in.slog2", LOG), out = tmp.getRoot() + "/out.slog2";
    String printed = run("-i", in, "-o", out, "-g", "Gauge b|Other", "-v", "3");
    // At -v 3 the debug lines show the line being processed, the counts found on it and the new
    // category.
    assertTrue(printed, printed.contains("D: Line 0\nD: <5,15> Category[1, Gauge b"));
    assertTrue(printed, printed.contains("D: New Category[1, Gauge b, STATE"));
    assertTrue(printed, printed.contains("'STATE'.\nCategory[2, Other"));
    // At the default verbosity of 0 the configured categories are printed, and at -v -1 they are
    // not.
    assertTrue(run("-i", in, "-o", out, "-g", "Gauge b").contains("gradient categories = Gauge b"));
    assertTrue(!run("-i", in, "-o", out, "-g", "Gauge b", "-v", "-1").contains("gradient categories"));
  }
}
