package unnamed;

import com.garmin.obn.client.sys.Logger;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>The RecordCodec class is used for reading and writing files and
 * streams organized as lists of records, each of which consists of a
 * series a field/value pairs.
 */
public final class RecordCodec
{
	// These keys are common strings used between the server models
	// and the RecordCodec for parsing and formatting attribute
	// name/value pairs.

	public static String authNameKey = "authName" ;
	public static String authPassKey = "authPass" ;
	public static String activityStatusKey = "activityStatus";
	public static String activityTypeKey = "activityType";
	public static String addressKey = "address";
	public static String allowDuplicatesKey = "allowDuplicates";
	public static String categoryIndexKey = "categoryIndex";
	public static String poiCategoryListKey = "poiCategoryList";
	public static String cityKey = "city";
	private static String contentTypeKey = "contentType";
	public static String countryKey = "country";
	public static String versionKey = "version";
	public static String dlatKey = "dlat"; // favorite latitude
	public static String dlonKey = "dlon"; // favorite longitude
	public static String dupNameIdxKey = "dupNameIdx";
	public static String prefixNaCountryCodeKey = "prefixNACountryCode";
	public static String headingKey = "heading";
	public static String labelNameKey = "labelName";
	public static String locAssocIndKey = "locAssocInd";
	public static String locCountKey = "locCount";
	public static String lidKey = "lid";
	public static String locationNameKey = "locationName";
	public static String maxRecordNumKey = "maxRecordNum";
	public static String nameKey = "name";
	public static String numDaysKey = "numDays";
	public static String olatKey = "olat"; // current latitude
	public static String olonKey = "olon"; // current longitude
	public static String phoneKey = "phone";
	public static String phoneDisplayKey = "phoneDisplay";
	public static String normalizePhoneNumKey = "normalizePhoneNum";
	public static String pidKey = "pid";
	public static String zipKey = "zip";
	public static String preserveLabelsKey = "preserveLabels";
	public static String speedKey = "speed";
	public static String suppPropKey = "suppProp";
	public static String queryStatusKey = "queryStatusStr";
	public static String recordNumKey = "recordNum";
	public static String radiusKey = "radius";
	public static String stateKey = "state";
	public static String startRecordNumKey = "startRecordNum";
	public static String streetKey = "street";
	public static String streetName1Key = "streetName1";
	public static String streetName2Key = "streetName2";
	public static String numberKey = "number";
	public static String numberStreetKey = "numberStreet";
	public static String subtypeKey = "subtype";
	public static String transactionStatusKey = "transactionStatus";
	public static String typeKey = "type";
	public static String languageKey = "language";
	public static String routeKey = "route";
	public static String needMoreInfoKey = "needMoreInfo";
	public static String noResultsKey = "noResults";
	public static String resultsOverflowKey = "resultsOverflow";
	public static String resultsFollowKey = "resultsFollow";
	/**
	 * Holds the same string as addressKey, so both names read and write one record field.
	 */
	public static String addressAltKey = "address";

	// hotel search and paging keys
	public static String metaRecordKey = "metaRecord";
	public static String cacheKeyName = "cacheKey";
	public static String cacheLocationKey = "cacheLocation";
	public static String sortByKey = "sortBy";
	public static String hotelIdKey = "hotelId";
	public static String providerKey = "provider";

	public static String deleteLocationKey = "deleteLocation";
	public static String establishAccountKey = "establishAccount";
	public static String intersectionKey = "intersection";
	public static String gasPricesKey = "gasPrices";
	
	// account activity values
	public static String getLocationAction = "getLocation";
	public static String getLocationLabelsAction = "getLocationLabels";
	public static String getWeatherAction = "getWeather";
	public static String poiAction = "poi";
	public static String updateLocationAction = "updateLocation";
	public static String stateFromLatLonAction = "statefromlatlon";
	public static String trafficAction = "traffic";
	public static String trafficProbeAction = "trafficprobe";
	public static String hotelsAction = "hotels";
	public static String hotelInfoAction = "hotelinfo";
	public static String localSearchAction = "localsearch";
	public static String googleXmlProvider = "googleXml";
	
