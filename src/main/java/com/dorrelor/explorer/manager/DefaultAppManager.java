/*
 * Stores which activity should open files for an action and extension, keyed by a normalized
 * identifier in a shared DefaultAppStorage named "default_apps". Each public call first derives
 * the key with getIdentifier, then gets the storage through DefaultAppStorage.init, so the first
 * non-null context creates it. Data holds the target package and class name plus the raw action
 * and extension it was saved under. Failures are swallowed and reported as null, false, 0 or the
 * given fallback.
 */
package com.dorrelor.explorer.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;

import com.google.gson.reflect.TypeToken;
import com.dorrelor.utility.storages.Storage;

import java.lang.reflect.Type;
import java.util.HashMap;

public class DefaultAppManager {
    /**
     * Returns 0 both for an empty store and when the storage or its list cannot be obtained.
     */
    public static int getExtensionCount(Context context){
        try {
            HashMap<String, Data> map = getExtensions(context);
            if(map != null) return map.size();
        }
        catch (Exception e){}
        return 0;
    }
    public static HashMap<String, Data> getExtensions(Context context){
        try {
            DefaultAppStorage storage = DefaultAppStorage.init(context);
            if(storage != null) return storage.getList();
        }
        catch (Exception e){}
        return null;
    }
    public static Data getExtension(Context context, String action, String extension) {
        return getExtension(context, action, extension, null);
    }
    /**
     * An empty key, for example when action and extension are both null or blank, skips storage
     * and returns the fallback.
     */
    public static Data getExtension(Context context, String action, String extension, Data fallback){
        try {
            String identifier = getIdentifier(action, extension);
            if(identifier != null && identifier.length() > 0) {
                DefaultAppStorage storage = DefaultAppStorage.init(context);
                if(storage != null) return storage.get(identifier, fallback);
            }
        }
        catch (Exception e){}
        return fallback;
    }
    /**
     * A null data removes the entry. A non-null data is changed in place and keeps the raw action
     * and extension (a null one is kept as empty), while the key uses the parsed forms.
     */
    public static void setExtension(Context context, String action, String extension, DefaultAppManager.Data data){
        try {
            String identifier = getIdentifier(action, extension);
            if(identifier != null && identifier.length() > 0){
                if(data != null){
                    // Filling null with empty strings lets the entry pass
                    // DefaultAppStorage.isValid, which rejects a null action or extension.
                    data.setAction(action != null ? action : "");
                    data.setExtension(extension != null ? extension : "");
                }
                DefaultAppStorage storage = DefaultAppStorage.init(context);
                if(storage != null) {
                    if(data != null) storage.put(identifier, data);
                    else storage.remove(identifier);
                }
            }
        }
        catch (Exception e){}
    }
    /**
     * Reports true whenever a key was formed and the storage exists, whether or not an entry was
     * stored under it.
     */
    public static boolean removeExtension(Context context, String action, String extension) {
        try {
            String identifier = getIdentifier(action, extension);
            if(identifier != null && identifier.length() > 0){
                DefaultAppStorage storage = DefaultAppStorage.init(context);
                if(storage != null) {
                    storage.remove(identifier);
                    return true;
                }
            }
        }
        catch (Exception e){}
        return false;
    }
    /**
     * Rebuilds the key from the raw action and extension kept in the data, which normalize to the
     * key it was saved under.
     */
    public static boolean removeExtension(Context context, DefaultAppManager.Data data) {
        if(data == null) return false;
        try {
            String identifier = getIdentifier(data.getAction(), data.getExtension());
            if(identifier != null && identifier.length() > 0){
                DefaultAppStorage storage = DefaultAppStorage.init(context);
                if(storage != null) {
                    storage.remove(identifier);
                    return true;
                }
            }
        }
        catch (Exception e){}
        return false;
    }
    /**
     * Takes an already built key and removes it as is, with no normalization.
     */
    public static boolean removeExtension(Context context, String identifier) {
        try {
            if(identifier != null && identifier.length() > 0){
                DefaultAppStorage storage = DefaultAppStorage.init(context);
                if(storage != null) {
                    storage.remove(identifier);
                    return true;
                }
            }
        }
        catch (Exception e){}
        return false;
    }
    public static boolean hasExtension(Context context, String action, String extension) {
        try {
            String identifier = getIdentifier(action, extension);
            if(identifier != null && identifier.length() > 0){
                DefaultAppStorage storage = DefaultAppStorage.init(context);
                if(storage != null) {
                    return storage.contains(identifier);
                }
            }
        }
        catch (Exception e){}
        return false;
    }


