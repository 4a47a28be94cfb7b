// Stands in for android-gif-drawable (pl.droidsonroids.gif) GifDrawable: a GIF decoded by Android's own
// ImageDecoder (an AnimatedImageDrawable when it has frames); data that is not a GIF is refused as the library does.
package pl.droidsonroids.gif;

import android.content.ContentResolver;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Wraps the drawable that ImageDecoder returns, while the library's GifDrawable extends Drawable
 * itself and decodes the frames on its own.
 */
public class GifDrawable extends DrawableWrapper implements Animatable {
    private boolean recycled;

    public GifDrawable(ContentResolver resolver, Uri uri) throws IOException {
        this(read(resolver.openInputStream(uri)));
    }

    public GifDrawable(File file) throws IOException {
        this(read(new FileInputStream(file)));
    }

    public GifDrawable(byte[] bytes) throws IOException {
        super(decode(bytes));
    }

    private static byte[] read(InputStream in) throws IOException {
        if (in == null)
            throw new IOException("No stream");
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    private static Drawable decode(byte[] bytes) throws IOException {
        if (bytes.length < 6 || !new String(bytes, 0, 6, "US-ASCII").matches("GIF8[79]a"))
            throw new IOException("Not a GIF");
        return ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes)));
    }

    @Override
    public void start() {
        if (getDrawable() instanceof Animatable)
            ((Animatable) getDrawable()).start();
    }

    @Override
    public void stop() {
        if (getDrawable() instanceof Animatable)
            ((Animatable) getDrawable()).stop();
    }

    @Override
    public boolean isRunning() {
        return getDrawable() instanceof Animatable && ((Animatable) getDrawable()).isRunning();
    }

    /** Stops the animation and lets go of the frames. */
    public void recycle() {
        stop();
        if (getDrawable() instanceof BitmapDrawable)
            ((BitmapDrawable) getDrawable()).getBitmap().recycle();
        setDrawable(null);
        recycled = true;
    }

    public boolean isRecycled() {
        return recycled;
    }
}
