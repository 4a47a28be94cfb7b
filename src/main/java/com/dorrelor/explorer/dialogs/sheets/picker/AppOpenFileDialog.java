/*
 * Shows the app-picker sheet for opening a single file, titled with the open-app string. Every
 * instance hands the parent the same static OpenIntentBuilder, and each constructor only forwards
 * its file, an optional MIME type and an optional availability flag.
 */
package com.dorrelor.explorer.dialogs.sheets.picker;

import android.content.Context;

import com.dorrelor.explorer.dialogs.sheets.AppPickSheetDialog;
import com.dorrelor.utility.builder.IntentBuilder;
import com.dorrelor.utility.builder.intent.OpenIntentBuilder;

import java.io.File;

public class AppOpenFileDialog extends AppPickSheetDialog {

    private static final IntentBuilder.Builder BUILDER;
    static {
        BUILDER = new OpenIntentBuilder();
    }

    public AppOpenFileDialog(Context context, File file) {super(context, BUILDER, file);}

    public AppOpenFileDialog(Context context, File file, String mime) {super(context, BUILDER, file, mime);}

    public AppOpenFileDialog(Context context, File file, String mime,
                             boolean checkAvailability) {super(context, BUILDER, file, mime, checkAvailability);}

    @Override
    protected void init() {
        // The parent's init runs first, so the title set here is applied after it.
        super.init();
        setTitle(getContext().getString(com.dorrelor.explorer.R.string.select_open_app));
    }

    @Override
    public String applyAction() {return "open";}
}