	/**
	 * Boolean request flags are sent as these two strings.
	 */
	public static String zeroValue = "0";
	public static String oneValue = "1";
	    
        public static String protocolVersionHeader = "CLD-Protocol-Version";
        
	/**
	 * Read parameter data from the input stream then parse the
	 * lines into name-value pairs. 
	 *
	 * @param in the input stream from which to read the records
	 *
	 * @return a Vector containing records consisting of attribute
	 * name/value pairs stored in Hashtables
	 */ 
	public static Vector readRecords(InputStream in)
	    throws IOException
	{
	    // Decodes UTF-8, the same encoding writeRecords uses for output.
	    InputStreamReader data = new InputStreamReader(in, "UTF-8");

	    Vector records = new Vector();

	    String line = null;
	    while ((line = readLine(data)) != null)
	    {
		// Each non-empty line becomes one record. A blank line is kept as null so that
		// parseRecords skips it without adding a record.
		if (line.length() > 0)
		    records.addElement(line);
		else 
		    records.addElement(null);
	    }

	    return parseRecords(records);
	}

	/**
	 * Write records containing attribute name/value pairs to the
	 * output stream.
	 *
	 * @param records a Vector consisting of records stored as
	 * Hashtables containing attribute name/value pairs
	 *
	 * @param out the output stream to which to write the records
	 *
	 * @return the number of bytes written for the last non-empty
	 * record, including its line feed
	 */ 
	public static int writeRecords(Vector records, OutputStream out)
	    throws IOException
	{
	    int total = 0;
	    int count = records.size();
	    if (count > 0)
	    {
		Hashtable r = null;
		byte[] data = null;

		// The first record is always written as "basic". A contentType field in that record then
		// applies to every later record, but not to itself.
		String contentType = "basic";

		for (int i = 0; i < count; i++)
		{
		    String record = null;
		    r = (Hashtable)records.elementAt(i);
		    // formatRecord returns null for a record with nothing to write, so no line is emitted
		    // for it. A null record formats as "" and yields a bare line feed.
		    if ((record = formatRecord(r, null, contentType)) != null)
		    {
			data = record.getBytes("UTF-8");
			out.write(data);
			out.write('\n');
			// This is overwritten on each line, so only the last written line counts. For example,
			// "a=1" gives 3 bytes plus the line feed, 4.
			total = (data.length + 1);
		    }
		    if (i == 0 && r != null && r.containsKey(contentTypeKey))
			contentType = (String)r.get(contentTypeKey);
		}
	    }

	    return total;
	}

