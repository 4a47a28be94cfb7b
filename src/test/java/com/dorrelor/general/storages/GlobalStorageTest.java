/*
 * Writes the language, the country, the showcase flag and a colour through three different entry
 * points. It then reads them back through a newly built GlobalStorage, showing the values are
 * persisted rather than held in one instance. Resetting the locale must clear the stored language
 * as seen by yet another new instance.
 */
package com.dorrelor.general.storages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.dorrelor.general.helper.LocaleHelper;
import com.dorrelor.showcase.Showcase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
// MainApplication does not build yet
@Config(application = android.app.Application.class)
public class GlobalStorageTest {

    @Test
    public void settingsSurviveANewInstance() {
        Context context = RuntimeEnvironment.getApplication();
        LocaleHelper.setLanguage(context, "de", "AT", false);
        Showcase.setEnabled(context, false);
        GlobalStorage.init(context).setColor("main_color", 0xFF3366CC);

        GlobalStorage fresh = new GlobalStorage(context);
        assertEquals("de", fresh.getString("selected_language", null));
        assertEquals("AT", fresh.getString("selected_country", null));
        assertFalse(fresh.getBoolean("use_showcase", true));
        assertEquals(0xFF3366CC, fresh.getColor("main_color", 0));
        // The locale LocaleHelper reports must equal the stored language and country pair.
        assertEquals(new Locale("de", "AT"), LocaleHelper.getLocale(context));

        LocaleHelper.resetLocale(context, false);
        // After the reset, the language key reads back as the null default.
        assertEquals(null, new GlobalStorage(context).getString("selected_language", null));
    }
}
