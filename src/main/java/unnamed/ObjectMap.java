/*
 * Hashtable-backed map to ListNode values; lookup returns null for absent keys and never falls
 * back to defaultValue.
 */
package unnamed;

import java.util.Hashtable;

public final class ObjectMap
{
	public ListNode defaultValue;
	public Hashtable entries = new Hashtable();

	public final ListNode lookup(Object k)
	{
		return (ListNode)entries.get(k);
	}
}
