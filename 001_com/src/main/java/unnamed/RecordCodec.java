package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import com.garmin.obn.client.sys.Logger;

/**
 * The central repository of cloud key names for the CLD protocol. <br>
 * <br>
 * This class also contains tools for converting Hashtables into Cloud
 * transmission records, and for converting Cloud transmission records back into
 * Hashtables for processing.
 */
public final class RecordCodec
{

	/** Key name for Authentication name */
	public static String authNameKey = "authName";
	/** Key name for Authentication password */
	public static String authPassKey = "authPass";
	/** Key name for Traffic subscription status. */
	public static String activityStatusKey = "activityStatus";
	/** Key name for Traffic subscription type. */
	public static String activityTypeKey = "activityType";
	/** Key name for Meta record data. */
	public static String metaRecordKey = "metaRecord";
	/** Key name for Traffic report address. */
	public static String addressKey = "address";
	/**
	 * Key name for whether duplicate entries (in a
	 * searchQueryRequestDescriptor) should be allowed.
	 */
	public static String allowDuplicatesKey = "allowDuplicates";
	/** Key name for Category index. */
	public static String categoryIndexKey = "categoryIndex";
	/** Key name for POI category list. */
	public static String poiCategoryListKey = "poiCategoryList";
	/** Key name for Traffic report city. */
	public static String cityKey = "city";
	/** Key name for data contentType. */
	private static String contentTypeKey = "contentType";
	/** Key name for Traffic report country. */
	public static String countryKey = "country";
	/** Key name for content version number. */
	public static String versionKey = "version";
	/** Key name for Day of Week */
	public static String dayOfWeekKey = "dayOfWeek";
	/** Key name for difference in latitude */
	public static String dlatKey = "dlat";
	/** Key name for difference in longitude */
	public static String dlonKey = "dlon";
	/** Key name for disambiguation index. */
	public static String dupNameIdxKey = "dupNameIdx";
	/** Key name for country code prefix for North America */
	public static String prefixNACountryCodeKey = "prefixNACountryCode";
	/** Key name for heading in decimal degrees */
	public static String headingKey = "heading";
	/** Key name for High Temperature */
	public static String highTempKey = "highTemp";
	/** Key name for Icon Index */
	public static String iconIndexKey = "iconIndex";
	/** Key name for Low Temperature */
	public static String lowTempKey = "lowTemp";
	/** Key name for record label name. */
	public static String labelNameKey = "labelName";
	/** Key name for location association indicator. */
	public static String locAssocIndKey = "locAssocInd";
	/** Key name for location count. */
	public static String locCountKey = "locCount";
	/** Key name for location ID. */
	public static String lidKey = "lid";
	/** Key name for location name. */
	public static String locationNameKey = "locationName";
	/** Key name for maximum number of records in response. */
	public static String maxRecordNumKey = "maxRecordNum";
	/** Key name for Name. */
	public static String nameKey = "name";
	/** Key name for Number of days */
	public static String numDaysKey = "numDays";
	/** Key name for Origin Latitude */
	public static String olatKey = "olat";
	/** Key name for Origin Longitude */
	public static String olonKey = "olon";
	/** Key name for Phone. */
	public static String phoneKey = "phone";
	/** Key name for Phone for display only. */
	public static String phoneDisplayKey = "phoneDisplay";
	/** Key name for Phone for normalized phone number. */
	public static String normalizePhoneNumKey = "normalizePhoneNum";
	/** Key name for Point ID. */
	public static String pidKey = "pid";
	/** Key name for Zip/Postal code. */
	public static String zipKey = "zip";
	/** Key name for label preservation flag. */
	public static String preserveLabelsKey = "preserveLabels";
	/** Key name for provider information. */
	public static String providerKey = "provider";
	/** Key name for speed. */
	public static String speedKey = "speed";
	/** Key name for supplemental properties. */
	public static String suppPropKey = "suppProp";
	/** Key name for query status string. */
	public static String queryStatusKey = "queryStatusStr";
	/** Key name for Record Number. */
	public static String recordNumKey = "recordNum";
	/** Key name for search radius. */
	public static String radiusKey = "radius";
	/** Key name for Traffic report state. */
	public static String stateKey = "state";
	/** Key name for Record Number offset. */
	public static String startRecordNumKey = "startRecordNum";
	/** Key name for Traffic report street name. */
	public static String streetKey = "street";
	/** Key name for Primary road name in POI search. */
	public static String streetName1Key = "streetName1";
	/** Key name for Secondary road name in POI search. */
	public static String streetName2Key = "streetName2";
	/** Key name for Street number in POI search. */
	public static String numberKey = "number";
	/** Key name for subtype */
	public static String subtypeKey = "subtype";
	/** Key name for transaction status. */
	public static String transactionStatusKey = "transactionStatus";
	/** Key name for the "type" of content associated with this record. */
	public static String typeKey = "type";
	/** Key name for where the cache is located. */
	public static String cacheLocationKey = "cacheLocation";
	/** Key name for cache key name. */
	public static String cacheKeyName = "cacheKey";
	/** Key name for sort order constraint. */
	public static String sortByKey = "sortBy";
	/** Key name for Hotel code */
	public static String hotelIdKey = "hotelId";
	/** Key name for hotel guide language */
	public static String languageKey = "language";
	/** Key name for route */
	public static String routeKey = "route";

