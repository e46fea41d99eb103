/*
 * Draws a severity marker: a diamond outlined and filled in a severity color, with a sprite badge
 * centered on it. It also maps severities to translated labels. The tables and the one shared
 * sprite are set up when the class loads, and each badge draw reuses that sprite by changing its
 * frame and position.
 */
package unnamed;

public final class SeverityIcon
{
	private static final SpriteWrapper painter;
	static
	{
		painter = IconFactory.createSprite(IconResources.SEVERITY);
	}

	private static final int SEVERITY_COLORS[] =
	{ 0x339900, 0xFFFF00, 0xFF0000, 0x000000, 0x339900, 0xFFFF00, 0xFF0000 };
	private static final String SEVERITY_LABELS[] =
	{ Resources.translate("TXT_SEVERITY_LOW"),
			Resources.translate("TXT_SEVERITY_MEDIUM"),
			Resources.translate("TXT_SEVERITY_HIGH"), "none",
			Resources.translate("TXT_SEVERITY_LOW"),
			Resources.translate("TXT_SEVERITY_MEDIUM"),
			Resources.translate("TXT_SEVERITY_HIGH") };
	/**
	 * Reverses the order for badges: severity 0 shows frame 2, severity 2 shows frame 0, and 3 to
	 * 5 also show frame 0.
	 */
	private static final int[] SEVERITY_COLOR_INDEX =
	{ 2, 1, 0, 0, 0, 0 };

	/**
	 * Box and badge share one center, so the badge sits on the diamond; each may use its own
	 * severity.
	 */
	public static int drawSeverityIndicator(final Graphics2 g,
			final int labelSeverity, final int colorSeverity, final int x,
			final int y, final boolean bSelected)
	{
		int drawnHeight = 0;
		final int botX = x;
		final int botY = y;
		// Draw the bordered background box, then the badge on top of it
		drawBorderedBox(g, colorSeverity, x, y, bSelected);
		drawSeverityBadge(g, labelSeverity, botX, botY);
		drawnHeight = y + 25;
		return drawnHeight;
	}

	public static int drawSeverityBadge(final Graphics2 g, final int severity,
			final int x, final int y)
	{
		int drawnHeight = 0;
		// Severities outside 0 to 5 fall back to frame 0.
		painter.setFrameIndex((severity < 0 || severity >= SEVERITY_COLOR_INDEX.length) ? 0
				: SEVERITY_COLOR_INDEX[severity]);
		painter.setPosition2(x - 9, y - 9);
		painter.paint(g);
		drawnHeight = y + 19;
		return drawnHeight;
	}

	public static int drawBorderedBox(final Graphics2 g, final int severity,
			final int x, final int y, final boolean bSelected)
	{
		int drawnHeight = 0;
		// Corners 12 pixels from the center make a diamond 25 pixels wide and high.
		final int left = x - 12;
		final int right = x + 12;
		final int top = y - 12;
		final int bot = y + 12;
		if (severity < SEVERITY_COLORS.length)
		{
			if (bSelected)
			{
				g.setColor(0xFFFFFF);
			}
			else
			{
				g.setColor(0x000000);
			}
			// The outline goes first, white when selected and black otherwise; the glow and fill
			// then go one pixel inside it.
			g.drawLine(left, y - 1, x - 1, top); // Top Left Edge
			g.drawLine(x, top, x, top);
			g.drawLine(x + 1, top, right, y - 1); // Top Right Edge
			g.drawLine(right, y, right, y);
			g.drawLine(right, y + 1, x + 1, bot); // Bot Right Edge
			g.drawLine(x, bot, x, bot);
			g.drawLine(x - 1, bot, left, y + 1); // Bot Left Edge
			g.drawLine(left, y, left, y);
			g.setColor(SEVERITY_COLORS[severity]);
			g.drawLine(left + 1, y - 1, x - 1, top + 1); // Top Left Glow
			g.drawLine(x + 1, top + 1, right - 1, y - 1); // Top Right Glow
			g.drawLine(right - 1, y + 1, x + 1, bot - 1); // Bot Right Glow
			g.drawLine(x - 1, bot - 1, left + 1, y + 1); // Bot Left Glow
			g.drawTriangle(left + 1, y, x, top + 1, x, bot - 1);
			g.drawLine(x, top + 1, x, bot - 1);
			g.drawTriangle(x + 1, top + 1, right - 1, y, x + 1, bot - 1);
			g.drawLine(left + 1, y, right - 1, y);
			// Stays 0 when severity is 7 or more, since nothing is drawn.
			drawnHeight = 25;
		}
		return drawnHeight;
	}

	public static String getSeverityLabel(final int severity)
	{
		// Severity 7 or more gives null.
		final String label =
				severity < SEVERITY_LABELS.length ? SEVERITY_LABELS[severity]
						: null;
		return label;
	}

}
