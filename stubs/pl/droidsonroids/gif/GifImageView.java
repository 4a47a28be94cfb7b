// Stands in for android-gif-drawable (pl.droidsonroids.gif) GifImageView: the ImageView the layout inflates to
// show a GifDrawable, which animates by itself once started.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
