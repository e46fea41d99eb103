/*
 * Shows a block of text as word-wrapped rows that the user scrolls a row or a page at a time. The
 * focused flag chooses between two forms: a full-screen form and a centred, framed popup form.
 * paint lays out the frame and calls buildItems, which wraps the text into TextItemRenderer rows
 * only while the row list is empty. paint then works out how many rows fit and draws scroll
 * indicators when they do not all fit. handleKey moves scrollOffset within 0..maxScroll using
 * visibleRows and maxScroll from the last paint, so scrolling keys only take effect after a paint.
 * addObserver can place MenuItem buttons along the bottom edge and records their height in
 * reservedHeight, which paint removes from the row area.
 */
package com.garmin.obn.client.ui;

import java.util.Vector;

import unnamed.FlagSet;
import unnamed.Graphics2;
import unnamed.SysPageSettings;
import unnamed.TextMetrics;
import unnamed.TextWrapper;
import unnamed.ThreadPool;

public class ScrollableList extends ListScreen implements CommandResolver
{
	/**
	 * Width kept free for the scroll indicators, assigned once in the static initializer. paint
	 * uses it to place the indicators, and buildItems uses it to narrow the wrap width when the
	 * rows overflow.
	 */
	private static final int scrollbarWidth;

	/**
	 * Watchdog that releaseItems starts on the thread pool; the back key cancels it.
	 */
	private TimeoutWatchdog pendingTask = null;
	private MenuItem contentItem = null;
	
	/**
	 * Height of the bottom button strip computed by addObserver; zero while there are no buttons.
	 */
	protected int reservedHeight = 0;
	private int itemPadding = 0; 
	protected int itemSpacing = 0;
	protected int borderWidth = 0;
	private String text = null;
	/**
	 * releaseItems starts the watchdog only when this is above zero, and the back key resets it to
	 * 0.
	 */
	private int selectedIndex2 = -1;

	/**
	 * Row renderers built once from text by buildItems; because rows are only built while this is
	 * empty, layout changes made after the first paint do not rewrap the text.
	 */
	protected Vector items4 = new Vector();
	protected boolean showFrame = true;

	private ListScreen parentScreen = null;

	private TextMetrics rowMetrics = null;

	/**
	 * A value of 1 anchors the full-screen rows at the screen midpoint with justify 1; any other
	 * value keeps x at the frame inset and justify 4.
	 */
	private int centered = 0;

	/**
	 * Index of the first visible row, kept between 0 and maxScroll by handleKey.
	 */
	private int scrollOffset = 0;
	private int maxScroll = 0;
	/**
	 * Set to true by paint once the rows overflow the area; handleKey honours scrolling keys only
	 * while this is true.
	 */
	private boolean scrollable = false;
	private int visibleRows = 0;
	private boolean acceptsInput = true;
	/**
	 * Vertical padding derived from the font height: a quarter of it in the full-screen form,
	 * three quarters in the popup form.
	 */
	private int rowPadding = 0;
	private int contentHeight = 0;
	private int contentWidth = 0;

	/**
	 * Full-screen form: takes the frame metrics from MenuDrawing and, when flags are given, adds a
	 * bottom button for them through addObserver.
	 */
	public ScrollableList(final String text, FlagSet flags)
	{
		borderWidth = MenuDrawing.getMarginWidth();
		itemPadding = MenuDrawing.getBorderWidth();
		itemSpacing = MenuDrawing.getItemBlockSize();

		this.text = text;
		
		if (flags != null)
		{
			addObserver(flags);
		}
	}

	/**
	 * Popup form: setting focused makes paint use the centred framed layout, and enabled is
	 * cleared.
	 */
	public ScrollableList(final String text, final int selectedId,
			final ListScreen parentScreen, final boolean isModal)
	{
		this.text = text;
		this.selectedIndex2 = selectedId;
		this.parentScreen = null;

		
		focused = true;
		if (focused)
		{
			enabled = false;
		}
	}

