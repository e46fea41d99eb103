/*
 * Declares loading from an InputStream, a readiness check, submit and reset.
 */
package unnamed;

import java.io.InputStream;

import com.garmin.obn.client.device.StatusException;

public interface Loadable {
  void load(InputStream in) throws StatusException;

  boolean isReady();

  void submit();

  void reset();
}
