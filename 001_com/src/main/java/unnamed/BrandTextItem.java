/*
 * Chooses one font for a fixed brand text, then measures, places and paints an element's label
 * with it. chooseFont has to run first, because handleInput and paint both read the static font it
 * stores. handleInput caches the label size in state and index and projects the selected entry to
 * a screen point in entryFlags. paint then draws the label at that point.
 */
package unnamed;

/**
 * Element which draws the brand label in the widest font that still fits.
 *
 */
public final class BrandTextItem extends Element {
    /**
     * Font used to display the brand text.
     */
    private static TextMetrics fontChoice;

    /**
     * Starts from bigSprite and picks the widest candidate whose width for the text is no larger
     * than bigSprite's. For example, with bigSprite at 70 and candidates at 60, 75 and 50, the 75
     * is too wide and 50 is narrower than 60, so 60 wins. On equal widths the first candidate is
     * kept, and if none fits, bigSprite stays.
     */
    public static void chooseFont() {
        String text = "ACMENAV";
        TextMetrics[] candidates = {Element.defaultSprite, Element.smallSprite, Element.pinSprite};
        BrandTextItem.fontChoice = Element.bigSprite;
        int fitWidth = Element.bigSprite.stringWidth(text);
        int maxWidth = 0;
        for (int i = 0; i < candidates.length; i++) {
            int width;
            if ((width = candidates[i].stringWidth(text)) <= fitWidth && width > maxWidth) {
                BrandTextItem.fontChoice = candidates[i];
                maxWidth = width;
            }
        }
    }

    public final void handleInput(Drawable screen) {
        // Measures only while a size is still unset, and adds the time spent to
        // Element.eventFlagsB.
        if (state == -1 || index == -1) {
            Element element = this;
            long s4 = System.currentTimeMillis();
            if (element.state <= 0 || element.index <= 0) {
                element.state = BrandTextItem.fontChoice.stringWidth(element.label);
                element.index = BrandTextItem.fontChoice.getHeight();
                Element.eventFlagsB += System.currentTimeMillis() - s4;
            }
        }

        long s6 = System.currentTimeMillis();
        screen.project(entries[selectedIndex], entryFlags);
        // Moves x left by half the label width so the label is centred on the point; for example x
        // 100 and width 40 give 80.
        entryFlags[0] -= state / 2;
        Element.eventFlagsC += System.currentTimeMillis() - s6;
        bounds = new RotatedRect(entryFlags[0], entryFlags[1], state, index, 0, true);
    }

    public final void paint(Graphics2 g, boolean selected) {
        if (selected) {
            g.setColor(-16777216);
            g.setFont(BrandTextItem.fontChoice);
            g.drawString(label, entryFlags[0], entryFlags[1], textStyle, 36, 64, -1);
            return;
        }

        // When the small font was chosen, the unselected look uses dotSprite instead.
        if (BrandTextItem.fontChoice == Element.smallSprite) {
            g.setFont(Element.dotSprite);
        } else {
            g.setFont(BrandTextItem.fontChoice);
        }
        g.setColor(-1);
        g.drawString(label, entryFlags[0], entryFlags[1], textStyle, 36, 64, -16777216);
    }
}
