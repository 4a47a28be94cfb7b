/*
 * Manages a private scratch directory whose contents are wiped on a background thread and filled
 * by copying a file into it through a dialog. get hands out one default instance on the
 * "temp_files" directory and starts a wipe on every call. clear first cancels any earlier wipe and
 * dialog and then starts a new thread, and load joins that thread before opening its copy dialog.
 * The thread and dialog fields are the shared state through which these methods coordinate.
 */
package com.dorrelor.explorer.storages;

import android.content.Context;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.dialogs.CustomDialog;
import com.dorrelor.explorer.dialogs.custom.CopyFileDialog;
import com.dorrelor.utility.interfaces.Execution;

import java.io.File;

public class TempStorage {

    //vars

    private static final String DEFAULT_STORAGE_PATH = "temp_files";

    /**
     * Stays null when the constructor gets a null context or name, in which case clear returns
     * false.
     */
    private File directory;
    private Thread thread;
    private CustomDialog dialog;

    /**
     * Default instance; created once by get and cleared on every get call.
     */
    private static TempStorage defStorage;

    //constructor

    public TempStorage(Context context, String directoryName) {
        if (context == null || directoryName == null) { }
        else
            directory = new PrivateStorage(context, directoryName).getDirectory();
    }

    //instance methods

    public void cancel() {
        // Interrupts instead of stopping: the wipe checks the flag at each file, so a file already
        // being deleted still goes.
        try {
            if (thread != null && (thread.isAlive() || !thread.isInterrupted()))
                thread.interrupt();
        } catch (Exception e) { }

        try {
            // Also destroys the dialog from the last load, so a clear or get during a copy ends
            // that dialog.
            if (dialog != null)
                dialog.destroy();
            dialog = null;
        } catch (Exception e) { }
    }

    public boolean isRunning() {
        // True only while a wipe thread runs and has not been asked to stop.
        try {
            return thread != null && thread.isAlive() && !thread.isInterrupted();
        } catch (Exception e) { }

        return false;
    }

    public boolean clear() {
        return clear(null);
    }

    public boolean clear(final Execution execution) {
        // Returns true once the thread has started, not once deletion has succeeded; the outcome
        // arrives through execution.finish, which is called on the worker thread.
        cancel();

        if (directory == null)
            return false;

        try {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The interrupt flag of this thread is checked, so after cancel() no finish
                    // callback is sent.
                    if (!Thread.currentThread().isInterrupted()) {

                        if (execution != null)
                            execution.start();

                        try {
                            // listFiles returns null when the directory cannot be read; that
                            // throws here, and the catch reports finish(false).
                            for (File f : directory.listFiles())
                                delete(f);

                            if (!Thread.currentThread().isInterrupted() && execution != null)
                                execution.finish(true);
                        } catch (Exception e) {
                            if (!Thread.currentThread().isInterrupted() && execution != null)
                                execution.finish(false);
                        }
                    }
                }
            });
            thread.start();
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    private void delete(File f) {
        // Depth-first, because File.delete fails on a non-empty folder. A folder's own delete is
        // still tried when listing it failed, and every failure is ignored.
        if (f == null || Thread.currentThread().isInterrupted())
            return;

        try {
            if (f.isDirectory()) {
                for (File f2 : f.listFiles())
                    delete(f2);
            }
        } catch (Exception e) {
        } catch (StackOverflowError e) {
            // Very deep nesting can exhaust the stack; the error is printed and the folder's own
            // delete below is still tried.
            e.printStackTrace();
        }

        try {
            f.delete();
        } catch (Exception e) { }
    }

    public void load(final Context context, final File f, final Execution exec) {
        // An interrupt of the calling thread during the join is swallowed and loading goes ahead.
        // The dialog is kept in the field so that cancel can destroy it.
        if (context == null)
            throw new NullPointerException("No context attached");

        // Waits for the wipe that get() started, so it cannot delete the copy.
        try {
            if (thread != null)
                thread.join();
        } catch (InterruptedException e) { }

        CopyFileDialog dialog = new CopyFileDialog(context, f, directory, true);
        String text = (context != null) ? context.getString(R.string.action_running_loading):"";
        dialog.setTitle(text);
        dialog.setExecution(exec);
        dialog.show();
        this.dialog = dialog;
    }

    //static methods

    public static TempStorage get(Context context) {
        // Every call restarts the wipe, even on an existing instance, so calling get while a load
        // is copying destroys its dialog and starts emptying the folder. With a null context it
        // returns the existing instance, also wiped, or null if none exists.
        if (context != null && defStorage == null)
            defStorage = new TempStorage(context, DEFAULT_STORAGE_PATH);
        if (defStorage != null)
            defStorage.clear();
        return defStorage;
    }
}
