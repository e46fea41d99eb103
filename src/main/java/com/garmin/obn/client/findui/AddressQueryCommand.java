/*
 * Runs an address search in several steps and hands the matches to a listener or a detail screen.
 * First it settles a region, which is a state or a country depending on the map set setting. It
 * picks it from the region menu entries, from the supplied postal address, or from this command's
 * own properties. It then builds one or two form pages whose fields, labels and order come from
 * the region's format flags. The queryStep field records what the next buildMenu call produces.
 * onSuccess, onScreenLeave and onValueChanged move that step forward or back, rebuilding the form
 * through the nav app's onItemSelected. The server query goes out through ServerRequests with this
 * object as its callback.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.menu.Component;
import com.garmin.obn.client.menu.ConstraintMenu;
import com.garmin.obn.client.menu.ContainerListener;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.EditField;
import com.garmin.obn.client.menu.GridMenuPage;
import com.garmin.obn.client.menu.IntTriple;
import com.garmin.obn.client.menu.ItemSource;
import com.garmin.obn.client.menu.ListItem;
import com.garmin.obn.client.menu.MenuEntries;
import com.garmin.obn.client.menu.MenuScreenCommand;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageDrawing;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.menu.ProgressPage;
import com.garmin.obn.client.menu.ScrollList;
import com.garmin.obn.client.menu.TimingStats;
import com.garmin.obn.client.menu.ValueListener;
import com.garmin.obn.client.locationui.LocationDetailForm;
import com.garmin.obn.client.locationui.LocationManager;
import com.garmin.obn.client.sys.Platform;
import com.garmin.obn.client.sys.SystemProperties;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.subscription.SubscriptionCommand;
import com.garmin.obn.client.syspage.MenuItem;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.MenuItemLoader;
import unnamed.Loadable;
import unnamed.PostalAddress;
import unnamed.Place;
import unnamed.PvtFlags;
import unnamed.RecordCodec;
import unnamed.ResultCallback;
import unnamed.SettingKeys;
import unnamed.ServerRequests;
import unnamed.TransactionException;

/**
 * Acts as the query callback (onSuccess, onError), the item source of the multi-result grid, the
 * selection listener of the region menu, and a page listener so it can rewind its step when a form
 * page is left.
 */
public class AddressQueryCommand extends SubscriptionCommand implements ResultCallback, ItemSource, ValueListener, ContainerListener
{
	/**
	 * Static, so every instance pools its timing samples; each finished query adds one, and the
	 * average and maximum feed the expected time shown by the next progress page.
	 */
	private final static TimingStats stats = new TimingStats();
	/**
	 * Written into the properties of each result as "locationSource" before the Place is made.
	 */
	private final String locationSource;
	/**
	 * May be null, as the public constructor passes null; when present it guides the region match
	 * and prefills empty fields.
	 */
	private final PostalAddress addressInput;
	/**
	 * Key of the chosen region; createSubscribedCommand only resolves a region while this is still
	 * null, so a region is settled once per command.
	 */
	private String regionName;

	/**
	 * Step meaning: 0 builds the first form, 1 the city/zip page, 2 the street page, 3 runs the
	 * query, and 4 runs the query only if a postal code was typed, else shows the street page.
	 */
	private int queryStep;
	/**
	 * Loaded lazily; each element is a Hashtable holding the command arguments (state, country,
	 * regionCode, address format) and a text id for its label.
	 */
	private Vector regionEntries;
	/**
	 * Places of a query that returned more than one match; it backs the ItemSource methods and is
	 * cleared when the results page is left.
	 */
	private Vector results;
	/**
	 * Bits parsed from the region's address format and tested only through PvtFlags; they choose
	 * the fields, their order and the next step.
	 */
	private int formatFlags;
	/**
	 * Region parts sent to the server; buildQuery fills one of them from regionName when both are
	 * null.
	 */
	private String stateName;
	private String countryName;

	/**
	 * Saved field texts: onValueChanged keeps them when a region change forces a rebuild, and the
	 * add methods put them back into the new fields.
	 */
	private String numberText;
	private String streetText;
	private String optionalCityText;
	private String cityText;
	private String postalCodeText;

	/**
	 * When true, the region menu is left off the first form.
	 */
	private boolean autoSelected;

	private boolean needsReset;

	private ListItem regionMenu;
	private EditField numberField;
	private EditField streetField;
	private EditField optionalCityField;
	private EditField cityField;
	private EditField postalCodeField;

	/**
	 * Progress page of the latest query, kept so onSuccess can finish its task and record how long
	 * it took.
	 */
	private ProgressPage pendingQuery;

