/*
 * Stand-in online server (part of stubs/standin): the "gmResource" answer (text bundle update).
 * The server holds bundles only when a bundle dir is set (--bundles DIR / standin.bundles). For
 * the requested language it takes DIR/<language>.txt, a bundle source in the readable format of
 * the program's own bundle source, built with the build tool tools.BundleBuilder (looked up on
 * the class path; its header timestamp is the source's @timestamp line, or the file's time when
 * the line is missing), or else a prebuilt DIR/<language>.tunick. It answers "int length +
 * bundle" only when that bundle's timestamp is newer than the program's (GMResVersion);
 * otherwise with an empty body, which the program takes as no update.
 */
package standin.server;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class Bundles {

    private static final int BUNDLE_MAGIC = 0xD0EADEE4;

    private final File dir;

    Bundles(File dir) {
        this.dir = dir;
    }

    String describe() {
        return dir == null ? "none" : dir.getAbsolutePath();
    }

    byte[] reply(String language, String haveVersion) throws IOException {
        byte[] bundle = bundle(language);
        if (bundle == null) {
            return new byte[0];
        }
        long have;
        try {
            have = haveVersion == null ? -1 : Long.parseLong(haveVersion.trim());
        } catch (NumberFormatException e) {
            have = -1;
        }
        if (timestamp(bundle) <= have) {
            return new byte[0];
        }
        return new Wire.Payload().i32(bundle.length).raw(bundle).bytes();
    }

    /** The bundle held for a language, or null. */
    byte[] bundle(String language) throws IOException {
        if (dir == null || language == null || !language.matches("[A-Za-z0-9_-]+")) {
            return null;
        }
        File source = new File(dir, language + ".txt");
        if (source.isFile()) {
            String text = new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8);
            long ts = text.matches("(?s).*(^|\\n)\\s*@timestamp\\s+\\d+.*") ? -1L : source.lastModified();
            try {
                Class<?> builder = Class.forName("tools.BundleBuilder");
                Method build = builder.getMethod("build", String.class, String.class, long.class);
                return (byte[]) build.invoke(null, text, language, ts);
            } catch (ClassNotFoundException e) {
                System.out.println("[standin] " + source + ": tools.BundleBuilder is not on the class path");
            } catch (ReflectiveOperationException e) {
                throw new IOException("building " + source + ": " + e.getCause(), e);
            }
        }
        File built = new File(dir, language + ".tunick");
        if (built.isFile()) {
            return Files.readAllBytes(built.toPath());
        }
        return null;
    }

    static long timestamp(byte[] bundle) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bundle));
        if (in.readInt() != BUNDLE_MAGIC) {
            throw new IOException("not a text bundle");
        }
        return in.readLong();
    }
}
