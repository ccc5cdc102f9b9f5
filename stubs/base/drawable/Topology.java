/* Stand-in for the SLOG-2 SDK: the shape a category draws. */
package base.drawable;

public enum Topology {
  EVENT, STATE, ARROW
}
