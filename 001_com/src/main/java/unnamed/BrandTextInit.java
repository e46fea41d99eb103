package unnamed;

/**
 * Declares no members. Only the static block runs, once, at class initialization.
 */
public final class BrandTextInit extends AbstractItem {

  // measure the brand text once with each font
  static {
    String s = "NAVCO";
    Font[] fa = { defaultFont, mediumFont, boldFont };
    Font f2 = largeFont;
    f2.stringWidth(s);
    for (int i = 0; i < 3; i++) fa[i].stringWidth(s);
  }
}
