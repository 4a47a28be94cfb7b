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
        Activity details = Robolectric.buildActivity(DetailsActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        AppStart.idle(500);

        assertNotNull(SettingsDrive.find(details, "Send files to another device in the same network. The receiver shows a key that the sender enters."));
        SettingsDrive.click(details, "Privacy");
        assertEquals(1, ((ViewPager) details.findViewById(R.id.activity_details_view_pager)).getCurrentItem());
        assertNotNull(SettingsDrive.find(details, "This app collects no personal data and sends nothing to its makers or to third parties. It shows no ads and uses no analytics. Your files, settings, startup tabs, default apps and protection data stay on this device; the password of protected areas is stored encrypted. Files leave the device only when you send them to another device in your network or share them with another app, and only the files you chose."));
    }
}