	/**
	 * Parse input lines formatted as name/value pairs into
	 * Hashtable objects.  Blank lines will be ignored.  Record
	 * names in a format such as
	 * 
	 * +name=value0 \t +name=value1 \t +name=value2
	 * 
	 * will be interpreted as Vector's.  Record names followed by a
	 * Record name/value structure in a format such as
	 * 
	 * name.key1=value1 \t name.key2=value2
	 * 
	 * will be interpreted as Hashtable objects.  Finally records
	 * name-value structures in a format such as
	 * 
	 * name:1.key1=value1 \t name:1.key2=value2 \t name:0.key1=value1 \t
	 * 
	 * will be interpreted as a Vector of Hashtable, in which the
	 * indices of the Vector entries are specified by the value
	 * between ':' and '.'.
	 *
	 * @param lines a Vector of String objects, each of which must
	 * consist of a delineated set of name/value pairs.
	 *
	 * @return a Vector consisting of record name/value pairs stored
	 * as Hashtables and other data structures
	 */ 
	private static Vector parseRecords(Vector lines)
	{
	    Vector records = new Vector();
	    Hashtable r = null;

	    String value = null;
	    // This mirrors writeRecords: line 0 is always decoded as "basic", and its contentType
	    // value governs the lines after it.
	    String contentType = "basic";
	    String line = null;

	    try
	    {
		int count = lines.size();
		for (int j = 0; j < count; j++)
		{
		    line = (String)lines.elementAt(j);
		    if (line != null)
		    {
			int start = 0;
			// A line with no '=', or with '=' at position 0, parses to an empty record.
			int idx = line.indexOf('=');

			// the "start" variable is always the beginning of
			// a tuple, and the idx points to its equals sign.
			// Each key/value pair is followed by a tab
			// character: '\t'.  After the current tuple is
			// processed, start is updated to the position
			// immediately following the tab.

			r = new Hashtable();
			int tab;
			// Each pass takes the key from start up to the '='. The value runs up to the next tab
			// or the line end, so a value may contain '=' but not a tab.
			while (idx > 0)
			{
			    String key = line.substring(start, idx);

			    if ((tab = line.indexOf('\t', idx)) < 0)
				tab = line.length();
			    value = line.substring(idx + 1, tab);
			    if (contentType.equals("escape-simple"))
				value = unescape(value);
			    Hashtable current = r;
			    // Pairs whose list index lies outside 0 to line length minus one are dropped
			    // silently. For example, a 30-character line accepts indices 0 to 29, which bounds
			    // how far putPath pads a list.
			    if (indicesInRange(key, line.length()))
				putPath(current, key, value);

			    // skip to the end of the current tuple
			    idx = line.indexOf('=', tab);
			    start = tab + 1;
			}

			records.addElement(r);
			// Only the line at index 0 can set contentType. If that line is blank, every line is
			// decoded as basic.
			if (j == 0 && r.containsKey(contentTypeKey))
			    contentType = (String)r.get(contentTypeKey);
		    }
		}
	    }
	    catch (RuntimeException e)
	    {
		// Both the exception and all input lines are logged before rethrowing, so the caller still
		// sees the failure.
		Logger.getInstance().info(e.toString());
		Logger.getInstance().info(lines.toString());
		throw e;
	    }

	    return records;
	}

	/**
	 * Read a line from the input stream reader.  Carriage returns
	 * are dropped and the line is trimmed.
	 *
	 * @param in the input stream reader to read characters from
	 *
	 * @return the line read, or null at the end of the stream
	 */
	private static String readLine(InputStreamReader in)
	    throws IOException
	{
	    int c = -1;
	    StringBuffer buf = new StringBuffer();
	    // Carriage returns are dropped wherever they occur, not only before a line feed.
	    while ((c = in.read()) != -1 && c != '\n')
	    {
		if (c != '\r')
		    buf.append((char)c);
	    }

	    // A final line without a line feed is still returned; null comes only at end of stream
	    // with nothing buffered. Trimming also strips leading and trailing tabs and spaces.
	    return (c == -1 && buf.length() <= 0) ?
		null : buf.toString().trim();
	}

	/**
	 * Checks that every list index in a key path is not negative
	 * and lies below the given limit.
	 *
	 * @param key the key path
	 *
	 * @param limit the exclusive upper bound for list indices
	 *
	 * @return false if an index lies outside the range
	 */
	private static boolean indicesInRange(String key, int limit)
	{
	    int dot;
	    // Only segments before a dot are checked; the last segment is a leaf key and never carries
	    // an index.
	    while ((dot = key.indexOf('.')) >= 0)
	    {
		String part = key.substring(0, dot);
		int colon = part.indexOf(':');
		// A colon at position 0 is not treated as an index marker, matching putPath.
		if (colon > 0)
		{
		    try
		    {
			int index = Integer.parseInt(part.substring(colon + 1));
			if (index < 0 || index >= limit)
			    return false;
		    }
		    catch (NumberFormatException e)
		    {
			// handled when the value is stored
		    }
		}
		key = key.substring(dot + 1);
	    }
	    return true;
	}

