/*
 * Receives an interaction with a view through onInteract.
 */
package com.dorrelor.explorer.interfaces;

import android.view.View;

public interface Interactable {
    void onInteract(View view);
}
