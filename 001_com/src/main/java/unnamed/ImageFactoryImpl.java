/*
 * Supplies ImageLoader with platform objects: each image method builds a MIDP lcdui Image and
 * wraps it in a Bitmap, and each font method constructs the matching TextMetrics subclass from its
 * arguments.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageFactoryImpl extends ImageLoader {

    protected final TextMetrics createGlyphFont(String fontPath, int size, int numCols, int offset) {
        return new GlyphFont(fontPath, size, numCols, offset);
    }

    protected final TextMetrics createSystemFont(int face, int style, int size) {
        return new SystemFont(face, style, size);
    }

    protected final TextMetrics createResourceFont(String fontPath) {
        return new ResourceFont(fontPath);
    }

    protected final Bitmap decodeImage(InputStream inputStream) throws IOException {
        InputStream source = inputStream;
        // Malformed image data makes Image.createImage throw, and that exception reaches the
        // caller unchanged.
        Image image = Image.createImage(inputStream);
        return new Bitmap(image);
    }

    protected final Bitmap createMutableImage(int width, int height) {
        int h = height;
        int w = width;
        // A MIDP mutable image starts with every pixel white, so callers wanting another
        // background must fill it themselves.
        Image image = Image.createImage(w, h);
        return new Bitmap(image);
    }

    protected final Bitmap newImageFromPath(String path) throws IOException {
        String source = path;
        Image image = Image.createImage(path);
        return new Bitmap(image);
    }

    protected final SpriteWrapper createSprite(Bitmap image, int frames, int delay) {
        // A null image fails the instanceof test, so it raises IllegalArgumentException instead of
        // reaching SpriteWrapper.
        if (image instanceof Bitmap) return new SpriteWrapper((Bitmap) image, frames, delay);
        else throw new IllegalArgumentException("image is not instanceof MidpImage");
    }

}
