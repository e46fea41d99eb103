/*
 * Holds a menu entry's label and an int of bit flags; setLocked and setDisabled each set or clear
 * one bit and leave the others as they are.
 */
package com.garmin.obn.client.syspage;

/**
 * Each flag is a single bit combined with |. FLAG_NONE and FLAG_EMPTY are 0, so testing them with
 * & always gives 0.
 */
public class MenuItem {

	public static int FLAG_PRIMARY = 1;
	public static int FLAG_SECONDARY = 2;
	public static int FLAG_NONE = 0;
	public static int FLAG_BACK = 4;
	public static int FLAG_LEFT = 8;
	public static int FLAG_CENTER = 16;
	public static int FLAG_LOCKED = 32;
	public static int FLAG_DISABLED = 64;
	public static int FLAG_EMPTY = 0;

	private String label;
	private int flags;

	public MenuItem(String aLabel, int aFlags) {
		label = aLabel;
		flags = aFlags;
	}

	public final void setLocked(boolean isLocked) {
		// For example, flags 40 (LEFT and LOCKED) unlocked gives 40 & ~32 = 8, and locking 8 again
		// gives 8 | 32 = 40.
		flags = isLocked ? (flags | FLAG_LOCKED) : (flags & ~FLAG_LOCKED);
	}

	public final void setDisabled(boolean isDisabled) {
		flags = isDisabled ? (flags | FLAG_DISABLED) : (flags & ~FLAG_DISABLED);
	}

	public final int getFlags() {
		return flags;
	}

	public String getLabel() {
		return label;
	}

	public final void setLabel(String _label) {
		this.label = _label;
	}

}
