package unnamed;

import com.garmin.obn.client.pvt.AbstractPvt;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Static helpers for PVT flag bits, a registry of named PVT objects and
 * byte counters.
 */
public final class PvtFlags
{
   /**
    * Stays null until the first registerPvt(); the walking methods check for that.
    */
   private static Hashtable s_pvtByName = null;
   private static long totalBytesIn = 0;
   private static long totalBytesOut = 0;

   /**
	 * Returns true if bit 0x4 is set in the given flag bits.
	 * 
	 * @param flags the flags value
	 */
   public static boolean isFlag4(int flags)
   {
      return ((flags & 4) != 0);
   }

   /**
	 * Returns true if bit 0x8 is set in the given flag bits.
	 * 
	 * @param flags the flags value
	 */
   public static boolean isFlag8(int flags)
   {
      return ((flags & 8) != 0);
   }

   /**
	 * Returns true if bit 0x1 is set in the given flag bits.
	 * 
	 * @param flags the flags value
	 */
   public static boolean isFlag1(int flags)
   {
      return ((flags & 1) != 0);
   }

   /**
	 * Returns true if bit 0x2 is not set in the given flag bits.
	 * 
	 * @param flags the flags value
	 */
   public static boolean isNotFlag2(int flags)
   {
      return ((flags & 2) == 0);
   }

   public static boolean isFlag2(int flags)
   {
      return ((flags & 2) != 0);
   }

   public static boolean isFlag2048(int flags)
   {
      return ((flags & 2048) != 0);
   }

   public static boolean isFlag1024(int flags)
   {
      return ((flags & 1024) != 0);
   }

   public static boolean isFlag4096(int flags)
   {
      return ((flags & 4096) != 0);
   }

   public static boolean isNotFlag128(int flags)
   {
      return ((flags & 128) == 0);
   }

   public static boolean isNotFlag256(int flags)
   {
      return ((flags & 256) == 0);
   }

   public static boolean isNotFlag64(int flags)
   {
      return ((flags & 64) == 0);
   }

   /**
    * "> 0" matches "!= 0" here, because bit 32 (and bit 16 below) is not the int sign bit.
    */
   public static boolean isFlag32(int flags)
   {
      return ((flags & 32) > 0);
   }

   public static boolean isFlag16(int flags)
   {
      return ((flags & 16) > 0);
   }

   public static boolean isNotFlag512(int flags)
   {
      return ((flags & 512) == 0);
   }

   /**
	 * Walks the registered Pvt objects.
	 */
   public static void drainPvts()
   {
      // Does nothing when no PVT has been registered.
      if (s_pvtByName != null)
      {
         Enumeration en = s_pvtByName.elements();
         if (en != null)
         {
            while (en.hasMoreElements())
            {
               en.nextElement();
            }
         }
      }
   }

   /**
	 * Walks the registered Pvt objects.
	 */
   public static void drainPvtCache()
   {
      if (s_pvtByName != null)
      {
         Enumeration en = s_pvtByName.elements();
         if (en != null)
         {
            while (en.hasMoreElements())
            {
               en.nextElement();
            }
         }
      }
   }

   /**
	 * Registers a PVT under the given name.
	 * @param name the name of the PVT
	 * @param p Pvt
	 */
   public static void registerPvt(String name, AbstractPvt p)
   {
      if (s_pvtByName == null)
         s_pvtByName = new Hashtable();
      // Registering a name again replaces the earlier PVT. Hashtable rejects a null name or object
      // with a NullPointerException.
      s_pvtByName.put(name, p);
   }

   /**
    * Counts are added to a long total, so the sum can exceed the int range of a single count.
    */
   public static void addBytesIn(int count)
   {
      totalBytesIn += count;
   }

   public static void addBytesOut(int count)
   {
      totalBytesOut += count;
   }
}