	/**
	 * Put a value into a hashtable.  If the path contains '.'
	 * characters, the intermediate values are treated as
	 * hashtables; a "name:index" part selects a hashtable inside a
	 * list.  If the key starts with a '+' character, the value is
	 * appended to a list, which is created if it does not exist.
	 *
	 * @param r the root hashtable in which to store the value
	 * 
	 * @param key the hashtable key pointing to the value
	 * 
	 * @param value a string object containing the value
	 */
	private static void putPath(Hashtable r, String key, String value)
	{
	    int dot;
	    // formatRecord puts the '+' of a nested list before the whole path, so "+a.b" is read
	    // as "a.+b".
	    if (key.charAt(0) == '+' && (dot = key.indexOf('.')) > 0)
	    {
		putPath(r, key.substring(1, dot + 1) + '+' + key.substring(dot + 1), value);
		return;
	    }
	    if ((dot = key.indexOf('.')) < 0)
	    {
		// Without a '+' prefix, a repeated key overwrites the earlier value.
		if (key.charAt(0) != '+')
		{
		    r.put(key, value);
		}
		else
		{
		    // handle the list format: +name=value
		    key = key.substring(1);
		    Vector list;
		    if ((list = (Vector)r.get(key)) == null)
		    {
			list = new Vector();
			r.put(key, list);
		    }
		    list.addElement(value);
		}
	    }
	    else
	    {
		// check the next key ...
		String next = key.substring(0, dot);
		int indexIdx;
		int size;
		if ((indexIdx = next.indexOf(':')) > 0)
		{
		    // there is an index associated with the current key
		    try
		    {
			// For parsed lines, indicesInRange has already rejected negative and oversized
			// indices.
			int index = Integer.parseInt(next.substring(indexIdx + 1));
			next = next.substring(0, indexIdx);

			Vector list;
			if ((list = (Vector)r.get(next)) == null)
			{
			    list = new Vector();
			    r.put(next, list);
			}
			// The list is padded with empty Hashtables up to the index, so "name:2.x" on an empty
			// list creates three entries, two of them empty. This also lets indices arrive in any
			// order.
			if ((size = list.size()) <= index)
			{
			    for (int i = size; i <= index; i++)
			    {
				list.addElement(new Hashtable());
			    }
			}
			key = key.substring(dot + 1);
			putPath((Hashtable)list.elementAt(index), key, value);
		    }
		    catch (NumberFormatException e)
		    {
			// ignore this value - bad index
		    }
		}
		else
		{
		    // there is no index
		    key = key.substring(dot + 1);
		    Hashtable child;
		    if ((child = (Hashtable)r.get(next)) == null)
		    {
			child = new Hashtable();
			r.put(next, child);
		    }
		    putPath(child, key, value);
		}
	    }
	}

