/*
 * Checks the map tile cache's eviction and reload rules inside a program started without a server,
 * so record stores are in memory. put creates a CacheEntry in the cache's list and moves it to the
 * front, so the last entry put is the newest. CacheJanitor.run then applies the size limits on the
 * test thread. The cache's list, record store, in-use list, pending tiles and max sequence are
 * reached through TileCache's static accessors.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import com.garmin.obn.client.rms.RecordCache;
import com.garmin.obn.client.rms.RecordCacheFile;
import com.garmin.obn.client.rms.RecordVisitor;

import harness.Phone;

/**
 * The map tile cache's rules, in a started program (record stores in memory): which tiles lose
 * their image bytes or leave the cache, that a stored tile comes back from its record, that a tile
 * of another data sequence is dropped, and that each submit replaces the pending loads.
 */
public class TileCacheRulesTest {

    private static TileCache cache;

    @BeforeClass
    public static void startProgram() throws Exception {
        Phone.startWithoutServer();
        cache = TileCache.getInstance(null);
        // TileCache sets its private ready flag once initialised, so tests poll it by reflection
        // before touching the cache.
        final Field ready = TileCache.class.getDeclaredField("ready");
        ready.setAccessible(true);
        Phone.waitFor("the tile cache", 20000, new Phone.Condition() {
            public boolean holds() throws Exception {
                return ready.getBoolean(cache);
            }
        });
    }

    private static CacheEntry put(int x, int y, int zoom, int sequence, byte[] image) {
        // The entry is created with the current time and the given sequence, and it counts the
        // whole image as its length.
        CacheEntry e = CacheEntry.create(TileCache.getCache(cache), -1L, System.currentTimeMillis(), sequence,
                (short) 128, x, y, zoom, image, image.length, null, TileCache.getRecordStore(cache));
        // moveToFront runs under the cache list's lock, and each put makes its entry the newest.
        synchronized (TileCache.getCache(cache)) {
            e.moveToFront();
        }
        return e;
    }

    @Test
    public void beyond128KiBTilesKeepOnlyTheirRecordAndBeyond4MiBTheyLeaveTheCache() throws Exception {
        // 45 tiles of 100000 bytes, the newest first in the list
        CacheEntry[] e = new CacheEntry[45];
        // Going from 44 down to 0 leaves e[0] newest. Image bytes are kept within 131072 bytes:
        // e[0] alone is 100000, adding e[1] makes 200000, so only e[0] keeps them. Entries stay
        // within 4194304 bytes: 41 tiles are 4100000 and 42 would be 4200000, so e[0] to e[40]
        // remain and e[41] to e[44] leave.
        for (int i = 44; i >= 0; i--) {
            e[i] = put(1000 + i, 7, 3, 0, new byte[100000]);
        }
        new CacheJanitor(cache).run();
        assertNotNull(e[0].loadImageBytes());
        assertNull(e[1].loadImageBytes());
        assertSame(e[40], TileCache.getCache(cache).lookup(e[40].getKey()));
        assertNull(TileCache.getCache(cache).lookup(e[41].getKey()));
        assertNull(TileCache.getCache(cache).lookup(e[44].getKey()));
        // Only e[0] to e[40] are still in the cache, so only they are removed.
        for (int i = 0; i < 41; i++) {
            e[i].remove();
        }
    }

    @Test
    public void aStoredTileIsDrawnAgainFromItsRecordAfterItsBytesAreDropped() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real PNG, so the tile can be decoded again from its record.
        ImageIO.write(new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB), "png", png);
        // The current max sequence keeps the tile valid for getTile.
        CacheEntry e = put(2000, 9, 5, TileCache.getMaxSequence(cache), png.toByteArray());
        synchronized (TileCache.getInUse(cache)) {
            // Added to the in-use list before the janitor runs; afterwards recordIndex is set,
            // showing the bytes were written to a record.
            TileCache.getInUse(cache).addElement(e);
        }
        new CacheJanitor(cache).run();
        assertNotNull(e.recordIndex);
        // With its bytes cleared, the tile can only come back from the record.
        e.clearImageBytes();
        assertNotNull(cache.getTile(2000, 9, 5, true));
        e.remove();
    }

    @Test
    public void aTileOfAnotherSequenceIsDroppedAndEachSubmitReplacesThePendingLoads() throws Exception {
        // A sequence one below the current maximum makes the tile stale: getTile returns null and
        // the entry leaves the cache.
        CacheEntry old = put(3000, 11, 6, TileCache.getMaxSequence(cache) - 1, new byte[10]);
        assertNull(cache.getTile(3000, 11, 6, true));
        assertNull(TileCache.getCache(cache).lookup(old.getKey()));

        Vector first = new Vector();
        first.addElement(new int[] {1, 1, 9});
        first.addElement(new int[] {1, 2, 9});
        cache.submitTiles(first);
        Vector second = new Vector();
        second.addElement(new int[] {5, 5, 9});
        // The second submit discards the first one's two tiles, leaving only {5, 5, 9} pending.
        cache.submitTiles(second);
        Vector pending = TileCache.getPendingTiles(cache);
        assertEquals(1, pending.size());
        assertEquals(5, ((int[]) pending.elementAt(0))[0]);
    }

    @Test
    public void aFileWithAMissingBlockReadsAsEmpty() throws Exception {
        RecordCacheFile file = new RecordCacheFile("rules_file_");
        // 2500 bytes end up in three records, and the visitor collects their ids.
        byte[] data = new byte[2500];
        java.util.Arrays.fill(data, (byte) 7);
        file.writeData(data);
        final Vector ids = new Vector();
        RecordCache records = new RecordCache("rules_file_");
        records.enumerateRecords(new RecordVisitor() {
            public void onRecord(int[] id) {
                ids.addElement(id);
            }
        }, null);
        assertEquals(3, ids.size());
        // Deleting the middle record makes readData return an empty array rather than the blocks
        // that remain.
        records.deleteRecord((int[]) ids.elementAt(1));
        assertEquals(0, file.readData().length);
    }
}
