// Stands in for onegravity colorpicker's ColorPickerListener (com.onegravity:colorpicker).
package com.onegravity.colorpicker;

public interface ColorPickerListener {
    void onColorChanged(int color);

    void onDialogClosing();
}
