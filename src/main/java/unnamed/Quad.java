/*
 * Stores the four corners of a quadrilateral as eight int coordinates and compares quads by value.
 * getCorners flattens the corners into x,y pairs, which is the layout boundingBox reads to find
 * the enclosing rectangle. equals and hashCode both use all eight coordinates.
 */
package unnamed;

/**
 * Utility class for the four points that make up a quadrilateral (quad)
 */
public abstract class Quad {

  protected int x0;
  protected int y0;
  protected int x1;
  protected int y1;
  protected int x2;
  protected int y2;
  protected int x3;
  protected int y3;

  protected Quad() {
  }

  protected Quad(int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3) {
    this.x0 = x0;
    this.y0 = y0;
    this.x1 = x1;
    this.y1 = y1;
    this.x2 = x2;
    this.y2 = y2;
    this.x3 = x3;
    this.y3 = y3;
  }

  public final int[] getCorners() {
    return new int[] { this.x0, this.y0, this.x1, this.y1, this.x2, this.y2, this.x3, this.y3 };
  }

  public String toString() {
    StringBuffer buff = new StringBuffer();
    buff.append("{");
    buff.append(x0).append(",").append(y0);
    buff.append("; ");
    buff.append(x1).append(",").append(y1);
    buff.append("; ");
    buff.append(x2).append(",").append(y2);
    buff.append("; ");
    buff.append(x3).append(",").append(y3);
    buff.append("}");
    return buff.toString();
  }

  /**
   * Returns {xmin, ymin, xmax, ymax}. A null input gives null, an empty array gives {0, 0, 0, 0},
   * and an odd length throws ArrayIndexOutOfBoundsException.
   */
  public static int[] boundingBox(int[] quad) {
    int[] result = null;
    if (quad != null) {
      int xmin, ymin, xmax, ymax;
      int length = quad.length;
      xmin = xmax = ymin = ymax = 0;
      for (int i = 0; i < length; i += 2) {
        int x = quad[i];
        int y = quad[i + 1];
        // The first pair seeds all four bounds. For {3,1, 0,4, 5,2} the bounds start at 3 and 1,
        // then xmin drops to 0 and ymax rises to 4, then xmax rises to 5, giving {0, 1, 5, 4}.
        if (i == 0) {
          xmin = xmax = x;
          ymin = ymax = y;
        } else {
          // else-if is enough: once the bounds are seeded, min <= max, so no value can be below
          // min and above max at once.
          if (x < xmin)
            xmin = x;
          else if (x > xmax)
            xmax = x;
          if (y < ymin)
            ymin = y;
          else if (y > ymax)
            ymax = y;
        }
      }
      result = (new int[] { xmin, ymin, xmax, ymax });
    }
    return result;
  }

  public boolean equals(Object otherObj) {
    final boolean result;
    // Any Quad subclass with the same coordinates counts as equal, because the concrete class is
    // not compared.
    if (!(otherObj instanceof Quad)) {
      result = false;
    } else {
      final Quad other = (Quad) otherObj;
      result = (other.x2 == this.x2 && other.y2 == this.y2 && other.x3 == this.x3 && other.y3 == this.y3
          && other.x0 == this.x0 && other.y0 == this.y0 && other.x1 == this.x1 && other.y1 == this.y1);

    }
    return result;
  }

  public int hashCode() {
    // The int arithmetic wraps on overflow. Equal quads still hash alike.
    return ((((((x0 * 31 + y0) * 31 + x1) * 31 + y1) * 31 + x2) * 31 + y2) * 31 + x3) * 31 + y3;
  }
}
