/*
 * Holds app-wide constants (storage names, animation and delay values, size limits, default view
 * and sort states) and a few static helpers. The static initializer picks PendingIntent mutability
 * flags for the running SDK. setupExplorerDefaults applies one-time per-folder sort defaults.
 * showUpdateBar, showUpdateMessage, getUpdateTitle and getUpdateMessage together present the
 * update notes: a snackbar whose action opens a dialog, both built from a version-stamped title
 * and the trimmed text of an asset file.
 */
package com.dorrelor.explorer;

import android.animation.TimeInterpolator;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.google.android.material.snackbar.Snackbar;
import com.dorrelor.explorer.dialogs.custom.MessageDialog;
import com.dorrelor.explorer.states.SortState;
import com.dorrelor.explorer.states.ViewState;
import com.dorrelor.explorer.storages.SortStateStorage;
import com.dorrelor.explorer.tools.AssetTools;
import com.dorrelor.explorer.tools.PopupTools;
import com.dorrelor.general.storages.GlobalStorage;
import com.rd.animation.type.AnimationType;

public class Config {

    public static final String privatePrefsStorage = "prefs";
    public static final String privateTempStorage = "temp";
    public static final String privateStorage = "folder";

    /**
     * Asset path read by getUpdateMessage; its trimmed content is the body of the update dialog,
     * and an empty or missing file suppresses both the snackbar and the dialog.
     */
    public static final String updateLogAssetFile = "update/update_log";

    public static final int previewImageSizeDp = 90;
    public static final int previewImageCornerRadiusDp = 20;

    public static final long dotsAnimTime = 350;
    public static final long controlAnimTime = 150;
    public static final long toolsAnimTime = 300;
    public static final long startDelay = 300;
    public static final long fileItemAnimTime = 250;
    public static final long switchTime = 700;

    public static final long maxLoadingTime = 350;

    public static final boolean isExternalStorageManager = true;
    public static final String defaultStateKey = "@default";

    public static final long closeAcceptDelay = 2000;
    public static final long messageWaitingTime = 5000;
    public static final long permissionTakeDelay = 200;
    public static final long permissionRequestDelay = 20000;
    public static final long SHOW_CONTENT_DELAY = 700;

    // Image reveal
    public static final TimeInterpolator imageRevealAnimationInterpolator = new AccelerateInterpolator();
    public static final long imageRevealAnimationTime = 300;

    // Colors
    public static final boolean dynamicColorChange = false;

    // Dots
    public static final boolean clickableDots = true;
    public static final boolean hideDots = true;

    // Animation
    public static final com.rd.animation.type.AnimationType dotsAnimationType = AnimationType.SCALE;

    // States
    public static final String prefStartupPages = "startup_pages";

    public static final long timeoutStartupPages = 3000;

    // Network
    public static final long TRANSFER_VERSION = 1;

    public static final String TRANSFER_NETWORK_PREFIX = "fx_transfer_";

    public static final boolean TRANSFER_DISABLE_MOVE = true;

    public static final long VIBRATE_SHORT = 0;
    public static final long VIBRATE_LONG = 700;

    public static final long TRANSFER_DIALOG_ANIMATION_DURATION = 700;
    public static final long TRANSFER_DIALOG_START_DELAY = 1300;

    // Default app values
    public static final ViewState defaultViewState = ViewState.LIST_DETAILS_MEDIUM;
    public static final SortState defaultSortState = SortState.ALPHABET;

    public static final String FILE_ELLIPSIS = "...";

    public static final int MAX_FILE_NAME_LENGTH = 45;

    public static final int MAX_FILE_PATH_LENGTH = 60;

    // Dialog
    public static final float DIM_AMOUNT = 0.25f;

    // Storages
    public final static int EXPLORER_STORAGE_FLAGS = Context.MODE_PRIVATE;
    public final static int VOLUME_DATA_COLLECTOR_STORAGE_FLAGS = Context.MODE_PRIVATE;
    public final static int NAVIGATION_STORAGE_FLAGS = 8192;

    // File storage
    public static final long FILE_COUNTER_TIMEOUT = 4500;

    public static final int FILE_SUCCESS_STORE_COUNT = 0;
    public static final int FILE_FAILED_STORE_COUNT = 200;

    public static final boolean showChecksumForFiles = true;
    public static final boolean showChecksumForDirectories = false;

    // Image storage
    public static final int maxStoredAppImageCount = 30;
    public static final int maxStoredMiscImageCount = 15;
    public static final int maxStoredFileImageCount = 60;

