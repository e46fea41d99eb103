package unnamed;

import com.garmin.obn.client.api.MapModel;
import com.garmin.obn.client.mapdata.DetailLevel;
import com.garmin.obn.client.mapdata.DetailLevels;

/**
 * Holds one snapshot of map, route, maneuver and position state. Each setter raises its own bit in
 * changed only when the stored value actually differs, so changed records which fields moved since
 * it was last cleared.
 */
public final class MapViewState
extends MapModel
{
  private boolean approachingDestination;
  private int selectedPoiIndex;
  private String currentRoad;
  private String maneuverCrossStreet;
  private String maneuverNextTurnStreet;
  private String[] maneuverIcon;
  private int[] maneuverPosition;
  private String maneuverRemainingDistance;
  private String maneuverText;
  private TileData map;
  private int[] mapCrosshairPosition;
  private boolean flagged;
  private int navErrorCode;
  private MapPoi[] pois;
  private ItemListener[] overlays;
  private int pvtState;
  private TileData route;
  private boolean routeCalculationInProgress;
  private int[] routeDestination;
  private String routeEta;
  private int routeLeg;
  private int routeLegState;
  private int[] routeOrigin;
  private int userAction;
  private boolean useManeuverText;
  private MapPoi[] alternativePois;
  private ItemListener[] alternativeOverlays;
  private int[] vehiclePosition;
  private int layerTag;
  private String mapLabel;

  public MapViewState()
  {
    // The label is the low 32 bits of the current time in hex, so two states made in the same
    // millisecond get the same label.
    mapLabel = Integer.toHexString((int)System.currentTimeMillis());
    resetState();
  }

  public MapViewState(String mapLabel)
  {
    this.mapLabel = mapLabel;
    resetState();
  }

  /**
   * Copies this object's state into the argument, not the other way round. Self-copy and null are
   * ignored. mapLabel is not copied.
   */
  public final void copyFrom(MapViewState from)
  {
    if ((from == null) || (this == from)) {
      return;
    }
    // The target takes over this state's change bits as well as its values.
    from.changed = this.changed;
    int i;
    // An empty POI array becomes null in the target, so getPoiCount reads 0 either way.
    if ((this.pois != null) && (this.pois.length != 0))
    {
      i = this.pois.length;
      from.pois = new MapPoi[i];
      // The target gets a new array, but the MapPoi elements themselves are shared.
      System.arraycopy(this.pois, 0, from.pois, 0, i);
    }
    else
    {
      from.pois = null;
    }
    if ((this.alternativePois != null) && (this.alternativePois.length != 0))
    {
      i = this.alternativePois.length;
      from.alternativePois = new MapPoi[i];
      System.arraycopy(this.alternativePois, 0, from.alternativePois, 0, i);
    }
    else
    {
      from.alternativePois = null;
    }
    // Unlike the POI arrays, an empty overlay array is copied as an empty array, not turned into
    // null.
    if (this.overlays != null)
    {
      i = this.overlays.length;
      from.overlays = new ItemListener[i];
      System.arraycopy(this.overlays, 0, from.overlays, 0, i);
    }
    else
    {
      from.overlays = null;
    }
    if (this.alternativeOverlays != null)
    {
      i = this.alternativeOverlays.length;
      from.alternativeOverlays = new ItemListener[i];
      System.arraycopy(this.alternativeOverlays, 0, from.alternativeOverlays, 0, i);
    }
    else
    {
      from.alternativeOverlays = null;
    }
    from.selectedPoiIndex = this.selectedPoiIndex;
    from.approachingDestination = this.approachingDestination;
    from.currentRoad = this.currentRoad;
    from.maneuverCrossStreet = this.maneuverCrossStreet;
    // Icons are written into the target's existing array only when both lengths match. Otherwise
    // the target keeps its own icons.
    String[] arrayOfString1 = this.maneuverIcon;
    String[] arrayOfString2 = from.maneuverIcon;
    if ((arrayOfString1 != null) && (arrayOfString2 != null) && (arrayOfString1.length == arrayOfString2.length))
    {
      int j = arrayOfString1.length;
      for (int k = 0; k < j; k++) {
        arrayOfString2[k] = arrayOfString1[k];
      }
    }
    from.maneuverNextTurnStreet = this.maneuverNextTurnStreet;
    // copyArray writes into the target's existing arrays, so arrays the target already handed out
    // through getters see the new values.
    copyArray(this.maneuverPosition, from.maneuverPosition);
    from.maneuverRemainingDistance = this.maneuverRemainingDistance;
    from.maneuverText = this.maneuverText;
    // Route and map tile data are shared by reference, not copied.
    from.route = this.route;
    from.routeCalculationInProgress = this.routeCalculationInProgress;
    copyArray(this.routeDestination, from.routeDestination);
    from.routeDestinationLabel = this.routeDestinationLabel;
    from.routeEta = this.routeEta;
    from.routeLeg = this.routeLeg;
    from.routeLegState = this.routeLegState;
    copyArray(this.routeOrigin, from.routeOrigin);
    from.useManeuverText = this.useManeuverText;
    from.map = this.map;
    copyArray(this.mapCrosshairPosition, from.mapCrosshairPosition);
    from.trackUpMode = this.trackUpMode;
    from.mapOrientation = this.mapOrientation;
    from.zoomLevel = this.zoomLevel;
    from.navErrorCode = this.navErrorCode;
    from.flagged = this.flagged;
    from.pvtState = this.pvtState;
    from.navigationMode = this.navigationMode;
    from.panMode = this.panMode;
    from.userAction = this.userAction;
    from.layerTag = this.layerTag;
    copyArray(this.vehiclePosition, from.vehiclePosition);
  }

  /**
   * Copies element by element into the existing destination array. It does nothing if either array
   * is null or the lengths differ.
   */
  private static void copyArray(int[] paramArrayOfInt1, int[] paramArrayOfInt2)
  {
    if ((paramArrayOfInt1 == null) || (paramArrayOfInt2 == null) || (paramArrayOfInt1.length != paramArrayOfInt2.length)) {
      return;
    }
    int i = paramArrayOfInt1.length;
    for (int j = 0; j < i; j++) {
      paramArrayOfInt2[j] = paramArrayOfInt1[j];
    }
  }

  public final String getManeuverCrossStreet()
  {
    return maneuverCrossStreet;
  }

  public final String[] getManeuverIcon()
  {
    return maneuverIcon;
  }

  public final String getManeuverRemainingDistance()
  {
    return maneuverRemainingDistance;
  }

  public final String getManeuverText()
  {
    return maneuverText;
  }

  public final TileData getMap()
  {
    return map;
  }

  /**
   * Returns the live array, not a copy. Pan modes 4, 5, 6, 8, 10, 11 and 12 focus on the
   * crosshair. Mode 7 focuses on the selected POI, or null when none is selected. Every other
   * mode, including the unset marker, focuses on the vehicle.
   */
  public final int[] getMapFocusPoint()
  {
    int[] focus;
    switch (panMode)
    {
    default: 
      focus = vehiclePosition;
      return focus;
    case 4:
    case 5:
    case 6:
    case 8:
    case 10:
    case 11:
    case 12:
      focus = mapCrosshairPosition;
      return focus;
    case 7: 
		MapPoi localMapPoi;
		if((localMapPoi = getSelectedPoi()) != null)
    	return localMapPoi.getPosition();
    	else
    	{
    		focus = null;
    		return focus;
    	}
    }
  }

  public final int getMapLoadProgress()
  {
    return trackUpMode;
  }

  /**
   * 7 is the LOADED step, so 7 maps to 100 and 3 maps to 42 (integer division). Codes from 100
   * upward, such as CANCELLED and ERROR, give -1, and unset gives 0.
   */
  public final int getMapLoadProgressAsPercent()
  {
    if (trackUpMode == 2143289344) {
      return 0;
    }
    if (trackUpMode < 100) {
      return 100 * trackUpMode / 7;
    }
    return -1;
  }

  public final int getMapOrientation()
  {
    return mapOrientation;
  }

  public final int getMapZoomLevel()
  {
    return zoomLevel;
  }

  public final boolean isFlagged()
  {
    return flagged;
  }

  public final int getNavErrorCode()
  {
    return navErrorCode;
  }

  /**
   * Guards null, a negative index and an index past the end. An empty array therefore yields null.
   */
  public final MapPoi getSelectedPoi()
  {
    if ((pois == null) || (selectedPoiIndex < 0) || (selectedPoiIndex >= pois.length)) {
      return null;
    }
    return pois[selectedPoiIndex];
  }

  /**
   * No bounds check. The index must lie in 0 to getPoiCount() - 1, and pois must not be null.
   */
  public final MapPoi getPoi(int paramInt)
  {
    return pois[paramInt];
  }

  public final int getPoiCount()
  {
    if (pois != null) {
      return pois.length;
    }
    return 0;
  }

  public final String getPoiLabel()
  {
    MapPoi localMapPoi = getSelectedPoi();
    if (localMapPoi != null) {
      return localMapPoi.getName();
    }
    return null;
  }

  public final ItemListener[] getOverlays()
  {
    return overlays;
  }

  public final int getPvtState()
  {
    return pvtState;
  }

  public final TileData getRoute()
  {
    return route;
  }

  public final int[] getRouteDestination()
  {
    return routeDestination;
  }

  public final String getRouteEta()
  {
    return routeEta;
  }

  public final int getRouteLeg()
  {
    return routeLeg;
  }

  public final int getRouteLegState()
  {
    return routeLegState;
  }

  public final int[] getRouteOrigin()
  {
    return routeOrigin;
  }

  public final int getAlternativePoiCount()
  {
    if (alternativePois != null) {
      return alternativePois.length;
    }
    return 0;
  }

  public final ItemListener[] getAlternativeOverlays()
  {
    return alternativeOverlays;
  }

  /**
   * No bounds check. The index must be below getAlternativePoiCount().
   */
  public final MapPoi getAlternativePoi(int paramInt)
  {
    return alternativePois[paramInt];
  }

  /**
   * vehiclePosition always has four entries after resetState, so indexes 2 and 3 are in range.
   */
  public final int getVehicleValue3()
  {
    return vehiclePosition[3];
  }

  public final int getTrackMode()
  {
    return panMode;
  }

  public final int getUserAction()
  {
    return userAction;
  }

  public final int getVehicleValue2()
  {
    return vehiclePosition[2];
  }

  public final int[] getVehiclePosition()
  {
    return vehiclePosition;
  }

  public final int getLayerTag()
  {
    return layerTag;
  }

  public final boolean hasRoute()
  {
    return route != null;
  }

  // 2143289344 marks a value that has not been set yet
  public final void resetState()
  {
    // All arrays are replaced with new ones. Arrays returned earlier by getters are then no longer
    // updated by setters. selectedPoiIndex, layerTag and mapLabel keep their values.
    changed = 0;
    approachingDestination = false;
    currentRoad = null;
    maneuverCrossStreet = null;
    maneuverIcon = new String[] { null, null };
    maneuverNextTurnStreet = null;
    int[] arrayOfInt1 = new int[2];
    maneuverPosition = arrayOfInt1;
    maneuverPosition[0] = 2143289344;
    maneuverPosition[1] = 2143289344;
    maneuverRemainingDistance = null;
    maneuverText = null;
    route = null;
    routeCalculationInProgress = false;
    int[] arrayOfInt2 = new int[2];
    routeDestination = arrayOfInt2;
    routeDestination[0] = 2143289344;
    routeDestination[1] = 2143289344;
    routeDestinationLabel = null;
    routeEta = null;
    routeLeg = 2143289344;
    routeLegState = 2143289344;
    int[] arrayOfInt3 = new int[2];
    routeOrigin = arrayOfInt3;
    routeOrigin[0] = 2143289344;
    routeOrigin[1] = 2143289344;
    useManeuverText = true;
    map = null;
    int[] arrayOfInt4 = new int[3];
    mapCrosshairPosition = arrayOfInt4;
    mapCrosshairPosition[0] = 2143289344;
    mapCrosshairPosition[1] = 2143289344;
    mapCrosshairPosition[2] = 2143289344;
    trackUpMode = 2143289344;
    mapOrientation = 2143289344;
    zoomLevel = 2143289344;
    flagged = false;
    navErrorCode = 2143289344;
    pois = null;
    alternativePois = null;
    overlays = null;
    alternativeOverlays = null;
    pvtState = 2143289344;
    navigationMode = 2143289344;
    panMode = 2143289344;
    userAction = 2143289344;
    int[] arrayOfInt5 = new int[4];
    vehiclePosition = arrayOfInt5;
    vehiclePosition[0] = 2143289344;
    vehiclePosition[1] = 2143289344;
    vehiclePosition[2] = 2143289344;
    vehiclePosition[3] = 2143289344;
  }

  /**
   * Only 1 counts as night. The unset marker and 2 both count as daytime.
   */
  public final boolean isDaytimeColorMode()
  {
    return navigationMode != 1;
  }

  /**
   * Only the low byte of zoomLevel is compared with the level count, but the full value is passed
   * to getLevel.
   */
  public final boolean isBaseMapVisible()
  {
    if ((zoomLevel & 0xFF) > DetailLevels.levelCount) {
      return true;
    }
    DetailLevel localDetailLevel = DetailLevels.getLevel(zoomLevel);
    // The label comparison ignores case.
    if (("Basemap".equalsIgnoreCase(localDetailLevel.label)) || ("Lowest".equalsIgnoreCase(localDetailLevel.label))) {
      return true;
    }
    return false;
  }

  public final boolean isNavigating()
  {
    return (panMode == 3) || (panMode == 2) || (panMode == 9);
  }

  public final boolean isPanning()
  {
    return (panMode == 4) || (panMode == 6) || (panMode == 8) || (panMode == 11);
  }

  public final boolean isPoiViewing()
  {
    return (panMode == 5) || (panMode == 6);
  }

  public final boolean isRouteCalculationInProgress()
  {
    return routeCalculationInProgress;
  }

  public final boolean isTrackTrafficMode()
  {
    return (panMode == 10) || (panMode == 11);
  }

  public final boolean isTrackUp3D()
  {
    return panMode == 9;
  }

  public final boolean isTrackNorthUp()
  {
    return (panMode == 1) || (panMode == 2) || (panMode == 4);
  }

  public final boolean isTrackUp()
  {
    return panMode == 3;
  }

  public final boolean isTrackTraffic()
  {
    return (panMode == 7) || (panMode == 8);
  }

  /**
   * Only state 0 counts as valid. The uncertain and last-known states do not.
   */
  public final boolean isPositionValid()
  {
    return pvtState == 0;
  }

  private static String formatField(String paramString, boolean paramBoolean)
  {
    StringBuffer localStringBuffer = new StringBuffer(paramString);
    localStringBuffer.append("=");
    localStringBuffer.append(paramBoolean);
    return localStringBuffer.toString();
  }

  private static String formatField(String paramString, int paramInt)
  {
    StringBuffer localStringBuffer = new StringBuffer(paramString);
    localStringBuffer.append("=");
    if (paramInt == 2143289344) {
      localStringBuffer.append("NaN");
    } else {
      localStringBuffer.append(paramInt);
    }
    return localStringBuffer.toString();
  }

  /**
   * Writes one line per element, as name[j]=value, with the unset marker printed as NaN. The array
   * must not be null.
   */
  private static String formatField(String paramString, int[] paramArrayOfInt)
  {
    StringBuffer localStringBuffer = new StringBuffer();
    int i = paramArrayOfInt.length;
    for (int j = 0; j < i; j++)
    {
      localStringBuffer.append(paramString);
      localStringBuffer.append("[").append(j).append("]=");
      if (paramArrayOfInt[j] == 2143289344) {
        localStringBuffer.append("NaN");
      } else {
        localStringBuffer.append(paramArrayOfInt[j]);
      }
      if (j < i - 1) {
        localStringBuffer.append("\n");
      }
    }
    return localStringBuffer.toString();
  }

  private static String formatField(String paramString, Object paramObject)
  {
    StringBuffer localStringBuffer = new StringBuffer(paramString);
    localStringBuffer.append("=");
    localStringBuffer.append(paramObject);
    return localStringBuffer.toString();
  }

  private static String formatField(String paramString1, String paramString2)
  {
    StringBuffer localStringBuffer = new StringBuffer(paramString1);
    localStringBuffer.append("=");
    localStringBuffer.append(paramString2);
    return localStringBuffer.toString();
  }

  /**
   * Null elements are appended as the text null.
   */
  private static String formatField(String paramString, String[] paramArrayOfString)
  {
    StringBuffer localStringBuffer = new StringBuffer();
    int i = paramArrayOfString.length;
    for (int j = 0; j < i; j++)
    {
      localStringBuffer.append(paramString);
      localStringBuffer.append("[").append(j).append("]=");
      localStringBuffer.append(paramArrayOfString[j]);
      if (j < i - 1) {
        localStringBuffer.append("\n");
      }
    }
    return localStringBuffer.toString();
  }

  final void clearFlagged()
  {
    // -268435457 is ~268435456, so this clears only the bit that setFlagged raises and leaves
    // every other change bit as it is.
    this.changed &= -268435457;
    flagged = false;
  }

  final void clearNavErrorCode()
  {
    navErrorCode = 2143289344;
  }

  /**
   * Null-safe equality: two nulls are equal, and null never equals a non-null string.
   */
  private static boolean stringsEqual(String paramString1, String paramString2)
  {
    if (paramString1 == null) {
      return paramString2 == null;
    }
    return paramString1.equals(paramString2);
  }

  final void setApproachingDestination(boolean paramBoolean)
  {
    if (approachingDestination != paramBoolean)
    {
      approachingDestination = paramBoolean;
      changed |= 0x8000000;
    }
  }

  final void setTimeOfDay(int paramInt)
  {
    if (navigationMode != paramInt)
    {
      navigationMode = paramInt;
      changed |= 2;
    }
  }

  final void setCurrentRoad(String paramString)
  {
    // The comparison uses the raw argument while the stored value is trimmed. A padded string that
    // matches after trimming therefore still raises the bit.
    if (!stringsEqual(currentRoad, paramString))
    {
      if (paramString == null)
        currentRoad = paramString;
      else
        currentRoad = paramString.trim();
      changed |= 0x4000000;
    }
  }

  /**
   * The array needs at least seven entries. In order they are text, two icon parts, cross street,
   * the two position coordinates as decimal strings, and the next turn street.
   */
  final void setManeuverInfo(String[] paramArrayOfString)
  {
	  String str1;
    str1 = paramArrayOfString[0];
    if (!stringsEqual(maneuverText, str1)){
      if (str1 == null) {
	      maneuverText = str1;
      }
      else {
	      maneuverText = str1.trim();
      }
      changed |= 8192;
    }
    String str2 = paramArrayOfString[1];
    String str3 = paramArrayOfString[2];
    // Both icon parts are replaced together under one change bit if either differs.
    if ((!stringsEqual(this.maneuverIcon[0], str2)) || (!stringsEqual(this.maneuverIcon[1], str3)))
    {
      this.maneuverIcon[0] = str2;
      this.maneuverIcon[1] = str3;
      this.changed |= 16384;
    }
    String str4 = paramArrayOfString[3];
    if (!stringsEqual(this.maneuverCrossStreet, str4))
    {
      if (str4 == null) {
	      this.maneuverCrossStreet = str4;
      }
      else {
	      this.maneuverCrossStreet = str4.trim();
      }
      this.changed |= 32768;
    }
    String str5 = paramArrayOfString[4];
    String str6 = paramArrayOfString[5];
    // A null or non-numeric coordinate resets the position to the unset marker, raising bit 65536
    // when a position was held.
    if ((str5 != null) && (str6 != null)) {
      try
      {
        int i = Integer.parseInt(str5);
        int j = Integer.parseInt(str6);
        if ((this.maneuverPosition[0] != i) || (this.maneuverPosition[1] != j))
        {
          this.maneuverPosition[0] = i;
          this.maneuverPosition[1] = j;
          this.changed |= 65536;
        }
      }
      catch (NumberFormatException localNumberFormatException)
      {
        if ((this.maneuverPosition[0] != 2143289344) || (this.maneuverPosition[1] != 2143289344)) {
          this.changed |= 65536;
        }
        this.maneuverPosition[0] = 2143289344;
        this.maneuverPosition[1] = 2143289344;
      }
    }
    else
    {
      if ((this.maneuverPosition[0] != 2143289344) || (this.maneuverPosition[1] != 2143289344)) {
        this.changed |= 65536;
      }
      this.maneuverPosition[0] = 2143289344;
      this.maneuverPosition[1] = 2143289344;
    }
    // The next turn street is stored as given, untrimmed, and raises no change bit.
    this.maneuverNextTurnStreet = paramArrayOfString[6];
  }

  final void setManeuverRemainingDistance(String paramString)
  {
    if (!stringsEqual(this.maneuverRemainingDistance, paramString))
    {
      if (paramString == null){
      this.maneuverRemainingDistance = paramString;
    }
    else {
      this.maneuverRemainingDistance = paramString.trim();
    }
      this.changed |= 524288;
    }
  }

  final void setMap(TileData paramTileData)
  {
    if (map != paramTileData)
    {
      map = paramTileData;
      changed |= 1024;
    }
  }

  /**
   * A change in any of the three values replaces all three and raises one bit.
   */
  final void setMapCrosshairPosition(int i, int j, int k)
  {
    if ((mapCrosshairPosition[0] != i) || (mapCrosshairPosition[1] != j) || (mapCrosshairPosition[2] != k))
    {
      mapCrosshairPosition[0] = i;
      mapCrosshairPosition[1] = j;
      mapCrosshairPosition[2] = k;
      changed |= 4194304;
    }
  }

  /**
   * Map load progress is kept in the inherited trackUpMode field.
   */
  final void setMapLoadProgress(int paramInt)
  {
    if (trackUpMode != paramInt)
    {
      trackUpMode = paramInt;
      changed |= 0x10;
    }
  }

  final void setMapOrientation(int paramInt)
  {
    if (mapOrientation != paramInt)
    {
      mapOrientation = paramInt;
      changed |= 4;
    }
  }

  final void setMapZoomLevel(int paramInt)
  {
    if (zoomLevel != paramInt)
    {
      zoomLevel = paramInt;
      changed |= 8;
    }
  }

  // the argument is ignored; the flag is only ever raised here
  final void setFlagged(boolean paramBoolean)
  {
    if (!flagged)
    {
      flagged = true;
      changed |= 268435456;
    }
  }

  final void setNavErrorCode(int paramInt)
  {
    if (navErrorCode != paramInt)
    {
      navErrorCode = paramInt;
      changed |= 16777216;
    }
  }

  final void setPoi(MapPoi paramMapPoi)
  {
    // The POI is replaced unless exactly one POI equal to it is already held. The comparison calls
    // equals on the argument, so the argument must not be null while a single POI is held.
    if ((pois == null) || (pois.length != 1) || (!paramMapPoi.equals(pois[0])))
    {
      pois = new MapPoi[1];
      pois[0] = paramMapPoi;
      selectedPoiIndex = 0;
      changed |= 131072;
    }
  }

  /**
   * Stores the caller's array as given. It always raises the POI bit and resets the selection to
   * the first entry, even when the array is the same one.
   */
  final void setPois(MapPoi[] paramArrayOfMapPoi)
  {
    pois = paramArrayOfMapPoi;
    selectedPoiIndex = 0;
    changed |= 131072;
  }

  /**
   * Overlay setters raise no change bit.
   */
  final void setOverlays(ItemListener[] paramArrayOfItemListener)
  {
    overlays = paramArrayOfItemListener;
  }

  final void setPvtState(int paramInt)
  {
    if (pvtState != paramInt)
    {
      pvtState = paramInt;
      changed |= 2097152;
    }
  }

  final void setRoute(TileData paramTileData)
  {
    if (route == paramTileData) {
      return;
    }
    // Clearing the route always marks it changed.
    if (paramTileData == null)
    {
      route = paramTileData;
      changed |= 32;
      return;
    }
    // A non-null route with no points is ignored, and the previous route stays in place.
    if ((paramTileData.getCoordinates() != null) && (paramTileData.getCoordinates().length > 0))
    {
      route = paramTileData;
      changed |= 32;
    }
  }

  final void setRouteCalculationInProgress(boolean paramBoolean)
  {
    if (routeCalculationInProgress != paramBoolean)
    {
      routeCalculationInProgress = paramBoolean;
      changed |= 1048576;
    }
  }

  /**
   * A change to the coordinates or to the label raises the same single bit 0x40.
   */
  final void setRouteDestination(int x, int y, String label)
  {
    boolean updated = false;
    if ((routeDestination[0] != x) || (routeDestination[1] != y))
    {
      routeDestination[0] = x;
      routeDestination[1] = y;
      updated = true;
    }
    if (!stringsEqual(routeDestinationLabel, label))
    {
      if (label == null) 
    	  routeDestinationLabel = label;
      else 
    	  routeDestinationLabel = label.trim();
      updated = true;
    }
    if (updated)
    {
      changed |= 0x40;
    }
  }

  final void setRouteEta(String paramString)
  {
    if (!stringsEqual(routeEta, paramString))
    {
      if (paramString == null) 
    	  routeEta = paramString;
      else
	      routeEta = paramString.trim();
      changed |= 2048;
    }
  }

  final void setRouteLeg(int paramInt)
  {
    if (routeLeg != paramInt)
    {
      routeLeg = paramInt;
      changed |= 128;
    }
  }

  final void setRouteLegState(int paramInt)
  {
    if (routeLegState != paramInt)
    {
      routeLegState = paramInt;
      changed |= 262144;
    }
  }

  final void setRouteOrigin(int x, int y)
  {
    if ((routeOrigin[0] != x) || (routeOrigin[1] != y))
    {
      routeOrigin[0] = x;
      routeOrigin[1] = y;
      changed |= 256;
    }
  }

  /**
   * Alternative POIs share bit 131072 with the main POIs, so a listener cannot tell which list
   * changed.
   */
  final void setAlternativePois(MapPoi[] paramArrayOfMapPoi)
  {
    alternativePois = paramArrayOfMapPoi;
    changed |= 131072;
  }

  final void setAlternativeOverlays(ItemListener[] paramArrayOfItemListener)
  {
    alternativeOverlays = paramArrayOfItemListener;
  }

  final void setTrackMode(int paramInt)
  {
    if (panMode != paramInt)
    {
      panMode = paramInt;
      changed |= 1;
    }
  }

  final void setUseManeuverText(boolean paramBoolean)
  {
    useManeuverText = paramBoolean;
  }

  /**
   * Actions accumulate by bitwise OR. For example, adding 1 and then 4 leaves 5. The unset marker
   * on either side replaces the value instead, so passing the marker clears the accumulated
   * actions.
   */
  final void addUserAction(int paramInt)
  {
    if (userAction != paramInt)
    {
      if ((userAction == 2143289344) || (paramInt == 2143289344)) {
        userAction = paramInt;
      } else {
        userAction |= paramInt;
      }
      changed |= 33554432;
    }
  }

  /**
   * A change in any of the four values replaces all four and raises bit 512.
   */
  final void setVehiclePosition(int x, int y, int z, int w)
  {
    if ((vehiclePosition[0] != x) || (vehiclePosition[1] != y) || (vehiclePosition[2] != z) || (vehiclePosition[3] != w))
    {
      vehiclePosition[0] = x;
      vehiclePosition[1] = y;
      vehiclePosition[2] = z;
      vehiclePosition[3] = w;
      changed |= 512;
    }
  }

  /**
   * The layer tag raises no change bit and is not cleared by resetState.
   */
  public final void setLayerTag(int paramInt)
  {
    layerTag = paramInt;
  }

  /**
   * Any exception while building the dump falls back to Object's default text, so this method
   * never throws.
   */
  public final String toString()
  {
    try
    {
      StringBuffer localStringBuffer1 = new StringBuffer();
      localStringBuffer1.append("==================================================\n");
      localStringBuffer1.append("thread=").append(Thread.currentThread().toString()).append("\n");
      localStringBuffer1.append("now=").append(System.currentTimeMillis()).append("\n");
      localStringBuffer1.append(formatField("stateId", mapLabel)).append("\n");
      localStringBuffer1.append(formatField("changed", Integer.toHexString(changed))).append("\n");
      int i = pvtState;
      StringBuffer localStringBuffer2 = new StringBuffer();
      if (i == 2143289344)
      {
        localStringBuffer2.append("NaN");
      }
      else
      {
        localStringBuffer2.append(i);
        localStringBuffer2.append(" (");
        switch (i)
        {
        case -1: 
          localStringBuffer2.append("POS_USING_UNKNOWN");
          break;
        case 0: 
          localStringBuffer2.append("POS_USING_VALID");
          break;
        case 1: 
          localStringBuffer2.append("POS_USING_VALID_BUT_UNCERTAIN");
          break;
        case 2: 
          localStringBuffer2.append("POS_USING_LAST_KNOWN");
          break;
        case 100: 
          localStringBuffer2.append("POS_GPS_NO_OP_USER_DISABLED");
          break;
        case 101: 
          localStringBuffer2.append("POS_GPS_NO_OP_NO_RECEPTION");
          break;
        case 102: 
          localStringBuffer2.append("POS_GPS_NO_OP_NO_NETWORK_COVERAGE");
          break;
        case 103: 
          localStringBuffer2.append("POS_GPS_NO_OP_NO_NETWORK_ACCESS");
          break;
        case 104: 
          localStringBuffer2.append("POS_GPS_NO_OP_LOW_POWER");
          break;
        case 105: 
          localStringBuffer2.append("POS_GPS_NO_OP_NO_CONNECTION");
          break;
        case 106: 
          localStringBuffer2.append("POS_GPS_NO_OP_CONN_FAILED");
          break;
        case 107: 
          localStringBuffer2.append("POS_GPS_NO_OP_NO_BT_GPS_RECEIVER_PAIRED");
          break;
        case 108: 
          localStringBuffer2.append("POS_GPS_NO_OP_BT_DISABLED");
          break;
        default: 
          localStringBuffer2.append("???");
        }
        localStringBuffer2.append(")");
      }
      localStringBuffer1.append(formatField("pvtState", localStringBuffer2.toString())).append("\n");
      int j = panMode;
      StringBuffer localStringBuffer3 = new StringBuffer();
      if (j == 2143289344)
      {
        localStringBuffer3.append("NaN");
      }
      else
      {
        localStringBuffer3.append(j);
        localStringBuffer3.append(" (");
        // Only modes 1 to 9 have names here. Modes 10 to 12, which the other mode checks use,
        // print as ???.
        switch (j)
        {
        case 1: 
          localStringBuffer3.append("TRACK_NORTH_UP");
          break;
        case 2: 
          localStringBuffer3.append("TRACK_NORTH_UP_NAV");
          break;
        case 3: 
          localStringBuffer3.append("TRACK_UP");
          break;
        case 4: 
          localStringBuffer3.append("TRACK_PANNING");
          break;
        case 5: 
          localStringBuffer3.append("TRACK_POI");
          break;
        case 6: 
          localStringBuffer3.append("TRACK_PANNING_POI");
          break;
        case 7: 
          localStringBuffer3.append("TRACK_TRAFFIC");
          break;
        case 8: 
          localStringBuffer3.append("TRACK_PANNING_TRAFFIC");
          break;
        case 9: 
          localStringBuffer3.append("TRACK_UP_3D");
          break;
        default: 
          localStringBuffer3.append("???");
        }
        localStringBuffer3.append(")");
      }
      localStringBuffer1.append(formatField("trackMode", localStringBuffer3.toString())).append("\n");
      localStringBuffer1.append(formatField("vehiclePosition", vehiclePosition)).append("\n");
      localStringBuffer1.append(formatField("mapZoomLevel", zoomLevel)).append("\n");
      localStringBuffer1.append(formatField("map", map)).append("\n");
      localStringBuffer1.append(formatField("mapCrosshairPosition", mapCrosshairPosition)).append("\n");
      localStringBuffer1.append(formatField("mapOrientation", mapOrientation)).append("\n");
      int k = trackUpMode;
      StringBuffer localStringBuffer4 = new StringBuffer();
      if (k == 2143289344)
      {
        localStringBuffer4.append("NaN");
      }
      else
      {
        localStringBuffer4.append(k);
        localStringBuffer4.append(" (");
        switch (k)
        {
        case 7: 
          localStringBuffer4.append("LOADED");
          break;
        case 6: 
          localStringBuffer4.append("PARSED");
          break;
        case 5: 
          localStringBuffer4.append("PARSING");
          break;
        case 3: 
          localStringBuffer4.append("LOADING");
          break;
        case 2: 
          localStringBuffer4.append("ABOUT_LOADING");
          break;
        case 1: 
          localStringBuffer4.append("ENQUEUED");
          break;
        case 0: 
          localStringBuffer4.append("UNKNOWN");
          break;
        case 100: 
          localStringBuffer4.append("CANCELLED");
          break;
        case 101: 
          localStringBuffer4.append("ERROR");
          break;
        case 102: 
          localStringBuffer4.append("TRANSACTION_KEY_ERROR");
          break;
        default: 
          localStringBuffer4.append("???");
        }
        localStringBuffer4.append(")");
      }
      localStringBuffer1.append(formatField("mapLoadProgress", localStringBuffer4.toString())).append("\n");
      // The focus point is derived from the pan mode at print time, not stored, which is why the
      // label carries (*).
      int[] focusPoint = getMapFocusPoint();
      localStringBuffer1.append(focusPoint != null ? formatField("mapFocusPoint(*)", focusPoint) : formatField("mapFocusPoint(*)", (Object)null)).append("\n");
      int m = navigationMode;
      StringBuffer localStringBuffer5 = new StringBuffer();
      if (m == 2143289344)
      {
        localStringBuffer5.append("NaN");
      }
      else
      {
        localStringBuffer5.append(m);
        localStringBuffer5.append(" (");
        switch (m)
        {
        case 2: 
          localStringBuffer5.append("TIME_I_DUNNO");
          break;
        case 1: 
          localStringBuffer5.append("TIME_NIGHTTIME");
          break;
        case 0: 
          localStringBuffer5.append("TIME_DAYTIME");
          break;
        default: 
          localStringBuffer5.append("???");
        }
        localStringBuffer5.append(")");
      }
      localStringBuffer1.append(formatField("timeOfDay", localStringBuffer5.toString())).append("\n");
      localStringBuffer1.append("\n");
      localStringBuffer1.append(formatField("userAction", userAction)).append("\n");
      localStringBuffer1.append("\n");
      localStringBuffer1.append(formatField("route", route)).append("\n");
      localStringBuffer1.append(formatField("routeCalculationInProgress", routeCalculationInProgress)).append("\n");
      localStringBuffer1.append(formatField("routeOrigin", routeOrigin)).append("\n");
      localStringBuffer1.append(formatField("routeDestination", routeDestination)).append("\n");
      localStringBuffer1.append(formatField("routeDestinationLabel", routeDestinationLabel)).append("\n");
      localStringBuffer1.append(formatField("routeEta", routeEta)).append("\n");
      localStringBuffer1.append(formatField("routeLeg", routeLeg)).append("\n");
      int n = routeLegState;
      StringBuffer localStringBuffer6 = new StringBuffer();
      if (n == 2143289344)
      {
        localStringBuffer6.append("NaN");
      }
      else
      {
        localStringBuffer6.append(n);
        localStringBuffer6.append(" (");
        switch (n)
        {
        case 1: 
          localStringBuffer6.append("ROUTE_LEG_IN_CONTINUE");
          break;
        case 2: 
          localStringBuffer6.append("ROUTE_LEG_IN_PREPARE_TO");
          break;
        case 3: 
          localStringBuffer6.append("ROUTE_LEG_IN_NAVIGATION");
          break;
        case 0: 
          localStringBuffer6.append("ROUTE_LEG_NOT_NAVIGATING");
          break;
        default: 
          localStringBuffer6.append("???");
        }
        localStringBuffer6.append(")");
      }
      localStringBuffer1.append(formatField("routeLegState", localStringBuffer6.toString())).append("\n");
      localStringBuffer1.append(formatField("maneuverText", maneuverText)).append("\n");
      localStringBuffer1.append(formatField("maneuverIcon", maneuverIcon)).append("\n");
      localStringBuffer1.append(formatField("maneuverCrossStreet", maneuverCrossStreet)).append("\n");
      localStringBuffer1.append(formatField("maneuverNextTurnStreet", maneuverNextTurnStreet)).append("\n");
      localStringBuffer1.append(formatField("maneuverPosition", maneuverPosition)).append("\n");
      localStringBuffer1.append(formatField("maneuverRemainingDistance", maneuverRemainingDistance)).append("\n");
      localStringBuffer1.append(formatField("useManeuverText", useManeuverText)).append("\n");
      localStringBuffer1.append(formatField("currentRoad", currentRoad)).append("\n");
      localStringBuffer1.append(formatField("approachingDestination", approachingDestination)).append("\n");
      localStringBuffer1.append(formatField("navErrorCode", navErrorCode)).append("\n");
      localStringBuffer1.append("==================================================\n");
      return localStringBuffer1.toString();
    }
    catch (Exception localException) {}
    return super.toString();
  }
}