	public void paint(final Graphics2 graphics)
	{
		int yLocation = 0;

		// Used only when the row metrics are created here; a setRowMetrics call before the first
		// paint skips this creation.
		int textWrapWidth = MenuDrawing.getScreenHeight()
				- (MenuDrawing.getPadding() << 1);

		if (rowMetrics == null)
		{
			rowMetrics = ScreenManager.createBar(textWrapWidth, 0);
		}

		graphics.setFont(rowMetrics);

		int xLocation = 0;

		if (!focused)
		{
			rowPadding = rowMetrics.getHeight() / 4;
			MenuDrawing.fillBackgroundColor(graphics, getTopBarHeight());
			
			// Render the header if it exists.
			if (listener != null)
			{
				render(graphics, null);
				// Rows start below the header.
				yLocation += listener.getHeight();
			}

			// Fill available area.
			contentHeight = ScreenManager.getScreenHeight() - yLocation;
			if (showFrame)
			{
				int frameInset = borderWidth + itemPadding;
				if (102 == 101)
				{
					// Draw the outer frame.
					MenuDrawing.drawStyledBoxWidth(graphics, 0, yLocation,
							ScreenManager.getScreenWidth(), contentHeight,
							MenuColors.getThemeColor(20),
							(byte) 1);

					xLocation += frameInset;
					yLocation += frameInset;

					int selectionWidth = ScreenManager.getScreenWidth()
							- (frameInset << 1);
					
					int selectionHeight = contentHeight - (frameInset << 1)
							- reservedHeight;

					// Draw the selection frame.
					MenuDrawing.drawStyledBoxWidth(graphics, xLocation,
							yLocation, selectionWidth, selectionHeight,
							getTopBarHeight(), (byte) 2);
	
					// Adjust the starting position of the row rendering.
					xLocation += borderWidth + rowPadding;
					yLocation += borderWidth + rowPadding;
				}
				else
				{
					// Fills the reserved button strip at the bottom of the screen with the frame
					// colour, then indents the rows by twice the frame inset.
					graphics
							.setColor(MenuColors
									.getThemeColor(20));
					graphics.fillRect(0, ScreenManager.getScreenHeight()
							- reservedHeight, ScreenManager.getScreenWidth(),
							reservedHeight);

					xLocation += frameInset << 1;
					yLocation += frameInset << 1;
				}
				// Removes the top and bottom spacing, the padding and the button strip from the
				// row area. For example, a screen height of 240 with a header of 30, itemSpacing
				// 4, rowPadding 3 and reservedHeight 40 gives 210 - (8 + 6 + 40) = 156.
				contentHeight -= ((itemSpacing << 1) + (rowPadding << 1) + reservedHeight);
			}

			// Must follow the contentHeight calculation, because buildItems compares the wrapped
			// line count with contentHeight to decide whether to wrap narrower.
			buildItems();
			if (centered == 1)
			{
				// Centred rows are anchored at the horizontal midpoint of the screen.
				xLocation = ScreenManager.getScreenWidth() >> 1;
			}
			graphics.setColor(getBottomBarHeight());

		}
		else
		{
			// Focused versions do not render headers and have different padding
			// widths.
			rowPadding = (rowMetrics.getHeight()) * 3 / 4;

			// The popup leaves a tenth of the screen width on each side; a width of 320 gives a
			// margin of 32 and a contentWidth of 256.
			int margin = (ScreenManager.getScreenWidth())/10;
			xLocation = margin;
			contentWidth = ScreenManager.getScreenWidth() - (xLocation)*2;
			
			buildItems();
			// The popup height fits every row exactly, so renderCount below equals the row count
			// and the popup never becomes scrollable.
			contentHeight = rowMetrics.getHeight() * items4.size();

			int frameHeight = contentHeight + (rowPadding << 1);
			// Centres the frame vertically and raises it by 4 pixels; a screen height of 240 and a
			// frameHeight of 100 give 120 - 50 - 4 = 66.
			yLocation = (ScreenManager.getScreenHeight() >> 1)
					- (frameHeight >> 1) -4;

			// Fill in the background first.

			MenuDrawing.drawStyledBox(graphics,
											xLocation, yLocation,
											contentWidth, frameHeight,
											(byte) 1);
			// The inner frame is inset 2 pixels on each side, so its width and height shrink by 4.
			// The fill below sits a further pixel inside it on each side.
			xLocation = xLocation + 2;
			yLocation = yLocation + 2;

			MenuDrawing.drawStyledBox(graphics,
											xLocation, yLocation,
											contentWidth - 4, frameHeight - 4,
											(byte) 2);

			graphics.setColor(MenuColors
					.getThemeColor(16));
			graphics.fillRect(xLocation + 1, yLocation + 1, contentWidth - 6,
					frameHeight - 6);

			// The first row starts rowPadding below the outer frame top; the 2 pixels already
			// added by the inset are taken back.
			yLocation += rowPadding - 2;

			// Popup rows are anchored at the horizontal centre, matching the justify value of 1
			// that buildItems gives them.
			xLocation = ScreenManager.getScreenWidth() >> 1;

			graphics
					.setColor(MenuColors.getThemeColor(15));

		}

		// Paint the content rows.
		int contentY = yLocation + contentHeight;
		// visibleRows also counts a row that falls up to 2 pixels short of fitting. For example, a
		// contentHeight of 58 with a row height of 20 gives 3 visible rows, while renderCount
		// below gives 2.
		visibleRows = (contentHeight + 2) / rowMetrics.getHeight();

		int contentX = xLocation;

		int renderCount;
		if ((renderCount = contentHeight / rowMetrics.getHeight()) < items4
				.size())
		{
			scrollable = true;
			// maxScroll is the largest first-row index that still fills the area; 10 rows with 4
			// fitting gives 6.
			maxScroll = items4.size() - renderCount;
		}

		for (int i = scrollOffset; i < items4.size()
				&& i - scrollOffset < visibleRows; i++)
		{
			((Renderable) items4.elementAt(i))
					.render(graphics, contentX, yLocation);
			yLocation += rowMetrics.getHeight();
		}

		if (scrollable)
		{
			// Indicators sit at the right edge, 7 pixels plus scrollbarWidth in from it, and are
			// moved inside the frame when the frame is shown.
			int scrollX = ScreenManager.getScreenWidth()
					- 7 - scrollbarWidth;

			// Shift over...inside of the frame.
			if (showFrame)
			{
				scrollX -= itemSpacing;
			}

			int scrollY = 0;
			if (listener != null)
			{
				scrollY += listener.getHeight();
			}

			// Shift down...inside of the frame.
			if (showFrame)
			{
				scrollY += itemSpacing;
			}

			boolean isDayTheme = MenuColors.isDayTheme();
			scrollY += 8;
			// The top indicator is lit only when rows are hidden above, and the bottom one only
			// while scrollOffset is below maxScroll.
			MenuDrawing.drawIndicator(graphics, scrollX,
					scrollY, scrollOffset > 0, false, isDayTheme);
			MenuDrawing.drawIndicator(graphics, scrollX,
					contentY - 8 + itemSpacing,
							false, scrollOffset < maxScroll, isDayTheme);
		}

		if (!focused)
		{
			// Added items are painted over the rows, and only in the full-screen form.
			paintItems(graphics);
		}
	}

