/*
 * Accepts image bytes only when they start with the eight-byte PNG signature, then passes the same
 * stream to ImageLoader.loadPng; anything else raises IllegalArgumentException.
 */
package unnamed;

import java.io.ByteArrayInputStream;

public final class PngImageLoader {
  private static final int[] pngSignature = new int[]{
    137,80,78,71,13,10,26,10
  };


  private static boolean hasSignature(ByteArrayInputStream inputStream, int[] signatureBytes)
  {
    if (inputStream.markSupported()) {
      inputStream.mark(0x400);
      try {
        int b = 0;
        while (b < signatureBytes.length) {
          final int imageSig = inputStream.read();
          if (imageSig == signatureBytes[b]) {
            b++;
          } else {
            return false;
          }
        }
        return true;
      } catch (Exception e) {}
      finally {
        // Reset runs on match and mismatch alike, so the decoder receives the stream from its
        // first byte.
        inputStream.reset();
      }
      return false;
    } else {
      throw new RuntimeException("can't mark stream");
    }
  }


  public static Bitmap loadImage(byte[] imageData)
  {
    ByteArrayInputStream inputStream = new ByteArrayInputStream(imageData);
    if (PngImageLoader.hasSignature(inputStream, pngSignature)) {
      return ImageLoader.loadPng(inputStream);
    }
    throw new IllegalArgumentException("unknown image format");
  }

}
