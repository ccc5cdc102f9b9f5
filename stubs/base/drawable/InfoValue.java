/* Stand-in for the SLOG-2 SDK: one typed info value of a drawable. */
package base.drawable;

import java.io.DataOutputStream;
import java.io.IOException;

public class InfoValue {
  private InfoType type;
  private Object value;

  public InfoValue(InfoType type, Object value) {
    this.type = type;
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  public void writeValue(DataOutputStream out) throws IOException {
    switch (type) {
      case INT4: out.writeInt(((Integer) value).intValue()); break;
      case INT8: out.writeLong(((Long) value).longValue()); break;
      default: out.writeFloat(((Float) value).floatValue());
    }
  }

  public String toString() {
    return String.valueOf(value);
  }
}