	/**
	 * Runs only while items4 is empty, so the text is wrapped once per list and each wrapped line
	 * becomes one TextItemRenderer. The full-screen form wraps to the screen width less the row
	 * padding and, when framed, the frame spacing. If the lines then exceed the rows that fit in
	 * contentHeight, it wraps again, narrower by scrollbarWidth plus 15.
	 */
	protected void buildItems()
	{
		if (items4.isEmpty())
		{
			Vector wrapped = null;
			// Alignment flag passed to each row renderer.
			int justify = 4;

			int wrapWidth;

			if (focused)
			{
				// Popup rows wrap inside the inner frame: contentWidth less the 4-pixel inset and
				// the row padding.
				wrapWidth = contentWidth - 4 - rowPadding;

				wrapped = TextWrapper.wrapText(text, rowMetrics, wrapWidth);

				justify = 1;

			}
			else
			{
				wrapWidth = ScreenManager.getScreenWidth()
						- (rowPadding << 1);
				if (showFrame)
				{
					wrapWidth -= itemSpacing << 1;
				}

				wrapped = TextWrapper.wrapText(text, rowMetrics, wrapWidth);

				// Wrap narrower when the rows need room for the scroll indicators.
				int renderCount;
				if ((renderCount = contentHeight / rowMetrics.getHeight()) < wrapped
						.size())
				{
					wrapWidth -= scrollbarWidth + 15;
					wrapped = TextWrapper.wrapText(text, rowMetrics, wrapWidth);
				}

				if (centered == 1)
				{
					justify = 1;
				}

			}
			for (int i = 0; i < wrapped.size(); i++)
			{
				items4.addElement(new TextItemRenderer(this,
						(String) wrapped.elementAt(i), justify));
			}
		}

	}

