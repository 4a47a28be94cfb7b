/*
 * Starts under a German device configuration and picks English (UK) in the language list. It then
 * checks that the first locale of the restarted app's configuration is Locale.UK, not the device's
 * locale.
 */
package com.dorrelor.settings;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class LanguageSettingsTest {

    @Test
    public void appRestartsInTheChosenLanguage() throws Exception {
        SettingsActivity settings = SettingsDrive.openSettings();
        SettingsDrive.click(settings, "Language");
        SettingsDrive.click(settings, "English (UK)");
        assertEquals(Locale.UK, SettingsDrive.leave(settings).getResources().getConfiguration().getLocales().get(0));
    }
}

