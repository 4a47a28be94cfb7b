// Stands in for onegravity colorpicker's ColorPickerDialog (com.onegravity:colorpicker): picks a colour with hue, saturation, value (and alpha) sliders.
package com.onegravity.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPickerDialog {
    private static int lastId;

    private final Context context;
    private final boolean useAlpha;
    private int color;

    public ColorPickerDialog(Context context, int initialColor, boolean useAlpha) {
        this.context = context;
        this.color = useAlpha ? initialColor : initialColor | 0xFF000000;
        this.useAlpha = useAlpha;
    }

    /** Shows the picker and returns the id its listener is set under; each pick and the closing go to that listener. */
    public int show() {
        final int id = ++lastId;
        float density = context.getResources().getDisplayMetrics().density;
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        int[] max = {360, 100, 100, 255}, start = {(int) hsv[0], (int) (hsv[1] * 100), (int) (hsv[2] * 100), Color.alpha(color)};

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding((int) (24 * density), (int) (16 * density), (int) (24 * density), 0);
        final View preview = new View(context);
        preview.setBackgroundColor(color);
        layout.addView(preview, LinearLayout.LayoutParams.MATCH_PARENT, (int) (48 * density));
        final SeekBar[] bars = new SeekBar[useAlpha ? 4 : 3];
        SeekBar.OnSeekBarChangeListener onChange = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser)
                    return;
                color = Color.HSVToColor(useAlpha ? bars[3].getProgress() : 0xFF,
                        new float[]{bars[0].getProgress(), bars[1].getProgress() / 100f, bars[2].getProgress() / 100f});
                preview.setBackgroundColor(color);
                ColorPickerListener listener = SetColorPickerListenerEvent.LISTENERS.get(id);
                if (listener != null)
                    listener.onColorChanged(color);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        for (int i = 0; i < bars.length; i++) {
            bars[i] = new SeekBar(context);
            bars[i].setMax(max[i]);
            bars[i].setProgress(start[i]);
            bars[i].setOnSeekBarChangeListener(onChange);
            layout.addView(bars[i]);
        }

        new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> {
                    ColorPickerListener listener = SetColorPickerListenerEvent.LISTENERS.get(id);
                    SetColorPickerListenerEvent.LISTENERS.remove(id);
                    if (listener != null)
                        listener.onDialogClosing();
                })
                .show();
        return id;
    }
}
