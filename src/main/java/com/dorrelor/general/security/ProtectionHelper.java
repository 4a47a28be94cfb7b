package com.dorrelor.general.security;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorrelor.explorer.container.CheckItem;
import com.dorrelor.explorer.dialogs.custom.CheckDialog;
import com.dorrelor.utility.factory.BundleTypeAdapterFactory;

import java.util.List;

/**
 * Protection states are stored as a Bundle mapping area id to a boolean, serialised to JSON by
 * Gson with BundleTypeAdapterFactory.
 */
public final class ProtectionHelper {

    /**
     * Decode {@link Bundle} from {@link String} code
     *
     * @param code {@link Bundle} code
     * @return bundle loaded from code
     * */
    public static final Bundle fromCode(String code) {

        // Never returns null. A null or unparsable code yields an empty Bundle, so every area then
        // keeps its default state.
        if (code == null)
            return new Bundle();

        Bundle restoredProtection = null;
        try {
            restoredProtection = getGson().fromJson(code, Bundle.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return restoredProtection == null ? new Bundle() : restoredProtection;
    }

    /**
     * Encode {@link Bundle} into {@link String} code
     *
     * @param bundle {@link Bundle} to encode into code
     * @return bundle encoded into code
     * */
    public static final String toCode(Bundle bundle) {

        // Returns null for a null bundle and also when serialisation throws. Callers must treat
        // null as nothing to store.
        if (bundle == null)
            return null;

        String json = null;

        try {
            json = getGson().toJson(bundle, Bundle.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }



    private static final Gson getGson() {
        // A new Gson is built on each call, so no instance is shared between threads.
        return new GsonBuilder().registerTypeAdapterFactory(new BundleTypeAdapterFactory()).create();
    }








    /**
     * Class, used for handling {@link Bundle} protection data and applying it to the {@link com.dorrelor.explorer.dialogs.custom.CheckDialog.Adapter}
     * */
    public static abstract class IdChangeAdapter implements CheckDialog.Adapter.ChangeListener {


        /**
         * Load existing protection states and apply them to the {@link CheckItem}s
         *
         * @param checkItems {@link CheckItem}s to apply protection states to
         * */
        @Override
        public void applyChanges(List<CheckItem> checkItems) {
            if (checkItems == null)
                return;

            String code = null;
            try {
                code = load();
            } catch (Exception e) {
                code = null;
                e.printStackTrace();
            }

            // With no saved code, the items keep their current, default states.
            if (code == null || code.length() <= 0)
                return;

            Bundle bundle = ProtectionHelper.fromCode(code);
            if (bundle == null)
                return;

            try {

                for (CheckItem checkItem : checkItems) {

                    if (checkItem == null)
                        continue;

                    try {
                        // Ids missing from the saved bundle keep the item's current state, so
                        // areas added later start at their defaults.
                        checkItem.setChecked(bundle.getBoolean(checkItem.getId(), checkItem.isChecked()), false);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Save changed check items
         *
         * @param checkItems {@link CheckItem}s to use for protection states
         * */
        @Override
        public void saveChanges(List<CheckItem> checkItems) {
            if (checkItems == null)
                return;

            Bundle bundle = new Bundle();

            try {

                for (CheckItem checkItem : checkItems) {

                    if (checkItem == null)
                        continue;

                    try {
                        String key = checkItem.getId();
                        boolean value = checkItem.isChecked();

                        // Items without an id are not persisted.
                        if (key != null)
                            bundle.putBoolean(key, value);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


            String code = ProtectionHelper.toCode(bundle);
            // If encoding fails, save is skipped and the previously stored code stays in effect.
            if (code == null || code.length() <= 0)
                return;

            try {
                save(code);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // ---------------------------------------------------------------------------------------------


        /**
         * Save protection state code to persistent storage
         *
         * @param code code generated from protection states {@link Bundle}
         * */
        protected abstract void save(String code);

        /**
         * Load protection state code from persistent storage
         *
         * @return protection state code, NULL if nothing has been saved yet
         * */
        protected abstract String load();

    }
}
