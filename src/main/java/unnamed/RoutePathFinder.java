package unnamed;

import com.garmin.obn.client.sys.Logger;
import java.util.Vector;

public final class RoutePathFinder
{
   /**
    * Builds the screen path around the feature at featureIndex: the route leg
    * just before the following frame record, walked back from its last point,
    * joined with the route legs after the frame record. Each part ends at the
    * first point that lies at least width away from the bow point; that point
    * is clamped toward the previous one. Returns an empty array when no path
    * can be built.
    */
   public static int[] computePath(TileData tile, int featureIndex, TileTransform transform, int width, int zoom)
   {
      // The feature needs neighbours on both sides; any rejection yields an empty array, never
      // null.
      if (featureIndex == 0 || transform == null || tile == null || featureIndex == tile.getFeatures().length - 1)
      {
         return new int[0];
      }
      Feature features[] = tile.getFeatures();
      int coords[] = tile.getCoordinates();
      RouteLeg bowLeg = null;
      int bowtail[] = null;
      try
      {
         RouteLeg currentPathLeg = null;
         //This is the feature record that's part of the leg at this target
         FrameRecord targetFrameRecord = null;
         int berthingLoc[] = null;
         boolean foundStop = false;
         int frLegNum = 1;
         int numTileWideMaxBerthingDist = 25; //Clamp length, in thousandths of zoom.
         // Integer pixels: zoom 2000 gives 2000 * 25 / 1000 = 50, and any zoom below 40 gives 0.
         int maxBerthingDist = ((zoom) * numTileWideMaxBerthingDist) / 1000;
         //Locate the frame record that follows the feature.
         for (int i = featureIndex + 1; i < features.length; i++)
         {
            if (features[i] instanceof FrameRecord)
            {
               targetFrameRecord = (FrameRecord)features[i];
               frLegNum = i;
               break;
            }
         }
         if(targetFrameRecord!=null){
            int footHex=targetFrameRecord.getKind();
            // Only the low five flag bits are compared.
            int footmask=targetFrameRecord.getFlags() & 31;
            if(footmask==9){
               return new int [0];
            }
            if(footHex == -1 || footHex == 65535){
               return new int[0];
            }
         }else{
            return new int[0];
         }
         // Guards the features[frLegNum - 1] lookup below against index -1.
         if (frLegNum == 0)
         {
            return new int[0];
         }
         //The bow leg is the route leg just before the frame record.
         if (!(features[frLegNum - 1] instanceof RouteLeg))
            return new int[0];
         bowLeg = (RouteLeg)features[frLegNum - 1];
         //Get the coords of the berthing location. Fill a temp int array with screen coords.
         int bowCoords[] = new int[2];
         //Walk the bow leg backwards from its last point, collecting points until one lies at least width
         //away from the bow; that point is clamped to maxBerthingDist from the point before it.
         Vector preIn = new Vector();
         Vector postOut = new Vector();
         //Get the bow coords from the input leg.
         {
            // Coords holds x, y pairs, so point p sits at 2p and 2p + 1. The bow is the leg's last
            // point, in screen coordinates.
            int[] legPoints = bowLeg.getPointIndices();
            int ii = legPoints.length - 1;
            bowCoords[0] = coords[legPoints[ii] << 1];
            bowCoords[1] = coords[(legPoints[ii] << 1) + 1];
            transform.toScreen(bowCoords[0], bowCoords[1], bowCoords, 0);
            int[] preFront = null;
            int distFromBow = 0;
            int dx, dy;
            for (int a = legPoints.length - 1; a >= 0; a--)
            {
               berthingLoc = new int[2];
               berthingLoc[0] = coords[legPoints[a] << 1];
               berthingLoc[1] = coords[(legPoints[a] << 1) + 1];
               transform.toScreen(berthingLoc[0], berthingLoc[1], berthingLoc, 0);
               distFromBow = 0;
               // The first point visited has distance 0 and is always kept when width is positive.
               // Later points that sit on the bow are skipped, as are points that differ from the
               // previous visited point by at most 2 px on both axes.
               if (preFront != null)
               {
                  dx = berthingLoc[0] - bowCoords[0];
                  dy = berthingLoc[1] - bowCoords[1];
                  distFromBow = Fixed16Math.sqrt(dx * dx + dy * dy);
                  if (distFromBow == 0)
                  {
                     preFront = berthingLoc;
                     continue;
                  }
                  if ((Math.abs(berthingLoc[0] - preFront[0]) < 3) && (Math.abs(berthingLoc[1] - preFront[1]) < 3))
                  {
                     preFront = berthingLoc;
                     continue;
                  }
               }
               if (distFromBow < width)
               {
                  preIn.addElement(berthingLoc);
               }
               else
               {
                  // Reached on the first point only when width is 0 or less; the clamp then
                  // measures from the bow.
                  if (preFront == null)
                  {
                     preFront = bowCoords;
                  }
                  clampPoint(preFront, berthingLoc, maxBerthingDist);
                  preIn.addElement(berthingLoc);
                  break;
               }
               preFront = berthingLoc;
            }
         }
         // Set once a point of a following leg has been clamped.
         int clamped = 0;
         while (foundStop == false)
         {
            //Walk the following legs forward until a point lies at least width away from the bow
            //Locate the next leg with more than one point
            int found = 0;
            // The search starts after the last leg used, so each pass moves forward; legs with a
            // single point are skipped.
            for (int i = frLegNum + 1; i < features.length; i++)
            {
               if (features[i] instanceof RouteLeg && ((RouteLeg)features[i]).getPointIndices().length > 1)
               {
                  currentPathLeg = (RouteLeg)features[i];
                  found = 1;
                  frLegNum = i;
                  break;
               }
            }
            if (found != 1)
            {
               foundStop = true;
               break;
            }
            currentPathLeg = (RouteLeg)features[frLegNum];
            int[] legPoints = currentPathLeg.getPointIndices();
            int[] preFront = null;
            int dx, dy;
            for (int i = 0; i < legPoints.length; i++)
            {
               berthingLoc = new int[2];
               berthingLoc[0] = coords[legPoints[i] << 1];
               berthingLoc[1] = coords[(legPoints[i] << 1) + 1];
               transform.toScreen(berthingLoc[0], berthingLoc[1], berthingLoc, 0);
               int distFromBow = 0;
               if (preFront != null)
               {
                  dx = berthingLoc[0] - bowCoords[0];
                  dy = berthingLoc[1] - bowCoords[1];
                  distFromBow = Fixed16Math.sqrt(dx * dx + dy * dy);
                  if (distFromBow == 0)
                  {
                     preFront = berthingLoc;
                     continue;
                  }
                  if ((Math.abs(berthingLoc[0] - preFront[0]) < 3) && (Math.abs(berthingLoc[1] - preFront[1]) < 3))
                  {
                     preFront = berthingLoc;
                     continue;
                  }
               }
               if (distFromBow < width)
               {
                  postOut.addElement(berthingLoc);
                  preFront = berthingLoc;
               }
               else
               {
                  if (preFront == null)
                  {
                     preFront = bowCoords;
                  }
                  clampPoint(preFront, berthingLoc, maxBerthingDist);
                  clamped = 1;
                  postOut.addElement(berthingLoc);
                  break;
               }
            } //for path vertex points
            //If no point was clamped, go on with the next leg while the last point is still within width of the bow.
            if (clamped != 1)
            {
               //See if the last point is too far from the bow
               dx = berthingLoc[0] - bowCoords[0];
               dy = berthingLoc[1] - bowCoords[1];
               int distFromBow = Fixed16Math.sqrt(dx * dx + dy * dy);
               // Without a clamp, the next leg is only followed while this leg's last point stays
               // within width of the bow.
               if (distFromBow < width)
               {
                  //Keep the last point and continue on.
               }
               else
               {
                  break;
               }
            }
            else
            {
               break;
            }
         } //path leg while
         if (postOut.size() > 0)
         {
            // One point fewer, because the first tail point overwrites the last bow point: 3 bow
            // points and 2 tail points give 4 points, or 8 ints.
            bowtail = new int[(preIn.size() + postOut.size() - 1) << 1];
         }
         else
         {
            bowtail = new int[(preIn.size()) << 1];
         }
         int bowtailnum = 0;
         int[] holder;
         // Bow points were collected outward from the bow, so reversing them makes the path run
         // toward the bow.
         for (int i = preIn.size() - 1; i >= 0; i--)
         {
            holder = (int[])preIn.elementAt(i);
            bowtail[bowtailnum] = holder[0];
            bowtail[bowtailnum + 1] = holder[1];
            bowtailnum += 2;
         }
         // Index just past the last bow point.
         int pos = (preIn.size() << 1);
         // The first point of the tail replaces the last point of the bow.
         for (int i = 0; i < postOut.size(); i++)
         {
            holder = (int[])postOut.elementAt(i);
            // "i - 1 << 1" is (i - 1) << 1. With pos 6, tail point 0 lands at 4 (the bow slot) and
            // point 1 at 6.
            bowtail[pos + (i - 1 << 1)] = holder[0];
            bowtail[pos + (i - 1 << 1) + 1] = holder[1];
         }
         return bowtail;
      }
      catch (Exception e)
      {
         // Any exception while building the path yields an empty array.
         bowtail = new int[0];
      }
      return new int[0];
   }

   /**
    * Moves end toward begin so that it lies clampLength away from begin, if
    * it is at least that far away.
    * @param begin the fixed point
    * @param end the point to move
    * @param clampLength the maximum distance
    */
   private static void clampPoint(int[] begin, int[] end, int clampLength)
   {
      int dx = (end[0] - begin[0]);
      int dy = (end[1] - begin[1]);
      // A point closer than clampLength is left unchanged.
      int distance = Fixed16Math.sqrt(dx * dx + dy * dy);
      if (distance < clampLength)
         return;
      // The direction ratio is computed in 16.16 fixed point. Begin (0,0), end (30,40) and clamp
      // 10 give distance 50, ratios 0.6 and 0.8, and a new end of (6,8).
      int xAdd = Fixed16Math.multiply(clampLength << 16, Fixed16Math.divide(dx << 16, distance << 16)) >> 16;
      int yAdd = Fixed16Math.multiply(clampLength << 16, Fixed16Math.divide(dy << 16, distance << 16)) >> 16;
      end[0] = begin[0] + xAdd;
      end[1] = begin[1] + yAdd;
   }

}
