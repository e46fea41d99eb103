package unnamed;

import java.util.Vector;

/**
 * A list of FeatureBlocks kept sorted by priority, with an associated array
 * of ranges.
 */
public final class SortedEntryList
{
   /**
    * Kept in ascending priority order by insertSorted().
    */
   private Vector entries = new Vector();
   private long[] ranges;
   
   /**
    * Inserts a FeatureBlock before the first entry whose priority is equal to
    * or greater than its own.
    * 
    * @param range
    */
   public final void insertSorted(FeatureBlock range)
   {
      // A new entry goes ahead of existing entries with the same priority. Inserting 3 into [1, 3,
      // 3, 5] puts it at index 1; into an empty list, it is appended.
      int index = 0;
      for (int i = 0, size = entries.size(); i < size; i++)
      {
         FeatureBlock entry = (FeatureBlock)entries.elementAt(i);
         if (entry.getPriority() >= range.getPriority())
         {
            index = i;
            entries.insertElementAt(range, index);
            return;
         }
      }
      entries.addElement(range);
   }
   
   /** {@inheritDoc} */
   public final boolean equals(Object obj)
   {
      if (!(obj instanceof SortedEntryList))
         return false;
      SortedEntryList other = (SortedEntryList)obj;
      if (other.entries.size() != entries.size())
         return false;
      // Vector.equals compares elements in order with equals(); ranges are not compared.
      if (!other.entries.equals(entries))
         return false;
      return true;
   }
   
   /**
    * Removes all FeatureBlocks from this list that have the given priority
    * value.
    * @param priority
    */
   public final void removeByKey(int priority)
   {
      int i;
      // Walks backwards so a removal does not shift entries not yet visited.
      for (i = entries.size() - 1; i >= 0; i--)
      {
         FeatureBlock fb = (FeatureBlock)entries.elementAt(i);
         if (fb.getPriority() == priority)
            entries.removeElementAt(i);
      }
   }
   
   /**
    * Returns a FeatureBlock that has the given priority value or null if
    * no entry exists.
    * 
    * @param priority
    * @return A FeatureBlock or null.
    */
   public final FeatureBlock findByKey(int priority)
   {
      int i;
      // Searching from the end finds the oldest of equal-priority entries, because newer ones are
      // inserted ahead of them.
      for (i = entries.size() - 1; i >= 0; i--)
      {
         FeatureBlock fb = (FeatureBlock)entries.elementAt(i);
         if (fb.getPriority() == priority)
            return fb;
      }
      return null;
   }
   
   /**
    * Sets the ranges that are associated with the sorted entries.
    * @param values
    */
   public final void setRanges(long[] values)
   {
      // The array is stored as given, not copied.
      ranges = values;
   }
   
   /**
    * Returns the ranges that are associated with each of the sorted entries.
    * @return the ranges that are associated with each of the sorted entries.
    */
   public final long[] getRanges()
   {
      return ranges;
   }
   
   /**
    * Returns a copy of this SortedEntryList.  Does not clone each
    * Feature entry.  Merely uses the same references.
    * 
    * @return A copy of this SortedEntryList with the same entries.
    */
   public final SortedEntryList copy()
   {
      SortedEntryList sel = new SortedEntryList();
      for (int i = 0, size = entries.size(); i < size; i++)
         sel.insertSorted((FeatureBlock)entries.elementAt(i));
      // Both lists share one ranges array, so changes through either are seen by both.
      sel.ranges = ranges;
      return sel;
   }
}