	/** Key name for the needMoreInfo query status value. */
	public static String needMoreInfoKey = "needMoreInfo";
	/** Key name for failed request, no results found. */
	public static String noResultsKey = "noResults";
	/** Key name for too many matches in POI search. */
	public static String resultsOverflowKey = "resultsOverflow";
	/** Key name for results that follow. */
	public static String resultsFollowKey = "resultsFollow";

	/** Key name for Address search commands. */
	public static String addressCommandKey = "address";
	/** Key name for Delete Location commands. */
	public static String deleteLocationCmd = "deleteLocation";
	/**
	 * Key name for Establish Account request commands.
	 */
	public static String establishAccountCmd = "establishAccount";
	/** Key name for Intersection commands. */
	public static String intersectionCmd = "intersection";
	/** Key name for Gas Price request commands. */
	public static String gasPricesCmd = "gasPrices";
	/** Key name for GetLocation commands. */
	public static String getLocationCmd = "getLocation";
	/** Key name for Get Location Label commands. */
	public static String getLocationLabelsCmd = "getLocationLabels";
	/** Key name for Get Weather commands. */
	public static String getWeatherCmd = "getWeather";
	/** Key name for POI Search commands. */
	public static String poiCmd = "poi";
	/** Key name for UpdateLocation commands. */
	public static String updateLocationCmd = "updateLocation";
	/** Key name for statefromlatlon command. */
	public static String stateFromLatLonCmd = "statefromlatlon";
	/** Key name for the Traffic command. */
	public static String trafficCmd = "traffic";
	/** Key name for Hotels command. */
	public static String hotelsCmd = "hotels";
	/** Key name for hotelinfo command. */
	public static String hotelInfoCmd = "hotelinfo";
	/** Key name for Traffic Probe command. */
	public static String trafficProbeCmd = "trafficprobe";

	/**
	 * Constant for "0" used instead of "false" in flags for CLD
	 * communications.
	 */
	public static String zeroValue = "0";
	/**
	 * Constant for "1" used instead of "true" in flags for CLD
	 * communications.
	 */
	public static String oneValue = "1";

	/** Header specifying the CLD protocol version that can be parsed. */
	public static String protocolVersionHeader = "CLD-Protocol-Version";

	/**
	 * Reads the records from a stream and converts them to Hashtables.
	 *
	 * @param in
	 *                  data stream containing the records
	 * @return Vector containing 0 or more Hashtables containing the attribute
	 *                  name/value pairs
	 * @throws IOException
	 *                             indicate an error occurred reading data
	 *                             from the stream
	 */
	public static Vector readRecords(final InputStream in) throws IOException
	{
		// Records are UTF-8 text: one record per line, with tab-separated name=value pairs.
		final InputStreamReader bReader = new InputStreamReader(in, "UTF-8");

		final Vector lines = new Vector();
		String ln = readLine(bReader);
		while (ln != null)
		{
			// A blank line is kept as a null placeholder, which parseLines skips. A blank first
			// line therefore means no content type is read.
			if (ln.length() > 0)
			{
				lines.addElement(ln);
			}
			else
			{
				lines.addElement(null);
			}
			ln = readLine(bReader);
		}
		return parseLines(lines);
	}

