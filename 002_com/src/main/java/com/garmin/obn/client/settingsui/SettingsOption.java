/*
 * Describes one settings entry: a stored key, a title string-table key, and either allowed values
 * with display keys or a command name in the subtitle slot. The value-list constructor delegates
 * to the general one, then validates and stores the arrays and marks them as bit flags or a single
 * choice. Display lookups translate keys through Strings. The enabled flag tells
 * ToggleSettingsMenu whether to stage a change or write it at once.
 */
package com.garmin.obn.client.settingsui;

import unnamed.Strings;

public final class SettingsOption {
   private final String titleKey;
   private final String subtitleKey;
   private final String key;
   private final String hint;
   private int[] values = null;
   private String[] displayKeys = null;
   private boolean enabled = false;
   private boolean bitFlags = false;
   private boolean spansRows = false;

   public SettingsOption(String key, String titleKey, int[] values, String[] displayKeys, boolean bitFlags, boolean disabled, boolean reserved) {
      // Value-list options get no hint and EditKeys.EDIT_COMMAND as subtitle, and they do not span
      // rows.
      this(key, titleKey, null, EditKeys.EDIT_COMMAND, disabled, false);
      this.bitFlags = bitFlags;
      // A null values array is rejected; display keys may be null but, if given, must match values
      // in length.
      if(values == null) {
         throw new IllegalArgumentException("\'values\' parameter may not be null");
      } else if(displayKeys != null && values.length != displayKeys.length) {
         throw new IllegalArgumentException("values.length != displayText.length");
      } else {
         this.values = values;
         this.displayKeys = displayKeys;
      }
   }

   public SettingsOption(String key, String titleKey, String hint, String subtitleKey, boolean disabled, boolean spansRows) {
      this.key = key;
      this.titleKey = titleKey;
      this.spansRows = spansRows;
      if(hint == null) {
         this.hint = "";
      } else {
         this.hint = hint;
      }

      this.subtitleKey = subtitleKey;
      // The flag is stored inverted, so passing true for disabled yields isEnabled false.
      this.enabled = disabled ^ true;
   }

   public final String getTitle() {
      return Strings.get(this.titleKey);
   }

   public final String getSubtitle() {
      return this.subtitleKey;
   }

   public final String getKey() {
      return this.key;
   }

   public final String getHint() {
      return this.hint;
   }

   public final int getValueCount() {
      int count = 0;
      if(this.values != null) {
         count = this.values.length;
      }

      return count;
   }

   public final String[] getDisplayKeys() {
      return this.displayKeys;
   }

   public final String getDisplayText(int index) {
      String text = "";
      if(this.displayKeys != null && index >= 0 && index < this.displayKeys.length) {
         text = Strings.get(this.displayKeys[index]);
      }

      return text;
   }

   /**
    * Returns the translation for the last matching value, or its decimal string when nothing
    * matches or no display keys exist; for example 7 with no match gives "7".
    */
   public final String getDisplayTextFor(int value) {
      Object text = null;
      if(this.displayKeys != null) {
         for(int i = 0; i < this.values.length; ++i) {
            if(this.values[i] == value) {
               text = Strings.get(this.displayKeys[i]);
            }
         }
      }

      if(text == null) {
         text = Integer.toString(value);
      }

      return (String)text;
   }

   /**
    * Out-of-range indexes give 0.
    */
   public final int getBitFlag(int index) {
      int flag = 0;
      if(index >= 0 && index < this.values.length) {
         flag = this.values[index];
      }

      return flag;
   }

   public final int[] getValues() {
      return this.values;
   }

   public final boolean isSingleChoice() {
      boolean singleChoice = false;
      if(!this.bitFlags) {
         singleChoice = true;
      }

      return singleChoice;
   }

   public final boolean isBitFlags() {
      return this.bitFlags;
   }

   public final boolean isEnabled() {
      return this.enabled;
   }

   public final boolean isSpansRows() {
      return this.spansRows;
   }
}
