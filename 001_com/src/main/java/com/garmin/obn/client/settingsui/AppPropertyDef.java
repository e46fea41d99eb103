package com.garmin.obn.client.settingsui;

import unnamed.Resources;

/**
 * Defines an application property with choices from a set all of values.
 * 
 * <code>AppPropertyDef</code> instances can be displayed by an
 * <code>AppPropertyScreen</code>. Its display text is looked up through
 * <code>Resources</code>.
 * 
 * Each <code>AppPropertyDef</code> is associated with a single application
 * property setting, which is identified by a key. The value of this setting may
 * either be one of a fixed set of values, or it could be any of the values that
 * is represented by a bit. Its value can be changed by the user by selecting
 * one of the choices from a visual list of the set of values that can be used
 * for this key.
 * 
 * If the <code>AppPropertyDef</code> instance holds a set of bit flags,
 * then the <code>hasValueList</code> field is <code>true</code>;
 * otherwise the value is one of a fixed set of values and
 * <code>hasValueList</code> is <code>false</code>.
 */
public final class AppPropertyDef {

  /** An identifier for this AppPropertyDef instance. */
  private final String key;    

  /**
   * Resources key of the label, translated on each getLabel call.
   */
  private final String labelKey;
  
  /** Key pointing to an internationalized description of this AppPropertyDef. */
  private final String description;
  
  /**
   * Name of command  to go to
   */
  private final String commandName;

  /** The values that this AppPropertyDef can currently have. */
  private int[] values = null;    

  /** Keys to internationalized string labels. */
  private String[] displayKeys = null;   

  /** Set by the constructor. */
  private boolean visible = false;

  /**
   * True when the value is an OR of flags. isPlainText always returns its negation.
   */
  private boolean hasValueList = false;
  
  /**
   * Set only through the six-argument constructor. The flag-set constructor always passes false.
   */
  private boolean delayed = false;
  
  /**
   * Creates an AppPropertyDef instance that can have a value set that
   * is a superset of values.
   * 
   * @param key - the key used to store and reference the property
   * @param labelKey - the key to the internationalized label text 
   * displayed to the user on the settings screen
   * @param values - the ordered list of values for this setting
   * @param displayKeys - Keys to internationalized display text used to 
   * show user what the different values represent. 
   * @param hasValueList - if true, the value will be an OR of the specified
   * values, otherwise the value must be one of the specified values.
   * @param mvc - flag on whether this is a multiple value setting
   * @param delayed - not used
   * @throws IllegalArgumentException if <code>values</code> is null, or if
   * <code>values</code> and <code>displayKeys</code> arrays are not the
   * same length.
   */
  public AppPropertyDef(String key, String labelKey, int[] values,
                        String[] displayKeys, boolean hasValueList,
                        boolean mvc, boolean delayed) {
    // Delegates with no description and the edit command class, so every definition made here
    // opens EditAppPropertyCommand. mvc sets visibility as in the other constructor.
    this(key, labelKey, null, AppPropertyStore.editCommandClass, mvc, false);
    this.hasValueList = hasValueList;
    if (values == null) {
      throw new IllegalArgumentException("'values' parameter may not be null");
    }

    // displayKeys may be null. In that case getDisplayText returns empty text and
    // getDisplayTextForValue returns the number.
    if (displayKeys != null && values.length != displayKeys.length) {
      throw new IllegalArgumentException(
          "values.length != displayText.length");
    }

    // initialization
    this.values = values;
    this.displayKeys = displayKeys;
  }

  /**
   * Creates an AppPropertyDef instance.
   * 
   * @param key - the key used to store and reference the property
   * @param labelKey - the key to the internationalized label text 
   * displayed to the user on the settings screen
   * @param desc - Internationalized string key used to describe this command.
   * @param commandName - name of command to navigate to this setting
   * @param mvc - flag on whether this is a multiple value setting 
   * @param delayed - flag on whether to save setting up delay
   */
  public AppPropertyDef(String key, String labelKey, String desc,
                        String commandName, boolean mvc, boolean delayed) {
    this.key = key;
    this.labelKey = labelKey;
    this.delayed = delayed;

    // Null becomes empty text, so getDescription never returns null.
    if (desc == null) {
      description = "";
    } else {
      description = desc;
    }

    this.commandName = commandName;
    // A multiple-value setting is not visible. AppPropertyScreen.saveValue uses this to choose
    // where a value is stored.
    this.visible = !mvc;
  }

  /** Gets the label to display to represent this AppPropertyDef in a list. */
  public final String getLabel() {
    // Translated at call time, so the label follows the current language.
    return Resources.translate(labelKey);
  }

  /** 
   * Gets the name of the command used to edit this property.
   * @return the command name
   */
  public final String getCommandName() {
    return commandName;
  }
  
  /** Gets the application property the user is allowed to change. */
  public final String getKey() {
    return key;
  }
  
  /** 
   * Gets the description of this AppPropertyDef.
   */
  public final String getDescription() {
    return description;
  }

  /** 
   * Gets the number of choices for this AppPropertyDef.
   * @return The number of choices for this AppPropertyDef.
   */
  public final int getValueCount() {
    // 0 for definitions made without values.
    int ret = 0;
    if (this.values != null) {
      ret = this.values.length;
    }
    return ret;
  }

  /** 
   * Gets the display text keys for the values in this AppPropertyDef.
   * @return The display text keys for the values in this AppPropertyDef.
   */
  public final String[] getDisplayKeys() {
    return displayKeys;
  }
  
  /** 
   * Gets the translated display text of the value at the given index.
   * 
   * @param idx - The index of the value.
   * @return The display text, or an empty string if there is none.
   */
  public final String getDisplayText(int idx) {
    String result = "";
    if (displayKeys != null && idx >= 0 && idx < displayKeys.length) {
      result = Resources.translate(displayKeys[idx]);
    }
    return result;
  }

  /** 
   * Gets the translated display text for a value.
   * @param value - The value to look up.
   * @return The corresponding display text, or the value as a string if
   * it does not exist.
   */
  public final String getDisplayTextForValue(int value) {
    // If a value repeats, the last matching index wins. values needs no null check here, because
    // displayKeys is set only by the constructor that rejects null values.
    String result = null;
    if (this.displayKeys != null) {
      for (int i = 0; i < this.values.length; i++) {
        if (this.values[i] == value) {
          result = Resources.translate(this.displayKeys[i]);
        }
      }
    }
    
    // just in case it's corrupted
    if (result == null) {
      // Unknown values show as their decimal number, e.g. 12 as "12".
      result = Integer.toString(value);
    }
    return result;
  }

  /** 
   * Gets the value associated with a choice.
   * 
   * @param idx - The index of the choice.
   * @return The value of the choice, or 0 if the index is out of range.
   */
  public final int getValue(int idx) {
    int ret = 0;
    if (idx >= 0 && idx < this.values.length) {
      ret = this.values[idx];
    }
    return ret;
  }
  
  /** 
   * Gets the values associated with this AppPropertyDef.
   * 
   * @return The values associated with this AppPropertyDef.
   */
  public final int[] getValues() {
    // Returns the stored array itself, so a caller that changes it changes this definition.
    return this.values;
  }
    
  public final boolean isPlainText() {
    return !hasValueList;
  }
  
  public final boolean hasValueList() {
    return hasValueList;
  }
  
  public final boolean isVisible() {
    return visible;
  }

  /**
   * @return Returns the delayed.
   */
  public final boolean isDelayed() {
    return delayed;
  }
}
