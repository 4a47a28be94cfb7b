/*
 * Helpers for the security tests that act as a user in settings and on the PIN pad.
 * fingerprintDevice also builds a fingerprint device from Robolectric's sensor shadow and an
 * "AndroidKeyStore" provider whose KeyStore and AES KeyGenerator share one static map of keys by
 * alias. openSettings and closeSettings move the explorer's ActivityController through pause,
 * stop, restart and resume around a SettingsActivity, and leaveAndReturn does the same with a
 * longer idle in between. tapPreference, choosePin, toggleAreas, pin and cancel click through
 * preferences and dialogs, and each calls AppStart.idle afterwards.
 */
package com.dorrelor.general.security;

import static com.dorrelor.AppStart.dialog;
import static com.dorrelor.AppStart.tapText;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyGenParameterSpec;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.dorrelor.AppStart;
import com.dorrelor.explorer.R;
import com.dorrelor.settings.SettingsActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** What the security tests do as a user: settings taps, PIN pad entries, leaving and coming back. */
final class Lock {

    /** A device with one enrolled finger: the sensor is Robolectric's shadow, the key store a plain one in memory. */
    static ShadowFingerprintManager fingerprintDevice() {
        Application app = RuntimeEnvironment.getApplication();
        // The fingerprint feature and permission are set before the sensor shadow is configured.
        // The sensor then reports hardware and one enrolled finger.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        // Security.addProvider puts this provider last in the order and skips it when a provider
        // named AndroidKeyStore is already installed, so a second call in the same process keeps
        // the first one. Lookups resolve Store and Generator by class name, which is why both are
        // public static.
        Security.addProvider(new Provider("AndroidKeyStore", "1", "device key store") {{
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }});
        return sensor;
    }

    /** Opens the settings from the drawer's footer item; the explorer goes to the background. */
    static ActivityController<SettingsActivity> openSettings(ActivityController<? extends Activity> explorer) throws Exception {
        Activity activity = explorer.get();
        tapText(activity.getWindow().getDecorView(), activity.getString(R.string.settings));
        // The explorer pauses, settings is built from the intent the tap started, and only then
        // does the explorer stop.
        explorer.pause();
        // getNextStartedActivity returns the intent the settings tap started, and setup carries
        // the new activity through to resumed.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        explorer.stop();
        AppStart.idle(300);
        return settings;
    }

    static void closeSettings(ActivityController<SettingsActivity> settings, ActivityController<? extends Activity> explorer) throws Exception {
        settings.pause();
        // The explorer restarts and resumes before settings stops and is destroyed.
        explorer.restart().resume();
        settings.stop().destroy();
        AppStart.idle(300);
    }

    /** The app goes to the background for longer than the lock's grace time, then comes back. */
    static void leaveAndReturn(ActivityController<? extends Activity> activity) throws Exception {
        activity.pause().stop();
        AppStart.idle(1500);
        activity.restart().resume();
        AppStart.idle(300);
    }

    static void tapPreference(ActivityController<SettingsActivity> settings, String key) throws Exception {
        // Finds the preference fragment in the settings content container. An unknown key gives
        // null from findPreference, and the click then throws NullPointerException.
        PreferenceFragmentCompat page = (PreferenceFragmentCompat) settings.get().getSupportFragmentManager().findFragmentById(R.id.settings_activity_content);
        Preference preference = page.findPreference(key);
        preference.performClick();
        AppStart.idle(700);
    }

    /** The PIN switch of the protection settings, then the PIN chosen twice on the pad. */
    static void choosePin(ActivityController<SettingsActivity> settings, String digits) throws Exception {
        tapPreference(settings, "general_preference_use_password_protection");
        pin(digits);
        pin(digits);
    }

    /** The protected areas item: the PIN first, then the areas named by their labels toggled and accepted. */
    static void toggleAreas(ActivityController<SettingsActivity> settings, String digits, int... labels) throws Exception {
        tapPreference(settings, "general_preference_select_protected_areas");
        pin(digits);
        // Each label is a string resource id, resolved through the settings activity and tapped in
        // the dialog shown after the PIN.
        for (int label : labels)
            tapText(dialog().getWindow().getDecorView(), settings.get().getString(label));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle(300);
    }

    /** The PIN pad's prompt, or null without a PIN pad on screen. */
    static String prompt() {
        Dialog dialog = dialog();
        // Null both when there is no dialog and when the dialog has no hint view.
        TextView hint = dialog != null ? dialog.findViewById(R.id.access_keyboard_hint) : null;
        return hint != null ? hint.getText().toString() : null;
    }

    static void pin(String digits) throws Exception {
        // Indexed by digit value: '7' - '0' is 7, which picks button_7.
        int[] keys = {R.id.number_keyboard_button_0, R.id.number_keyboard_button_1, R.id.number_keyboard_button_2,
                R.id.number_keyboard_button_3, R.id.number_keyboard_button_4, R.id.number_keyboard_button_5,
                R.id.number_keyboard_button_6, R.id.number_keyboard_button_7, R.id.number_keyboard_button_8, R.id.number_keyboard_button_9};
        // Any character outside 0-9 gives an index outside the array and throws
        // ArrayIndexOutOfBoundsException.
        for (char digit : digits.toCharArray())
            dialog().findViewById(keys[digit - '0']).performClick();
        AppStart.idle(700);
    }

    /**
     * Clicks the negative button of the current dialog, which must be an AlertDialog.
     */
    static void cancel() throws Exception {
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppStart.idle(300);
    }

    /**
     * Shared by Generator and Store, so a key generated under an alias is the one the store
     * returns for that alias. Being static, the keys outlive a single test in this JVM.
     */
    private static final Map<String, Key> keys = new HashMap<>();

    /**
     * Only the parameter-spec init records an alias; the other inits leave it unchanged, which is
     * null on a fresh generator.
     */
    public static class Generator extends KeyGeneratorSpi {
        private String alias;

        @Override
        protected void engineInit(SecureRandom random) {}

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // The spec must be a KeyGenParameterSpec, or the cast throws ClassCastException.
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {}

        @Override
        protected SecretKey engineGenerateKey() {
            // Each key is 32 fresh random bytes, a 256-bit AES key, stored under the last recorded
            // alias before it is returned.
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            keys.put(alias, key);
            return key;
        }
    }

    /**
     * Holds keys only: certificate lookups return null, certificate and raw-byte entries throw,
     * and load and store do nothing, so the shared map is the whole state.
     */
    public static class Store extends KeyStoreSpi {
        /**
         * The password is ignored.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public int engineSize() { return keys.size(); }
        /**
         * Every alias holds a key entry, so this always agrees with engineContainsAlias.
         */
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }
}
