package unnamed;

import com.garmin.obn.client.rms.Preferences;
import com.garmin.obn.client.rms.RecordStoreBase;
import com.garmin.obn.client.sys.SystemProperties;
import java.util.Hashtable;
import javax.microedition.rms.RecordStoreException;

/**
 * The <code>AccountCommands</code> class builds server requests
 * related to portal account management and stores the portal account
 * activation information.
 */
public final class AccountCommands
{
    /**
     * Class name of the portal info command.
     */
    public static String infoCommandClass =
        "com.garmin.obn.client.favoritesui.InfoCommand";
    
    /**
     * Class name of the portal category query command.
     */
    static String portalCategoryCommandClass =
        "unnamed.PortalLocationScreen";
    
    /**
     * Header identifier for portal URL
     */
    public static String portalUrlHeader = "Portal-URL";

    /**
     * Header identifier for auth info form
     */
    static String authInfoForm = "form.auth_info";
    
    /**
     * Menu identifier of the portal account setup menu
     */
    static String portalAccountSetupMenu = "menu.portal_account_setup";

    /**
     * Caches the first activation record. clearActivationInfo and saveActivationInfo
     * clear it.
     */
    private static String activationInfo = null;


    
    /**
     * Hidden constructor; this class only has static members.
     */
    private AccountCommands()
    {
    }    

    /**
     * Creates a request for the user's location labels.
     *
     * @param target the target receiving the command result
     *
     * @param pid the unique id for this user
     * 
     * @param locAssocInd the assocation indicator sent with the request
     * 
     * @return the request
     */     
    public static Loadable locationLabelsRequest(ResultCallback target,
                                                 String pid,
                                                 boolean locAssocInd)
    {
	Hashtable requestRecord = new Hashtable();
	requestRecord.put(RecordCodec.activityTypeKey, RecordCodec.getLocationLabelsAction);
	requestRecord.put(RecordCodec.pidKey, pid);
        // The boolean is sent as "1" or "0".
        requestRecord.put(RecordCodec.locAssocIndKey, locAssocInd ? RecordCodec.oneValue : RecordCodec.zeroValue);

	ServerRequestTask request = ServerRequests.createRequestBundle(requestRecord, 1, ServerRequests.getConfigValue("User-Account-Server-URL"), target);
        // This request reads "User-Account-Server-Version", while the other requests here read
        // "User-Data-Server-Version". All of them go to "User-Account-Server-URL".
        request.setServerVersion(SystemProperties.getValue("User-Account-Server-Version"));
        return request;
    }

    /**
     * Creates a request for the user's locations, optionally
     * filtered by label and position.
     *
     * @param target the target receiving the command result
     *
     * @param pid the unique id for this user
     *
     * @param locName the label name; optional
     *
     * @param olat the current latitude; optional
     *
     * @param olon the current longitude; optional
     * 
     * @param startIndex the zero-based index of the first requested location
     * 
     * @return the request
     */     
    public static Loadable locationRequest
	(ResultCallback target,
	 String pid,
	 String locName,
	 String olat, String olon,
	 int startIndex)
    {
	Hashtable requestRecord = new Hashtable();
	requestRecord.put(RecordCodec.activityTypeKey, RecordCodec.getLocationAction);
	// Hashtable.put throws NullPointerException on a null value, so pid must not be null.
	requestRecord.put(RecordCodec.pidKey, pid);
        requestRecord.put(RecordCodec.normalizePhoneNumKey, RecordCodec.oneValue);
	requestRecord.put(RecordCodec.prefixNaCountryCodeKey, RecordCodec.oneValue);

            if (locName != null && locName.length() > 0)
                requestRecord.put(RecordCodec.labelNameKey, locName);

            // The position is sent only when both coordinates are given; a single coordinate is
            // dropped.
            if (olat != null && olon != null)
            {
                requestRecord.put(RecordCodec.olatKey, olat.toString());
                requestRecord.put(RecordCodec.olonKey, olon.toString());
            }

        // Converts the zero-based index for the request. For example, startIndex 0 is sent as
        // startRecordNum "1", and each request asks for at most 25 locations.
        requestRecord.put(RecordCodec.startRecordNumKey, String.valueOf(startIndex + 1));
	requestRecord.put(RecordCodec.maxRecordNumKey, "25");

	ServerRequestTask request = ServerRequests.createRequestBundle(requestRecord, 1, ServerRequests.getConfigValue("User-Account-Server-URL"), target);
        request.setServerVersion(SystemProperties.getValue("User-Data-Server-Version"));
        return request;
    }

    /**
     * Creates a request to establish a portal account.
     * 
     * @param target the target receiving the command result
     *
     * @param authName the portal account Authentication Name
     *
     * @param authPass the portal account Authentication Password; optional
     * 
     * @param pid the existing pid; optional
     * 
     * @return the request
     *
     * @see RecordCodec
     */     
    public static Loadable establishAccountRequest(ResultCallback target,
                                              String authName,
                                              String authPass,
                                              String pid)
    {
	Hashtable requestRecord = new Hashtable();
	// The activity type value here is the establishAccount string.
	requestRecord.put(RecordCodec.activityTypeKey, RecordCodec.establishAccountKey);
	requestRecord.put(RecordCodec.authNameKey, authName);

        // An empty password or pid is left out of the request rather than sent as an empty value.
        if (authPass != null && authPass.length() > 0)
            requestRecord.put(RecordCodec.authPassKey, authPass);

         if (pid != null && pid.length() > 0)
            requestRecord.put(RecordCodec.pidKey, pid);

	ServerRequestTask request = ServerRequests.createRequestBundle(requestRecord, 1, ServerRequests.getConfigValue("User-Account-Server-URL"), target);
        request.setServerVersion(SystemProperties.getValue("User-Data-Server-Version"));
        return request;
    }
    