	/**
	 * Format a record as a set of key, value pairs.
	 *
	 * @param record the record consisting of name value pairs
	 *
	 * @param parent the key path prefix, or null for a top-level record
	 *
	 * @param contentType the content type; "escape-simple" escapes values
	 *
	 * @return the record name/value pairs formatted as a string of
	 * tab-delimited name/value pairs, or null if nothing was written
	 */ 
	private static String formatRecord(Hashtable record,
					   String parent,
					   String contentType)
	    throws IOException
	{
	    // if this is a Hashtable, then for each key/value pair,
	    // build a string

	    if (record == null)
		return "";

	    StringBuffer bufString = new StringBuffer();
	    Object o = null;
	    Hashtable h = null;
	    String curName = null;
	    String value = null;
	    // Hashtable enumeration order is unspecified, so field order in the output line can differ
	    // between runs.
	    Enumeration keys = record.keys();
	    while (keys.hasMoreElements())
	    {
		String key = ((String)keys.nextElement()).trim();
		Object first = null;
		curName = null;
		// Nested keys are written as dotted paths; for example, parent "a" and key "b" give "a.b".
		curName = (parent != null && parent.length() > 0) ?
		    (parent + '.' + key) : key;
		if ((o = record.get(key)) instanceof String)
		{
		    // single string
		    bufString.append(curName).append('=');
		    if (contentType.equals("escape-simple"))
		    {
			bufString.append(escape((String)o)).append('\t');
		    }
		    else
		    {
			bufString.append((String)o).append('\t');
		    }
		}
		else if (o instanceof Vector)
		{
		    // list
		    Vector v = (Vector)o;
		    int size = v.size();

		    // An empty list writes nothing, so readRecords does not restore it.
		    if (size > 0)
		    {
			// The type of the first element decides how the whole list is written.
			if ((first = v.elementAt(0)) instanceof String)
			{
			    // list of strings
			    for (int i = 0; i < size; i++)
			    {
				value = ((String)v.elementAt(i)).trim();
				bufString.append('+').append(curName).append('=');

				if (contentType.equals("escape-simple"))
				{
				    bufString.append(escape(value)).append('\t');
				}
				else
				{
				    bufString.append(value).append('\t');
				}
			    }
			}
			else if (first instanceof Hashtable)
			{
			    // list of hashtables
			    for (int i = 0; i < size; i++)
			    {
				h = (Hashtable)v.elementAt(i);
				// The ":i" suffix matches the "name:index" form that putPath reads, giving keys
				// such as "poi:0.name".
				if ((value = formatRecord(h, curName + ':' + i, contentType)) != null)
				    bufString.append(value).append('\t');
			    }
			}
			else
			{
			    // unknown type
			    throw new IOException("Formatting error on write of list. Unknown object type " +
						   o.getClass().getName()) ;
			}
		    }
		}
		else if (o instanceof Hashtable)
		{
		    // hashtable of string key/value pairs
		    h = (Hashtable)o;
		    if ((value = formatRecord(h, curName, contentType)) != null)
			bufString.append(value).append('\t');
		}
		else
		{
		    // unknown type
		    throw new IOException("Formatting error on write. Unknown object type " +
					   o.getClass().getName()) ;
		}
	    }

	    // Drops the final tab so the line does not end with an empty pair.
	    if (bufString.length() > 0)
		bufString.deleteCharAt(bufString.length() - 1);
		
	    // an empty record yields null so that no empty line is written
	    return (bufString.length() > 0) ? bufString.toString() : null;

	}
	
	/**
	 * Escapes tab, line feed and '&' characters as numeric
	 * character references.
	 */
	private static String escape(String val)
	{
	    if (val == null)
		return null;

	    StringBuffer buf = new StringBuffer();
	    int c;
	    int len = val.length();
	    for (int i = 0; i < len; i++)
	    {
		switch (c = val.charAt(i))
		{
		// '&' must be escaped too, or literal "&#..." text in a value would be decoded by
		// unescape.
		case '&':
		    // escape: &
		    buf.append('&').append('#').append("38").append(';');
		    break;
		// Tab and line feed separate pairs and records, so they cannot appear raw in a value. For
		// example, "a\tb" becomes "a&#09;b".
		case '\t':
		    // escape: \t
		    buf.append('&').append('#').append("09").append(';');
		    break;
		case '\n':
		    // escape: \n
		    buf.append('&').append('#').append("10").append(';');
		    break;
		default:
		    // no escape
		    buf.append((char)c);
		    break;
		}
	    }

	    return buf.toString();
	}

	/**
	 * Decodes numeric character references such as "&#38;".  Named
	 * references are not supported.
	 */
	private static String unescape(String val)
	{
	    if (val == null)
		return null;

	    char c = 0;
	    StringBuffer buf = new StringBuffer();
	    int len = val.length();
	    for (int i = 0; i < len; i++)
	    {
		boolean escape = false;
		if ((c = val.charAt(i)) == '&')
		{
		    if (val.charAt(i + 1) == '#')
		    {
			int end = val.indexOf(';', i);
			// A reference is accepted only if ';' lies at most five characters after '&', which
			// allows up to three digits, as in "&#38;".
			if (end - i <= 5)
			{
			    try
			    {
				// The digits are parsed as decimal and cast to a single char.
				c = (char)Integer.parseInt(val.substring(i + 2, end));
				buf.append(c);
				escape = true;
				// The loop increment then moves past the ';'.
				i = end;
			    }
			    catch (NumberFormatException e)
			    {
				escape = false; // not a numeric reference; keep the characters
			    }
			}
		    }
		}

		// On any non-match the '&' is kept and scanning resumes at the next character.
		if (escape== false)
		    buf.append(c);
	    }

	    return buf.toString();
	}
}
