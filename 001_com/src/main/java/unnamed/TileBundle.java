/*
 * Holds what TagStreamParser fills in from one tagged response: short arrays, ints, strings and
 * Callback records gathered in items, plus a bounding box and counts. parse creates an empty
 * bundle and lets the parser fill it. The state field gates the data getters: once state is 1 or
 * 2, they return empty arrays instead of the stored data.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class TileBundle {
		
	protected short[][] shorts;
	protected int[] ints;
	protected String[] strings;
	
	protected Vector	items;

	private int left;
	private int top;
	private int right;
	private int bottom;
	
	protected int count;
	protected int total;
	
	protected int cursor;
	
	/**
	 * Both constructors start at -1.
	 */
	private int state=-1;//0 pending 1 loaded 2 fail


	public boolean isNew(){
		return (this.cursor==-1);
	}




	public TileBundle() {
		
		items = new Vector();

		// The box starts inverted (minimums at MAX_VALUE, maximums at MIN_VALUE) and the cursor at
		// -1, so isNew is true. The four-argument constructor leaves cursor at 0.
		left = Integer.MAX_VALUE;
		top = Integer.MAX_VALUE;
		right = Integer.MIN_VALUE;
		bottom = Integer.MIN_VALUE;
		cursor=-1;
		state = -1;
	}

	public TileBundle(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;


		strings = new String[0];
		ints = new int[0];
		items = new Vector();
		state = -1;
	}
		
	public final void markLoaded() {state=1;}
	public final void markPending() {state=0;}
	public final void markFailed() {state=2;}
	public final boolean isFinished() {return state == 1 || state == 2;}
	
	public final int[]  getInts() {
		if ( state == 1 || state == 2 )
			return new int[0];
		return (ints != null && ints.length > 0) ? ints : new int[0];
	}
	
	public final int getCount() {
		return count;
	}

	public final int getTotal() {
		return total;
	}

	private Callback[] records;
	public final Callback[] getRecords() {
		if ( state == 1 || state == 2 )
			return new Callback[0];
		// The array is built from items once and cached. It is rebuilt only while null or empty,
		// so items added after the first call are not seen until reset clears it.
		if ( records == null || records.length==0) {
			records = new Callback[items.size()];
			items.copyInto(records);
		}
		return records;
	}
	
	/**
	 * Parameters come in the order right, bottom, left, top, unlike the constructor and getBounds,
	 * which use left, top, right, bottom.
	 */
	public final void setBounds(int right, int bottom, int left, int top) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;		
	}

	public final int[] getBounds() {
		int[] bounds = new int[4];
		
		bounds[0] = left;
		bounds[1] = top;
		bounds[2] = right;
		bounds[3] = bottom;
		
		return bounds;
	}

	public final String[] getStrings() {
		if ( state == 1 || state == 2 )
			return new String[0];
		return strings;
	}

	public final short[][] getShorts() {
		if ( state == 1 || state == 2 )
			return new short[0][];
		return shorts;
	}

	public static TileBundle parse(InputStream input) 
	throws IOException, FormatException {
		TileBundle bundle = new TileBundle();
		TagStreamParser parser = new TagStreamParser();
		return parser.parse(bundle, input);
	}

	/**
	 * Sets state to 1, so the data getters return empty arrays after this.
	 */
	public final void reset() {
		state=1;
		cursor = -1;
		items = new Vector();
		strings = new String[0];
		records=null;
		ints = new int[0];
	}
	

	
}
