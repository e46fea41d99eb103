/*
 * Holds one snapshot of map and navigation display state on top of the fields inherited from
 * MapModel: vehicle position, track mode, zoom, route, maneuver, POIs and overlays. Most
 * package-private setters compare the new value with the stored one and, only when it differs,
 * store it and OR a bit into the inherited changed mask, so a reader can tell which parts moved.
 * resetState sets changed to 0 and puts most numeric fields and array slots back to the unset
 * marker, which getters return as is and toString prints as NaN. copyTo moves a snapshot into
 * another instance. The is* queries and getMapFocusPoint derive view facts from trackMode,
 * zoomLevel, navigationMode and pvtState.
 */
package unnamed;

import com.garmin.obn.client.api.MapModel;
import com.garmin.obn.client.mapdata.DetailLevel;
import com.garmin.obn.client.mapdata.DetailLevels;

public final class MapViewState
extends MapModel
{
  private boolean approachingDestination;
  /**
   * Index into pois. setPoi and setPois reset it to 0, and getSelectedPoi treats any out-of-range
   * value as no selection.
   */
  private int selectedPoiIndex;
  private String currentRoad;
  private String maneuverCrossStreet;
  private String maneuverNextTurnStreet;
  /**
   * Two icon strings, which setManeuverInfo writes slot by slot. resetState allocates a fresh
   * two-slot array.
   */
  private String[] maneuverIcon;
  /**
   * Two coordinates. Both hold the unset marker when setManeuverInfo got no usable numbers.
   */
  private int[] maneuverPosition;
  private String maneuverRemainingDistance;
  private String maneuverText;
  private TileData map;
  /**
   * Three entries, all written together by setMapCrosshairPosition. getMapFocusPoint returns this
   * very array in the panning-style track modes.
   */
  private int[] mapCrosshairPosition;
  private boolean flagged;
  private int navErrorCode;
  private MapPoi[] pois;
  /**
   * Assigned without raising any change bit, so an overlay update on its own leaves changed
   * untouched.
   */
  private ItemListener[] overlays;
  private int pvtState;
  private TileData route;
  private boolean routeCalculationInProgress;
  private int[] routeDestination;
  private String routeEta;
  private int routeLeg;
  private int routeLegState;
  private int[] routeOrigin;
  /**
   * Accumulated action bits that addUserAction merges.
   */
  private int userAction;
  private boolean useManeuverText;
  private MapPoi[] alternativePois;
  private ItemListener[] alternativeOverlays;
  /**
   * Four entries. getVehicleHeading reads index 2 and getVehicleSpeed reads index 3, so the array
   * must keep at least four slots.
   */
  private int[] vehiclePosition;
  /**
   * Set only through the public setLayerTag. copyTo copies it, but resetState leaves it alone.
   */
  private int layerTag;
  /**
   * Printed as stateId in toString. Neither resetState nor copyTo changes it.
   */
  private String mapLabel;

  public MapViewState()
  {
    // The label is the hex form of the low 32 bits of the current time, so two instances made in
    // the same millisecond share a label.
    mapLabel = Integer.toHexString((int)System.currentTimeMillis());
    // resetState allocates the position and maneuver arrays, and later setters write into them by
    // index, so they would fail on null without this call.
    resetState();
  }

  public MapViewState(String mapLabel)
  {
    this.mapLabel = mapLabel;
    resetState();
  }

  /**
   * Does nothing for a null target or for this instance itself. POI and overlay lists get new
   * arrays that hold the same element references. The int and icon arrays are copied element-wise
   * into the target's existing arrays.
   */
  public final void copyTo(MapViewState target)
  {
    if ((target == null) || (this == target)) {
      return;
    }
    // Copying the mask means the target reports the same pending change bits as the source.
    target.changed = this.changed;
    int i;
    // An empty POI array becomes null in the target, so getPoiCount reads 0 either way.
    if ((this.pois != null) && (this.pois.length != 0))
    {
      i = this.pois.length;
      target.pois = new MapPoi[i];
      System.arraycopy(this.pois, 0, target.pois, 0, i);
    }
    else
    {
      target.pois = null;
    }
    if ((this.alternativePois != null) && (this.alternativePois.length != 0))
    {
      i = this.alternativePois.length;
      target.alternativePois = new MapPoi[i];
      System.arraycopy(this.alternativePois, 0, target.alternativePois, 0, i);
    }
    else
    {
      target.alternativePois = null;
    }
    // Unlike the POI lists, an empty overlay array stays an empty array here.
    if (this.overlays != null)
    {
      i = this.overlays.length;
      target.overlays = new ItemListener[i];
      System.arraycopy(this.overlays, 0, target.overlays, 0, i);
    }
    else
    {
      target.overlays = null;
    }
    if (this.alternativeOverlays != null)
    {
      i = this.alternativeOverlays.length;
      target.alternativeOverlays = new ItemListener[i];
      System.arraycopy(this.alternativeOverlays, 0, target.alternativeOverlays, 0, i);
    }
    else
    {
      target.alternativeOverlays = null;
    }
    target.selectedPoiIndex = this.selectedPoiIndex;
    target.approachingDestination = this.approachingDestination;
    target.currentRoad = this.currentRoad;
    target.maneuverCrossStreet = this.maneuverCrossStreet;
    String[] sourceIcons = this.maneuverIcon;
    String[] targetIcons = target.maneuverIcon;
    // Copying element-wise keeps the target's own icon array, so later setManeuverInfo calls on
    // one instance don't show through the other. Arrays of different length leave the target's
    // icons unchanged.
    if ((sourceIcons != null) && (targetIcons != null) && (sourceIcons.length == targetIcons.length))
    {
      int j = sourceIcons.length;
      for (int k = 0; k < j; k++) {
        targetIcons[k] = sourceIcons[k];
      }
    }
    target.maneuverNextTurnStreet = this.maneuverNextTurnStreet;
    copyArray(this.maneuverPosition, target.maneuverPosition);
    target.maneuverRemainingDistance = this.maneuverRemainingDistance;
    target.maneuverText = this.maneuverText;
    // Route and map are shared by reference, not duplicated.
    target.route = this.route;
    target.routeCalculationInProgress = this.routeCalculationInProgress;
    copyArray(this.routeDestination, target.routeDestination);
    target.routeDestinationLabel = this.routeDestinationLabel;
    target.routeEta = this.routeEta;
    target.routeLeg = this.routeLeg;
    target.routeLegState = this.routeLegState;
    copyArray(this.routeOrigin, target.routeOrigin);
    target.useManeuverText = this.useManeuverText;
    target.map = this.map;
    copyArray(this.mapCrosshairPosition, target.mapCrosshairPosition);
    target.mapLoadProgress = this.mapLoadProgress;
    target.mapOrientation = this.mapOrientation;
    target.zoomLevel = this.zoomLevel;
    target.navErrorCode = this.navErrorCode;
    target.flagged = this.flagged;
    target.pvtState = this.pvtState;
    target.navigationMode = this.navigationMode;
    target.trackMode = this.trackMode;
    target.userAction = this.userAction;
    target.layerTag = this.layerTag;
    copyArray(this.vehiclePosition, target.vehiclePosition);
  }

  /**
   * Writes into the existing target array so that it keeps its identity. A null array or a length
   * mismatch silently copies nothing; for example, a three-slot source into a two-slot target
   * changes nothing.
   */
  private static void copyArray(int[] source, int[] target)
  {
    if ((source == null) || (target == null) || (source.length != target.length)) {
      return;
    }
    int i = source.length;
    for (int j = 0; j < i; j++) {
      target[j] = source[j];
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
   * Picks the focus point from trackMode. Modes 4, 5, 6, 8, 10, 11 and 12 use the crosshair, and
   * mode 7 uses the selected POI's position, or null when none is selected. Every other value,
   * including the unset marker, uses the vehicle position. The returned arrays are the live
   * fields, so writing to them changes this state without raising a change bit.
   */
  public final int[] getMapFocusPoint()
  {
    int[] focus;
    switch (trackMode)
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
		MapPoi selected;
		if((selected = getSelectedPoi()) != null)
    	return selected.getPosition();
    	else
    	{
    		focus = null;
    		return focus;
    	}
    }
  }

  public final int getMapLoadProgress()
  {
    return mapLoadProgress;
  }

  /**
   * Scales the load stage against stage 7, using integer division. Stage 3 gives 300/7 = 42, stage
   * 7 gives 100, and any value of 100 or more gives -1.
   */
  public final int getMapLoadProgressAsPercent()
  {
    // This test runs before the < 100 test because the marker is a large positive value and would
    // otherwise land in the -1 branch.
    if (mapLoadProgress == 2143289344) {
      return 0;
    }
    if (mapLoadProgress < 100) {
      return 100 * mapLoadProgress / 7;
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
   * Returns null instead of throwing when there is no list or the index is out of range, so
   * getPoiLabel and getMapFocusPoint only need a null check.
   */
  public final MapPoi getSelectedPoi()
  {
    if ((pois == null) || (selectedPoiIndex < 0) || (selectedPoiIndex >= pois.length)) {
      return null;
    }
    return pois[selectedPoiIndex];
  }

  /**
   * There is no bounds check, so index must be below getPoiCount(). With a null list, any index
   * throws.
   */
  public final MapPoi getPoi(int index)
  {
    return pois[index];
  }

  /**
   * A null list counts as 0, which makes this the guard callers use before getPoi.
   */
  public final int getPoiCount()
  {
    if (pois != null) {
      return pois.length;
    }
    return 0;
  }

  public final String getPoiLabel()
  {
    MapPoi selected = getSelectedPoi();
    if (selected != null) {
      return selected.getName();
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

  /**
   * Returns the live two-slot array, which setRouteDestination overwrites in place.
   */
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
   * Same contract as getPoi, bounded by getAlternativePoiCount().
   */
  public final MapPoi getAlternativePoi(int index)
  {
    return alternativePois[index];
  }

  /**
   * Reads slot 3 directly, so before setVehiclePosition runs it returns the unset marker.
   */
  public final int getVehicleSpeed()
  {
    return vehiclePosition[3];
  }

  public final int getTrackMode()
  {
    return trackMode;
  }

  public final int getUserAction()
  {
    return userAction;
  }

  public final int getVehicleHeading()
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
    // selectedPoiIndex, layerTag and mapLabel are not touched by a reset.
    changed = 0;
    approachingDestination = false;
    currentRoad = null;
    maneuverCrossStreet = null;
    // Fresh arrays replace the old ones, so an array that a caller got earlier from a getter no
    // longer follows this state after a reset.
    maneuverIcon = new String[] { null, null };
    maneuverNextTurnStreet = null;
    maneuverPosition = new int[2];
    maneuverPosition[0] = 2143289344;
    maneuverPosition[1] = 2143289344;
    maneuverRemainingDistance = null;
    maneuverText = null;
    route = null;
    routeCalculationInProgress = false;
    routeDestination = new int[2];
    routeDestination[0] = 2143289344;
    routeDestination[1] = 2143289344;
    routeDestinationLabel = null;
    routeEta = null;
    routeLeg = 2143289344;
    routeLegState = 2143289344;
    routeOrigin = new int[2];
    routeOrigin[0] = 2143289344;
    routeOrigin[1] = 2143289344;
    // The only boolean that resets to true. The other three reset to false.
    useManeuverText = true;
    map = null;
    mapCrosshairPosition = new int[3];
    mapCrosshairPosition[0] = 2143289344;
    mapCrosshairPosition[1] = 2143289344;
    mapCrosshairPosition[2] = 2143289344;
    mapLoadProgress = 2143289344;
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
    trackMode = 2143289344;
    userAction = 2143289344;
    vehiclePosition = new int[4];
    vehiclePosition[0] = 2143289344;
    vehiclePosition[1] = 2143289344;
    vehiclePosition[2] = 2143289344;
    vehiclePosition[3] = 2143289344;
  }

  /**
   * Only mode 1 counts as night, so both the unset marker and mode 2 give daytime colours.
   */
  public final boolean isDaytimeColorMode()
  {
    return navigationMode != 1;
  }

  /**
   * A zoom level whose low byte exceeds DetailLevels.levelCount counts as base map without any
   * lookup. Otherwise the full zoomLevel goes to DetailLevels.getLevel, and a case-insensitive
   * label match against Basemap or Lowest decides.
   */
  public final boolean isBaseMapVisible()
  {
    if ((zoomLevel & 0xFF) > DetailLevels.levelCount) {
      return true;
    }
    DetailLevel level = DetailLevels.getLevel(zoomLevel);
    if (("Basemap".equalsIgnoreCase(level.label)) || ("Lowest".equalsIgnoreCase(level.label))) {
      return true;
    }
    return false;
  }

  public final boolean isNavigating()
  {
    // The mode sets overlap with the other queries: mode 2 is also north-up, and mode 9 is also 3D
    // track-up.
    return (trackMode == 3) || (trackMode == 2) || (trackMode == 9);
  }

  public final boolean isPanning()
  {
    // Mode 6 counts as both panning and POI viewing, and mode 8 is also a traffic mode in
    // isTrackTraffic.
    return (trackMode == 4) || (trackMode == 6) || (trackMode == 8) || (trackMode == 11);
  }

  public final boolean isPoiViewing()
  {
    return (trackMode == 5) || (trackMode == 6);
  }

  public final boolean isRouteCalculationInProgress()
  {
    return routeCalculationInProgress;
  }

  public final boolean isTrackTrafficMode()
  {
    // Covers modes 10 and 11, which are separate from isTrackTraffic's modes 7 and 8.
    return (trackMode == 10) || (trackMode == 11);
  }

  public final boolean isTrackUp3D()
  {
    return trackMode == 9;
  }

  public final boolean isTrackNorthUp()
  {
    return (trackMode == 1) || (trackMode == 2) || (trackMode == 4);
  }

  public final boolean isTrackUp()
  {
    return trackMode == 3;
  }

  public final boolean isTrackTraffic()
  {
    return (trackMode == 7) || (trackMode == 8);
  }

  public final boolean isPositionValid()
  {
    // Only state 0 counts as valid. State 1, which toString names as valid but uncertain, still
    // returns false.
    return pvtState == 0;
  }

  private static String formatField(String name, boolean value)
  {
    StringBuffer text = new StringBuffer(name);
    text.append("=");
    text.append(value);
    return text.toString();
  }

  /**
   * Prints NaN instead of the marker so that a dump tells unset values apart from real ones.
   */
  private static String formatField(String name, int value)
  {
    StringBuffer text = new StringBuffer(name);
    text.append("=");
    if (value == 2143289344) {
      text.append("NaN");
    } else {
      text.append(value);
    }
    return text.toString();
  }

  /**
   * Emits one name[j]=value line per element, joined by newlines with none after the last, so the
   * caller adds the final newline. A null array throws here, and toString's catch handles that.
   */
  private static String formatField(String name, int[] values)
  {
    StringBuffer text = new StringBuffer();
    int i = values.length;
    for (int j = 0; j < i; j++)
    {
      text.append(name);
      text.append("[").append(j).append("]=");
      if (values[j] == 2143289344) {
        text.append("NaN");
      } else {
        text.append(values[j]);
      }
      if (j < i - 1) {
        text.append("\n");
      }
    }
    return text.toString();
  }

  /**
   * StringBuffer.append prints "null" for a null value. toString uses this overload for an absent
   * focus point.
   */
  private static String formatField(String name, Object value)
  {
    StringBuffer text = new StringBuffer(name);
    text.append("=");
    text.append(value);
    return text.toString();
  }

  private static String formatField(String name, String value)
  {
    StringBuffer text = new StringBuffer(name);
    text.append("=");
    text.append(value);
    return text.toString();
  }

  /**
   * Same layout as the int[] version but with no NaN substitution, since the strings are appended
   * as they are.
   */
  private static String formatField(String name, String[] values)
  {
    StringBuffer text = new StringBuffer();
    int i = values.length;
    for (int j = 0; j < i; j++)
    {
      text.append(name);
      text.append("[").append(j).append("]=");
      text.append(values[j]);
      if (j < i - 1) {
        text.append("\n");
      }
    }
    return text.toString();
  }

  /**
   * The mask keeps every bit except the one setFlagged raises, so clearing the flag also withdraws
   * its pending change.
   */
  final void clearFlagged()
  {
    this.changed &= -268435457;
    flagged = false;
  }

  final void clearNavErrorCode()
  {
    // Unlike setNavErrorCode, this reset raises no change bit.
    navErrorCode = 2143289344;
  }

  /**
   * Null-safe equality for the string setters, so null against null counts as unchanged.
   */
  private static boolean stringsEqual(String a, String b)
  {
    if (a == null) {
      return b == null;
    }
    return a.equals(b);
  }

  final void setApproachingDestination(boolean approaching)
  {
    if (approachingDestination != approaching)
    {
      approachingDestination = approaching;
      changed |= 0x8000000;
    }
  }

  final void setTimeOfDay(int timeOfDay)
  {
    if (navigationMode != timeOfDay)
    {
      navigationMode = timeOfDay;
      changed |= CHG_COLOR_MODE;
    }
  }

  /**
   * The raw argument is compared with the stored trimmed value. For example, "A " against a stored
   * "A" counts as a change: it stores "A" again and still raises the bit.
   */
  final void setCurrentRoad(String road)
  {
    if (!stringsEqual(currentRoad, road))
    {
      if (road == null)
        currentRoad = road;
      else
        currentRoad = road.trim();
      changed |= 0x4000000;
    }
  }

  /**
   * Expects at least seven entries: text, two icons, cross street, x and y as decimal strings, and
   * next-turn street. Each group raises its own bit only when it differs, and the icons are stored
   * untrimmed.
   */
  final void setManeuverInfo(String[] fields)
  {
	  String text;
    text = fields[0];
    if (!stringsEqual(maneuverText, text)){
      if (text == null) {
	      maneuverText = text;
      }
      else {
	      maneuverText = text.trim();
      }
      changed |= 8192;
    }
    String iconFirst = fields[1];
    String iconSecond = fields[2];
    if ((!stringsEqual(this.maneuverIcon[0], iconFirst)) || (!stringsEqual(this.maneuverIcon[1], iconSecond)))
    {
      this.maneuverIcon[0] = iconFirst;
      this.maneuverIcon[1] = iconSecond;
      this.changed |= 16384;
    }
    String crossStreet = fields[3];
    if (!stringsEqual(this.maneuverCrossStreet, crossStreet))
    {
      if (crossStreet == null) {
	      this.maneuverCrossStreet = crossStreet;
      }
      else {
	      this.maneuverCrossStreet = crossStreet.trim();
      }
      this.changed |= 32768;
    }
    String positionX = fields[4];
    String positionY = fields[5];
    // A null or non-numeric coordinate resets the position to the unset marker, raising bit 65536
    // when a position was held.
    if ((positionX != null) && (positionY != null)) {
      try
      {
        int i = Integer.parseInt(positionX);
        int j = Integer.parseInt(positionY);
        // Both coordinates parsed before either is stored, so a bad y leaves a good x unused
        // instead of half-updating the pair.
        if ((this.maneuverPosition[0] != i) || (this.maneuverPosition[1] != j))
        {
          this.maneuverPosition[0] = i;
          this.maneuverPosition[1] = j;
          this.changed |= 65536;
        }
      }
      catch (NumberFormatException e)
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
    // Stored with no comparison, trimming or change bit, so a change in the next-turn street alone
    // leaves changed untouched.
    this.maneuverNextTurnStreet = fields[6];
  }

  final void setManeuverRemainingDistance(String distance)
  {
    if (!stringsEqual(this.maneuverRemainingDistance, distance))
    {
      if (distance == null){
      this.maneuverRemainingDistance = distance;
    }
    else {
      this.maneuverRemainingDistance = distance.trim();
    }
      this.changed |= 524288;
    }
  }

  final void setMap(TileData mapData)
  {
    // Compares references, not contents, so the same TileData mutated in place raises nothing.
    if (map != mapData)
    {
      map = mapData;
      changed |= 1024;
    }
  }

  final void setMapCrosshairPosition(int i, int j, int k)
  {
    // All three slots are compared and written together under one bit, so a change to any slot
    // reports the whole crosshair.
    if ((mapCrosshairPosition[0] != i) || (mapCrosshairPosition[1] != j) || (mapCrosshairPosition[2] != k))
    {
      mapCrosshairPosition[0] = i;
      mapCrosshairPosition[1] = j;
      mapCrosshairPosition[2] = k;
      changed |= 4194304;
    }
  }

  /**
   * Map load progress is kept in the inherited mapLoadProgress field.
   */
  final void setMapLoadProgress(int progress)
  {
    if (mapLoadProgress != progress)
    {
      mapLoadProgress = progress;
      changed |= 0x10;
    }
  }

  final void setMapOrientation(int orientation)
  {
    if (mapOrientation != orientation)
    {
      mapOrientation = orientation;
      changed |= CHG_MAP_ORIENTATION;
    }
  }

  final void setMapZoomLevel(int level)
  {
    if (zoomLevel != level)
    {
      zoomLevel = level;
      changed |= CHG_MAP_ZOOM_LEVEL;
    }
  }

  // the argument is ignored; the flag is only ever raised here
  final void setFlagged(boolean flag)
  {
    // Once the flag is raised, repeated calls do nothing until clearFlagged runs.
    if (!flagged)
    {
      flagged = true;
      changed |= 268435456;
    }
  }

  final void setNavErrorCode(int code)
  {
    if (navErrorCode != code)
    {
      navErrorCode = code;
      changed |= 16777216;
    }
  }

  final void setPoi(MapPoi poi)
  {
    // Replaces the list with a one-element array and selects it unless the list already holds
    // exactly this POI by equals. An equal POI keeps the current array and selection.
    if ((pois == null) || (pois.length != 1) || (!poi.equals(pois[0])))
    {
      pois = new MapPoi[1];
      pois[0] = poi;
      selectedPoiIndex = 0;
      changed |= 131072;
    }
  }

  /**
   * Always raises the POI bit and resets the selection to 0, even for the same array. The caller's
   * array is kept, not copied, so later writes to it show here.
   */
  final void setPois(MapPoi[] newPois)
  {
    pois = newPois;
    selectedPoiIndex = 0;
    changed |= 131072;
  }

  final void setOverlays(ItemListener[] newOverlays)
  {
    // Raises no change bit, like setAlternativeOverlays.
    overlays = newOverlays;
  }

  final void setPvtState(int state)
  {
    if (pvtState != state)
    {
      pvtState = state;
      changed |= 2097152;
    }
  }

  /**
   * A null route clears the stored one and raises bit 32. A non-null route with no coordinates is
   * ignored, so the previous route stays.
   */
  final void setRoute(TileData routeData)
  {
    if (route == routeData) {
      return;
    }
    if (routeData == null)
    {
      route = routeData;
      changed |= 32;
      return;
    }
    if ((routeData.getCoordinates() != null) && (routeData.getCoordinates().length > 0))
    {
      route = routeData;
      changed |= 32;
    }
  }

  final void setRouteCalculationInProgress(boolean inProgress)
  {
    if (routeCalculationInProgress != inProgress)
    {
      routeCalculationInProgress = inProgress;
      changed |= 1048576;
    }
  }

  final void setRouteDestination(int x, int y, String label)
  {
    // Position and label share bit 0x40, which is raised once if either of them changed.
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

  final void setRouteEta(String eta)
  {
    // Compared untrimmed against the trimmed stored value, as in setCurrentRoad.
    if (!stringsEqual(routeEta, eta))
    {
      if (eta == null) 
    	  routeEta = eta;
      else
	      routeEta = eta.trim();
      changed |= 2048;
    }
  }

  final void setRouteLeg(int leg)
  {
    if (routeLeg != leg)
    {
      routeLeg = leg;
      changed |= 128;
    }
  }

  final void setRouteLegState(int legState)
  {
    if (routeLegState != legState)
    {
      routeLegState = legState;
      changed |= 262144;
    }
  }

  final void setRouteOrigin(int x, int y)
  {
    // Writes into the existing two-slot array, so arrays already returned by getRouteOrigin see
    // the new values.
    if ((routeOrigin[0] != x) || (routeOrigin[1] != y))
    {
      routeOrigin[0] = x;
      routeOrigin[1] = y;
      changed |= 256;
    }
  }

  /**
   * Shares bit 131072 with the main POI list, so the mask alone can't tell which list changed. The
   * selection index is not touched.
   */
  final void setAlternativePois(MapPoi[] newPois)
  {
    alternativePois = newPois;
    changed |= 131072;
  }

  final void setAlternativeOverlays(ItemListener[] newOverlays)
  {
    alternativeOverlays = newOverlays;
  }

  final void setTrackMode(int mode)
  {
    if (trackMode != mode)
    {
      trackMode = mode;
      changed |= CHG_TRACK_MODE;
    }
  }

  final void setUseManeuverText(boolean use)
  {
    useManeuverText = use;
  }

  /**
   * Merges action bits: with 1 stored and action 2, the result is 3. If either side is the unset
   * marker the value is replaced, so passing the marker clears it. An action equal to the stored
   * value changes nothing and raises no bit.
   */
  final void addUserAction(int action)
  {
    if (userAction != action)
    {
      if ((userAction == 2143289344) || (action == 2143289344)) {
        userAction = action;
      } else {
        userAction |= action;
      }
      changed |= 33554432;
    }
  }

  final void setVehiclePosition(int x, int y, int z, int w)
  {
    // All four slots are compared and written together under bit 512, so heading or speed changes
    // alone also raise it.
    if ((vehiclePosition[0] != x) || (vehiclePosition[1] != y) || (vehiclePosition[2] != z) || (vehiclePosition[3] != w))
    {
      vehiclePosition[0] = x;
      vehiclePosition[1] = y;
      vehiclePosition[2] = z;
      vehiclePosition[3] = w;
      changed |= 512;
    }
  }

  public final void setLayerTag(int tag)
  {
    // Public, and raises no change bit.
    layerTag = tag;
  }

  /**
   * Builds a multi-line dump with the thread, the time, mapLabel as stateId and the changed mask
   * in hex. Enumerated ints print as the number plus a symbolic name, with ??? for values not
   * listed.
   */
  public final String toString()
  {
    try
    {
      StringBuffer dump = new StringBuffer();
      dump.append("==================================================\n");
      dump.append("thread=").append(Thread.currentThread().toString()).append("\n");
      dump.append("now=").append(System.currentTimeMillis()).append("\n");
      dump.append(formatField("stateId", mapLabel)).append("\n");
      dump.append(formatField("changed", Integer.toHexString(changed))).append("\n");
      int pvt = pvtState;
      StringBuffer pvtText = new StringBuffer();
      if (pvt == 2143289344)
      {
        pvtText.append("NaN");
      }
      else
      {
        pvtText.append(pvt);
        pvtText.append(" (");
        switch (pvt)
        {
        case -1: 
          pvtText.append("POS_USING_UNKNOWN");
          break;
        case 0: 
          pvtText.append("POS_USING_VALID");
          break;
        case 1: 
          pvtText.append("POS_USING_VALID_BUT_UNCERTAIN");
          break;
        case 2: 
          pvtText.append("POS_USING_LAST_KNOWN");
          break;
        case 100: 
          pvtText.append("POS_GPS_NO_OP_USER_DISABLED");
          break;
        case 101: 
          pvtText.append("POS_GPS_NO_OP_NO_RECEPTION");
          break;
        case 102: 
          pvtText.append("POS_GPS_NO_OP_NO_NETWORK_COVERAGE");
          break;
        case 103: 
          pvtText.append("POS_GPS_NO_OP_NO_NETWORK_ACCESS");
          break;
        case 104: 
          pvtText.append("POS_GPS_NO_OP_LOW_POWER");
          break;
        case 105: 
          pvtText.append("POS_GPS_NO_OP_NO_CONNECTION");
          break;
        case 106: 
          pvtText.append("POS_GPS_NO_OP_CONN_FAILED");
          break;
        case 107: 
          pvtText.append("POS_GPS_NO_OP_NO_BT_GPS_RECEIVER_PAIRED");
          break;
        case 108: 
          pvtText.append("POS_GPS_NO_OP_BT_DISABLED");
          break;
        default: 
          pvtText.append("???");
        }
        pvtText.append(")");
      }
      dump.append(formatField("pvtState", pvtText.toString())).append("\n");
      StringBuffer trackModeText = new StringBuffer();
      if (trackMode == 2143289344)
      {
        trackModeText.append("NaN");
      }
      else
      {
        trackModeText.append(trackMode);
        trackModeText.append(" (");
        // Track modes 10 to 12, which other methods test, fall through to ???.
        switch (trackMode)
        {
        case 1: 
          trackModeText.append("TRACK_NORTH_UP");
          break;
        case 2: 
          trackModeText.append("TRACK_NORTH_UP_NAV");
          break;
        case 3: 
          trackModeText.append("TRACK_UP");
          break;
        case 4: 
          trackModeText.append("TRACK_PANNING");
          break;
        case 5: 
          trackModeText.append("TRACK_POI");
          break;
        case 6: 
          trackModeText.append("TRACK_PANNING_POI");
          break;
        case 7: 
          trackModeText.append("TRACK_TRAFFIC");
          break;
        case 8: 
          trackModeText.append("TRACK_PANNING_TRAFFIC");
          break;
        case 9: 
          trackModeText.append("TRACK_UP_3D");
          break;
        default: 
          trackModeText.append("???");
        }
        trackModeText.append(")");
      }
      dump.append(formatField("trackMode", trackModeText.toString())).append("\n");
      dump.append(formatField("vehiclePosition", vehiclePosition)).append("\n");
      dump.append(formatField("mapZoomLevel", zoomLevel)).append("\n");
      dump.append(formatField("map", map)).append("\n");
      dump.append(formatField("mapCrosshairPosition", mapCrosshairPosition)).append("\n");
      dump.append(formatField("mapOrientation", mapOrientation)).append("\n");
      int loadProgress = mapLoadProgress;
      StringBuffer loadProgressText = new StringBuffer();
      if (loadProgress == 2143289344)
      {
        loadProgressText.append("NaN");
      }
      else
      {
        loadProgressText.append(loadProgress);
        loadProgressText.append(" (");
        switch (loadProgress)
        {
        case 7: 
          loadProgressText.append("LOADED");
          break;
        case 6: 
          loadProgressText.append("PARSED");
          break;
        case 5: 
          loadProgressText.append("PARSING");
          break;
        case 3: 
          loadProgressText.append("LOADING");
          break;
        case 2: 
          loadProgressText.append("ABOUT_LOADING");
          break;
        case 1: 
          loadProgressText.append("ENQUEUED");
          break;
        case 0: 
          loadProgressText.append("UNKNOWN");
          break;
        case 100: 
          loadProgressText.append("CANCELLED");
          break;
        case 101: 
          loadProgressText.append("ERROR");
          break;
        case 102: 
          loadProgressText.append("TRANSACTION_KEY_ERROR");
          break;
        default: 
          loadProgressText.append("???");
        }
        loadProgressText.append(")");
      }
      dump.append(formatField("mapLoadProgress", loadProgressText.toString())).append("\n");
      int[] focusPoint = getMapFocusPoint();
      // The null case is routed to the Object overload, because the int[] overload would throw on
      // null.
      dump.append(focusPoint != null ? formatField("mapFocusPoint(*)", focusPoint) : formatField("mapFocusPoint(*)", (Object)null)).append("\n");
      int timeOfDay = navigationMode;
      StringBuffer timeOfDayText = new StringBuffer();
      if (timeOfDay == 2143289344)
      {
        timeOfDayText.append("NaN");
      }
      else
      {
        timeOfDayText.append(timeOfDay);
        timeOfDayText.append(" (");
        switch (timeOfDay)
        {
        case 2: 
          timeOfDayText.append("TIME_I_DUNNO");
          break;
        case 1: 
          timeOfDayText.append("TIME_NIGHTTIME");
          break;
        case 0: 
          timeOfDayText.append("TIME_DAYTIME");
          break;
        default: 
          timeOfDayText.append("???");
        }
        timeOfDayText.append(")");
      }
      dump.append(formatField("timeOfDay", timeOfDayText.toString())).append("\n");
      dump.append("\n");
      dump.append(formatField("userAction", userAction)).append("\n");
      dump.append("\n");
      dump.append(formatField("route", route)).append("\n");
      dump.append(formatField("routeCalculationInProgress", routeCalculationInProgress)).append("\n");
      dump.append(formatField("routeOrigin", routeOrigin)).append("\n");
      dump.append(formatField("routeDestination", routeDestination)).append("\n");
      dump.append(formatField("routeDestinationLabel", routeDestinationLabel)).append("\n");
      dump.append(formatField("routeEta", routeEta)).append("\n");
      dump.append(formatField("routeLeg", routeLeg)).append("\n");
      int legState = routeLegState;
      StringBuffer legStateText = new StringBuffer();
      if (legState == 2143289344)
      {
        legStateText.append("NaN");
      }
      else
      {
        legStateText.append(legState);
        legStateText.append(" (");
        switch (legState)
        {
        case 1: 
          legStateText.append("ROUTE_LEG_IN_CONTINUE");
          break;
        case 2: 
          legStateText.append("ROUTE_LEG_IN_PREPARE_TO");
          break;
        case 3: 
          legStateText.append("ROUTE_LEG_IN_NAVIGATION");
          break;
        case 0: 
          legStateText.append("ROUTE_LEG_NOT_NAVIGATING");
          break;
        default: 
          legStateText.append("???");
        }
        legStateText.append(")");
      }
      dump.append(formatField("routeLegState", legStateText.toString())).append("\n");
      dump.append(formatField("maneuverText", maneuverText)).append("\n");
      dump.append(formatField("maneuverIcon", maneuverIcon)).append("\n");
      dump.append(formatField("maneuverCrossStreet", maneuverCrossStreet)).append("\n");
      dump.append(formatField("maneuverNextTurnStreet", maneuverNextTurnStreet)).append("\n");
      dump.append(formatField("maneuverPosition", maneuverPosition)).append("\n");
      dump.append(formatField("maneuverRemainingDistance", maneuverRemainingDistance)).append("\n");
      dump.append(formatField("useManeuverText", useManeuverText)).append("\n");
      dump.append(formatField("currentRoad", currentRoad)).append("\n");
      dump.append(formatField("approachingDestination", approachingDestination)).append("\n");
      dump.append(formatField("navErrorCode", navErrorCode)).append("\n");
      dump.append("==================================================\n");
      return dump.toString();
    }
    catch (Exception e) {}
    return super.toString();
  }
}
