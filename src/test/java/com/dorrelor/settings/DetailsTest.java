/*
 * Opens About from the settings and builds the details activity from the intent the settings
 * started, then checks the text on its first page. It then taps Privacy and expects the view pager
 * to move to the second page, which holds the privacy text.
 */
package com.dorrelor.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.viewpager.widget.ViewPager;

import com.dorrelor.AppStart;
import com.dorrelor.details.DetailsActivity;
import com.dorrelor.explorer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

    @Test
    public void aboutShowsItsTextAndPrivacyIsReachable() throws Exception {
        SettingsActivity settings = SettingsDrive.openSettings();
        SettingsDrive.click(settings, "About");
        // Robolectric records started intents instead of launching them, so the details activity
        // is built from that recorded intent.
        Activity details = Robolectric.buildActivity(DetailsActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        AppStart.idle(500);

        assertNotNull(SettingsDrive.find(details, "Send files to another device in the same network. The receiver shows a key that the sender enters."));
        SettingsDrive.click(details, "Privacy");
        // Index 1 is the pager's second page.
        assertEquals(1, ((ViewPager) details.findViewById(R.id.activity_details_view_pager)).getCurrentItem());
        assertNotNull(SettingsDrive.find(details, "It shows no ads and contains no analytics or tracking."));
    }
}