	/**
	 * When set, a single match or a grid selection goes to this listener instead of opening a
	 * detail form.
	 */
	private ValueListener resultListener;

	public AddressQueryCommand()
	{
		// Searches with the POI location source and no prefill address.
		this(Place.POI, null);
	}

	protected AddressQueryCommand(String locationSource, PostalAddress addressInput)
	{
		super(0, MenuItem.FLAG_EMPTY, Resources.translate("TXT_OK"));
		// Every search starts with the first form.
		this.queryStep = 0;
		this.locationSource = locationSource;
		this.addressInput = addressInput;
	}

	/**
	 * Collects the address parts, starts the server lookup with this object as callback, and
	 * returns the progress page that waits for it. On a form page the values come from whichever
	 * fields exist; otherwise street, city and postal code come from addressInput.
	 */
	private ContainerPanel buildQuery()
	{
		// address data to query
		String number = null;
		String street = null;
		String city = null;
		String postalCode = null;

		// extract address data
		boolean geocode = PvtFlags.isNotFlag512(this.formatFlags);

		String currentPageName = PageManager.getCurrentPage().getTitle();
		if ("com.garmin.obn.client.findui.address.cityzip".equals(currentPageName)
				|| "com.garmin.obn.client.findui.address.numberstreet".equals(currentPageName))
		{
			if (this.numberField != null)
				number = this.numberField.toString();

			if (this.streetField != null)
				street = this.streetField.toString();

			// A filled main city field wins over the optional city field.
			if (this.cityField != null && this.cityField.isFilled())
				city = this.cityField.toString();
			else if (this.optionalCityField != null && this.optionalCityField.isFilled())
			{
				city = this.optionalCityField.toString();
				geocode = false;
			}

			if (this.postalCodeField != null)
				postalCode = this.postalCodeField.toString();
		}
		else
		{
			street = this.addressInput.getStreetLine();
			city = this.addressInput.getCity();
			postalCode = this.addressInput.getPostalCode();
		}

		// If the region gave neither part, regionName is passed as the state or the country
		// according to the map set.
		if (this.stateName == null && this.countryName == null)
		{
			if (isStateRegion())
				this.stateName = this.regionName;
			else
				this.countryName = this.regionName;
		}

		Loadable load;
		// A null number means no number field was built, so the by-code search, which takes no
		// number, is used. An empty number field still gives a non-null string and uses
		// searchAddress.
		if (number == null)
		{
			load = ServerRequests.searchAddressByCode(this, street, this.stateName, city, postalCode, this.countryName,
					geocode);
		}
		else
		{
			load = ServerRequests.searchAddress(this, number, street, this.stateName, city, postalCode, this.countryName,
					geocode);
		}

		String title = Resources.translate("TXT_LOOKING_UP_ADDRESS");
		// Expected time is taken from past queries so the progress page can estimate completion.
		this.pendingQuery = new ProgressPage(load, stats.getAverage(), stats.getMax(), title);
		return this.pendingQuery;
	}

