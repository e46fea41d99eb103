/*
 * Represents a map point of interest with a position, name, icon, optional alternate position and
 * the PlaceRecord it came from. Instances come from create or fromPoiRecord. Equality uses the
 * name and both positions, which lets removeDuplicates collapse repeated points through a
 * Hashtable. iconForType maps category and subcategory codes to icons held in a shared cache that
 * fills lazily from image resources.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class MapPoi
{
    /**
     * Indexed in step with iconPaths; a slot stays null until its icon loads.
     */
    private static Bitmap iconCache[] = new Bitmap[15];
    private static final String iconPaths[] = {
        "/map_icon_attractions.png", "/map_icon_auto_services.png", "/map_icon_badge.png", "/map_icon_bank.png", "/map_icon_building.png", "/map_icon_church.png", "/map_icon_entertainment.png", "/map_icon_first_aid.png", "/map_icon_fuel.png", "/map_icon_knife.png", 
        "/map_icon_lodging.png", "/map_icon_recreation.png", "/map_icon_school.png", "/map_icon_shopping.png", "/map_icon_transportation.png"
    };
    private int position[];
    private int altPosition[];
    private String name;
    private Bitmap icon;
    private PlaceRecord source;

    private MapPoi(PlaceRecord placerecord, int i, int j, String s, Bitmap bitmap, int k, int l)
    {
        source = placerecord;
        position = new int[] {
            i, j
        };
        name = s;
        icon = bitmap;
        // An alternate position exists only if either coordinate is non-negative; -1, -1 means
        // none.
        if(k >= 0 || l >= 0)
            altPosition = (new int[] {
                k, l
            });
    }

    /**
     * No source record is attached.
     */
    public static MapPoi create(int i, int j, String s, Bitmap bitmap)
    {
        return new MapPoi(null, i, j, s, bitmap, -1, -1);
    }

    /**
     * The record's latitude and longitude strings must parse as ints, otherwise Integer.parseInt
     * throws NumberFormatException; a record without an alert icon gets no alternate position.
     */
    public static MapPoi fromPoiRecord(PlaceRecord destination, Bitmap bitmap)
    {
        AlertIcon alerticon = destination.getAlertIcon();
        return new MapPoi(destination, Integer.parseInt(destination.getLatitude()), Integer.parseInt(destination.getLongitude()), destination.getLabel(), bitmap, alerticon == null ? -1 : alerticon.getX(), alerticon == null ? -1 : alerticon.getY());
    }

    public final int[] getPosition()
    {
        return position;
    }

    public final String getName()
    {
        return name;
    }

    public final Bitmap getIcon()
    {
        return icon;
    }

    public final int[] getAltPosition()
    {
        return altPosition;
    }

    public final boolean equals(Object obj)
    {
        if(!(obj instanceof MapPoi))
            return false;
        MapPoi mappoi = (MapPoi)obj;
        boolean flag = false;
        if(altPosition == null && mappoi.altPosition == null || altPosition != null && mappoi.altPosition != null && altPosition[0] == mappoi.altPosition[0] && altPosition[1] == mappoi.altPosition[1])
            flag = true;
        // name must be non-null, since equals is called on it directly.
        return name.equals(mappoi.name) && position[0] == mappoi.position[0] && position[1] == mappoi.position[1] && flag;
    }

    public final Object getSource()
    {
        return source;
    }

    /**
     * Keeps the first point seen from each group of equal points; the result follows Hashtable key
     * order rather than input order, and an empty input yields an empty Vector.
     */
    public static Vector removeDuplicates(Vector vector)
    {
        Hashtable hashtable = new Hashtable();
        int i = vector.size();
        for(int j = 0; j < i; j++)
        {
            MapPoi mappoi = (MapPoi)vector.elementAt(j);
            if(!hashtable.containsKey(mappoi))
                hashtable.put(mappoi, Boolean.TRUE);
        }

        Vector vector1 = new Vector(hashtable.size());
        for(Enumeration enumeration = hashtable.keys(); enumeration.hasMoreElements(); vector1.addElement(enumeration.nextElement()));
        return vector1;
    }

    public final int hashCode()
    {
        // Puts the first coordinate in the high 16 bits and the low 16 bits of the second below
        // it, e.g. (3, 5) gives 0x30005; equal points share positions, so they always hash alike.
        return position[0] << 16 | position[1] & 0xffff;
    }

    public static Bitmap iconForType(int category, int subCategory)
    {
        // Codes above 225 fold back onto the base range, so 271 is handled as 46.
        if(category > 225)
            category -= 225;
        switch(category)
        {
        default:
            break;

        case 42: // '*'
            return loadIcon(9);

        case 43: // '+'
            return loadIcon(10);

        case 44: // ','
        	// Subcategory 5 picks the school icon, 11 the church icon, and anything else the
        	// attractions icon.
        	switch (subCategory) {
        		case 5:
        			return loadIcon(12);
        		case 11:
        			return loadIcon(5);
        	}
            return loadIcon(0);

        case 45: // '-'
            return loadIcon(6);

        case 46: // '.'
            switch(subCategory)
            {
            default:
                break;
            case 6: 
                return loadIcon(8);
            }
            return loadIcon(13);

        case 47: // '/'
            switch(subCategory)
            {
            default:
                break;

            case 6: // '\006'
                return loadIcon(3);

            case 1: // '\001'
                return loadIcon(8);

            case 3: // '\003'
            case 7: // '\007'
            case 10: // '\n'
            case 11: // '\013'
            case 12: // '\f'
            case 14: // '\016'
                return loadIcon(1);

            case 2: // '\002'
            case 8: // '\b'
            case 23: // '\027'
                return loadIcon(14);

            case 5: // '\005'
            case 21: // '\025'
                return loadIcon(4);
            }
            break;

        case 48: // '0'
            switch(subCategory)
            {
            default:
                break;

            case 2: // '\002'
                return loadIcon(7);

            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
            case 7: // '\007'
                return loadIcon(4);

            case 1: // '\001'
            case 8: // '\b'
                return loadIcon(2);
            }
            break;
        }
        // Unmatched codes print a message and return null, so callers must cope with a missing
        // icon.
        System.out.println((new StringBuffer()).append("unknown type: ").append(category).append(",").append(subCategory).toString());
        return null;
    }

    /**
     * On any load failure returns null without filling the slot, so a later call tries the
     * resource again.
     */
    private static Bitmap loadIcon(int i)
    {
        try
        {
            if(iconCache[i] == null)
                iconCache[i] = ImageLoader.load(iconPaths[i]);
            return iconCache[i];
        }
        catch(Exception exception)
        {
            return null;
        }
    }
}
