/* Stand-in for the SLOG-2 SDK: a drawable of one category made of primitives. */
package base.drawable;

public class Composite {
  private int categoryIndex;
  private Primitive[] primitives;

  public Composite(int categoryIndex, Primitive[] primitives) {
    this.categoryIndex = categoryIndex;
    this.primitives = primitives;
  }

  public int getCategoryIndex() { return categoryIndex; }
  public Primitive[] getPrimitives() { return primitives; }
}
