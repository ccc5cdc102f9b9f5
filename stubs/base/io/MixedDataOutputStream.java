/* Stand-in for the SLOG-2 SDK: the stream info values are written to. */
package base.io;

import java.io.DataOutputStream;
import java.io.OutputStream;

public class MixedDataOutputStream extends DataOutputStream {
  public MixedDataOutputStream(OutputStream out) {
    super(out);
  }
}