    /**
     * Example: action " VIEW " and extension ".PDF" give "view-pdf"; the action alone gives
     * "view"; both blank give "". Because both parts have "-" turned into "_", the only "-" in a
     * combined key is the separator. Action-only and extension-only keys share one space, so
     * action "pdf" and extension "pdf" both map to key "pdf".
     */
    public static String getIdentifier(String action, String extension){
        action = parseAction(action);
        extension = parseExtension(extension);
        try {
            if(action.length() > 0 && extension.length() > 0) return action + "-" + extension;
            else if(action.length() > 0) return action;
            else if(extension.length() > 0) return extension;
        }
        catch (Exception e){}
        return "";
    }
    /**
     * Null becomes empty; " Open-With " becomes "open_with".
     */
    public static String parseAction(String action){
        if(action == null) action = "";
        try {
            action = action.trim().toLowerCase();
            action = action.replace("-", "_");
        }
        catch (Exception e){}
        return action;
    }
    /**
     * Strips one leading dot after trimming and lowercasing, so ".Tar-GZ" becomes "tar_gz"; a null
     * becomes empty.
     */
    public static String parseExtension(String extension){
        if(extension == null) extension = "";
        try {
            extension = extension.trim().toLowerCase();
            if(extension.startsWith(".")) extension = extension.substring(1);
            extension = extension.replace("-", "_");
        }
        catch (Exception e){}
        return extension;
    }


    public static class Data{
        private String action;
        private String extension;
        private String packageName;
        private String name;
        public Data(String packageName, String name){
            this.packageName = packageName;
            this.name = name;
        }
        /**
         * A null info throws rather than producing a Data with no target.
         */
        public Data(ActivityInfo info){
            if(info == null) throw new NullPointerException("No info");
            this.packageName = info.packageName;
            this.name = info.name;
        }
        public boolean isValid(){
            return packageName != null && packageName.length() > 0 && name != null && name.length() > 0;
        }

        public String getExtension() {
            return extension;
        }
        public void setExtension(String extension) {
            this.extension = extension;
        }

        public String getAction() {
            return action;
        }
        public void setAction(String action) {
            this.action = action;
        }

        public String getPackageName() {
            return packageName;
        }
        public String getName() {
            return name;
        }
        /**
         * Returns null when the component cannot be built, for example when packageName or name is
         * null.
         */
        public ComponentName getComponentName(){
            try {
                return new ComponentName(packageName, name);
            }
            catch (Exception e){}
            return null;
        }
        /**
         * Compares only package and class name and skips a field when either side has it null, so
         * a Data whose package and name are both null matches any other Data.
         */
        public boolean isEqualTo(Data data){
            if(data == null) return false;
            if(this.packageName != null && data.packageName != null) {
                if (data.packageName.equals(this.packageName) == false) return false;
            }
            if(this.name != null && data.name != null) {
                if (data.name.equals(this.name) == false) return false;
            }
            return true;
        }
    }

    public static class DefaultAppStorage extends Storage<Data>{
        private static DefaultAppStorage storage;


        /**
         * The first call with a non-null context fixes the instance and later contexts are
         * ignored; a null context before that returns null.
         */
        public static DefaultAppStorage init(Context context){
            if(storage == null && context != null) storage = new DefaultAppStorage(context);
            return storage;
        }
        public static DefaultAppStorage get(){return storage;}


        public DefaultAppStorage(Context context) {
            super(context, "default_apps");
        }
        /**
         * Rejects null keys, null values and Data lacking an action or extension before deferring
         * to the base check.
         */
        @Override
        public boolean isValid(String key, Data value) {
            if(key == null || value == null) return false;
            if(value.getAction() == null) return false;
            if(value.getExtension() == null) return false;
            return super.isValid(key, value);
        }

        /**
         * Supplies the Gson type of Data to the base Storage.
         */
        @Override
        public Type getType() {
            return new TypeToken<Data>(){}.getType();
        }
    }
}
