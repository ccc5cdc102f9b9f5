/* Stand-in for the SLOG-2 SDK: the type of an info value, with its binary and text forms. */
package base.drawable;

import java.io.DataInputStream;
import java.io.IOException;

public enum InfoType {
  INT4, INT8, FLT4;

  /** Reads one value of this type from the info bytes. */
  Object read(DataInputStream in) throws IOException {
    switch (this) {
      case INT4: return new Integer(in.readInt());
      case INT8: return new Long(in.readLong());
      default: return new Float(in.readFloat());
    }
  }

  /** Reads one value of this type from its text form. */
  public Object parse(String text) {
    switch (this) {
      case INT4: return Integer.valueOf(text);
      case INT8: return Long.valueOf(text);
      default: return Float.valueOf(text);
    }
  }
}
