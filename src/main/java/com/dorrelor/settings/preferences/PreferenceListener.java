/*
 * Lets an already bound preference repaint its view on request.
 */
package com.dorrelor.settings.preferences;

public interface PreferenceListener {
    void reapply();
}
