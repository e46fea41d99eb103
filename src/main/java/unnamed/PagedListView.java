/*
 * Holds a page rectangle, an index and an entry Vector for a ListNode. These are reached only
 * through static accessors that take the instance as their first argument, and each setter returns
 * the value it assigned.
 */
package unnamed;

import java.util.Vector;

final class PagedListView extends ListNode
{

	/**
	 * The fetcher argument is not kept; only the object map is passed on to ListNode.
	 */
	public PagedListView(PoiBoxFetcher ods, ObjectMap objectmap)
	{
		super(objectmap);
	}

	    static int getIndex(PagedListView _this)
	    {
	        return _this.index;
	    }

	    static SimpleRect getPage(PagedListView _this)
	    {
	        return _this.page;
	    }

	    static Vector getEntries(PagedListView _this)
	    {
	        return _this.entries;
	    }

	    static Vector setEntries(PagedListView _this, Vector vector1)
	    {
	        return _this.entries = vector1;
	    }

	    static SimpleRect setPage(PagedListView _this, SimpleRect simplerect)
	    {
	        return _this.page = simplerect;
	    }

	    static int setIndex(PagedListView _this, int i)
	    {
	        return _this.index = i;
	    }

    private SimpleRect page;
    private int index;
    private Vector entries;
}
