/*
 * Shows the app-picker sheet for sharing either one file or a list of files, titled with the
 * share-app string. All instances pass the parent one static ShareIntentBuilder, and the six
 * constructors only forward the file or list, an optional MIME type and an optional availability
 * flag.
 */
package com.dorrelor.explorer.dialogs.sheets.picker;

import android.content.Context;

import com.dorrelor.explorer.dialogs.sheets.AppPickSheetDialog;
import com.dorrelor.utility.builder.IntentBuilder;
import com.dorrelor.utility.builder.intent.ShareIntentBuilder;

import java.io.File;
import java.util.ArrayList;

public class AppShareFileDialog extends AppPickSheetDialog {

    private static final IntentBuilder.Builder BUILDER;
    static {
        BUILDER = new ShareIntentBuilder();
    }

    public AppShareFileDialog(Context context, File file) {super(context, BUILDER, file);}

    public AppShareFileDialog(Context context, File file, String mime) {super(context, BUILDER, file, mime);}

    public AppShareFileDialog(Context context, File file, String mime,
                              boolean checkAvailability) {super(context, BUILDER, file, mime, checkAvailability);}

    /**
     * The list variants let one share action cover several files at once; the list is passed to
     * the parent as given.
     */
    public AppShareFileDialog(Context context, ArrayList<File> list) {super(context, BUILDER, list);}

    public AppShareFileDialog(Context context, ArrayList<File> list, String mime) {super(context, BUILDER, list, mime);}

    public AppShareFileDialog(Context context, ArrayList<File> list, String mime,
                              boolean checkAvailability) {super(context, BUILDER, list, mime, checkAvailability);}

    @Override
    protected void init() {
        // The parent's init runs first, so the share title is applied after it.
        super.init();
        setTitle(getContext().getString(com.dorrelor.explorer.R.string.select_share_app));
    }

    @Override
    public String applyAction() {return "share";}
}
