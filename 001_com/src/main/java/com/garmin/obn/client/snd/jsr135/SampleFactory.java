/*
 * Keeps a table of canned voice samples for the current language and turns a string of sample keys
 * into one playable object. loadSamples replaces the table from a bundled binary resource. create
 * splits the key string and looks up each key. With merging on, it joins the AMR clips into a
 * single TTSSample; otherwise it wraps them in a CannedSample that plays them clip by clip.
 * Unknown keys and failures fall back to the VPM_ERROR sample.
 */
package com.garmin.obn.client.snd.jsr135;

import com.garmin.obn.client.sys.Logger;
import com.garmin.obn.client.sys.SysModule;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.CharSplitter;
import unnamed.Player2;

/**
 * Loads the canned voice samples of a language and builds playable
 * samples from them.
 */
public final class SampleFactory {
    private static Hashtable samples = new Hashtable();
    private static boolean mergeEnabled = true;
    /**
     * The six-byte AMR file header that merge writes once at the start of the joined clip.
     */
    private static byte[] amrHeader = new byte[] {
        '#', '!', 'A', 'M', 'R', '\n'
    };

    /** @param lang is the string ID of the language to use */
    public static void loadSamples(String lang) {
        // Clearing first means a missing or broken resource leaves no samples from the previous
        // language.
        samples.clear();

        String binarySoundFileName = "/" + lang + "-sounds.bin";
        InputStream is = SysModule.getResourceStream(binarySoundFileName);
        if (is == null) {
            return; // this means no canned samples
        }
        DataInputStream dis = new DataInputStream(is);

        try {
            // Each record is a readUTF key, a four-byte big-endian length, then that many bytes;
            // reading stops when the stream reports nothing available, and records read before an
            // IOException stay in the table.
            while (dis.available() > 0) {
                String key = dis.readUTF();
                byte [] sample = new byte[dis.readInt()];
                dis.readFully(sample);
                samples.put(key, sample);
            }
        } catch (IOException e) {
            Logger.getInstance().warn("Error loading canned samples: "
                + e.getMessage());
        } finally {
            try {
                dis.close();
            } catch (IOException e) {
                // nothing more to release
            }
        }
    }

    public static Player2 create(String toPlay) {
        Vector sd = new Vector();
        CharSplitter splitter = new CharSplitter(toPlay);
        while (splitter.hasMoreTokens()) {
            String sample = splitter.nextToken();
            byte [] tmp = lookup(sample);
            sd.addElement(new SampleData(sample, tmp, 2));
        }

        if (sd.size() > 0) {
            SampleData[] samples = new SampleData[sd.size()];
            sd.copyInto(samples);
            if (SampleFactory.mergeEnabled) {
                return merge(samples);
            } else {
                return new CannedSample(samples);
            }
        } else {
            // An input with no keys still yields a player, holding only the error sample.
            SampleData[] samples = new SampleData[1];
            byte [] tmp = lookup("VPM_ERROR");
            samples[0] = new SampleData("VPM_ERROR", tmp, 2);
            Logger.getInstance().warn("Invalid Sample: Num keys = 0");
            return new CannedSample(samples);
        }
    }

    /**
     * Strips the first six bytes of every clip and writes one header in front; for example, clips
     * of 106 and 56 bytes give 100 + 50 + 6 = 156 bytes.
     */
    private static Player2 merge(SampleData[] sd) {
        try {
            int totalLength = 0;
            for (int i = 0; i < sd.length; i++) {
                int len = sd[i].getData().length;
                len -= 6; //header length
                totalLength += len;
            }
            byte [] tmp = new byte[totalLength + 6]; //header
            System.arraycopy(amrHeader, 0, tmp, 0, amrHeader.length);
            int offset = 6;
            for (int i = 0; i < sd.length; i++) {
                byte [] b = sd[i].getData();
                int len = b.length - 6; //skip header
                System.arraycopy(b, 6, tmp, offset, len);
                offset += len;
            }
            SampleData sample = new SampleData("", tmp, 2);
            return new TTSSample(sample.getData(), sample.getFormat());
        } catch (Exception ex) {
            byte [] tmp = lookup("VPM_ERROR");

            SampleData [] error = new SampleData[1];
            error[0] = new SampleData("VPM_ERROR", tmp, 2);
            Logger.getInstance().warn("Error creating merged tts sample.");
            return new CannedSample(error);
        }
    }

    /**
     * Unknown keys are logged and replaced by the VPM_ERROR clip, which is null when the table has
     * no such entry.
     */
    private static byte [] lookup(String key) {
        byte [] tmp = null;
        if (samples.containsKey(key)) {
            tmp = (byte [])samples.get(key);
        } else {
            Logger.getInstance().warn("Invalid Sample: " + key);
            tmp = (byte [])samples.get("VPM_ERROR");
        }
        return tmp;
    }
}
