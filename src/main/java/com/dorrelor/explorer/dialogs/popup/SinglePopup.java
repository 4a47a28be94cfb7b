/*
 * Shows a small anchored popup with one optional icon and one optional line of text, both tinted
 * with one color, which dismisses itself on tap and then runs an optional callback. The content
 * comes either as ready values or as resource ids. The constructors store one set and bind the
 * views at once, and the getters resolve each value by preferring the ready value over the id. The
 * nested enum holds preset id triples and builds or shows configured popups for an anchor view.
 */
package com.dorrelor.explorer.dialogs.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dorrelor.explorer.R;
import com.zenvitec.popup.SimplePopup;

@SuppressWarnings("deprecation")
public class SinglePopup extends SimplePopup {
    /**
     * Used only when the matching direct value is missing; the drawable constructor leaves these
     * at 0.
     */
    private int imageId;
    private int textId;
    private int colorId;

    private Drawable image;
    private String text;
    private int color;

    private ViewGroup layout;
    private ImageView imageView;
    private TextView textView;

    private Runnable onClickListener;

    public SinglePopup(View view, Drawable image, String text, int color) {
        super(view);

        this.image = image;
        this.text = text;
        this.color = color;

        // Fields must be assigned before bindLayout, which reads them through the getters.
        initialize();
        bindLayout();
    }

    public SinglePopup(View view, int imageId, int textId, int colorId) {
        super(view);

        this.imageId = imageId;
        this.textId = textId;
        this.colorId = colorId;

        initialize();
        bindLayout();
    }

    private void initialize() {
        try {
            // Any exception is swallowed so construction still reaches bindLayout.
            setOutsideTouchable(true);
            setFocusable(true);
        } catch (Exception ignored) { }
    }

    /**
     * Returns this for chaining, as the enum helpers do; the field is read at tap time, so setting
     * it after binding still works.
     */
    public SinglePopup setOnClickListener(Runnable onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }

    @Override
    public View createLayout(View parent) {
        return inflateLayout(R.layout.single_popup);
    }

    /**
     * Left empty; binding happens in the private bindLayout called by the constructors.
     */
    @Override
    public void bindLayout(View view) {

    }

    private void bindLayout() {

        layout = (ViewGroup) findViewById(R.id.single_popup_layout);
        imageView = (ImageView) findViewById(R.id.single_popup_image);
        textView = (TextView) findViewById(R.id.single_popup_text);

        Drawable image = getImage(getContext());
        String text = getText(getContext());
        int color = getColor(getContext());

        try {

            // A missing icon collapses the image view with GONE, and the transparent resource
            // clears any earlier drawable.
            if (image != null) {

                imageView.setImageDrawable(image);
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setImageResource(android.R.color.transparent);
                imageView.setVisibility(View.GONE);
            }
        } catch (Exception ignored) { }

        try {

            // Null and empty text are treated alike: cleared and collapsed.
            if (text != null && text.length() > 0) {

                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setText("");
                textView.setVisibility(View.GONE);
            }
        } catch (Exception ignored) { }

        try {

            // SRC_ATOP tints only the icon's opaque pixels, so its shape stays while its color
            // becomes the popup color.
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

            textView.setTextColor(color);
        } catch (Exception ignored) { }

        try {

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismissed before the callback runs, so the popup closes even if the callback
                    // throws; that exception is only printed.
                    dismiss();

                    try {
                        if (onClickListener != null)
                            onClickListener.run();
                    } catch (Exception e) { e.printStackTrace(); }
                }
            });
        } catch (Exception ignored) { }
    }

    /**
     * With the drawable constructor imageId is 0, so a null image makes the lookup fail and return
     * null, hiding the icon.
     */
    private Drawable getImage(Context context) {
        if (image != null)
            return image;

        if (context != null) {
            try {
                return ContextCompat.getDrawable(context, imageId);
            } catch (Exception e) { }
        }

        return null;
    }

    public String getText(Context context) {
        if (text != null)
            return text;

        if (context != null) {
            try {
                return context.getString(textId);
            } catch (Exception e) { }
        }

        return null;
    }

    /**
     * A color of 0 counts as unset, so transparent passed directly falls through to colorId; no
     * context or a failed lookup gives Color.BLACK.
     */
    public int getColor(Context context) {
        if (color != 0)
            return color;

        if (context != null) {
            try {
                return ContextCompat.getColor(context, colorId);
            } catch (Exception e) {
                return Color.BLACK;
            }
        }

        return Color.BLACK;
    }

    @SuppressWarnings("deprecation")
    public enum Popup {

        DELETE(R.mipmap.ic_delete, R.string.prompt_delete, R.color.colorNegative),
        OPEN(R.mipmap.ic_open, R.string.prompt_open, R.color.colorPositive);

        private int imageId;
        private int textId;
        private int colorId;

        Popup(int imageId, int textId, int colorId) {
            this.imageId = imageId;
            this.textId = textId;
            this.colorId = colorId;
        }

        /**
         * Returns null for a null anchor; otherwise a popup the caller must still show.
         */
        public SimplePopup build(final View view) {
            return build(view, null);
        }

        public SimplePopup build(final View view, final Runnable onClickListener) {
            SimplePopup popup = null;

            if (view != null) {

                popup = new SinglePopup(view, imageId, textId, colorId)
                        .setOnClickListener(onClickListener);
            }

            return popup;
        }

        public SimplePopup show(final View view) {
            return show(view, null);
        }

        /**
         * Same construction as build, but it is displayed with showAsDropDown at once and returned
         * so the caller can dismiss it.
         */
        public SimplePopup show(final View view, final Runnable onClickListener) {
            if (view != null) {

                SimplePopup popup = new SinglePopup(view, imageId, textId, colorId)
                                .setOnClickListener(onClickListener);

                popup.showAsDropDown();
                return popup;
            }

            return null;
        }
    }
}
