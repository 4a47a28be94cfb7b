/*
 * Handles incoming share intents by letting the user pick a destination folder and copying the
 * shared content URIs into it. onStartApp reads the intent through ShareCompat, and findAllUris
 * fills the uris field. startWithUris then shows a folder chooser, and on selection copy starts a
 * packet iteration through RequestActionHelper before the activity finishes. A non-share intent,
 * an empty URI list or any exception during start finishes the activity at once.
 */
package com.dorrelor.viewer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.ShareCompat;

import com.dorrelor.explorer.ExplorerActivity;
import com.dorrelor.explorer.container.files.GlobalFile;
import com.dorrelor.explorer.dialogs.custom.FileChooserDialog;
import com.dorrelor.explorer.helper.RequestActionHelper;
import com.dorrelor.explorer.iterator.UriPacketIterator;
import com.dorrelor.general.activities.AppActivity;
import com.dorrelor.utility.helper.ContextHelper;
import com.dorrelor.utility.iterator.SkipIterator;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SaveActivity extends AppActivity {

    /**
     * Filled by findAllUris, which assigns a new list first, so the list is non-null once that
     * call returns, even if reading the streams fails.
     */
    private ArrayList<Uri> uris;

    /**
     * The activity class handed to RequestActionHelper.packetIterate for the copy.
     */
    private static final Class<?> DEFAULT_CONTENT_CLS = ExplorerActivity.class;

    public SaveActivity(){
        requestPermissions = true;
        needsAllPermissions = true;
        useBackCheck = false;
        applyColors = true;
    }

    @Override
    protected void onCreateApp(Bundle savedInstanceState) {
        super.onCreateApp(savedInstanceState);

        setContentView(com.dorrelor.explorer.R.layout.activity_save);
    }

    @Override
    protected void onStartApp() {
        super.onStartApp();

        try {
            final ShareCompat.IntentReader intentReader = ShareCompat.IntentReader.from(this);
            if(intentReader.isShareIntent()){
                findAllUris(intentReader);
                // A share with no usable stream, or one whose reading failed before any URI was
                // added, finishes without showing the chooser.
                if(uris.size() > 0) {
                    startWithUris(uris);
                } else {
                    finish();
                }
            } else {
                finish();
            }
        } catch (Exception e) {
            finish();
        }
    }

    @Override
    protected void onAbortCheck() {
        try {
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void findAllUris(final ShareCompat.IntentReader intentReader){
        try {
            uris = new ArrayList<Uri>();
            if(intentReader != null && intentReader.isShareIntent()){
                uris.clear();
                // A single share adds getStream() as is, even null, and copy later skips null
                // entries. A multiple share skips nulls and drops duplicates by equals, so two
                // identical streams yield one entry.
                if (intentReader.isSingleShare()) {
                    uris.add(intentReader.getStream());
                } else {
                    for (int i = 0; i < intentReader.getStreamCount(); i++) {
                        Uri uri = intentReader.getStream(i);
                        if (uri != null && !uris.contains(uri))
                            uris.add(uri);
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startWithUris(List<Uri> uris){
        if(uris != null && uris.size() > 0){
            // Neither files nor folders are selectable, and opening a folder does not finish the
            // dialog. Only currentPath, the folder the dialog reports, is used as the destination;
            // selectedFiles is ignored.
            FileChooserDialog chooserDialog = new FileChooserDialog(this, getString(com.dorrelor.explorer.R.string.choose_save_location), false) {
                @Override
                public void onSelect(File currentPath, ArrayList<File> selectedFiles) {
                    if(currentPath == null){
                        //skip
                        SaveActivity.this.finish();
                    } else {
                        SaveActivity.this.copy(SaveActivity.this, uris, currentPath);
                        // copy only starts the transfer. Finishing is posted to the main thread 50
                        // ms later, whatever the copy's outcome.
                        ContextHelper.runOnMainDelayed(SaveActivity.this, () -> SaveActivity.this.finish(), 50);
                    }
                }

                @Override
                public void onDeny() {
                    super.onDeny();
                    SaveActivity.this.finish();
                }
            };
            chooserDialog.setStorageChooserEnabled(true);
            chooserDialog.setCanEnterFile(false);
            chooserDialog.setCanEnterFolder(true);
            chooserDialog.setCanSelectFile(false, false);
            chooserDialog.setCanSelectFolder(false, false);
            chooserDialog.setSelectFileOnClick(false);
            chooserDialog.setSelectFolderOnClick(false);
            chooserDialog.setCanFinishOnEnter(false);
            chooserDialog.setCancelable(false);
            chooserDialog.show();
        } else {
            finish();
        }
    }

    public void copy(final Context context, final List<Uri> uris, File parent) {
        try {
            // Wraps the destination in GlobalFile unless it already is one. If wrapping throws,
            // the plain File is used.
            if(!(parent instanceof GlobalFile))
                parent = new GlobalFile(parent);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        try {
            final File path = parent;
            final List<Uri> copy;
            final Iterator<Uri> iterator;
            // Snapshots the list while holding its lock and iterates the snapshot, so later
            // changes to uris do not affect the copy.
            synchronized (uris){
                copy = new ArrayList<>(uris);
                iterator = copy.iterator();
            }
            SkipIterator<Uri> skipIterator = new SkipIterator<>(iterator, new com.dorrelor.utility.interfaces.IPredicate<Uri>() {
                @Override
                public boolean test(Uri item) {
                    return item != null;
                }
            });
            // The size passed is the snapshot size, nulls included, while SkipIterator yields only
            // non-null URIs. For example, three URIs with one null give a count of 3 but only 2
            // items.
            UriPacketIterator packetIterator = new UriPacketIterator(context, skipIterator, (long) copy.size());
            RequestActionHelper.packetIterate(
                    context,
                    DEFAULT_CONTENT_CLS,
                    false,
                    packetIterator,
                    path,
                    null,
                    false,
                    null,
                    true
            );

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    protected int onApplyTheme(boolean Dark) {
        if(!Dark)
            return com.dorrelor.explorer.R.style.TranslucentStyleLight;
        else
            return com.dorrelor.explorer.R.style.TranslucentStyleDark;
    }
}
