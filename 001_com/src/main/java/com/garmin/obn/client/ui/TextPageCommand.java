/*
 * Builds a ScrollableList text page from the command's properties: the text (empty when absent),
 * an optional title box, a font given as a face:style:size string, and a vector of extra commands.
 * parseFont turns the font string into a font through FontUtil.
 */
package com.garmin.obn.client.ui;

import java.util.Enumeration;
import java.util.Vector;

import unnamed.CharSplitter;
import unnamed.FontUtil;
import unnamed.TextMetrics;

/**
 * Command object to create text page
 * 
 */
public class TextPageCommand extends BaseCommand {
	/**
	 * Create text page command
	 */
	public TextPageCommand() {
	}

	
	public final ListScreen createScreen() {
		String text;
		if ((text = (String)getProperty("text")) == null) {
			text = "";
		}

		ScrollableList page = new ScrollableList(text, backCommand);

		String key;
		Object value;
		MessageBox pageTitle = null;
		TextMetrics font = null;
		Vector commands = null;
		Enumeration keys = getProperties().keys();
		// Reads every property once; keys it does not recognise are ignored.
		while (keys.hasMoreElements()) {
			key = (String)keys.nextElement();
			value = getProperties().get(key);
			if (key.equals("pageTitle")) {
				pageTitle = (MessageBox)value;
			} else if (key.equals("page_title:font")) {
				parseFont((String)value);
			} else if (key.equals("font")) {
				font = parseFont((String)value);
			} else if (key.equals("commands")) {
				commands = (Vector)value;
			}
		}

		if (pageTitle != null) {
			page.setTitle(pageTitle);
		}
		if (font != null) {
			page.setRowMetrics(font);
		}

		int i, n;
		if (commands != null) {
			// Each element of the commands vector is cast to BaseCommand before it is added.
			for (i = 0, n = commands.size(); i < n; i++) {
				page.addCommand((BaseCommand)commands.elementAt(i));
			}
		}			

		return page;
	}


	/**
	 * Parse a font definition of the form face:style:size.
	 */
	private static TextMetrics parseFont(String fontDef) {
		// Reads up to three colon-separated tokens in order, and a missing or unknown token leaves
		// that part at 0, so "monospace:bold" gives face 32, style 1 and size 0.
		int face = 0;
		int style = 0;
		int size = 0;
		CharSplitter splitter = new CharSplitter(fontDef, ':');
		String token = null;
		if (splitter.hasMoreTokens()) {
			if ((token = splitter.nextToken()).equals("proportional")) {
				face = 64;
			} else if (token.equals("monospace")) {
				face = 32;
			} else if (token.equals("system")) {
				face = 0;
			}
		}

		if (splitter.hasMoreTokens()) {
			if ((token = splitter.nextToken()).equals("bold")) {
				style = 1;
			} else if (token.equals("italic")) {
				style = 2;
			} else if (token.equals("plain")) {
				style = 0;
			} else if (token.equals("underlined")) {
				style = 4;
			}
		}

		if (splitter.hasMoreTokens()) {
			if ((token = splitter.nextToken()).equals("small")) {
				size = 8;
			} else if (token.equals("medium")) {
				size = 0;
			} else if (token.equals("large")) {
				size = 16;
			}
		}

		return FontUtil.getFont(face, style, size);
	}
}
