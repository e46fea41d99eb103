/*
 * Turns menu records from the bundle returned by Resources into a Vector of Hashtables, one per
 * item, keyed by the static key strings. buildMenu finds the RouteStep whose code string equals
 * the command, and makes one table per exit with its text id, frame, command class, style and
 * arguments. getMenu returns a copy of that Vector. resolveTextIds repeats the text-id lookup, and
 * createItem builds a single table by hand. indexOfString is the shared binary search that maps a
 * string to its row in the bundle's short table.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Contains helper methods for dealing with the menu data.
 *
 */
public final class MenuDataBuilder {
    /**
     * buildMenu, createItem and resolveTextIds all write these keys, and readers look items up by
     * them. The fields are not final, so reassigning one changes the key for every later call.
     */
    public static String argumentsKey = "commandArguments";
    public static String classKey = "commandClass";
    public static String frameIndexKey = "spriteFrameIndex";
    public static String textKey = "text";
    public static String textIdKey = "textId";
    public static String textIdStringKey = "textIdString";

    /**
     * Binary search over the sorted string table.
     *
     * @return the index of the entry, or -1 when it is not found
     */
    private static final int indexOfString(String menuCommand, TileBundle everything) {
        // The rows must be sorted in ascending compareTo order by the string that each row's first
        // short indexes. The result is the row index, not the string index. A null table or an
        // empty one (j = -1) returns -1.
        short[][] aasData = everything.getShorts();
        String[] strings = everything.getStrings();

        if (aasData != null && strings != null) {
            int i = 0;
            int j = aasData.length - 1;
            int k = (j + 0) / 2;

            while (i <= j) {
                int cmd = aasData[k][0];
                int r18 = strings[cmd].compareTo(menuCommand);
                if (r18 == 0)
                    return k;

                if (r18 < 0) {
                    // For example, with 5 rows the search probes row 2 first. If that row's string
                    // sorts before the command, i becomes 3 and the next probe is row 3.
                    i = k + 1;
                } else {
                    j = k - 1;
                }

                k = (i + j) / 2;
            }

            return -1;
        } else {
            return -1;
        }
    }

    public static Vector buildMenu(String menuCommand) {
        TileBundle everything = Resources.getBundle();
        String[] strings = everything.getStrings();
        Callback[] records = everything.getRecords();
        RouteStep step = null;
        // Scans the records linearly and the first RouteStep with a matching code wins; if there
        // is none, the method returns null.
        for (int i = 0, j = records.length; i < j; i++) {
            if (records[i] instanceof RouteStep) {
                RouteStep step2 = (RouteStep) records[i];
                if (menuCommand.equals(strings[step2.getCode()])) {
                    step = step2;
                    break;
                }
            }
        }

        if (step != null) {
            TileBundle everything2 = Resources.getBundle();
            String[] strings2 = everything2.getStrings();
            Vector items = new Vector();
            TrackPoint[] panels = step.getExits();
            int itemCount = panels.length;
            byte style = step.getLevel();
            for (int j = 0; j < itemCount; j++) {
                Hashtable ht = new Hashtable();
                items.addElement(ht);
                TrackPoint panel = panels[j];
                // textId is a row index in the short table, or -1 when the string is not there.
                // The string itself is also stored so that resolveTextIds can look it up again
                // later.
                int textId = indexOfString(strings2[panel.getWidth()], everything2);
                ht.put(textIdKey, new Integer(textId));
                ht.put(textIdStringKey, strings2[panel.getWidth()]);
                // A level of -1 means no sprite frame, so the key is left out. The frame is stored
                // as a decimal string.
                if (panel.getLevel() != -1) {
                    ht.put(frameIndexKey, Integer.toString(panel.getLevel()));
                }
                // A negative index means the item has no command class key.
                if (panel.getCommandClassIndex() >= 0) {
                    ht.put(classKey, strings2[panel.getCommandClassIndex()]);
                }
                // Every item from the same step gets the same style, which is the step's level
                // written as a string.
                ht.put("style", Integer.toString(style));

                Hashtable ht2 = new Hashtable();
                MenuArgument[] arguments;
                int argumentCount;
                // The arguments table is attached only when the exit has at least one argument. If
                // names repeat, the later value replaces the earlier one.
                if ((argumentCount = (arguments = panel.getItems()).length) > 0) {
                    for (int i4 = 0; i4 < argumentCount; i4++) {
                        MenuArgument argument = arguments[i4];
                        String name = strings2[argument.getNameIndex()];
                        String[] strings3 = everything2.getStrings();
                        String value;
                        // Type 0 gives "true" only for the value 1 and "false" for any other
                        // value. Type 1 gives the value as decimal text. Types 2 to 4 treat the
                        // value as an index into the string table.
                        switch (argument.getType()) {
                            case 0:
                                value = argument.getValue() == 1 ? "true" : "false";
                                break;
                            case 1:
                                value = Integer.toString(argument.getValue());
                                break;
                            case 2:
                            case 3:
                            case 4:
                                value = strings3[argument.getValue()];
                                break;
                            default:
                                value = null;
                                break;
                        }
                        ht2.put(name, value);
                    }
                    ht.put(argumentsKey, ht2);
                }
            }
            return items;
        }
        return null;
    }

    /**
     * Returns a new Vector holding the same Hashtable objects, so changes made to a table are seen
     * through both. It returns null when no step matches.
     */
    public static Vector getMenu(String commandName) {
        Vector result = null;
        Vector menu;
        if ((menu = buildMenu(commandName)) != null) {
            result = new Vector();
            int size = menu.size();
            for (int i = 0; i < size; i++)
                result.addElement(menu.elementAt(i));
        }

        return result;
    }

    /**
     * Only tables that carry textIdString get their textId rewritten, with -1 when the string is
     * no longer found. Tables built by createItem have no textIdString, so they are skipped.
     */
    public static void resolveTextIds(Vector items) {
        for (int i = 0; i < items.size(); i++) {
            Hashtable itemTable;
            itemTable = (Hashtable) items.elementAt(i);

            String identity;
            identity = (String) itemTable.get(textIdStringKey);
            if (identity != null) {
                int index;
                index = indexOfString(identity, Resources.getBundle());

                itemTable.put(textIdKey, new Integer(index));
            }
        }
    }

    /**
     * text is stored only as its looked-up row index, not as a string. s1 becomes the literal
     * text, s2 the frame and s3 the command class. Any null argument leaves its key out.
     */
    public static Hashtable createItem(String text, String s1, String s2, String s3, Hashtable table) {
        Hashtable itemTable;
        itemTable = new Hashtable();

        if (text != null) {
            int index;
            index = indexOfString(text, Resources.getBundle());
            itemTable.put(textIdKey, new Integer(index));
        }

        if (s1 != null)
            itemTable.put(textKey, s1);

        if (s2 != null)
            itemTable.put(frameIndexKey, s2);

        if (s3 != null)
            itemTable.put(classKey, s3);

        if (table != null)
            itemTable.put(argumentsKey, table);

        return itemTable;
    }
}