	/**
	 * Key 1 sends the back command when input is accepted and cancels any pending watchdog. While
	 * the list is scrollable, the navigation keys move scrollOffset and refresh the cursor. Any
	 * key not consumed here is passed to the superclass.
	 */
	public final int handleKey(int keyCode)
	{
		// 1: not handled, 2: handled
		int result = 1;

		if (keyCode == 1 && acceptsInput)
		{
			model.handleCommand(BaseCommand.backCommand);
			result = 2;

			if (pendingTask != null)
			{
				// With selectedIndex2 at 0, a later releaseItems no longer starts a watchdog.
				selectedIndex2 = 0;
				pendingTask.cancel();
			}
		}

		else if (scrollable)
		{
			switch (keyCode)
			{
				case 8: // up
				{
					if (scrollOffset > 0)
					{
						scrollOffset -= 1;
						result = 2;
					}
					break;
				}
				case 9: // page up
				{
					// Paging moves one row less than a page, then clamps to 0..maxScroll; with
					// visibleRows 5 and an offset of 2 this gives -2, which is clamped to 0.
					scrollOffset -= (visibleRows - 1);
					if (scrollOffset < 0)
					{
						scrollOffset = 0;
					}
					result = 2;
					break;
				}
				case 10: // page down
				{
					scrollOffset += (visibleRows - 1);
					if (scrollOffset > maxScroll)
					{
						scrollOffset = maxScroll;
					}
					result = 2;
					break;
				}
				case 11: // home
				{
					scrollOffset = 0;
					result = 2;
					break;
				}
				case 12: // end
				{
					scrollOffset = maxScroll;
					result = 2;
					break;
				}
				case 3: // down
				{
					if (scrollOffset < maxScroll)
					{
						scrollOffset += 1;
						result = 2;
					}
					break;
				}
			}
			if (result == 2)
			{
				refreshCursor();
			}
		}

		if (result == 1)
		{
			result = super.handleKey(keyCode);
		}

		return result;
	}

	/**
	 * Remaps key 4 to 8 and key 6 to 3, the codes handleKey treats as up and down, before passing
	 * the key to the superclass. It always reports 1, meaning not handled, whatever the superclass
	 * did.
	 */
	public final int navigateItems(final int keyCode)
	{
		switch (keyCode)
		{
			case 4:
			{
				super.navigateItems(8);
				break;
			}
			case 6:
			{
				super.navigateItems(3);
				break;
			}
			default:
			{
				super.navigateItems(keyCode);
			}
		}

		return 1;
	}

	/**
	 * Starts a TimeoutWatchdog on the thread pool only when selectedIndex2 is positive, then sends
	 * display action 4 in every case.
	 */
	public final void releaseItems()
	{
		if (selectedIndex2 > 0)
		{
			pendingTask = new TimeoutWatchdog(this, null);
			ThreadPool.getInstance().execute(pendingTask);
		}

		ScreenManager.getDisplay().sendAction(4);
	}