	/**
	 * Settles the region, if not yet known, and then builds the next page. With a non-empty state
	 * or country in addressInput, an entry whose value, regionCode or translated label equals it
	 * is taken at once. Failing that, the closest partial match is used. Without such input, the
	 * region comes from this command's properties or is guessed from the entries.
	 */
	protected final ContainerPanel createSubscribedCommand()
	{
		if (this.regionName == null)
		{
			if (this.regionEntries == null)
			{
				String keySuffix = getProperty("menuDefSuffix");
				this.regionEntries = FindUtils.findMenuItems(keySuffix);
			}

			boolean autoGuess = true;

			String regionInput = null;
			String regionType = null;
			if (this.addressInput != null)
			{
				if (isStateRegion())
				{
					regionType = "state";
					regionInput = addressInput.getState();
				}
				else
				{
					regionType = "country";
					regionInput = addressInput.getCountryName();
				}

				if (regionInput != null && regionInput.length() > 0)
				{
					autoGuess = false;
					regionInput = regionInput.toLowerCase();
					Vector candidates = this.regionEntries;
					String currentLocation = currentLocationName();

					String regionValue;
					Hashtable properties;
					Hashtable item;

					int n;
					int count;
					String code;
					int matchPos;

					int locationIndex = -1;
					int bestIndex = 0;
					int bestPos = Integer.MAX_VALUE;

					// The entry where the input occurs earliest in its code or label wins, and
					// ties keep the first. For input "cal", code "ca" fails but label "california"
					// gives position 0.
					for (n = 0, count = candidates.size(); n < count; ++n)
					{
						item = (Hashtable) candidates.elementAt(n);
						properties = (Hashtable) item.get(MenuItemLoader.commandArguments);
						regionValue = (String) properties.get(regionType);
						code = (String) properties.get("regionCode");
						String label = Resources.translate((String) item.get(MenuItemLoader.textIdString));
						if (regionInput.equalsIgnoreCase(regionValue) || regionInput.equalsIgnoreCase(code)
								|| regionInput.equalsIgnoreCase(label))
						{
							this.regionName = FindUtils.getRegionKey(properties);
							this.stateName = (String) properties.get("state");
							this.countryName = (String) properties.get("country");
							this.formatFlags = FindUtils.parseAddrFormat(properties);
							return buildMenu();
						}
						if (code != null)
						{
							code = code.toLowerCase();
						}
						if (label != null)
						{
							label = label.toLowerCase();
						}

						if (code != null && code.length() > 0)
						{
							matchPos = code.indexOf(regionInput);
							if (matchPos > -1 && matchPos < bestPos)
							{
								bestPos = matchPos;
								bestIndex = n;
							}
						}
						// The label is tried only when this entry's code did not just become the
						// best, or nothing has matched yet.
						if (label != null && label.length() > 0 && (bestIndex != n || bestPos == Integer.MAX_VALUE))
						{
							matchPos = label.indexOf(regionInput);
							if (matchPos > -1 && matchPos < bestPos)
							{
								bestPos = matchPos;
								bestIndex = n;
							}
							else if (label.charAt(0) == regionInput.charAt(0) && bestPos == Integer.MAX_VALUE)
							{
								bestPos = Integer.MAX_VALUE - 1;
								bestIndex = n;
							}
						}
						// While nothing has matched at all, remember the first entry whose value
						// or code equals the current location name.
						if (bestIndex == 0 && bestPos == Integer.MAX_VALUE && locationIndex == -1)
						{
							if (currentLocation != null
									&& (currentLocation.equalsIgnoreCase(regionValue) || currentLocation.equalsIgnoreCase(code)))
							{
								locationIndex = n;
							}
						}
					}
					// With no match, the location entry is used if one was found; otherwise
					// bestIndex stays 0 and the first entry is taken. A real match at entry 0 has
					// bestPos below MAX_VALUE, so it is kept.
					if (bestIndex == 0 && bestPos == Integer.MAX_VALUE && locationIndex != -1)
					{
						bestIndex = locationIndex;
					}

					item = (Hashtable) candidates.elementAt(bestIndex);
					properties = (Hashtable) item.get(MenuItemLoader.commandArguments);
					this.regionName = FindUtils.getRegionKey(properties);
					this.stateName = (String) properties.get("state");
					this.countryName = (String) properties.get("country");
					this.formatFlags = FindUtils.parseAddrFormat(properties);
				}
			}

			// Reached when there is no addressInput or its state or country is empty.
			if (autoGuess)
			{
				this.regionName = FindUtils.getRegionKey(getProperties());
				// A single entry leaves nothing to choose, so the region menu is hidden.
				if (this.regionEntries != null && this.regionEntries.size() == 1)
				{
					this.autoSelected = true;
				}

				// No region key in this command's properties, so guess one from the entries. A map set
				// without a region menu has none, and its region comes from the properties.
				if (this.regionName == null && this.regionEntries != null)
				{
					this.regionName = FindUtils.resolveCountry(this.regionEntries);
				}
				else
				{
					this.autoSelected = true;
				}

				// State, country and format come from the matching entry or, failing that, from
				// this command's own properties.
				Hashtable item = FindUtils.findEntry(this.regionName, this.regionEntries);
				if (item == null)
					item = getProperties();

				this.stateName = (String) item.get("state");
				this.countryName = (String) item.get("country");
				this.formatFlags = FindUtils.parseAddrFormat(item);
			}
		}
		return buildMenu();
	}

	/**
	 * Map sets 0 and 3 divide addresses by state, others by country; this decides which address
	 * part and which property key name the region.
	 */
	private static boolean isStateRegion()
	{
		boolean stateRegion;
		switch (SystemProperties.getIntegerValue(SettingKeys.mapSet).intValue())
		{
		case 0:
		case 3:
			stateRegion = true;
			break;
		default:
			stateRegion = false;
			break;
		}
		return stateRegion;
	}