    /**
     * Creates a request to save a location on the server.
     * 
     * @param target the target receiving the command result
     *
     * @param pid the unique id for this user
     *
     * @param favorite the favorite to save on the server
     * 
     * @param labelName the label to be associated with this location;
     * this is optional and may be zero-length or null
     * 
     * @return the request
     *
     * @see RecordCodec
     */     
    public static Loadable updateLocationRequest(ResultCallback target,
					    String pid,
					    Place favorite,
                                            String labelName)
    {
	// create the server record
	Hashtable requestRecord = new Hashtable();

	// use the LID only for portal locations
	String lid = favorite.getLid();
	// A location without a LID, or one not from the portal, is sent with LID "-1".
	if (lid == null || !favorite.getLocationSource().equals(Place.PORTAL))
            lid = "-1";

	// Hashtable rejects null values, so pid and every favorite field put below must be non-null.
	// RecordCodec can write only String, Vector or Hashtable values.
	requestRecord.put(RecordCodec.activityTypeKey, RecordCodec.updateLocationAction);
	requestRecord.put(RecordCodec.allowDuplicatesKey, RecordCodec.zeroValue);
	requestRecord.put(RecordCodec.lidKey, lid);
	requestRecord.put(RecordCodec.pidKey, pid);
	requestRecord.put(RecordCodec.preserveLabelsKey, RecordCodec.oneValue);
	requestRecord.put(RecordCodec.nameKey, favorite.getName());
	requestRecord.put(RecordCodec.addressKey, favorite.getAddressInfo().getStreetLine());
	requestRecord.put(RecordCodec.cityKey, favorite.getAddressInfo().getCity());
	requestRecord.put(RecordCodec.stateKey, favorite.getAddressInfo().getState());
	requestRecord.put(RecordCodec.zipKey, favorite.getAddressInfo().getPostalCode());
	requestRecord.put(RecordCodec.phoneKey, favorite.getPhone());
	requestRecord.put(RecordCodec.phoneDisplayKey, favorite.getFormattedPhone());
	requestRecord.put(RecordCodec.dlatKey, favorite.getLat());
	requestRecord.put(RecordCodec.dlonKey, favorite.getLon());

        // set the label to associate with this location
        if (labelName != null && labelName.length() > 0)
            requestRecord.put("+" + RecordCodec.labelNameKey, labelName);

        // send the request
        ServerRequestTask request = ServerRequests.createRequestBundle(requestRecord, 1, ServerRequests.getConfigValue("User-Account-Server-URL"), target);
        request.setServerVersion(SystemProperties.getValue("User-Data-Server-Version"));
        return request;
    }

    /**
     * Creates a request to delete a location on the server.
     * 
     * @param target the target receiving the command result
     *
     * @param pid the unique id for this user
     * 
     * @param lid the location id requested for deletion
     *
     * @return the request
     *
     * @see RecordCodec
     */
    public static Loadable deleteLocationRequest(ResultCallback target,
                                            String pid, String lid)
    {
	Hashtable requestRecord = new Hashtable();
	requestRecord.put(RecordCodec.activityTypeKey, RecordCodec.deleteLocationKey);
	requestRecord.put(RecordCodec.pidKey, pid);
	requestRecord.put(RecordCodec.lidKey, lid);

	ServerRequestTask request = ServerRequests.createRequestBundle(requestRecord, 1, ServerRequests.getConfigValue("User-Account-Server-URL"), target);
        request.setServerVersion(SystemProperties.getValue("User-Data-Server-Version"));
        return request;
    }
    
    /**
     * Returns the portal account activation information as a list of portal
     * records.
     *
     * @return a String array of records containing the portal account
     * activation information or null if the data is not available
     */
    public static String[] getActivationInfoRecords()
    {
        // Reads the stored records on every call, unlike getActivationInfo.
        return Preferences.readStringArray("ActivationInfo");
    }
    /**
     * Returns the first portal account activation record; it is
     * cached once it has been read.
     *
     * @return the first activation record or null if the data is not
     * available
     */
    public static String getActivationInfo()
    {
        if (activationInfo == null)
        {
            // Only the first stored record is kept; later records are reached through
            // getActivationInfoRecords.
            String[] records = Preferences.readStringArray("ActivationInfo");
            if (records != null && records.length > 0)
                activationInfo = records[0];
        }
        return activationInfo;
    }

    /**
     * Saves the portal account activation information as a list of portal
     * records.
     *
     * @param records a String array of records containing the portal account
     * activation information
     */
    public static void saveActivationInfo(String[] records)
    {
        Preferences.writeStringArray(records, "ActivationInfo");
        activationInfo = null;
    }

    /**
     * Deletes the stored portal account activation information and the
     * cached first record.
     */
    public static void clearActivationInfo()
    {
        try
        {
            RecordStoreBase.deleteStore("ActivationInfo");
        }
        catch (RecordStoreException e)
        {
            // nothing stored
        }
        activationInfo = null;
    }
}
