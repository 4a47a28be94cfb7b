/*
 * Drives the explorer under Robolectric to check the app lock. A PIN is chosen and fingerprint
 * unlock is turned on in the settings. After that, every return from the background must show the
 * PIN prompt until the right PIN or a successful fingerprint scan dismisses it. The shared steps
 * come from the static helpers imported from Lock: opening settings, the PIN pad, the prompt text,
 * and leaving and returning. The fingerprint device is set up before the app starts.
 */
package com.dorrelor.general.security;

import static com.dorrelor.AppStart.dialog;
import static com.dorrelor.general.security.Lock.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dorrelor.AppStart;
import com.dorrelor.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LockTest {

    @Test
    public void lockedOnReturnUntilTheRightPinOrFingerprint() throws Exception {
        // The shadowed sensor is kept so the test can report a successful scan later, after the
        // lock has come back.
        ShadowFingerprintManager sensor = fingerprintDevice();
        ActivityController<? extends Activity> explorer = AppStart.start(null);

        // The protection settings: a PIN (chosen twice on the pad), then fingerprint unlock.
        ActivityController<SettingsActivity> settings = openSettings(explorer);
        choosePin(settings, "1234");
        assertNull(dialog());
        assertTrue(SecurityHelper.isProtected(explorer.get()));
        tapPreference(settings, "general_preference_use_fingerprint_unlock");
        closeSettings(settings, explorer);
        // The PIN is entered once more after the settings close, so the explorer is unlocked
        // before the return checks below.
        pin("1234");

        // Back after a while: the PIN is asked; a wrong one is refused and the lock stays.
        leaveAndReturn(explorer);
        assertEquals("Enter your PIN", prompt());
        pin("0000");
        // The refusal shows as a toast, while the prompt stays up with the same text.
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
        assertEquals("Enter your PIN", prompt());
        pin("1234");
        assertNull(dialog());
        // Unlocking must leave the explorer running, not finishing.
        assertFalse(explorer.get().isFinishing());

        // The fingerprint sensor unlocks as well.
        leaveAndReturn(explorer);
        assertEquals("Enter your PIN", prompt());
        sensor.authenticationSucceeds();
        // Gives the fingerprint result time to dismiss the prompt before the check.
        AppStart.idle(700);
        assertNull(dialog());
    }
}