	/**
	 * Tries FindUtils first, printing and swallowing any exception, then falls back to the
	 * location manager; the result may still be null.
	 */
	private static String currentLocationName()
	{
		String location = null;
		try
		{
			location = FindUtils.getCurrentCountry();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (location == null)
		{
			location = LocationManager.getLocationName();
		}
		return location;
	}

	/**
	 * Builds the page for the current step or, for steps 3 and 4, starts the query. The add
	 * methods advance queryStep themselves, so each call prepares the following one.
	 */
	private ContainerPanel buildMenu()
	{
		if (this.queryStep == 3)
		{
			return buildQuery();
		}
		else if (this.queryStep == 4)
		{
			if (this.postalCodeField != null && this.postalCodeField.isFilled())
			{
				return buildQuery();
			}
			else
			{
				// Step 4 without a postal code falls through to the street page.
				this.queryStep = 2;
			}
		}

		ConstraintMenu menu = new ConstraintMenu();
		menu.setReturnItem(this);
		if (this.queryStep == 0)
		{
			// Flag 2048 moves the region menu after the address fields; it is placed before them
			// otherwise.
			boolean cityFirst = PvtFlags.isFlag2048(this.formatFlags);

			if (!this.autoSelected & !cityFirst)
			{
				addRegionMenu(menu);
			}

			// Flag 8 makes city/zip the first page, else the street fields come first.
			if (PvtFlags.isFlag8(this.formatFlags))
			{
				addCityZipFields(menu);
			}
			else
			{
				addStreetFields(menu);
			}

			if (!this.autoSelected & cityFirst)
			{
				addRegionMenu(menu);
			}

			// Registered only on the first form; onScreenLeave unregisters when the user backs out
			// past it.
			PageManager.addListener(this);
		}
		else if (this.queryStep == 1)
		{
			addCityZipFields(menu);
		}
		else if (this.queryStep == 2)
		{
			addStreetFields(menu);
		}

		return menu;
	}

	/**
	 * Adds the city and postal code fields. Flag 256 drops city, flag 128 drops postal code, and
	 * flag 1 puts city first. When both fields exist, the second one gets an "or" label, so either
	 * may be filled. With flag 1 clear, postal code shows first and city is labelled TXT_OR_CITY.
	 */
	private void addCityZipFields(ConstraintMenu menu)
	{
		boolean hasCity = PvtFlags.isNotFlag256(this.formatFlags);
		boolean hasPostalCode = PvtFlags.isNotFlag128(this.formatFlags);
		boolean cityFirst = PvtFlags.isFlag1(this.formatFlags);

		if (hasCity)
		{
			String label;
			if (!cityFirst && hasPostalCode)
				label = Resources.translate("TXT_OR_CITY");
			else
				label = Resources.translate("TXT_CITY");

			this.cityField = EditField.create(label, 50);
			this.cityField.setInputMode((byte) 1);
		}

		if (hasPostalCode)
		{
			String label;
			// Only map set 0 uses zip wording instead of postal code.
			boolean usesZipLabel = SystemProperties.getIntegerValue(SettingKeys.mapSet).intValue() == 0;
			if (usesZipLabel)
			{
				if (cityFirst && hasCity)
					label = Resources.translate("TXT_OR_ZIP");
				else
					label = Resources.translate("TXT_ZIP");
			}
			else
			{
				if (cityFirst && hasCity)
					label = Resources.translate("TXT_OR_POSTAL_CODE");
				else
					label = Resources.translate("TXT_POSTAL_CODE");
			}

			this.postalCodeField = EditField.create(label, 50);

			int mapSet = SystemProperties.getIntegerValue(SettingKeys.mapSet).intValue();
			// Map set 1 gets keyboard type 0 for the postal code, every other map set type 1, the
			// same type the number field uses.
			if (mapSet == 1)
			{
				this.postalCodeField.setKeyboardType((byte) 0);
			}
			else
			{
				this.postalCodeField.setKeyboardType((byte) 1);
			}
		}

		if (cityFirst)
		{
			if (hasCity)
			{
				menu.addTailComponent(this.cityField);
			}

			if (hasPostalCode)
			{
				menu.addTailComponent(this.postalCodeField);
			}
		}
		else
		{
			if (hasPostalCode)
			{
				menu.addTailComponent(this.postalCodeField);
			}

			if (hasCity)
			{
				menu.addTailComponent(this.cityField);
			}
		}

		// A saved text from before a rebuild wins; otherwise a non-empty city from addressInput
		// prefills the field.
		if (this.cityField != null)
		{
			if (this.cityText != null)
			{
				this.cityField.setValue(this.cityText);
			}
			else if (this.addressInput != null)
			{
				String city = this.addressInput.getCity();
				if (city.length() > 0)
				{
					this.cityField.setValue(city);
				}
			}
		}

		if (this.postalCodeField != null)
		{
			if (this.postalCodeText != null)
			{
				this.postalCodeField.setValue(this.postalCodeText);
			}
			else if (this.addressInput != null)
			{
				String postalCode = this.addressInput.getPostalCode();
				if (postalCode.length() > 0)
				{
					this.postalCodeField.setValue(postalCode);
				}
			}
		}

		// From the first form, flag 16 makes the next step 4, running the query straight away if a
		// postal code was given, and otherwise the street page follows. Built as a later page,
		// city/zip is the last form, so the query runs next.
		if (this.queryStep == 0)
		{
			if (PvtFlags.isFlag16(this.formatFlags))
			{
				this.queryStep = 4;
			}
			else
			{
				this.queryStep = 2;
			}
		}
		else
		{
			this.queryStep = 3;
		}

		// The title doubles as the page identifier that buildQuery, onSuccess and onScreenLeave
		// compare against.
		menu.setTitle("com.garmin.obn.client.findui.address.cityzip");
	}

	/**
	 * Adds the street page fields. A street line from addressInput, or flag 2, gives one combined
	 * number-and-street field. Otherwise number and street are separate fields. In the four UK
	 * regions, a complete postcode already typed asks for the number only.
	 */
	private void addStreetFields(ConstraintMenu menu)
	{
		String street = null;

		PageManager.getScreenWidth();
		PageDrawing.getScreenUnitWidth();

		if (this.addressInput != null)
		{
			street = this.addressInput.getStreetLine();
			if (street.length() == 0)
			{
				street = null;
			}
		}

		boolean numberOptional = false;
		boolean hasNumber = false;
		boolean hasStreet = false;

		if (street != null || PvtFlags.isFlag2(this.formatFlags))
		{
			// Flag 2 clear puts the number before the street in the label, flag 2 set after it.
			String label = PvtFlags.isNotFlag2(this.formatFlags) ? "TXT_NUMBER_AND_STREET" : "TXT_STREET_AND_NUMBER";

			label = Resources.translate(label);
			this.streetField = EditField.create(label, 50);
			menu.addHeadComponent(this.streetField);
		}
		else
		{
			if (this.postalCodeField != null && this.postalCodeField.isFilled()
					&& ("ENGLAND".equals(this.regionName) || "NORTHERN IRELAND".equals(this.regionName)
							|| "SCOTLAND".equals(this.regionName) || "WALES".equals(this.regionName)))
			{
				// strip spaces and check for a complete UK postcode
				String postalCode = this.postalCodeField.toString();
				// Removes every space: "SW1A 1AA" becomes "SW1A1AA".
				for (int idx = 0; (idx = postalCode.indexOf(' ')) >= 0; postalCode = postalCode.substring(0, idx)
						+ postalCode.substring(idx + 1))
				{
				}
				boolean greatBritain = false;
				char[] chars = postalCode.toCharArray();
				// Accepts letter/digit patterns of 7, 5 or 6 characters; any other length is not
				// complete. "SW1A1AA" passes the 7-character case: two letters, a digit, a letter
				// or digit, a digit, two letters.
				switch (chars.length)
				{
				case 7: // '\007'
					greatBritain = isAlphabetic(chars[0]) && isAlphabetic(chars[1]) && Character.isDigit(chars[2])
							&& (isAlphabetic(chars[3]) || Character.isDigit(chars[3])) && Character.isDigit(chars[4])
							&& isAlphabetic(chars[5]) && isAlphabetic(chars[6]);
					break;

				case 5: // '\005'
					greatBritain = isAlphabetic(chars[0]) && Character.isDigit(chars[1]) && Character.isDigit(chars[2])
							&& isAlphabetic(chars[3]) && isAlphabetic(chars[4]);
					break;

				case 6: // '\006'
					greatBritain = isAlphabetic(chars[0]) && Character.isDigit(chars[3]) && isAlphabetic(chars[4])
							&& isAlphabetic(chars[5])
							&& (Character.isDigit(chars[1]) && Character.isDigit(chars[2])
									|| Character.isDigit(chars[1]) && isAlphabetic(chars[2])
									|| isAlphabetic(chars[1]) && Character.isDigit(chars[2]));
					break;
				}
				// A complete postcode needs only a required number, with no street field.
				if (greatBritain)
				{
					hasStreet = false;
					numberOptional = false;
					hasNumber = true;
				}
				else
				{
					hasStreet = true;
					// Flag 32 makes the number optional and flag 64 removes it.
					numberOptional = PvtFlags.isFlag32(this.formatFlags);
					hasNumber = PvtFlags.isNotFlag64(this.formatFlags);
				}
			}
			else
			{
				hasStreet = true;
				numberOptional = PvtFlags.isFlag32(this.formatFlags);
				hasNumber = PvtFlags.isNotFlag64(this.formatFlags);
			}

			if (hasNumber)
			{
				String label = Resources.translate(numberOptional ? "TXT_NUMBER_OPTIONAL" : "TXT_NUMBER");
				this.numberField = EditField.create(label, 50);
				this.numberField.setKeyboardType((byte) 1);
				this.numberField.setInputMode((byte) 0);
			}

			if (hasStreet)
			{
				String label = Resources.translate("TXT_STREET");
				this.streetField = EditField.create(label, 50);
				this.streetField.setInputMode((byte) 1);
			}

			// Flag 2 clear puts the number ahead of the street; an optional number goes in through
			// addComponent rather than addHeadComponent.
			if (PvtFlags.isNotFlag2(this.formatFlags))
			{
				if (hasNumber)
				{
					if (numberOptional)
					{
						menu.addComponent(this.numberField);
					}
					else
					{
						menu.addHeadComponent(this.numberField);
					}
				}
				if (hasStreet)
				{
					menu.addHeadComponent(this.streetField);
				}
			}
			else
			{
				if (hasStreet)
				{
					menu.addHeadComponent(this.streetField);
				}
				if (hasNumber)
				{
					if (numberOptional)
					{
						menu.addComponent(this.numberField);
					}
					else
					{
						menu.addHeadComponent(this.numberField);
					}
				}
			}
		}

		// Flag 4 adds an optional city, whose value turns geocoding off in buildQuery.
		if (PvtFlags.isFlag4(this.formatFlags))
		{
			String label = Resources.translate("TXT_CITY_OPTIONAL");
			this.optionalCityField = EditField.create(label, 50);
			this.optionalCityField.setInputMode((byte) 1);
			menu.addComponent(this.optionalCityField);
		}

		// A saved street text from a rebuild wins over the addressInput street line.
		if (this.streetField != null)
		{
			if (this.streetText != null)
			{
				this.streetField.setValue(this.streetText);
			}
			else if (street != null)
			{
				this.streetField.setValue(street);
			}
		}

		if (this.numberField != null && this.numberText != null)
		{
			this.numberField.setValue(this.numberText);
		}
		if (this.optionalCityField != null)
		{
			if (this.optionalCityText != null)
			{
				this.optionalCityField.setValue(this.optionalCityText);
			}
			else if (this.addressInput != null)
			{
				String city = this.addressInput.getCity();
				if (city.length() > 0)
				{
					this.optionalCityField.setValue(city);
				}
			}
		}

		// The street page is always the last form before the query.
		this.queryStep = 3;
		menu.setTitle("com.garmin.obn.client.findui.address.numberstreet");
	}

	/**
	 * Creates the region list item once and reuses it across rebuilds. Its page opens at the
	 * current region's index and reports selections back to onValueChanged.
	 */
	private void addRegionMenu(ConstraintMenu menu)
	{
		if (this.regionMenu == null)
		{
			int selected = FindUtils.indexOfEntry(this.regionName, this.regionEntries);

			MenuEntries menuEntries = new MenuEntries(this.regionEntries, null);
			String title = menuEntries.getLabel(selected, null);
			Page menuPage = new MenuScreenCommand();
			menuPage.setProperty("selectedIndex", Integer.toString(selected));
			menuPage.setObject("menuListener", menuEntries);
			menuPage.setObject("selectionListener", this);

			this.regionMenu = new ListItem(title, menuPage, 1, 1);
		}
		menu.addComponent(this.regionMenu);
	}

	/**
	 * Applies a region picked from the menu. It stores the region as the current country, relabels
	 * the menu item and updates its selected index so the list reopens on it. If the address
	 * format is unchanged, only the list page is popped. Otherwise typed text is saved (a filled
	 * field, else the earlier saved text). The list and the form are then both popped, and the
	 * form is rebuilt from step 0 with the new flags.
	 */
	public final void onValueChanged(Object item, int index)
	{
		Hashtable newRegion = (Hashtable) item;
		Hashtable props = (Hashtable) newRegion.get(MenuItemLoader.commandArguments);

		String newName = FindUtils.getRegionKey(props);
		if (newName != null)
		{
			FindUtils.setCurrentCountry(newName);
			this.regionName = newName;
		}

		this.stateName = (String) props.get("state");
		this.countryName = (String) props.get("country");

		String title = GridMenuPage.titleFrom(newRegion);
		this.regionMenu.setLabel(title);

		Page command = (Page) this.regionMenu.getItem();
		command.setProperty("selectedIndex", String.valueOf(index));

		int flags = FindUtils.parseAddrFormat(props);
		if (flags == this.formatFlags)
		{
			PageManager.popPage();
		}
		else
		{
			String number = this.numberField != null && this.numberField.isFilled() ? this.numberField.toString()
					: this.numberText;
			String street = this.streetField != null && this.streetField.isFilled() ? this.streetField.toString()
					: this.streetText;
			String city = this.optionalCityField != null && this.optionalCityField.isFilled() ? this.optionalCityField
					.toString() : this.optionalCityText;
			String mainCity = this.cityField != null && this.cityField.isFilled() ? this.cityField.toString()
					: this.cityText;
			String postcode = this.postalCodeField != null && this.postalCodeField.isFilled() ? this.postalCodeField
					.toString() : this.postalCodeText;

			PageManager.popPage();
			PageManager.popPage();

			this.formatFlags = flags;
			this.numberField = null;
			this.streetField = null;
			this.cityField = null;
			this.postalCodeField = null;
			this.numberText = number;
			this.streetText = street;
			this.optionalCityText = city;
			this.cityText = mainCity;
			this.postalCodeText = postcode;
			this.queryStep = 0;

			PageManager.getNavApp().onItemSelected(this);
		}
	}

	/**
	 * Every failure, including those raised inside onSuccess, goes to the active nav app.
	 */
	public final void onError(Throwable throwable)
	{
		Platform.getActiveNavApp().handleError(throwable);
	}

	/**
	 * Handles the server reply. Element 0 is a status header and is removed first, and a missing
	 * status counts as results follow. One match goes to resultListener or a detail form. Several
	 * matches open a grid backed by this object. Any exception, including a bad cast of the reply,
	 * goes to onError.
	 */
	public final void onSuccess(Object result)
	{
		if (this.pendingQuery != null)
		{
			// Records the elapsed time for later progress estimates.
			stats.addSample(this.pendingQuery.finishTask());
		}

		try
		{
			Vector resultSet = (Vector) result;
			Hashtable info = (Hashtable) resultSet.elementAt(0);
			resultSet.removeElementAt(0);

			String status = (String) info.get(RecordCodec.queryStatusKey);
			if (status == null)
			{
				status = RecordCodec.resultsFollowKey;
			}

			if (status.equals(RecordCodec.resultsFollowKey))
			{
				if (resultSet.size() <= 0)
				{
					throw new Exception("results follow, but resultSet.size() == 0");
				}
				else if (resultSet.size() == 1)
				{
					Hashtable properties = (Hashtable) resultSet.elementAt(0);
					properties.put("locationSource", this.locationSource);
					if (this.resultListener != null)
					{
						this.resultListener.onValueChanged(new Place(properties), -1);
					}
					else
					{
						showDetail(new Place(properties));
					}
				}
				else
				{
					int size = resultSet.size();
					Vector places = new Vector();
					for (int i = 0; i < size; i++)
					{
						Hashtable properties = (Hashtable) resultSet.elementAt(i);
						properties.put("locationSource", this.locationSource);
						places.addElement(new Place(properties));
					}

					this.results = places;

					boolean scrollBar = true;
					boolean horizontalIndex = true;
					GridMenuPage command = new GridMenuPage(this, scrollBar, horizontalIndex, null);
					command.setTitle("com.garmin.obn.client.findui.address.results");
					if (this.resultListener != null)
					{
						command.setSelectionListener(this.resultListener);
					}
					PageManager.pushPage(command);
				}
			}
			else if (status.equals(RecordCodec.needMoreInfoKey))
			{
				// The server wants more detail: if city/zip was the first page, the street page
				// comes next, otherwise the city/zip page. Reselecting the command rebuilds the
				// form.
				if (PvtFlags.isFlag8(this.formatFlags))
				{
					this.queryStep = 2;
				}
				else
				{
					this.queryStep = 1;
				}

				PageManager.getNavApp().onItemSelected(this);
			}
			else if (status.equals("versionExpired"))
			{
				// Thrown so the catch below passes it to onError like any other failure.
				throw new TransactionException(999);
			}
			else if (status.equals(RecordCodec.noResultsKey))
			{
				String noAddressFound = Resources.translate("TXT_NO_ADDRESS_FOUND");
				MenuItem page = null;

				// From a form page the message's item leads back. From elsewhere, such as a query
				// built without a form, the step resets and the message's item is this command, so
				// the first form is built again.
				String title = PageManager.getCurrentPage().getTitle();
				if ("com.garmin.obn.client.findui.address.numberstreet".equals(title)
						|| "com.garmin.obn.client.findui.address.cityzip".equals(title))
				{
					page = Page.BACK_COMMAND;
				}
				else
				{
					this.queryStep = 0;
					page = this;
				}

				PagedListPanel pagedListPanel = new PagedListPanel(noAddressFound, page);
				pagedListPanel.setVisible(false);

				PageManager.getNavApp().showScreen(pagedListPanel);
			}
			else
			{
				Exception cause = new Exception("unknown query status [" + status + "]");
				onError(cause);
			}
		}
		catch (Exception e)
		{
			onError(e);
		}
	}

	/**
	 * Any exception while showing the detail form is dropped; the method is protected, so
	 * subclasses may replace it.
	 */
	protected void showDetail(Place result)
	{
		try
		{
			LocationDetailForm form = new LocationDetailForm(result);
			PageManager.getNavApp().showScreen(form);
		}
		catch (Exception e)
		{
		}
	}

	public final void onScreenEnter(ContainerPanel parent)
	{
	}

	/**
	 * Rewinds queryStep when a page is left so the next build repeats that page. Leaving the
	 * street page after a city/zip first page goes back to step 4 or 2. If the left page was the
	 * first form, the flow starts over at step 0 and the page listener is removed. Leaving the
	 * results page releases the Places.
	 */
	public final void onScreenLeave(ContainerPanel panel)
	{
		String currentPageName = panel.getTitle();

		if ("com.garmin.obn.client.findui.address.numberstreet".equals(currentPageName))
		{
			this.numberField = null;
			this.streetField = null;
			this.optionalCityField = null;
			this.numberText = null;
			this.streetText = null;
			this.optionalCityText = null;

			if (PvtFlags.isFlag8(this.formatFlags))
			{
				if (PvtFlags.isFlag16(this.formatFlags))
				{
					this.queryStep = 4;
				}
				else
					this.queryStep = 2;
			}
			else
			{
				this.queryStep = 0;
				PageManager.removeListener(this);
				this.needsReset = false;
			}
		}
		else if ("com.garmin.obn.client.findui.address.cityzip".equals(currentPageName))
		{
			this.cityField = null;
			this.postalCodeField = null;
			this.cityText = null;
			this.postalCodeText = null;

			if (PvtFlags.isFlag8(this.formatFlags))
			{
				this.queryStep = 0;
				PageManager.removeListener(this);
				this.needsReset = false;
			}
			else
			{
				// City/zip here was the second page, so step 3 makes the next build run the query
				// again.
				this.queryStep = 3;
			}
		}
		else if ("com.garmin.obn.client.findui.address.results".equals(currentPageName))
		{
			this.results = null;
		}
	}

	/**
	 * The ItemSource methods read results, so they only work while the results grid is showing.
	 */
	public final Object getItem(int index)
	{
		return this.results.elementAt(index);
	}

	/**
	 * Returns null; rows use the text from getLabel.
	 */
	public final Object createView(ScrollList list, int width, int height, int requestType)
	{
		return null;
	}

	/**
	 * Two lines per row: the place's address, then its street name.
	 */
	public final String getLabel(int index, IntTriple innerSize)
	{
		Place item = (Place) this.results.elementAt(index);
		StringBuffer label = new StringBuffer(item.getAddress());
		label.append('\n');
		label.append(item.getStreetName());
		return label.toString();
	}

	public final int getRowCount(ScrollList list)
	{
		return this.results.size();
	}

	/**
	 * Opens the detail form of the selected row and returns null.
	 */
	public final Page getCommand(Component source)
	{
		ScrollList menu = (ScrollList) source;
		int index = menu.getSelectedIndex();
		showDetail((Place) this.results.elementAt(index));
		return null;
	}

	/**
	 * Must be set before the reply arrives to take effect.
	 */
	public final void setResultListener(ValueListener listener)
	{
		this.resultListener = listener;
	}

	/**
	 * Counts a character as a letter only if it is upper or lower case, so digits and spaces fail.
	 */
	private static boolean isAlphabetic(char c)
	{
		return Character.isUpperCase(c) || Character.isLowerCase(c);
	}
}
