/*
 * Holds a short angle, a byte delta and an int time, set by the constructor and read only through
 * getters.
 */
package unnamed;

public final class TrackPoint {
   private short angle;
   private byte delta;
   private int time;

   public TrackPoint(short angle, byte delta, int time) {
      this.angle = angle;
      this.delta = delta;
      this.time = time;
   }

   public final short getAngle() {
      return this.angle;
   }

   public final byte getDelta() {
      return this.delta;
   }

   public final int getTime() {
      return this.time;
   }
}
