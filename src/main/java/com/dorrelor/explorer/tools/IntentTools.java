/*
 * Builds Android intents that open, view or share local files, and picks MIME types and extensions
 * for them. Open and view intents come from getIntentByFile, which sets a file URI and MIME type
 * and then lets applyFileData swap in a content URI when a Context is available. Share intents
 * instead set their stream URIs directly. On Android N and later, both paths ask FileProvider for
 * a URI under the authority "<package>.provider". When a file exists and is readable but not
 * writable, they use the DocumentFile from DocFileFetcher instead, but only if that one can both
 * read and write. The explicit-target overloads layer package/class and FLAG_ACTIVITY_NEW_TASK on
 * top of the basic builders.
 */
package com.dorrelor.explorer.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.dorrelor.utility.tools.TextTools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class IntentTools {

    public static String getMimeTypeByFile(File file) {
        return getMimeTypeByExtension(getExtension(file));
    }

    public static String getMimeTypeByExtension(String extension) {
        String mime = null;
        try {
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            if (extension != null) {
                if (extension.length() > 0) {
                    if (mimeTypeMap.hasExtension(extension)) {
                        mime = mimeTypeMap.getMimeTypeFromExtension(extension);
                    }
                }
            }
        } catch (Exception e) {
            mime = null;
        }
        // An empty result is treated like null, so callers can pass the value straight to
        // Intent.setType.
        if (mime == null) {
            return "*/*";
        } else {
            if (mime.length() <= 0) {
                return "*/*";
            }
            return mime;
        }
    }

    public static String getExtension(File file) {
        if (file != null) {
            return TextTools.getExtension(file.getName());
        }
        return null;
    }

    /**
     * Returns the first file's extension only when every file has a non-empty extension and all of
     * them match ignoring case; otherwise it returns null. For example, "a.JPG" and "b.jpg" give
     * "JPG", while "a.jpg" and "b.png" give null. A single file with no extension also gives null,
     * and so does an empty list, since the loop never runs and match stays null.
     */
    public static String findMatchingExtension(ArrayList<File> files) {
        if (files == null) {
            return null;
        }
        String extension = null;
        if (files.size() == 1) {
            extension = getExtension(files.get(0));
        }
        String match = extension;
        for (File file : files) {
            extension = getExtension(file);
            if (match == null) {
                match = extension;
            } else {
                if (match.length() <= 0) {
                    match = extension;
                }
            }
            if (extension != null) {
                if (extension.length() > 0) {
                    if (match != null) {
                        if (match.length() > 0) {
                            // The first differing extension ends the search at once. Later files
                            // are not examined.
                            if (!match.equalsIgnoreCase(extension)) {
                                return null;
                            }
                        } else {
                            continue;
                        }
                    } else {
                        continue;
                    }
                } else {
                    // A file with an empty or null extension makes the whole set unmatched, even
                    // if every other file agrees.
                    return null;
                }
            } else {
                return null;
            }
        }
        return match;
    }

    /**
     * Returns null only when no intent was built. Otherwise it returns the PackageManager's
     * activity list for the intent that getIntentByFile produced.
     */
    public static List<ResolveInfo>
    getResolveInfoByFile(Context context, File file, String action) {
        Intent intent = getIntentByFile(context, file, action);
        if (intent != null) {
            return getResolveInfoByIntent(context, intent);
        }
        return null;
    }

    public static List<ResolveInfo> getResolveInfoByIntent(Context context, Intent intent) {
        // GET_RESOLVED_FILTER fills each ResolveInfo's filter field, so callers can inspect the
        // IntentFilter that matched.
        return context.getPackageManager().queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
    }

    /**
     * Note: If context param is null, only the file uri and the mime are set, without content uri and stream
     */
    public static Intent getIntentByFile(Context context, File file, String action) {
        return getIntentByFile(context, file, action, null);
    }

    /**
     * An empty action leaves the intent without one. A null or empty mime falls back to the file's
     * extension-derived type, which is never empty.
     */
    public static Intent getIntentByFile(Context context, File file, String action, String mime) {
        Intent intent = new Intent();
        if (action != null) {
            if (action.length() > 0) {
                intent.setAction(action);
            }
        }
        if (file != null) {
            if (mime == null) {
                mime = getMimeTypeByFile(file);
            } else {
                if (mime.length() <= 0) {
                    mime = getMimeTypeByFile(file);
                }
            }
            intent.setDataAndType(Uri.fromFile(file), mime); // replaced in applyFileData() when a context is given
            if (context != null) {
                // Passing intent.getType() makes applyFileData keep the MIME type already chosen
                // here, instead of asking the ContentResolver.
                applyFileData(context, intent, file, intent.getType());
            }
        } else {
            if (mime != null) {
                if (mime.length() > 0) {
                    intent.setType(mime);
                } else {
                    intent.setType("*/*");
                }
            } else {
                intent.setType("*/*");
            }
        }
        return intent;
    }

    public static void applyFileData(Context context, Intent intent, File file) {
        applyFileData(context, intent, file, null);
    }

    /**
     * When the file is null or a directory, the method returns early and the intent keeps whatever
     * data and type it had. Otherwise the file's URI is set as both data and EXTRA_STREAM, and the
     * absolute path is added under the "path" extra.
     */
    public static void applyFileData(Context context, Intent intent, File file, String mime) {
        if (file == null) {
            return;
        }
        if (file.isDirectory()) {
            return;
        }
        Uri uri = Uri.fromFile(file);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (context != null) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    uri = FileProvider.getUriForFile(
                            context,
                            context.getApplicationContext().getPackageName() + ".provider",
                            file
                    );
                    File correctedPathFile = null;
                    try {
                        correctedPathFile = new File(file.getPath());
                    } catch (Exception ignored) {
                    }
                    if (correctedPathFile == null) {
                        correctedPathFile = file;
                    }
                    // This mirrors the check in getShareFileIntent. The DocumentFile lookup runs
                    // only for an existing, readable file that is not writable.
                    boolean hasNoWritePermission = false;
                    if (context != null) {
                        if (correctedPathFile != null) {
                            if (correctedPathFile.exists() && correctedPathFile.canRead()) {
                                if (!correctedPathFile.canWrite()) {
                                    hasNoWritePermission = true;
                                }
                            }
                        }
                    }
                    if (hasNoWritePermission) {
                        try {
                            DocumentFile docFile = DocFileFetcher.getSafe(context, file, false);
                            if (docFile.exists() && docFile.canRead() && docFile.canWrite()) {
                                uri = docFile.getUri();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        try {
            // A mime passed in always wins. The ContentResolver is asked only to fill a null mime,
            // and a failure there leaves mime null, so only the data URI is set.
            String resolvedMime = uri != null ? context.getContentResolver().getType(uri) : mime;
            if (mime == null) {
                mime = resolvedMime;
            }
        } catch (Exception ignored) {
        }
        if (mime != null) {
            intent.setDataAndType(uri, mime);
        } else {
            intent.setData(uri);
        }
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        try {
            if (file != null) {
                intent.putExtra("path", file.getAbsolutePath());
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Delegates to the five-argument overload. NEW_TASK is needed when the intent is started from
     * a non-Activity context.
     */
    public static Intent getIntentByInfo(Context context, String action, ActivityInfo info, File file, String mime, boolean newTask) {
        Intent intent = getIntentByInfo(context, action, info, file, mime);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public static Intent getIntentByInfo(Context context, String action, ActivityInfo info, File file, String mime) {
        Intent intent = getIntentByInfo(action, info);
        applyFileData(context, intent, file, mime);
        return intent;
    }

    /**
     * Targets the activity in info explicitly, so resolution skips the chooser. The action may be
     * null here, since it goes straight to the Intent constructor.
     */
    public static Intent getIntentByInfo(String action, ActivityInfo info) {
        Intent intent = new Intent(action);
        intent.setPackage(info.packageName);
        intent.setClassName(info.packageName, info.name);
        return intent;
    }

    /**
     * Builds a single-stream ACTION_SEND through ShareCompat. Unlike applyFileData, it grants only
     * read access, and it sets no data URI or "path" extra.
     */
    public static Intent getShareFileIntent(Activity activity, File file, String mime) {
        Uri uri = Uri.fromFile(file);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (activity != null) {
                    uri = FileProvider.getUriForFile(
                            activity,
                            activity.getApplicationContext().getPackageName() + ".provider",
                            file
                    );
                }
            }
            // The DocumentFile check runs on any Android version, not only N and later. Any
            // exception from it or from FileProvider keeps the URI chosen so far.
            if (activity != null) {
                if (file != null) {
                    if (file.exists() && file.canRead()) {
                        if (!file.canWrite()) {
                            DocumentFile docFile = DocFileFetcher.getSafe(activity, file, false);
                            if (docFile.exists() && docFile.canRead() && docFile.canWrite()) {
                                uri = docFile.getUri();
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        Intent intent = ShareCompat.IntentBuilder.from(activity)
                .setType(mime)
                .setStream(uri)
                .getIntent();
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public static Intent getShareFileIntent(Activity activity, File file, String mime, ActivityInfo info) {
        Intent intent = getShareFileIntent(activity, file, mime);
        intent.setPackage(info.packageName);
        intent.setClassName(info.packageName, info.name);
        return intent;
    }

    public static Intent getShareFileIntent(Activity activity, File file, String mime, ActivityInfo info, boolean newTask) {
        Intent intent = getShareFileIntent(activity, file, mime, info);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public static Intent getShareFilesIntent(Activity activity, ArrayList<File> files, String mime) {
        if (files == null) {
            return null;
        }
        ArrayList<Uri> uriList = new ArrayList<>();
        try {
            for (File file : files) {
                Uri uri = Uri.fromFile(file);
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (activity != null) {
                            uri = FileProvider.getUriForFile(
                                    activity,
                                    activity.getApplicationContext().getPackageName() + ".provider",
                                    file
                            );
                        }
                    }
                    if (activity != null) {
                        if (file != null) {
                            if (file.exists() && file.canRead()) {
                                if (!file.canWrite()) {
                                    DocumentFile docFile = DocFileFetcher.getSafe(activity, file, false);
                                    if (docFile.exists() && docFile.canRead() && docFile.canWrite()) {
                                        uri = docFile.getUri();
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
                if (uri != null) {
                    uriList.add(uri);
                }
            }
        } catch (Exception ignored) {
        }
        Intent intent = ShareCompat.IntentBuilder.from(activity)
                .setType(mime)
                .getIntent();
        // The ShareCompat builder defaults to ACTION_SEND, so the action is overridden to carry a
        // list of streams.
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * The explicit package and class are set after the base intent is built, so the URI and flag
     * choices stay the same as in the three-argument form.
     */
    public static Intent getShareFilesIntent(Activity activity, ArrayList<File> files, String mime, ActivityInfo info) {
        Intent intent = getShareFilesIntent(activity, files, mime);
        intent.setPackage(info.packageName);
        intent.setClassName(info.packageName, info.name);
        return intent;
    }

    public static Intent getShareFilesIntent(Activity activity, ArrayList<File> files, String mime, ActivityInfo info, boolean newTask) {
        Intent intent = getShareFilesIntent(activity, files, mime, info);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }


}