    // Image store
    public static final boolean modifyAppPreviewImage = false;

    // Intent flags
    public static int IMMUTABLE_INTENT_FLAGS;
    public static int MUTABLE_INTENT_FLAGS;

    // Copy settings
    public static final boolean compareFilesIgnoreCase = true;
    public static final boolean compareAppsIgnoreCase = true;

    // Storages
    public static final boolean advancedAccessUsable = true;

    static {
        // FLAG_IMMUTABLE exists from API 23 (M) and FLAG_MUTABLE from API 31 (S); below those
        // levels no flag is added.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            IMMUTABLE_INTENT_FLAGS = PendingIntent.FLAG_IMMUTABLE;
        }
        else{
            IMMUTABLE_INTENT_FLAGS = 0;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            MUTABLE_INTENT_FLAGS = PendingIntent.FLAG_MUTABLE;
        }
        else{
            MUTABLE_INTENT_FLAGS = 0;
        }
    }

    /**
     * The body runs only while GlobalStorage has no true defaults_applied flag. The flag is set
     * before the sort defaults are written, so a failure in the second block is not retried on
     * later calls. If reading the flag itself throws, the exception is swallowed and the defaults
     * are applied anyway.
     */
    public static void setupExplorerDefaults(Context context){
        try {
            GlobalStorage globalStorage = GlobalStorage.init(context);

            boolean configured = globalStorage.getBoolean("defaults_applied", false);

            if(configured){
                return;
            }

            globalStorage.setBoolean("defaults_applied", true);
        } catch (Exception ignored) {}

        try {
            SortStateStorage sortStateStorage = SortStateStorage.init(context);

            String downloadsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

            // An entry already stored for the folder is kept, so only folders without a sort state
            // get NEWEST_EDIT.
            if(!sortStateStorage.contains(downloadsPath)){
                sortStateStorage.put(downloadsPath, SortState.NEWEST_EDIT);
            }

            // DIRECTORY_DOCUMENTS was added in API 19 (KitKat), so older devices only get the
            // Downloads default.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                String documentsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();

                if(!sortStateStorage.contains(documentsPath)){
                    sortStateStorage.put(documentsPath, SortState.NEWEST_EDIT);
                }
            }
        } catch (Exception ignored) {}
    }

    public static void showUpdateBar(Context context){
        if(context == null){
            return;
        }

        try {
            String updateLogHint = getUpdateTitle(context),
                    updateLog = getUpdateMessage(context);

            // Both the title and the asset text must be non-empty; otherwise nothing is shown.
            if(updateLogHint != null && updateLogHint.length() > 0 && updateLog != null && updateLog.length() > 0){
                Snackbar snackbar = PopupTools.makePopup(context, updateLogHint, Snackbar.LENGTH_INDEFINITE);

                try {
                    Resources.Theme theme = context.getTheme();

                    if(theme != null){
                        PopupTools.applyTheme(theme, snackbar);
                    }
                } catch (Exception ignored) {}

                // Overrides the indefinite length passed to makePopup, so the bar hides itself
                // after 4000 ms unless its action is tapped.
                snackbar.setDuration(4000);
                snackbar.setAction(R.string.app_update_action, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The bar is dismissed before the dialog opens, and a failed dismiss
                            // still lets the dialog show.
                            snackbar.dismiss();
                        } catch (Exception ignored) {}

                        showUpdateMessage(context);
                    }
                });
                snackbar.show();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Rereads the title and text itself rather than reusing the snackbar's, so it can also be
     * called directly.
     */
    public static void showUpdateMessage(Context context){
        try {
            String updateLogHint = getUpdateTitle(context),
                    updateLog = getUpdateMessage(context);

            if(updateLogHint != null && updateLogHint.length() > 0 && updateLog != null && updateLog.length() > 0){
                MessageDialog dialog = new MessageDialog(context, updateLogHint, updateLog);
                dialog.show();
            }
        } catch (Exception ignored) {}
    }

    public static String getUpdateTitle(Context context){
        try {
            if(context != null){
                return context.getString(R.string.app_update_hint).replace("@v", BuildConfig.VERSION_NAME);
            }

            return "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns the asset text trimmed, or an empty string when the context is null or the read
     * yields null or throws.
     */
    public static String getUpdateMessage(Context context){
        try {
            if(context != null){
                String result = AssetTools.readAssetTextFile(context, updateLogAssetFile);

                if(result != null){
                    return result.trim();
                }
            }

            return "";
        } catch (Exception e) {
            return "";
        }
    }

}
