/*
 * Turns a named menu stored in the current resource bundle into a Vector of Hashtable items, and
 * can also build a single item by hand. buildMenuItems finds the route event whose name-table
 * entry matches the menu name. It makes one table per action of that event, using the static key
 * fields plus a literal "style" key. getMenuItems wraps that result in a second Vector that holds
 * the same tables. createItemTable builds one table from plain strings and stores only the ones
 * that are non-null.
 */
package unnamed;

import com.garmin.obn.client.i18n.Resources;

import java.util.Hashtable;
import java.util.Vector;

public final class MenuItemLoader
{

    /**
     * Key names shared by the item tables. They are not final, so reassigning one changes the key
     * that later calls use.
     */
    public static String commandArguments = "commandArguments";
    public static String commandClass = "commandClass";
    public static String imageUrl = "imageUrl";
    public static String spriteFrameIndex = "spriteFrameIndex";
    public static String text = "text";
    public static String textIdString = "textIdString";

    public MenuItemLoader()
    {
    }

    /**
     * Builds one map per action of the route event whose code string equals menuName, or returns
     * null when no event matches. A null menuName throws NullPointerException.
     */
    public static Vector buildMenuItems(String menuName)
    {
        TileData tiledata = Resources.getCurrentBundle();
        String as[] = tiledata.getNames();
        Feature afieldtriple[];
        int length = (afieldtriple = tiledata.getFeatures()).length;
        RouteEvent routeevent = null;
        // find the route event whose code names the requested menu
        for(int j = 0; j < length; j++)
        {
            if(afieldtriple[j] instanceof RouteEvent)
            {
                RouteEvent candidate = (RouteEvent)afieldtriple[j];
                // getCode indexes the bundle's name table, so the event's name is looked up rather
                // than stored, and the first matching event wins.
                if(menuName.equals(as[candidate.getCode()]))
                {
                    routeevent = candidate;
                    break;
                }
            }
        }

        if(routeevent == null)
        {
            return null;
        }
        TileData tiledata1 = Resources.getCurrentBundle();
        String as1[] = tiledata1.getNames();
        Vector items = new Vector();
        TileInfo atileinfo1[];
        int i1 = (atileinfo1 = routeevent.getActions()).length;
        // Every item of this menu gets the same style, which is the event kind as a decimal
        // string.
        byte style = routeevent.getKind();
        for(int j1 = 0; j1 < i1; j1++)
        {
            Hashtable item = new Hashtable();
            items.addElement(item);
            TileInfo tileinfo = atileinfo1[j1];
            // Here width, height and level act as name indexes and a frame number. Width gives the
            // text id, a non-negative height gives the command class, and a level of -1 means the
            // item has no sprite frame.
            item.put(textIdString, as1[tileinfo.getWidth()]);
            if(tileinfo.getLevel() != -1)
            {
                item.put(spriteFrameIndex, Integer.toString(tileinfo.getLevel()));
            }
            if(tileinfo.getHeight() >= 0)
            {
                item.put(commandClass, as1[tileinfo.getHeight()]);
            }
            item.put("style", Integer.toString(style));
            Hashtable arguments = new Hashtable();
            FieldTriple afeature[];
            int featureCount;
            // The arguments table is stored only when the action has parts, so code reading an
            // item must handle a missing commandArguments key.
            if((featureCount = (afeature = tileinfo.getParts()).length) > 0)
            {
                for(int k1 = 0; k1 < featureCount; k1++)
                {
                    FieldTriple tilefeature = afeature[k1];
                    String key = as1[tilefeature.getCode()];
                    String as2[] = tiledata1.getNames();
                    String value;
                    // the flag tells how the count is to be read as a value
                    switch(tilefeature.getFlag())
                    {
                    case 0:
                        // Only a count of exactly 1 gives "true"; 0, 2 or any other count gives
                        // "false".
                        value = tilefeature.getCount() == 1 ? "true" : "false";
                        break;

                    case 1:
                        value = Integer.toString(tilefeature.getCount());
                        break;

                    case 2:
                    case 3:
                    case 4:
                        // Flags 2, 3 and 4 all treat the count as an index into the name table.
                        value = as2[tilefeature.getCount()];
                        break;

                    default:
                        value = null;
                        break;
                    }
                    arguments.put(key, value);
                }
                item.put(commandArguments, arguments);
            }
        }

        return items;
    }

    public static Vector getMenuItems(String menuName)
    {
        Vector copy = null;
        Vector found;
        // The copy is a new Vector holding the same Hashtable objects, so a change to an item
        // shows through both Vectors. When no menu matches, null is returned.
        if((found = buildMenuItems(menuName)) != null)
        {
            copy = new Vector();
            int i = found.size();
            for(int j = 0; j < i; j++)
                copy.addElement(found.elementAt(j));

        }
        return copy;
    }

    public static Hashtable createItemTable(String textId, String label, String spriteFrame, String commandClassName, Hashtable arguments)
    {
        // Each argument is stored only when non-null, because Hashtable rejects null values. The
        // text key is set only here, and no style key is added.
        Hashtable item = new Hashtable();
        if(textId != null)
        {
            item.put(textIdString, textId);
        }
        if(label != null)
        {
            item.put(text, label);
        }
        if(spriteFrame != null)
        {
            item.put(spriteFrameIndex, spriteFrame);
        }
        if(commandClassName != null)
        {
            item.put(commandClass, commandClassName);
        }
        if(arguments != null)
        {
            item.put(commandArguments, arguments);
        }
        return item;
    }
}
