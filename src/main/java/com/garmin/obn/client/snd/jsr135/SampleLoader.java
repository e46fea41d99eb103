/*
 * Holds one language's named clips in a static table and turns a description into a playable
 * sample. loadSamples fills the table from a bundled resource. createSample splits the description
 * into keys and looks each one up. It then either joins the clips into one TTSSample or hands them
 * to a CannedSample to play in turn. Unknown keys fall back to the VPM_ERROR clip.
 */
package com.garmin.obn.client.snd.jsr135;

import com.garmin.obn.client.snd.Sample;
import com.garmin.obn.client.sys.Platform;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import com.garmin.obn.client.sys.Logger;
import unnamed.StreamCloser;
import unnamed.Tokenizer;

public final class SampleLoader
{
    private static Hashtable samples = new Hashtable();
    private static boolean mergeEnabled = true;
    /**
     * Six-byte header that each stored clip is expected to start with; merging strips it from each
     * clip and writes it once at the front.
     */
    private static byte header[] = { 35, 33, 65, 77, 82, 10 };

    public static void loadSamples(String languageCode) {
        // Cleared first, so a missing resource leaves the table empty and a read error keeps only
        // the records read before it.
        samples.clear();
        String name = "/" + languageCode + "-sounds.bin";
        InputStream resourceStream = Platform.getResourceStream(name);
        if (resourceStream == null) {
            return;
        }

        DataInputStream dis = new DataInputStream(resourceStream);

        try {
            // Each record is a modified-UTF key, a big-endian int length, then that many bytes; a
            // repeated key replaces the earlier clip.
            while (dis.available() > 0) {
                String key = dis.readUTF();
                int length = dis.readInt();
                byte[] bytes = new byte[length];
                dis.readFully(bytes);
                samples.put(key, bytes);
            }
        }
        catch (IOException e) {
            Logger.getInstance().warn("Error loading canned samples: " + e.getMessage());
        }
        finally {
            StreamCloser.closeQuietly(dis);
        }
    }

    public static Sample createSample(String desc) {
        Vector parts = new Vector();
        Tokenizer tz = new Tokenizer(desc);

        while (tz.hasMoreTokens()) {
            String key = tz.nextToken();
            byte[] data = getSampleBytes(key);
            parts.addElement(new SampleData(key, data, 2));
        }

        if (parts.size() > 0) {
            SampleData[] data = new SampleData[parts.size()];
            parts.copyInto(data);

            if (mergeEnabled) {
                return mergeSamples(data);
            }
            else {
                return new CannedSample(data);
            }
        }
        else {
            // No tokens: a single-clip CannedSample of the error clip.
            byte[] errFile = getSampleBytes("VPM_ERROR");
            SampleData data[] = { new SampleData("VPM_ERROR", errFile, 2) };
            Logger.getInstance().warn("Invalid Sample: Num keys = 0");
            return new CannedSample(data);
        }
    }

    private static Sample mergeSamples(SampleData[] data) {
        Sample sample = null;

        try {
            int totalSize = 0;
            SampleData sd = null;

            for (int i = 0; i < data.length; i++) {
                sd = data[i];
                // Example: clips of 100 and 50 bytes give 94 + 44 = 138, so newData is 144 bytes.
                totalSize += sd.getData().length - header.length;
            }

            byte newData[] = new byte[6 + totalSize];
            System.arraycopy(header, 0, newData, 0, header.length);

            int offset = header.length;
            for (int i = 0; i < data.length; i++) {
                sd = data[i];
                byte[] sampleBytes = sd.getData();
                int size = sampleBytes.length - header.length;
                System.arraycopy(sampleBytes, header.length, newData, offset, size);
                offset += size;
            }

            SampleData merged = new SampleData("", newData, 2);
            sample = new TTSSample(merged.getData(), merged.getType());
        }
        catch (Exception e) {
            byte[] errFile = getSampleBytes("VPM_ERROR");
            SampleData[] sd = { new SampleData("VPM_ERROR", errFile, 2) };
            sample = new CannedSample(sd);

            Logger.getInstance().warn("Error creating merged tts sample.");
        }

        return sample;
    }

    private static byte[] getSampleBytes(String key) {
        if (samples.containsKey(key)) {
            return (byte[]) samples.get(key);
        }
        else {
            Logger.getInstance().warn("Invalid Sample: " + key);
            // May be null if the table has no VPM_ERROR entry either.
            return (byte[]) samples.get("VPM_ERROR");
        }
    }

}
