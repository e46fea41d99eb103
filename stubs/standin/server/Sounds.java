/*
 * Stand-in online server (part of stubs/standin): the "sound" answer. There is no speech here; a
 * text becomes a WAV clip (8 kHz, 8-bit mono PCM, what JSR-135 players take as audio/x-wav) of
 * short tones, one a letter or digit, a pause a space, so its length follows the text.
 */
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

final class Sounds {

    private static final int RATE = 8000;

    private Sounds() {
    }

    static byte[] wav(String text) {
        int toneSamples = RATE * 70 / 1000;
        int gapSamples = RATE * 20 / 1000;
        int spaceSamples = RATE * 60 / 1000;
        java.io.ByteArrayOutputStream pcm = new java.io.ByteArrayOutputStream();
        String t = text == null ? "" : text;
        for (int i = 0; i < t.length(); i++) {
            char c = Character.toLowerCase(t.charAt(i));
            if (Character.isLetterOrDigit(c)) {
                double freq = 300 + (c % 32) * 25;
                for (int s = 0; s < toneSamples; s++) {
                    double env = Math.min(1.0, Math.min(s, toneSamples - s) / 80.0);
                    pcm.write(128 + (int) (60 * env * Math.sin(2 * Math.PI * freq * s / RATE)));
                }
                silence(pcm, gapSamples);
            } else {
                silence(pcm, spaceSamples);
            }
        }
        if (pcm.size() == 0) {
            silence(pcm, spaceSamples);
        }
        byte[] data = pcm.toByteArray();
        Wire.Payload le = new Wire.Payload();
        le.raw("RIFF".getBytes(StandardCharsets.US_ASCII)).raw(le32(36 + data.length))
            .raw("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).raw(le32(16)).raw(le16(1)).raw(le16(1))
            .raw(le32(RATE)).raw(le32(RATE)).raw(le16(1)).raw(le16(8))
            .raw("data".getBytes(StandardCharsets.US_ASCII)).raw(le32(data.length)).raw(data);
        return le.bytes();
    }

    private static void silence(java.io.ByteArrayOutputStream out, int n) {
        for (int i = 0; i < n; i++) {
            out.write(128);
        }
    }

    private static byte[] le32(int v) {
        return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
    }

    private static byte[] le16(int v) {
        return new byte[] { (byte) v, (byte) (v >> 8) };
    }

    /** The sound reply: one tag stream per requested text, each holding its clip in tag 10. */
    static byte[] reply(List<Map<String, String>> groups) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (Map<String, String> g : groups) {
            byte[] one = new Wire.TagStream().tag(10, wav(g.get("text"))).bytes();
            out.write(one, 0, one.length);
        }
        return out.toByteArray();
    }
}
