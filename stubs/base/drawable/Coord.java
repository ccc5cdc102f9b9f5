/* Stand-in for the SLOG-2 SDK: one vertex of a drawable, a time on a line. */
package base.drawable;

public class Coord {
  public double time;
  public int lineID;

  public Coord(double time, int lineID) {
    this.time = time;
    this.lineID = lineID;
  }

  public String toString() {
    return "(" + time + "," + lineID + ")";
  }
}
