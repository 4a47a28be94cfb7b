package com.dorrelor.general.security;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.dorrelor.explorer.ExplorerActivity;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.container.CheckItem;
import com.dorrelor.explorer.fragments.ExplorerFragment;
import com.dorrelor.explorer.storages.PrivateStorage;
import com.dorrelor.explorer.tools.FileTools;
import com.dorrelor.settings.SettingsActivity;
import com.dorrelor.viewer.OpenActivity;
import com.dorrelor.viewer.SaveActivity;
import com.dorrelor.viewer.image.ImageViewerActivity;

import java.io.File;

/**
 * Each constant pairs a stable id with a default protection flag, a label and the rule that
 * decides which objects belong to it. The id becomes the CheckItem id, and ProtectionHelper uses
 * that id as the key for the stored on/off state.
 */
public enum Area implements CheckItem.Inflater.CheckItemAdapter {


    /**
     * Settings activity
     * */
    SETTINGS("settings_activity", true, R.string.area_settings, new ActivityValidationListener(SettingsActivity.class)),

    /**
     * Explorer activity
     * */
    EXPLORER("explorer_activity", true, R.string.area_explorer, new ActivityValidationListener(ExplorerActivity.class)),

    /**
     * Private storage area
     * */
    PRIVATE_STORAGE("private_storage", false, R.string.area_private_storage, new ValidationListener() {

        // Cached across calls, because an enum constant and its listener exist once per process.
        // It is rebuilt only when a different Context instance is passed.
        private PrivateStorage privateStorage = null;

        @Override
        public boolean isValid(Context context, Object target) {

            if (context == null || target == null)
                return false;

            try {
                // Contexts are compared by identity. If construction throws, the field keeps its
                // previous value, and a null field makes the check below return false.
                if (privateStorage == null || privateStorage.getContext() != context)
                    privateStorage = new PrivateStorage(context, "folder");

            } catch (Exception e) {}

            // Get the target path
            String path = null;
            try {
                // Only ExplorerFragment, File and a path string (ExplorerActivity's startup path)
                // supply a path. Any other target leaves path null, so it never belongs to this area.
                if (target instanceof ExplorerFragment)
                    path = ((ExplorerFragment) target).getPath();
                else if (target instanceof File)
                    path = ((File) target).getPath();
                else if (target instanceof String)
                    path = (String) target;

            } catch (Exception e) {
                e.printStackTrace();
                path = null;
            }


            if (path == null || privateStorage == null)
                return false;

            // Get private path
            File file = null;
            try {
                file = privateStorage.getDirectory();

            } catch (Exception e) {
                e.printStackTrace();

                file = null;
            }


            // Check if current path is private path
            try {
                // FileTools.compare alone decides the match. A null directory or an exception from
                // compare falls through to false.
                if (file != null)
                    return FileTools.compare(path, file.getPath());

            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }
    }),

    /**
     * Image viewer activity
     * */
    IMAGE_VIEWER("image_viewer_activity", false, R.string.area_image_viewer, new ActivityValidationListener(ImageViewerActivity.class)),

    /**
     * Open external activity
     * */
    OPEN("open_activity", false, R.string.area_open, new ActivityValidationListener(OpenActivity.class)),

    /**
     * Save external activity
     * */
    SAVE("save_activity", false, R.string.area_save, new ActivityValidationListener(SaveActivity.class));





    // ---------------------------------------------------------------------------------------------



    private String id;
    /**
     * A non-null text or subText takes precedence over the matching resource id. Ids that are
     * never set stay 0.
     */
    private String text;
    private String subText;

    private int textId;
    private int subTextId;

    private boolean protect;

    private ValidationListener validationListener;







    // ---------------------------------------------------------------------------------------------


    Area(String id, String text, ValidationListener validationListener) {
        // A null id falls back to the constant name, so every area always has a usable key. The
        // same rule is repeated in each constructor below.
        this.id = id == null ? name() : id;
        this.text = text;
        this.validationListener = validationListener;
    }

    Area(String id, int textId, ValidationListener validationListener) {
        this.id = id == null ? name() : id;
        this.textId = textId;
        this.validationListener = validationListener;
    }

    Area(String id, String text, String subText, ValidationListener validationListener) {
        this.id = id == null ? name() : id;
        this.text = text;
        this.subText = subText;
        this.validationListener = validationListener;
    }

    Area(String id, int textId, int subTextId, ValidationListener validationListener) {
        this.id = id == null ? name() : id;
        this.textId = textId;
        this.subTextId = subTextId;
        this.validationListener = validationListener;
    }


    Area(String id, boolean protect, String text, ValidationListener validationListener) {
        this.id = id == null ? name() : id;
        this.protect = protect;
        this.text = text;
        this.validationListener = validationListener;
    }

    Area(String id, boolean protect, int textId, ValidationListener validationListener) {
        this.id = id == null ? name() : id;
        this.protect = protect;
        this.textId = textId;
        this.validationListener = validationListener;
    }

    Area(String id, boolean protect, String text, String subText, ValidationListener validationListener) {
        this.id = id == null ? name() : id;
        this.protect = protect;
        this.text = text;
        this.subText = subText;
        this.validationListener = validationListener;
    }

    Area(String id, boolean protect, int textId, int subTextId, ValidationListener validationListener) {
        this.id = id == null ? name() : id;
        this.protect = protect;
        this.textId = textId;
        this.subTextId = subTextId;
        this.validationListener = validationListener;
    }








    // ---------------------------------------------------------------------------------------------




    /**
     * Get area id
     *
     * @return area ID
     * */
    public final String getId() {
        return id;
    }

    /**
     * Get protection state
     *
     * @return protection enabled
     * */
    public final boolean isProtect() {
        return protect;
    }

    /**
     * Get area name
     *
     * Note: this can be used for displaying the name to the user
     *
     * @param context context, necessary for translation
     * @return area name
     * */
    public final String getText(Context context) {

        // Custom text
        if (text != null)
            return text;

        // Return translatable text
        if (context != null) {
            try {
                // When textId was never set it is 0. getString then throws
                // Resources.NotFoundException, which is swallowed, and null is returned.
                return context.getString(textId);

            } catch (Exception e) {}
        }

        return null;
    }

    /**
     * Get area sub name
     *
     * Note: this can be used for displaying the name to the user
     *
     * @param context context, necessary for translation
     * @return area sub name
     * */
    public final String getSubText(Context context) {

        // Custom text
        if (subText != null)
            return subText;

        // Return translatable text
        if (context != null) {
            try {
                // Same rule as getText: an unset subTextId of 0 throws inside getString and leads
                // to null.
                return context.getString(subTextId);

            } catch (Exception e) {}
        }

        return null;
    }

    /**
     * Get area validation listener
     *
     * Note: this can be used to check if an obj can be attached to the area
     *
     * @return validation listener
     * */
    public final ValidationListener getValidationListener() {
        return validationListener;
    }


    // ---------------------------------------------------------------------------------------------



    /**
     * Get area as check item
     *
     * @return area item
     * */
    @Override
    public final CheckItem asCheckItem() {

        CheckItem checkItem = new CheckItem(id);
        // The item starts in the default protection state. ProtectionHelper.IdChangeAdapter may
        // later overwrite it with the saved state.
        checkItem.setChecked(protect, false);
        checkItem
                .setText(text)
                .setTextId(textId)
                .setSubText(subText)
                .setSubTextId(subTextId);

        return checkItem;
    }

    /**
     * Check if obj is valid for the area
     *
     * @param context context
     * @param obj obj to check area to
     * @return obj valid for the area
     * */
    public final boolean isValid(Context context, Object obj) {

        // An area without a listener accepts nothing.
        if (validationListener == null)
            return false;

        try {
            // An exception from a listener counts as not belonging, so callers only ever see true
            // or false.
            return validationListener.isValid(context, obj);

        } catch (Exception e) {

            e.printStackTrace();

            return false;
        }
    }









    // VALIDATION INTERFACE ********************************************************************** //

    /**
     * Interface, used to check if an obj can be attached to the area
     * */
    public interface ValidationListener {

        /**
         * Check if obj is valid for current area
         *
         * @param context context
         * @param obj obj to check
         * @return obj is valid for the area
         * */
        boolean isValid(Context context, Object obj);
    }











    // VALIDATION LISTENERS ********************************************************************** //


    /**
     * Class, used to check if a class is valid
     * */
    private static class ClassValidationListener implements ValidationListener {

        /**
         * An object belongs when its check class equals compareClass or is a subclass of it. For
         * example, a subclass of SettingsActivity matches SETTINGS.
         */
        private final Class<?> compareClass;

        /**
         * Constructor
         * */
        public ClassValidationListener(Class<?> compareClass) {

            // A null class fails fast while the enum constants initialise, rather than on every
            // check.
            if (compareClass == null)
                throw new NullPointerException("No class attached");

            this.compareClass = compareClass;
        }

        /**
         * Check if obj is valid
         * */
        @Override
        public final boolean isValid(Context context, Object obj) {

            if (obj == null) return false;

            // Try to get obj class
            Class<?> objClass = null;
            try {
                // This is a hook for subclasses. When it returns null or throws, the object's own
                // runtime class is compared instead.
                objClass = getCheckClass(obj);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Use default obj class
            if (objClass == null) {
                try {
                    objClass = obj.getClass();
                } catch (Exception e) {}
            }

            // Check if obj class is child of compare class
            boolean valid = false;
            if (objClass != null) {
                try {
                    valid = compareClass.isAssignableFrom(objClass);
                } catch (Exception e) {}
            }

            return valid;
        }

        /**
         * Get check class
         *
         * @param obj origin obj
         * @return check class from obj
         * */
        protected Class<?> getCheckClass(Object obj) {
            // By default there is no override, so the object's own class is used.
            return null;
        }
    }

    /**
     * Class, used to check if sub class is child of activity
     * */
    private static class ActivityValidationListener extends ClassValidationListener {

        public ActivityValidationListener(Class<?> compareClass) {
            super(compareClass);
        }

        /**
         * Get check class
         *
         * @param obj origin obj
         * @return check class from obj
         * */
        @Override
        protected Class<?> getCheckClass(Object obj) {

            // Try to get support library fragment activity class
            Class<?> cls = null;
            // A fragment is judged by its host activity, so a fragment inside ExplorerActivity
            // falls under EXPLORER. A detached fragment has no activity, so its own class is
            // compared.
            if (obj instanceof Fragment) {
                Fragment fragment = (Fragment) obj;

                if (fragment.getActivity() != null)
                    cls = fragment.getActivity().getClass();
            }

            // Try to get native fragment activity class
            if (cls == null && obj instanceof android.app.Fragment) {
                android.app.Fragment fragment = (android.app.Fragment) obj;

                if (fragment.getActivity() != null)
                    cls = fragment.getActivity().getClass();
            }

            return cls;
        }
    }







}
