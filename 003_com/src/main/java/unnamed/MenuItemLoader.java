package unnamed;

import com.garmin.obn.client.i18n.Resources;

import java.util.Hashtable;
import java.util.Vector;

public final class MenuItemLoader
{

    /**
     * Map keys for menu item tables. They are mutable statics, so every table uses whatever they
     * hold at call time.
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
     * Builds one map per action of the route event whose code string equals s, or returns null
     * when no event matches. A null s throws NullPointerException.
     */
    public static Vector buildMenuItems(String s)
    {
        TileData tiledata = Resources.getCurrentBundle();
        String s1 = s;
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
                // The event code is an index into the bundle's string table, and the first match
                // wins.
                if(s1.equals(as[candidate.getCode()]))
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
        Vector vector1 = new Vector();
        TileInfo atileinfo1[];
        int i1 = (atileinfo1 = routeevent.getActions()).length;
        byte byte0 = routeevent.getKind();
        for(int j1 = 0; j1 < i1; j1++)
        {
            Hashtable hashtable = new Hashtable();
            vector1.addElement(hashtable);
            TileInfo tileinfo = atileinfo1[j1];
            // textIdString is set on every item. The other keys below are added only when their
            // source holds a value.
            hashtable.put(textIdString, as1[tileinfo.getWidth()]);
            // A level of -1 means no sprite frame, so the key is left out.
            if(tileinfo.getLevel() != -1)
            {
                hashtable.put(spriteFrameIndex, Integer.toString(tileinfo.getLevel()));
            }
            // A negative height means no command class.
            if(tileinfo.getHeight() >= 0)
            {
                hashtable.put(commandClass, as1[tileinfo.getHeight()]);
            }
            // Every item of one event carries the same style, taken from the event kind.
            hashtable.put("style", Integer.toString(byte0));
            Hashtable hashtable1 = new Hashtable();
            FieldTriple afeature[];
            int featureCount;
            // commandArguments is added only when the action has at least one argument.
            if((featureCount = (afeature = tileinfo.getParts()).length) > 0)
            {
                for(int k1 = 0; k1 < featureCount; k1++)
                {
                    FieldTriple tilefeature = afeature[k1];
                    String s2 = as1[tilefeature.getCode()];
                    String as2[] = tiledata1.getNames();
                    String s3;
                    // the flag tells how the count is to be read as a value
                    switch(tilefeature.getFlag())
                    {
                    case 0:
                        // Only a count of exactly 1 gives "true"; 0, 2 or any other count gives
                        // "false".
                        s3 = tilefeature.getCount() == 1 ? "true" : "false";
                        break;

                    case 1:
                        s3 = Integer.toString(tilefeature.getCount());
                        break;

                    case 2:
                    case 3:
                    case 4:
                        // For these flags the count is an index into the string table.
                        s3 = as2[tilefeature.getCount()];
                        break;

                    default:
                        s3 = null;
                        break;
                    }
                    // If two arguments share a key name, the later one replaces the earlier.
                    hashtable1.put(s2, s3);
                }
                hashtable.put(commandArguments, hashtable1);
            }
        }

        return vector1;
    }

    /**
     * Returns a new Vector holding the same item maps, or null when the menu is not found.
     */
    public static Vector getMenuItems(String s)
    {
        Vector vector = null;
        Vector vector1;
        if((vector1 = buildMenuItems(s)) != null)
        {
            vector = new Vector();
            int i = vector1.size();
            for(int j = 0; j < i; j++)
                vector.addElement(vector1.elementAt(j));

        }
        return vector;
    }

    /**
     * Each key is stored only for a non-null argument, because Hashtable rejects null values; a
     * missing key stands for null.
     */
    public static Hashtable createItemTable(String s, String s1, String s2, String s3, Hashtable hashtable)
    {
        Hashtable hashtable1 = new Hashtable();
        if(s != null)
        {
            hashtable1.put(textIdString, s);
        }
        if(s1 != null)
        {
            hashtable1.put(text, s1);
        }
        if(s2 != null)
        {
            hashtable1.put(spriteFrameIndex, s2);
        }
        if(s3 != null)
        {
            hashtable1.put(commandClass, s3);
        }
        if(hashtable != null)
        {
            hashtable1.put(commandArguments, hashtable);
        }
        return hashtable1;
    }
}
