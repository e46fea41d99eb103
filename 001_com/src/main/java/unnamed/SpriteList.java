/*
 * Moves TimedRecord entries from a tile bundle through stages as the position changes: pending
 * records inside a coordinate box go to nearby, a nearby record closer than 1000 goes to taken, a
 * taken one closer than 250 goes to selected, and selected ones are dropped once their bearing
 * leaves the heading. all keeps every TimedRecord whatever its stage.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class SpriteList {
    private Vector all;
    private Vector pending;
    private Vector nearby;
    private Vector taken;
    private Vector selected;

    public SpriteList(TileBundle tileBundle) {
        // Records that are not TimedRecord instances are ignored; each kept record starts in both
        // pending and all.
        Callback[] records = tileBundle.getRecords();

        this.pending = new Vector();
        this.all = new Vector();

        for (int i = 0; i < records.length; i++) {
            Callback callback;
            if ((callback = records[i]) instanceof TimedRecord)  {
                this.pending.addElement(callback);
                this.all.addElement(callback);
            }
        }

        this.nearby = new Vector();
        this.taken = new Vector();
        selected = new Vector();
    }

    public final Vector getAll() {
        return this.all;
    }

    public final void collectNear(int latitude, int longitude) {
        if (this.pending == null) {
            return;
        }

        int i = 0;

        // After a removal the index steps back so the element that slides into the freed slot is
        // checked next: with pending [A, B], removing A at 0 leaves i at 0, now pointing at B.
        while (i < this.pending.size()) {
            TimedRecord record = (TimedRecord) this.pending.elementAt(i++);
            TimedRecord current = record;
            int y = longitude;
            int x = latitude;

            // The box test is strict, within 107172 either side in each coordinate.
            if ((current.getLatitude() < x + 107172
                    && current.getLatitude() > x - 107172
                    && current.getLongitude() < y + 107172
                    && current.getLongitude() > y - 107172) != false) {
                this.nearby.addElement(record);
                this.pending.removeElementAt(--i);
            }
        }
    }

    public final short takeNearest(int latitude, int longitude) {
        if (this.nearby == null) {
            return (short) 0;
        }
        Enumeration e = this.nearby.elements();

        // Only the first record in range moves per call, and returning right after the removal
        // keeps the enumeration from advancing over a changed vector.
        while (e.hasMoreElements()) {

            TimedRecord record = (TimedRecord) e.nextElement();

            if (UnitFormat.estimateDistance(latitude, longitude, record.getLatitude(), record.getLongitude()) < 1000) {

                this.taken.addElement(record);
                this.nearby.removeElement(record);

                return record.getCode();

            }
        }

        return (short) 0;
    }

    public final short takeSelected(int latitude, int longitude) {
        if (this.taken == null) {
            return (short) 0;
        }

        Enumeration e = this.taken.elements();

        while (e.hasMoreElements()) {

            TimedRecord record = (TimedRecord) e.nextElement();

            // Same hand-off as takeNearest with the tighter 250 threshold; 0 comes back when no
            // taken record is close enough.
            if (UnitFormat.estimateDistance(latitude, longitude, record.getLatitude(), record.getLongitude()) < 250) {

                this.taken.removeElement(record);
                this.selected.addElement(record);

                return record.getCode();
            }

        }

        return (short) 0;
    }

    public final boolean hasNearby(int heading, int latitude, int longitude) {
        if ((this.selected == null) || (this.selected.isEmpty() == true)) {
            return false;
        }

        Enumeration enumeration = this.selected.elements();

        while (enumeration.hasMoreElements() == true) {
            TimedRecord record;
            // Only the first off-heading record is removed per call, and true is returned only
            // when every selected record stays within the quarter turn.
            int angle = FixedMath2.atan2((record = (TimedRecord) enumeration.nextElement()).getLongitude() - longitude, record.getLatitude() - latitude);

            // a record more than a quarter turn off the heading is dropped
            if (Math.abs((angle >> 16) - heading) > 16384) {
                this.selected.removeElement(record);
                return false;
            }
        }

        return true;
    }
}
