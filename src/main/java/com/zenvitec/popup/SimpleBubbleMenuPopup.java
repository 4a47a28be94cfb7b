package com.zenvitec.popup;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.container.SimpleMenuItem;
import com.zenvitec.views.drawable.BubbleCardDrawable;

import java.util.List;

/**
 * Menu popup whose rows sit on bubble backgrounds. Sizes and margins are in pixels; a size below
 * zero keeps the default.
 */
public class SimpleBubbleMenuPopup extends SimpleMenuPopup {
    private int bubbleColor = Color.WHITE;
    private int bubbleColorSelected = Color.LTGRAY;
    private ColorFilter imageColorFilter;
    private int imageMargins = -1;
    private int imageSize = -1;
    private int textMargins = -1;
    private int textSize = -1;

    public SimpleBubbleMenuPopup(View anchor) {
        super(anchor);
    }

    public SimpleBubbleMenuPopup(View anchor, List<SimpleMenuItem> menuItems) {
        super(anchor, menuItems);
    }

    /**
     * Color of the bubbles.
     */
    @Override
    public void setBackgroundColor(int color) {
        bubbleColor = color;
        refresh();
    }

    /**
     * Color of a pressed bubble, with its alpha scaled by the factor.
     */
    public void setBackgroundColorSelected(int color, float alpha) {
        bubbleColorSelected = Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
        refresh();
    }

    public void setImageColorFilter(ColorFilter filter) {
        imageColorFilter = filter;
        refresh();
    }

    public void setImageMargins(int margins) {
        imageMargins = margins;
        refresh();
    }

    public void setLayoutImageSize(int size) {
        imageSize = size;
        refresh();
    }

    public void setTextMargins(int margins) {
        textMargins = margins;
        refresh();
    }

    /**
     * Width of the text.
     */
    public void setLayoutTextSize(int size) {
        textSize = size;
        refresh();
    }

    @Override
    protected void bindItemView(View row, SimpleMenuItem item) {
        super.bindItemView(row, item);

        BubbleCardDrawable pressed = new BubbleCardDrawable();
        pressed.setColor(bubbleColorSelected);
        BubbleCardDrawable normal = new BubbleCardDrawable();
        normal.setColor(bubbleColor);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, pressed);
        background.addState(new int[0], normal);
        row.setBackground(background);

        ImageView image = getImageView(row);
        image.setColorFilter(imageColorFilter);
        LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams) image.getLayoutParams();
        if (imageSize >= 0) {
            imageParams.width = imageSize;
            imageParams.height = imageSize;
        }
        if (imageMargins >= 0)
            imageParams.setMargins(imageMargins, imageMargins, imageMargins, imageMargins);
        image.setLayoutParams(imageParams);

        TextView text = getTextView(row);
        LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) text.getLayoutParams();
        textParams.width = textSize >= 0 ? textSize : ViewGroup.LayoutParams.WRAP_CONTENT;
        if (textMargins >= 0)
            textParams.setMargins(textMargins, textMargins, textMargins, textMargins);
        text.setLayoutParams(textParams);
    }
}
