package com.garmin.obn.client.settingsui;

import com.garmin.obn.client.i18n.Resources;

/**
 * Definition for a property that can be set up in a settings UI. It holds the
 * system property key, the label and the possible values with their display
 * keys.
 * 
 */

public final class AppPropertyDef {

    /** Label of the setting group. */
    private final String labelKey;

    /** Help text, or the class name of the editor. */
    private final String helpText;

    /** Key used to set the property. */
    private final String settingName;

    /** An additional hint about the property. */
    private final String hint;

    /** Actual values of the setting. */
    private int[] values = null;

    /** Label keys for the setting values. */
    private String[] displayKeys = null;

    /** Flag. If true, user can only read values for this property. */
    private boolean readOnly = false;

    /** Flag. If true, the values are bits of a mask and several may be selected. */
    private boolean fixed = false;

    /** Flag. If true, the property is not configurable. */
    private boolean hidden = false;

    /**
     * Constructor. This allows creation of a setting that can be set to a
     * specific value, or read to give the same information to different
     * parts of the application.
     * 
     * @param name
     *            Name used to save property.
     * @param label
     *            Label used for the property display.
     * @param hint
     *            Additional hint text for the property.
     * @param helpText
     *            Help text for the property.
     * @param editable
     *            If true, allow user to edit the property.
     * @param hidden
     *            If true, property is not configurable.
     */
    public AppPropertyDef(final String name, final String label, final String hint, final String helpText,
            final boolean editable, final boolean hidden) {
        this.settingName = name;
        this.labelKey = label;
        this.hidden = hidden;

        // A null hint becomes an empty string, so getHint never returns null.
        if (hint == null) {
            this.hint = ""; //$NON-NLS-1$
        } else {
            this.hint = hint;
        }
        // The list constructor stores the editor class name here instead of help text.
        this.helpText = helpText;
        // readOnly is the inverse of editable; isEditable ignores it and follows the fixed flag
        // only.
        this.readOnly = !editable;
    }

    /**
     * Constructor. This allows creation of a setting that can be set,
     * changed or read to give the same information to different parts of the
     * application.
     * 
     * @param name
     *            Name used to save property.
     * @param label
     *            Label used for the property display.
     * @param values
     *            Array of integer values matching the label list.
     * @param labels
     *            Array of labels for the different values, in the same order
     *            as values.
     * @param multipleChoice
     *            If true, this is a bit mask and multiple values can be
     *            selected.
     * @param editable
     *            If true, allow user to edit the property.
     * @param hidden
     *            Unused.
     */
    public AppPropertyDef(final String name, final String label, final int[] values, final String[] labels,
            final boolean multipleChoice, final boolean editable, final boolean hidden) {

        // Always passes a null hint, the editor class name as help text, and false for hidden.
        this(name, label, null, AppPropertyKeys.editorClassName, editable, false);

        this.fixed = multipleChoice;
        if (values == null) {
            throw new IllegalArgumentException("'values' parameter may not be null");
        }
        // Labels may be null; then getDisplayText returns an empty string and
        // getDisplayTextForValue returns the number.
        if ((labels != null) && (values.length != labels.length)) {
            throw new IllegalArgumentException("values.length != displayText.length");
        }
        this.values = values;
        this.displayKeys = labels;
    }

    /**
     * Get the label text.
     * 
     * @return the label text
     */
    public final String getLabel() {
        // Translated on every call, so the label follows the current language.
        String label = Resources.translate(labelKey);
        return label;
    }

    /**
     * Get the help text.
     * 
     * @return the help text
     */
    public final String getHelpText() {
        return helpText;
    }

    /**
     * Get the setting name.
     * 
     * @return the setting name
     */
    public final String getSettingName() {
        return settingName;
    }

    /**
     * Get the hint text.
     * 
     * @return the hint text
     */
    public final String getHint() {
        return hint;
    }

    /**
     * Get the value count.
     * 
     * @return the value count
     */
    public final int getValueCount() {
        // Zero for definitions made with the first constructor, which sets no values.
        int valueCount = 0;
        if (values != null) {
            valueCount = values.length;
        }
        return valueCount;
    }

    /**
     * Get the display keys.
     * 
     * @return the display keys
     */
    public final String[] getDisplayKeys() {
        // Returns the array itself; null for the first constructor, and also when no labels were
        // given.
        return this.displayKeys;
    }

    /**
     * Get the display text.
     * 
     * @param index
     *            the index
     * @return the display text
     */
    public final String getDisplayText(final int index) {

        String displayText = ""; //$NON-NLS-1$
        if (displayKeys != null) {
            // A missing key array or an index out of range gives an empty string.
            if ((index >= 0) && (index < displayKeys.length)) {
                displayText = Resources.translate(displayKeys[index]);
            }
        }

        return displayText;
    }

    /**
     * Get the display text for a value.
     * 
     * @param value
     *            the value
     * @return the display text
     */
    public final String getDisplayTextForValue(final int value) {

        String displayText = null;

        if (displayKeys != null) {
            // No break: if a value occurs twice, the last matching key wins; an unmatched value
            // such as 42 is shown as "42".
            for (int i = 0; i < values.length; i++) {
                if (values[i] == value) {
                    displayText = Resources.translate(displayKeys[i]);
                }
            }
        }

        if (displayText == null) {
            displayText = Integer.toString(value);
        }

        return displayText;
    }

    /**
     * Get the value at an index.
     * 
     * @param index
     *            the index
     * @return the value at the index
     */
    public final int getValueAt(final int index) {
        int value = 0;
        // An index out of range gives 0, which callers cannot tell apart from a stored 0.
        if ((index >= 0) && (index < values.length)) {
            value = values[index];
        }
        return value;
    }

    /**
     * Get the values.
     * 
     * @return the values
     */
    public final int[] getValues() {
        // Returns the internal array, not a copy; null for the first constructor.
        return values;
    }

    /**
     * Check if this property is editable.
     * 
     * @return true if the property is editable
     */
    public final boolean isEditable() {
        // True exactly when fixed is false, whatever editable flag was passed to the constructor.
        return !fixed ? true : false;
    }

    /**
     * Check if this property is fixed.
     * 
     * @return true if the property is fixed
     */
    public final boolean isFixed() {
        // Fixed marks a bit mask in which several values may be chosen at once.
        return fixed;
    }

    /**
     * Check if this property is read-only.
     * 
     * @return true if the property is read-only
     */
    public final boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Check if this property is hidden.
     * 
     * @return true if the property is hidden
     */
    public final boolean isHidden() {
        return hidden;
    }
}
