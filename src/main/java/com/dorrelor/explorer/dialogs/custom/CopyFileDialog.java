/*
 * Copies one file on a background thread behind a progress dialog, and reports to an optional
 * Execution callback. The constructor resolves the target: a file copied into a directory gets its
 * own name appended, and a directory source with a file target uses that target's parent. show
 * starts the thread running run, which streams the data in 10 KiB chunks, posts throttled progress
 * to the main thread, hides the dialog and then calls finish or cancel. Dismissing the dialog
 * interrupts the thread through cancel, and the copy loop checks the interrupt between chunks.
 */
package com.dorrelor.explorer.dialogs.custom;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.container.files.FilePointer;
import com.dorrelor.explorer.dialogs.CustomMaterialDialog;
import com.dorrelor.explorer.helper.StreamHelper;
import com.dorrelor.utility.helper.SessionHelper;
import com.dorrelor.utility.interfaces.Execution;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class CopyFileDialog extends CustomMaterialDialog implements Runnable {

    private Handler handler;
    private long lastUpdate;
    private ProgressBar progressBar;
    private File sourceFile, targetFile;
    private Thread thread;
    private boolean canOverride;
    private Execution execution;

    private static final long UPDATE_INTERVAL = 50;

    public CopyFileDialog(Context context, File sourceFile, File targetFile){
        this(context, sourceFile, targetFile, false);
    }

    public CopyFileDialog(Context context, File sourceFile, File targetFile, boolean canOverride) {
        super(context, R.layout.progress_dialog);
        if(sourceFile != null && targetFile != null){
            try{
                // For example, copying "/a/b.txt" into the directory "/c" gives "/c/b.txt". A
                // FilePointer target builds the child through createWith to keep its type.
                if(!sourceFile.isDirectory() && targetFile.isDirectory()) {
                    if(targetFile instanceof FilePointer) targetFile = ((FilePointer)targetFile).createWith(targetFile, sourceFile.getName());
                    else targetFile = new File(targetFile, sourceFile.getName());
                }
                if(sourceFile.isDirectory() && !targetFile.isDirectory()) targetFile = targetFile.getParentFile();
            }catch (Exception e) {
            }
        }

        if(sourceFile == null || targetFile == null) setShowable(false);
        this.sourceFile = sourceFile;
        this.targetFile = targetFile;
        this.canOverride = canOverride;
        handler = new Handler(Looper.getMainLooper());

        // Only the cancel button is offered, because the copy ends the dialog on its own.
        negativeButton = true;
        positiveButton = false;
        setCancelable(true);
    }

    public void setExecution(Execution execution) {
        this.execution = execution;
    }

    @Override
    public void create(View view) {
        setToolbarById(R.id.dialog_toolbar_bar);
        progressBar = findViewById(R.id.progress_dialog_bar);
        progressBar.setProgress(0);
        progressBar.setMax(100);
    }

    /**
     * Clamps the value to 0 to 100 and posts at most one update per 50 ms to the main thread,
     * which owns the view. Updates that arrive inside the interval are dropped, so the bar can
     * stop short of 100 before hiding.
     */
    private void setProgress(int progress){
        if(progress < 0) progress = 0;
        if(progress > 100) progress = 100;
        long currentTime = System.currentTimeMillis();
        if(currentTime > lastUpdate + UPDATE_INTERVAL){
            lastUpdate = currentTime;
            final int progressFinal = progress;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setProgress(progressFinal);
                }
            });
        }
    }

    @Override
    public void run() {
        // Resetting lastUpdate here delays the first progress post by one interval.
        lastUpdate = System.currentTimeMillis();
        try{
            if(execution != null) execution.start();
        } catch (Exception e) {
        }
        boolean canCopy = true;
        try{
            if(targetFile != null){
                // An existing target blocks the copy when overriding is off. When overriding is
                // on, the target is deleted first.
                if(targetFile.exists()){
                    if(!canOverride) canCopy = false;
                    else targetFile.delete();
                }
            }
        }catch (Exception e) {
        }
        if(canCopy) {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                inputStream = StreamHelper.openInputStream(getContext(), sourceFile);
                outputStream = StreamHelper.openOutputStream(getContext(), targetFile);
                if (inputStream == null || outputStream == null) {
                    canCopy = false;
                } else {
                    outputStream = new BufferedOutputStream(outputStream);
                    // The total comes from available(). For example, 25600 of 102400 bytes gives
                    // 25. If available() reports 0, the ratio is infinite, the cast yields
                    // Integer.MAX_VALUE, and setProgress clamps it to 100.
                    float length = inputStream.available();
                    int chunkSize = 10 * 1024;
                    int count;
                    long byteCount = 0;
                    byte[] data = new byte[chunkSize];
                    while (true) {
                        // The loop stops at the end of the stream or when the thread has been
                        // interrupted.
                        if ((count = inputStream.read(data)) <= 0 || Thread.currentThread().isInterrupted()) {
                            break;
                        }
                        outputStream.write(data, 0, count);
                        byteCount += count;
                        setProgress((int) (byteCount / length * 100F));
                    }
                    outputStream.flush();
                }
            } catch (Exception ex) {
                canCopy = false;
            } finally {
                SessionHelper.closeWithoutFail(inputStream);
                SessionHelper.closeWithoutFail(outputStream);
            }

            try {
                long lastModified = sourceFile.lastModified();
                // A lastModified of 0 means the source time is unknown, so the target keeps its
                // own time.
                if (lastModified != 0) targetFile.setLastModified(lastModified);
            } catch (Exception ex_) {
                ex_.printStackTrace();
            }
        }
        try{
            Thread threadInterrupted = Thread.currentThread();
            // An interrupted copy counts as failed.
            if(threadInterrupted.isInterrupted()){
                canCopy = false;
            }
        } catch (Exception e) {
        }
        final boolean canExecutionFinish = canCopy;
        // The dialog is hidden on the main thread, since run executes on the worker thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try{
                    hide();
                } catch (Exception e) {
                }
            }
        });
        // An interrupted thread reports cancel. Otherwise finish receives the success flag and the
        // resolved target.
        try {
            Thread threadInterrupted = Thread.currentThread();
            if (!threadInterrupted.isInterrupted()) {
                if (execution != null) execution.finish(canExecutionFinish, targetFile);
            } else {
                if (execution != null) execution.cancel();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void show() {
        super.show();
        if(isShowable() && isBuild()){
            // Interrupts any earlier copy thread before starting a new one, so only one copy runs
            // per dialog.
            cancel();
            try {
                thread = new Thread(this);
                thread.start();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onDismissDialog() {
        super.onDismissDialog();
        // Closing the dialog interrupts the copy, which then ends through the cancel callback.
        cancel();
    }

    private void cancel(){
        try {
            if(thread != null) thread.interrupt();
            thread = null;
        } catch (Exception e) {

        }
    }
}