	/**
	 * Forwards the pressed MenuItem's command to the model, if one is set, and returns null for
	 * every source.
	 */
	public final BaseCommand resolve(Widget source)
	{
		if (source instanceof MenuItem)
		{
			MenuItem button = (MenuItem) source;
			if (model != null)
			{
				model.handleCommand(button.getCommand());
			}

		}

		return null;
	}

	public final void setShowFrame(final boolean showFrame)
	{
		this.showFrame = showFrame;
	}

	public final void setRowMetrics(final TextMetrics rowMetrics)
	{
		this.rowMetrics = rowMetrics;
	}

	public final void setCentered(final int centered)
	{
		this.centered = centered;
	}

	/**
	 * Ignores its argument: outside the popup form it forces enabled to false, and in the popup
	 * form it leaves enabled unchanged.
	 */
	public final void setEnabled(final boolean enabled)
	{
		if (!focused)
		{
			this.enabled = false;
		}
	}

	/**
	 * Adds a button only when command support is off and fewer than two items exist; otherwise the
	 * superclass handles the flags. After adding, it lays out every MenuItem along the bottom edge
	 * and sets reservedHeight.
	 */
	public final void addObserver(FlagSet screen)
	{
		if (!SysPageSettings.isCommandSupport() && getItemCount() < 2)
		{
			MenuItem item = new MenuItem(screen.getName2(), screen);
			item.setResolver(this);

			addItem(item);

			ScrollableList topBar = this;
			Widget[] items = topBar.getItems();
			int size = topBar.getItemCount();

			// Collects only MenuItems, skipping other widgets, and sums their widths for the
			// centring below.
			MenuItem[] menus = new MenuItem[size];
			int count = 0;
			int menuWidth = 0;

			for (int i = 0; i < size; i++)
			{
				if (items[i] instanceof MenuItem)
				{
					MenuItem pressable = (MenuItem) items[i];
					menus[count++] = pressable;

					menuWidth += pressable.getWidth();
				}
			}

			if (count <= 0)
			{
				topBar.reservedHeight = 0;
				return;
			}

			int height = 0;
			// Left edge of the button row is the screen midpoint less half the summed widths; a
			// width of 320 with two 60-pixel buttons gives 100.
			int x = (ScreenManager.getScreenWidth() >> 1) - (menuWidth >> 1);

			for (int i = 0; i < count; i++)
			{
				MenuItem iconItem = menus[i];

				// each icon
				int iconHeight = iconItem.getHeight();
				int iconWidth = iconItem.getWidth();

				iconItem.setX(x);
				x += iconWidth + MenuDrawing.getPadding() * 3;
				// Each button's bottom sits one padding above the screen bottom, plus the margin
				// when the frame is shown.
				iconItem.setY(ScreenManager.getScreenHeight()
						- (topBar.showFrame ? MenuDrawing.getMargin() : 0)
						- MenuDrawing.getPadding() - iconHeight);

				// Keeps the height of the shortest button.
				if (height == 0 || height > iconHeight)
				{
					height = iconHeight;
				}
			}

			// The strip is the shortest button height plus one padding above and one below.
			topBar.reservedHeight = height
					+ (MenuDrawing.getPadding() << 1);
		}
		else
		{
			super.addObserver(screen);
		}

	}

	public final void setAcceptsInput(final boolean acceptsInput)
	{
		this.acceptsInput = acceptsInput;
	}

	/**
	 * paint passes this value as a colour to the background fill and the selection frame.
	 */
	public int getTopBarHeight()
	{
		return MenuColors.getThemeColor(18);
	}

	public int getBottomBarHeight()
	{
		return MenuColors
				.getThemeColor(19);
	}

	static
	{
		scrollbarWidth = MenuDrawing.getItemSpacing();
	}
}
