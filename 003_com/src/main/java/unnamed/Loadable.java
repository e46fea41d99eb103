package unnamed;

import java.io.InputStream;

/**
 * For objects filled from an InputStream through load.
 */
public interface Loadable {
  void load(InputStream in);

  boolean isReady();

  void submit();

  void reset();
}
