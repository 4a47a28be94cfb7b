/*
 * Sets up protection in the settings (a PIN, fingerprint unlock and the protected areas), then
 * checks how it was stored. Everything is read back through new SessionLoader instances rather
 * than through the running screens. Two records live under SecurityHelper.STORAGE_NAME: one opened
 * with the app's public key from KeyStorage that holds the options, and one that opens only with
 * the chosen PIN. A newly built settings activity must then show both switches checked, with no
 * dialog.
 */
package com.dorrelor.general.security;

import static com.dorrelor.AppStart.dialog;
import static com.dorrelor.general.security.Lock.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.dorrelor.AppStart;
import com.dorrelor.explorer.R;
import com.dorrelor.general.storages.KeyStorage;
import com.dorrelor.settings.SettingsActivity;
import com.dorrelor.utility.session.SessionLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ProtectionSettingsTest {

    @Test
    public void protectionSettingsAreReadBackThroughANewSession() throws Exception {
        // Called before the app starts so a fingerprint sensor is present; the returned shadow is
        // not needed here.
        fingerprintDevice();
        ActivityController<? extends Activity> explorer = AppStart.start(null);
        ActivityController<SettingsActivity> settings = openSettings(explorer);
        choosePin(settings, "2580");
        tapPreference(settings, "general_preference_use_fingerprint_unlock");
        toggleAreas(settings, "2580", R.string.area_private_storage, R.string.area_settings);
        // Both activities are destroyed so nothing read below comes from live objects.
        settings.pause().stop().destroy();
        explorer.destroy();

        // New sessions over what is stored: the data opens with the app's key, the lock only with the PIN.
        Application app = RuntimeEnvironment.getApplication();
        Bundle data = SessionLoader.with(app, SecurityHelper.STORAGE_NAME, "protection_data", new KeyStorage(app).getPublicKey()).getSessionData();
        assertTrue(data.getBoolean(SecurityHelper.DataKey.KEY_USE_FINGERPRINT));
        // The protected areas are stored as one code string; fromCode turns it back into a bundle
        // of booleans keyed by area id.
        Bundle areas = ProtectionHelper.fromCode(data.getString(SecurityHelper.DataKey.KEY_PROTECTED_AREAS));
        // Explorer was not toggled yet reads true, and settings was toggled and reads false. So
        // after choosePin, explorer and settings start protected and private storage does not.
        assertTrue(areas.getBoolean(Area.PRIVATE_STORAGE.getId()) && areas.getBoolean(Area.EXPLORER.getId()));
        assertFalse(areas.getBoolean(Area.SETTINGS.getId()));
        // A wrong PIN finds no session in the lock record while the chosen one does, so the PIN
        // works as that record's key.
        assertFalse(SessionLoader.with(app, SecurityHelper.STORAGE_NAME, "protection", "0000").hasSession());
        assertTrue(SessionLoader.with(app, SecurityHelper.STORAGE_NAME, "protection", "2580").hasSession());
        // The plain shared preferences must not show the area id as text, so the areas are
        // readable only through the record.
        assertFalse(app.getSharedPreferences(SecurityHelper.STORAGE_NAME, 0).getAll().toString().contains(Area.PRIVATE_STORAGE.getId()));

        // The settings page, opened anew, shows them.
        PreferenceFragmentCompat page = (PreferenceFragmentCompat) Robolectric.buildActivity(SettingsActivity.class).setup().get()
                .getSupportFragmentManager().findFragmentById(R.id.settings_activity_content);
        AppStart.idle(300);
        // Settings is no longer a protected area, so opening it must show no PIN dialog.
        assertNull(dialog());
        assertTrue(((TwoStatePreference) page.findPreference("general_preference_use_password_protection")).isChecked());
        assertTrue(((TwoStatePreference) page.findPreference("general_preference_use_fingerprint_unlock")).isChecked());
    }
}