	/**
	 * Writes the records to an output stream, one line per record.
	 *
	 * @param records
	 *                    Vector containing 0-n Hashtables containing the attribute
	 *                    name/value pairs
	 * @param out
	 *                    where the transmission records are written to
	 * @return the number of bytes, including the line feed, of the last
	 *         record that was written, or 0 if none was written.
	 * @throws IOException
	 *                             indicate an error occurred writing to the
	 *                             stream
	 */
	public static int writeRecords(final Vector records, final OutputStream out)
			throws IOException
	{
		int ret = 0;
		Hashtable record = null;
		String txRecord = null;
		final int numRecords = records.size();
		if (numRecords > 0)
		{
			// The first record's content type decides escaping for every later record. The first
			// record itself is always written unescaped, matching parseLines.
			String contentType = "basic";

			for (int i = 0; i < numRecords; i++)
			{
				record = (Hashtable) records.elementAt(i);
				// A null record yields "", written as an empty line. A record that encodes nothing
				// yields null and is not written.
				txRecord = formatRecord(record, null, contentType);
				if (txRecord != null)
				{
					final byte[] buf = txRecord.getBytes("UTF-8");
					out.write(buf);
					out.write('\n');
					// This holds only the size of the last written record, not a running total.
					ret = buf.length + 1;
				}
				if (i == 0 && record != null)
				{
					if (record.containsKey(contentTypeKey))
					{
						contentType = (String) record.get(contentTypeKey);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Decodes transmission lines to create Hashtables. <br>
	 * <br>
	 * The content type of the first record decides how the values of the
	 * following records are decoded.
	 *
	 * @param encodedLines
	 *                         transmission records to be decoded
	 * @return Vector of the decoded transmission lines, one Hashtable per
	 *         non-null line.
	 */
	private static Vector parseLines(final Vector encodedLines)
	{
		final Vector result = new Vector();
		String contentType = "basic";
		int keyIdx = 0;
		String currentName = null;
		String currentValue = null;
		int pos = 0;
		String encodedRecord = null;
		final int numRecords = encodedLines.size();

		try
		{
			for (int j = 0; j < numRecords; j++)
			{
				encodedRecord = (String) encodedLines.elementAt(j);
				if (encodedRecord != null)
				{
					pos = 0;
					// A record with no '=' or starting with '=' still adds an empty Hashtable to
					// the result.
					keyIdx = encodedRecord.indexOf('=');

					// Name/value pairs are separated by tabs
					final Hashtable record2 = new Hashtable();
					while (keyIdx > 0)
					{
						// For "a=1\tb=2": keyIdx 1 gives name "a". The tab at 3 ends value "1".
						// The next '=' is at 5 and pos becomes 4, so the name is "b". No tab
						// follows, so the value "2" runs to 7, and no '=' remains.
						currentName = encodedRecord.substring(pos, keyIdx);

						// The search starts at the '=', so a value ends at the first tab. An '='
						// inside a value is harmless because the next name search starts at that
						// tab.
						pos = encodedRecord.indexOf('\t', (keyIdx));
						if (pos < 0)
						{
							pos = encodedRecord.length();
						}
						currentValue = encodedRecord
								.substring((keyIdx + 1), pos);
						// While the first record is parsed, contentType is still "basic", so its
						// values are never unescaped.
						if (contentType.equals("escape-simple"))
						{
							currentValue = unescapeText(currentValue);
						}

						// Place the name/value pair in the appropriate
						// location
						putPath(record2, currentName, currentValue,
								encodedRecord.length());

						// Move to the next name/value pair
						keyIdx = encodedRecord.indexOf('=', pos);
						// Moves past the tab so the next name starts after it.
						pos++;
					}

					result.addElement(record2);
					// Only line 0 can set the content type.
					if (j == 0 && record2.containsKey(contentTypeKey))
					{
						contentType = (String) record2.get(contentTypeKey);
					}
				}
			}
		}
		catch (final RuntimeException re)
		{
			// Log the failure and the input, then rethrow
			Logger.getInstance().info(re.toString());
			// A name used both as a plain value and as a list or table makes putPath throw
			// ClassCastException, which ends up here. The whole input is logged before rethrowing.
			Logger.getInstance().info(encodedLines.toString());
			throw re;
		}

		return result;
	}

	/**
	 * Reads one line from the reader, dropping carriage returns.
	 *
	 * @param ir
	 *                    character stream containing the records
	 * @return the trimmed line, or null at the end of the stream
	 * @throws IOException
	 *                             for IO errors reading from the stream
	 */
	private static String readLine(final InputStreamReader ir)
			throws IOException
	{
		// Only '\n' ends a line. A '\r' is dropped wherever it appears.
		StringBuffer ln = new StringBuffer();
		int ch = ir.read();
		while ((ch != -1) && (ch != '\n'))
		{
			if (ch != '\r')
			{
				ln.append((char) ch);
			}
			ch = ir.read();
		}
		String result = null;
		// A last line without '\n' is still returned. An empty tail at the end of the stream gives
		// null. trim() also removes leading and trailing tabs and spaces, so a whitespace-only
		// line becomes "".
		if (ch != -1 || ln.length() > 0)
		{
			result = ln.toString().trim();
		}
		ln = null;
		return result;
	}

	/**
	 * Places a cloud field at the proper level of the record. <br>
	 * <br>
	 * The format of a field is: <br>
	 * <br>
	 * fieldA:1.fieldB=value
	 * <p>
	 * This example places the field 'fieldB' in the Hashtable at index 1 of
	 * the list named 'fieldA'. A name without a ':' index refers to a single
	 * nested Hashtable, and a name starting with '+' appends the value to a
	 * list of Strings.
	 * </p>
	 * This method uses recursion to store the fields in a nested structure. If
	 * there is no dot in the name, it is a simple name value pair which is
	 * placed directly in the hashtable. Otherwise the part before the dot
	 * selects the nested Hashtable and this method is called again with the
	 * rest of the name.
	 *
	 * @param record
	 *                        Hashtable to place the field into.
	 * @param pathName
	 *                        hierarchical field name to place in the hash table.
	 * @param fieldValue
	 *                        value of the field
	 */
	private static void putPath(final Hashtable record, final String pathName,
			final String fieldValue)
	{
		// No upper bound on list indexes.
		putPath(record, pathName, fieldValue, Integer.MAX_VALUE);
	}

	/**
	 * Places a cloud field at the proper level of the record, ignoring fields
	 * whose list index is negative or not below maxIndex.
	 *
	 * @param record
	 *                        Hashtable to place the field into.
	 * @param pathName
	 *                        hierarchical field name to place in the hash table.
	 * @param fieldValue
	 *                        value of the field
	 * @param maxIndex
	 *                        upper bound (exclusive) for list indexes, such as
	 *                        the length of the encoded record
	 */
	private static void putPath(final Hashtable record, final String pathName,
			final String fieldValue, final int maxIndex)
	{
		// Only the first dot splits the name. The rest is handled by recursion.
		final int dotIdx = pathName.indexOf('.');

		// An empty name, for example from a path ending in '.', makes charAt(0) throw
		// StringIndexOutOfBoundsException.
		if (dotIdx < 0)
		{
			// There is no path, this name must be unique at this level
			// Handle multiple fields of the same name - named with "+"
			if (pathName.charAt(0) == '+')
			{
				// Append the value to the vector (create if needed)
				final String listName = pathName.substring(1);
				// Repeated "+name" fields collect in arrival order under the name without the '+'.
				Vector values = (Vector) record.get(listName);
				if (values == null)
				{
					values = new Vector();
					record.put(listName, values);
				}

				values.addElement(fieldValue);
			}
			else
			{
				// Just add the value to the hashtable
				record.put(pathName, fieldValue);
			}
		}
		else
		{
			// A dot in the name implies the value should be added to the
			// sub-hashtable called what is before the dot
			final String hashTableName = pathName.substring(0, dotIdx);
			// A ':' at position 0 is not a list marker, so the whole part is used as a nested
			// table name.
			final int c = hashTableName.indexOf(':');

			String nestedValue = null;

			// if there is a ':' in the name, this indicates a list of
			// Hashtables
			// The end of the ':' indicates the list index (the location within
			// the list).
			// all fields up to ':' are the name for the list
			if (c > 0)
			{
				// There is a list of Hashtables with this name
				try
				{
					// An index that is not a number, such as in "a:1:2", drops the whole field
					// through the catch below.
					final int index = Integer.parseInt(hashTableName
							.substring(c + 1));
					if (index < 0 || index >= maxIndex)
					{
						// Ignore a field whose list index is out of range
						return;
					}

					final String listName = hashTableName.substring(0, c);

					// See if there has been a list created already with the
					// name.
					Vector list = (Vector) record.get(listName);
					if (list == null)
					{
						list = new Vector();
						record.put(listName, list);
					}

					// Make sure a Hashtable exists at this level in the list
					if (list.size() <= index)
					{
						// Indexes may arrive out of order, so gaps are filled with empty
						// Hashtables. For example, index 3 seen first creates four entries.
						for (int i = list.size(); i <= index; i++)
						{
							list.addElement(new Hashtable());
						}
					}

					// Move up to the next level
					nestedValue = pathName.substring(dotIdx + 1);
					putPath((Hashtable) list.elementAt(index), nestedValue,
							fieldValue, maxIndex);
				}
				catch (final NumberFormatException nfe)
				{
					// Ignore a field whose list index is not a number
				}
			}
			else
			{
				// Move up to the next level
				nestedValue = pathName.substring(dotIdx + 1);

				// No ':' and no list.
				// If the hashTableName is a field within this hashtable, it
				// must refer to a substructure
				Hashtable nextLevel = (Hashtable) record.get(hashTableName);

				// The nested table is created on first use and reused for later fields with the
				// same prefix.
				if (nextLevel == null)
				{
					nextLevel = new Hashtable();
					record.put(hashTableName, nextLevel);
				}

				putPath(nextLevel, nestedValue, fieldValue, maxIndex);
			}
		}
	}

	/**
	 * Formats a Hashtable into a single transmission record. <br>
	 * <br>
	 *
	 * @param record
	 *                        Hashtable to encode. All fields contained in the
	 *                        hashtable (or any substructures) are encoded.
	 * @param partialKeyName
	 *                        key name for the current level of recursion in the
	 *                        hashtable parsing
	 * @param contentType
	 *                        style of the name value pairs
	 * @return the record as a single String, "" for a null record, or null if
	 *         nothing was encoded
	 * @throws IOException
	 *                        if a value has an unsupported type
	 */
	private static String formatRecord(final Hashtable record,
			final String partialKeyName, final String contentType)
			throws IOException
	{
		if (record == null)
		{
			return "";
		}
		final StringBuffer data = new StringBuffer();
		String value = null;
		Object valueObj = null;
		String multipleObjKey = null;
		String value2 = null;
		int i = 0;
		// Hashtable enumeration order is unspecified, so pair order on the wire is not stable.
		// Parsing does not depend on it.
		final Enumeration enumKeys = record.keys();

		while (enumKeys.hasMoreElements())
		{
			// Handle keys at this level - is the object a String, Hashtable,
			// Vector?
			final String fieldName = ((String) enumKeys.nextElement()).trim();
			String key = fieldName;

			// Add the offset to the key (if any)
			if (partialKeyName != null && partialKeyName.length() > 0)
			{
				// The prefix is joined with '.', mirroring the split in putPath.
				key = new StringBuffer().append(partialKeyName).append('.')
						.append(fieldName).toString();
			}

			// extract the value (the outer value -list or string)
			valueObj = record.get(fieldName);

			// Handle the object appropriately
			if (valueObj instanceof String)
			{
				// Handle a field with a single value
				data.append(key).append('=');
				// In basic mode a value must not contain a tab or line feed, since those separate
				// pairs and records.
				if (contentType.equals("escape-simple"))
				{
					data.append(escapeText((String) valueObj)).append('\t');
				}
				else
				{
					data.append((String) valueObj).append('\t');
				}
			}
			else if (valueObj instanceof Vector)
			{
				final Vector objList = (Vector) valueObj;
				final int numObjs = objList.size();
				// An empty list writes nothing, so it is absent after reading back.
				if (numObjs > 0)
				{

					// The first element decides whether this is a list of
					// Strings or a list of Hashtables
					final Object firstObj = objList.elementAt(0);
					// Later elements are cast to the same type as the first. A mixed list throws
					// ClassCastException.
					if (firstObj instanceof String)
					{
						for (i = 0; i < numObjs; i++)
						{
							// List strings are trimmed, but single string values are not.
							value = ((String) objList.elementAt(i)).trim();
							// One "+key=value" pair is written per element, which putPath appends
							// back in order.
							data.append('+').append(key).append('=');
							if (contentType.equals("escape-simple"))
							{
								data.append(escapeText(value)).append('\t');
							}
							else
							{
								data.append(value).append('\t');
							}
						}
					}
					else if (firstObj instanceof Hashtable)
					{
						for (i = 0; i < numObjs; i++)
						{
							// For key "hotels" and element 2, the prefix is "hotels:2" and its
							// fields are written as "hotels:2.name=...".
							multipleObjKey = new StringBuffer().append(key).append(':').append(i).toString();
							value2 = formatRecord((Hashtable) objList.elementAt(i), multipleObjKey, contentType);
							if (value2 != null)
							{
								data.append(value2).append('\t');
							}
						}
					}
					else
					{
						// A list element that is neither String nor Hashtable raises IOException,
						// which ends the write.
						throw new IOException(
								"Formatting error on write of list. Unknown object type "
										+ valueObj.getClass().getName());
					}
				}
			}
			else if (valueObj instanceof Hashtable)
			{
				value2 = formatRecord((Hashtable) valueObj, key, contentType);
				if (value2 != null)
				{
					data.append(value2).append('\t');
				}
			}
			else
			{
				throw new IOException(
						"Formatting error on write. Unknown object type "
								+ valueObj.getClass().getName());
			}
		}

		if (data.length() > 0)
		{
			// Drops the trailing tab after the last pair.
			data.deleteCharAt(data.length() - 1);
		}

		value = null;
		if (data.length() > 0)
		{
			value = data.toString();
		}

		return value;
	}

	/**
	 * Replaces ampersand, tab and line feed characters with numeric character
	 * references.
	 *
	 * @param text
	 *                 The text to escape.
	 * @return the escaped text, or null if text is null
	 */
	private static String escapeText(final String text)
	{
		if (text == null)
			return null;
		final StringBuffer ret = new StringBuffer();

		final int sourceLength = text.length();
		char c = 0;
		for (int i = 0; i < sourceLength; i++)
		{
			c = text.charAt(i);
			switch (c)
			{
				case '&':
				{
					// '&' is escaped too, so text that already reads "&#10;" is written as
					// "&#38;#10;" and survives the round trip. '\r' is not escaped, and readLine
					// drops it on reading.
					ret.append('&').append('#').append("38").append(';');
					break;
				}
				case '\t':
				{
					ret.append('&').append('#').append("09").append(';');
					break;
				}
				case '\n':
				{
					ret.append('&').append('#').append("10").append(';');
					break;
				}
				default:
				{
					ret.append(c);
				}
			}
		}
		return ret.toString();
	}

	/**
	 * Converts numeric character references such as &#38; (ampersand), &#09;
	 * (tab) and &#10; (line feed) back to characters.
	 *
	 * @param text
	 *                 String containing escaped text. escapeText call can be
	 *                 used to encode a string.
	 * @return unescaped text back to plain text
	 */
	private static String unescapeText(final String text)
	{
		if (text == null)
			return null;
		final StringBuffer ret = new StringBuffer();

		final int sourceLength = text.length();

		int tmpPos = -1;
		char c = 0;
		for (int i = 0; i < sourceLength; i++)
		{
			int tmp = 0;
			boolean handled = false;
			c = text.charAt(i);
			if (c == '&')
			{
				if (text.charAt(i + 1) == '#')
				{
					// For "&#38;", the ';' is 4 characters after '&'. Three digits give 5, the
					// largest decoded.
					tmpPos = text.indexOf(';', i);
					// Only short references of up to three digits are decoded
					if (tmpPos - i <= 5)
					{
						try
						{
							// "&#;" gives an empty number, so it fails to parse and is kept as
							// text.
							tmp = Integer.parseInt(text.substring(i + 2,
									tmpPos));
							// i is set to the ';' and the loop increment then moves past it.
							ret.append((char) tmp);
							handled = true;
							// update i to skip this replacement
							i = tmpPos;

						}
						catch (final NumberFormatException nfe)
						{
							// Not a number: keep the characters as they are
						}
					}
				}
			}
			// Not a substitution.. just append the char
			if (!handled)
			{
				ret.append(c);
			}
		}
		return ret.toString();
	}
}
