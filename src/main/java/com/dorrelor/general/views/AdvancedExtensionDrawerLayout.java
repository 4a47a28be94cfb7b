package com.dorrelor.general.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;

public class AdvancedExtensionDrawerLayout extends AdvancedDrawerLayout {

    /** Konstruktor<br>
     * für Java*/
    public AdvancedExtensionDrawerLayout(Context context) {
        super(context);
    }

    /** Konstruktor<br>
     * für XML*/
    public AdvancedExtensionDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Konstruktor<br>
     * für XML*/
    public AdvancedExtensionDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void updateSlideOffset(CardView cardView, AdvancedDrawerLayout.Setting settings, float sourceOffset, float viewRelOffset, boolean is_left) {
        // The cast assumes every stored setting is the subtype made by createSetting; any other
        // Setting throws a ClassCastException here, outside the try.
        updateSlideOffset(cardView, (Setting) settings, sourceOffset, viewRelOffset, is_left);
    }

    /**
     * Belegt die Verschiebung und Rotation des jeweiligen Layers neu
     */
    protected void updateSlideOffset(CardView cardView, Setting settings, float sourceOffset, float viewRelOffset, boolean is_left) {
        try {
            // Only a positive degree rotates the card. Zero, negative, or any exception inside
            // falls through to the base class's plain slide.
            if (settings.degree > 0) {
                // The degree as a fraction of a quarter turn. For example, 45 degrees gives 0.5,
                // so at full offset the card is pulled back by width/2 * 0.5, a quarter of its
                // width.
                float originDeg = settings.degree/90;
                float offset = sourceOffset*viewRelOffset;
                // Insets push the card past the system bar on the side the drawer opens from.
                if (viewInsets != null) {
                    if (is_left)
                        offset += viewInsets.left*viewRelOffset;
                    else
                        offset -= viewInsets.right*viewRelOffset;
                }
                float offsetX = (is_left ? offset - cardView.getWidth()/2f*originDeg*viewRelOffset : offset + cardView.getWidth()/2f*originDeg*viewRelOffset);
                // Left drawers turn the card negatively and right drawers positively, growing
                // linearly with viewRelOffset up to the full degree.
                float offsetRotation = (is_left ? -1 : 1) * (settings.degree * viewRelOffset);
                ViewCompat.setX(cardView, offsetX);
                ViewCompat.setRotationY(cardView, offsetRotation);
                // Returning here keeps the base update from overwriting X and rotation.
                return;
            }
        } catch (Exception e) {}
        super.updateSlideOffset(cardView, settings, sourceOffset, viewRelOffset, is_left);
    }

    /**
     * Versteckte Klasse welche im Vergleich zu der überliegenden Klasse die Rotation in den Drawer-spezifischen Einstellungen ergänzt
     */
    protected class Setting extends AdvancedDrawerLayout.Setting {

        float degree;

        protected Setting() {
            super();
        }
    }

    /**
     * Setzt die maximale Rotationsgradzahl in Bezug auf die sich sichtbar verschiebende View
     * @param drawerGravity Position des Drawers wo die view hin- bzw. weggestoßen wird
     * @param degree Maximale Rotationsgradzahl der View, wobei dieser Wert auf 45 Grad beschränkt ist
     */
    public void setViewRotation(int drawerGravity, float degree) {
        // The absolute gravity is the key, so relative and absolute gravities for the same side
        // share one entry.
        int gravity = getDrawerViewAbsoluteGravity(drawerGravity);
        Setting s;
        if (!settings.containsKey(gravity)) {
            s = createSetting();
            settings.put(gravity, s);
        }else
            s = (Setting) settings.get(gravity);
        // The degree is capped at 45 with no lower bound. Setting a rotation also always clears
        // the scrim colour and elevation for that side.
        s.degree = (degree > 45 ? 45 : degree);
        s.scrimColor = 0;
        s.drawerElevation = 0f;
    }

    /* (non-Javadoc)
     * @see com.dorrelor.general.views.AdvancedDrawerLayout#createSetting()
     */
    @Override
    protected Setting createSetting() {
        return new Setting();
    }

}
