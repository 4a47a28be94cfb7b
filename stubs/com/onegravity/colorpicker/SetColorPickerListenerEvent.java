// Stands in for onegravity colorpicker's SetColorPickerListenerEvent (com.onegravity:colorpicker): attaches a listener to a shown picker by its id.
package com.onegravity.colorpicker;

import android.util.SparseArray;

public class SetColorPickerListenerEvent {
    static final SparseArray<ColorPickerListener> LISTENERS = new SparseArray<>();

    public static void setListener(int dialogId, ColorPickerListener listener) {
        LISTENERS.put(dialogId, listener);
    }
}
