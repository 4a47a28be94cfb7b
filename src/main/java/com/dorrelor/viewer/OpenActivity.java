/*
 * Shows a file chooser as soon as the activity starts and returns the picked files to the caller
 * as a result intent. The launching intent's EXTRA_ALLOW_MULTIPLE decides whether one or several
 * files may be picked. A pick flows from onSelect to setResult, then to buildIntent, whose
 * background task builds the intent; the callback chain then sets RESULT_OK and finishes. Denying
 * the chooser finishes without setting a result, so the caller sees the default canceled result.
 */
package com.dorrelor.viewer;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.dorrelor.explorer.dialogs.custom.FileChooserDialog;
import com.dorrelor.general.activities.AppActivity;
import com.dorrelor.settings.helper.SettingsHelper;
import com.dorrelor.utility.builder.IntentBuilder;
import com.dorrelor.utility.builder.intent.ContentIntentBuilder;
import com.dorrelor.utility.interfaces.Execution;
import com.dorrelor.utility.tools.BackgroundTask;

import java.io.File;
import java.util.ArrayList;

public class OpenActivity extends AppActivity {

    public OpenActivity(){
        requestPermissions = true;
        needsAllPermissions = true;
        useBackCheck = false;
        applyColors = true;
    }

    @Override
    protected void onCreateApp(Bundle savedInstanceState) {
        super.onCreateApp(savedInstanceState);
    }

    @Override
    protected void onStartApp() {
        super.onStartApp();
        startFileChooser();
    }

    @Override
    protected void onAbortCheck() {
        try {
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startFileChooser(){
        boolean allowMultiple = false;
        try {
            Intent intent = getIntent();
            // EXTRA_ALLOW_MULTIPLE exists only from API 18, so older devices and any failure
            // reading the intent fall back to single selection.
            if(intent != null && Build.VERSION.SDK_INT >= 18){
                allowMultiple = intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            }
        } catch (Exception e) {
            allowMultiple = false;
        }
        String title = !allowMultiple ? getString(com.dorrelor.explorer.R.string.choose_file) : getString(com.dorrelor.explorer.R.string.choose_files);

        FileChooserDialog chooserDialog = new FileChooserDialog(this, title, allowMultiple) {
            @Override
            public void onSelect(File currentPath, ArrayList<File> selectedFiles) {
                // The Execution passed here runs after the wrapper in setResult has stored the
                // result intent, so finishing here returns that intent to the caller.
                OpenActivity.this.setResult(selectedFiles, new Execution() {
                    @Override
                    public void onFinish(boolean success, Object[] results) {
                        super.onFinish(success, results);

                        OpenActivity.this.finishActivity();
                    }
                });
            }

            @Override
            public void onDeny() {
                super.onDeny();
                OpenActivity.this.finishActivity();
            }
        };
        // Folders can be entered but not selected, and a single tap on a file selects it. The
        // dialog cannot be cancelled, so the user leaves it only by selecting or denying.
        chooserDialog.setStorageChooserEnabled(true);
        chooserDialog.setCanEnterFile(false);
        chooserDialog.setCanEnterFolder(true);
        chooserDialog.setCanSelectFile(true, false);
        chooserDialog.setCanSelectFolder(false, false);
        chooserDialog.setSelectFileOnClick(true);
        chooserDialog.setSelectFolderOnClick(false);
        chooserDialog.setCancelable(false);
        chooserDialog.show();
    }

    private void setResult(ArrayList<File> files, Execution e){
        if(files == null) return;
        // The wrapper stores the built intent as the activity result before calling
        // super.onFinish, so the outer Execution sees the result already in place.
        buildIntent(files, new Execution(e){
            @Override
            public void onFinish(boolean success, Object[] results) {
                try {
                    if(success){
                        if(results != null && results.length > 0){
                            Object result = results[0];
                            // Only an Intent at results[0] is used. If building failed (success
                            // false or no intent), no result is set and the caller gets the
                            // default canceled result.
                            if(result != null && result instanceof Intent){
                                Intent intent = (Intent) result;
                                if(intent != null)
                                    OpenActivity.this.setResult(RESULT_OK, intent);
                            }
                        }
                    }
                } catch (Exception e) {

                }
                super.onFinish(success, results);
            }
        });
    }

    private void buildIntent(ArrayList<File> files, Execution e){
        if(files == null) return;
        // Both settings are read on the calling thread before the task starts, and the task
        // captures them for use in onLoad.
        boolean contentUri = SettingsHelper.useContentUri(this);
        boolean mediaUri = SettingsHelper.useMediaUri(this);
        BackgroundTask<Void> task = new BackgroundTask<Void>(new Void[0]) {

            // Written by onLoad and read by onFinish, which runs after it; it stays null if
            // builder.build() returns null.
            private Intent intent;

            @Override
            public void onStart() {
                if(e != null){
                    e.start();
                }
            }

            @Override
            protected void onLoad(ArrayList<Void> voidList) {
                IntentBuilder builder = new IntentBuilder(OpenActivity.this, new ContentIntentBuilder(), files);
                builder.setUseContentUri(contentUri);
                builder.setUseMediaUri(mediaUri);
                // The builder is told to add permissions along with the content or media URI
                // choice made from the settings.
                builder.setAddPermissions(true);
                intent = builder.build();
            }

            @Override
            protected void onFinish(int i, ArrayList<Void> voidList) {
                if(e != null){
                    // Success means an intent was built. The intent is the only result, so the
                    // wrapper in setResult finds it at results[0].
                    e.finish(intent != null, intent);
                }
            }
        };
        task.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void finishActivity(){
        try {
            finish();
        } catch (Exception ee) {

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
