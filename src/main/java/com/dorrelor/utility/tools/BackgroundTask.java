/*
 * Runs a caller-supplied load step on AsyncTask's thread pool and reports start, progress,
 * cancellation and completion through overridable hooks. Each start builds a new inner Task, which
 * calls onStart, then onLoad and onPostLoad in the background with the shared value list, then
 * onFinish with a status code. The running flag is shared by the outer object and its Task: start
 * sets it, while stop and onPostExecute clear it. startDelayed and stop share one Handler and one
 * Runnable.
 */
package com.dorrelor.utility.tools;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class BackgroundTask<V>{
    /**
     * Status codes for onFinish; doInBackground returns RESULT_CANCELED instead of the others
     * whenever the task was cancelled by the time loading ends.
     */
    public final static int RESULT_CANCELED = 0;
    public final static int RESULT_ERROR = 1;
    public final static int RESULT_SUCCESS = 2;

    private Handler handler;
    private Runnable runnable;
    private Task task;
    /**
     * Shared with the Task and used as the lock by getValues and setValues; after construction the
     * list object is never replaced.
     */
    private ArrayList<V> values;
    private boolean running;

    @SuppressWarnings("unchecked")
    public BackgroundTask(V... values){
        try {
            this.values = new ArrayList<V>();
            // If the varargs array is null, Arrays.asList throws, the exception is swallowed and
            // the list stays empty.
            this.values.addAll(Arrays.asList(values));
        }catch (Exception e){

        }
    }
    public BackgroundTask(ArrayList<V> values){
        // The caller's list is kept rather than copied, so changes made on either side are seen by
        // the task; null becomes an empty list.
        this.values = values;
        if(this.values == null){
            this.values = new ArrayList<V>();
        }
    }

    public ArrayList<V> getValues(){
        ArrayList<V> values;
        synchronized (this.values) {
            values = this.values;
        }
        return values;
    }
    public void setValues(V... values){
        synchronized (this.values) {
            // Clearing and refilling in place keeps the same list object, which the lock and
            // anyone holding the result of getValues rely on.
            this.values.clear();
            this.values.addAll(Arrays.asList(values));
        }
    }

    public void restart(){
        stop();
        start();
    }

    /**
     * Starts after delay milliseconds, preferring the main looper and then the calling thread's
     * looper; if neither exists or posting throws, the outer catch starts at once.
     */
    public void startDelayed(long delay){
        try {
            if(handler == null) {
                Looper looper = Looper.getMainLooper();
                if (looper == null) {
                    looper = Looper.myLooper();
                }
                if(looper != null) {
                    handler = new Handler(looper);
                }
            }
            if(handler == null) throw new IllegalArgumentException("No handler available");

            try {
                // Removing the earlier post leaves one delayed start queued, so repeated calls
                // push the start back instead of stacking starts.
                if (runnable != null) handler.removeCallbacks(runnable);
            }catch (Exception e){

            }
            if(runnable == null) {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        start();
                    }
                };
            }
            handler.postDelayed(runnable, delay);
        }catch (Exception e){
            start();
        }
    }
    public void start(){
        try {
            // Each start needs a new Task because an AsyncTask executes only once; running is set
            // first, so another start before the task begins is ignored.
            if (!this.isRunning()) {
                running = true;
                task = new Task();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        }catch (Exception e){

        }
    }
    public void stop(){
        try{
            // Forgetting the Runnable makes the next startDelayed build a fresh one.
            if(handler != null && runnable != null){
                handler.removeCallbacks(runnable);
                runnable = null;
            }
        }catch (Exception e){

        }
        try {
            if (isRunning()) {
                running = false;
                try {
                    // onCancel runs on the caller's thread before the task is interrupted, and
                    // only if the task was running.
                    onCancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (task != null && !task.isCancelled()) task.cancel(true);
            }
        }catch (Exception e){

        }
    }

    /**
     * Without a task, this falls back to the calling thread's interrupt flag; any exception makes
     * it report cancelled.
     */
    public boolean isCancelled(){
        try {
            if (task != null) {
                return task.isCancelled();
            } else {
                Thread thread = Thread.currentThread();
                if (thread != null) {
                    return thread.isInterrupted();
                }
            }
        }catch (Exception e){

        }
        return true;
    }
    public boolean isRunning(){
        return running && !isCancelled();
    }
    protected void setProgress(float progress){
        if(task == null) return;
        task.setProgress(progress);
    }

    protected abstract void onLoad(ArrayList<V> values);
    protected abstract void onFinish(int status, ArrayList<V> values);


    protected void onPostLoad(ArrayList<V> values){

    }

    protected void onCancel(){

    }

    protected void onCancelled(){

    }

    protected void onStart(){

    }

    protected void onProgressChanged(float progress){

    }



    private class Task extends AsyncTask<Void, Float, Integer>{

        public Task(){

        }

        public void setProgress(float progress){
            this.publishProgress(progress);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try{
                onStart();
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            if(!this.isCancelled()) {
                running = true;
            }
            int ret;
            try{
                onLoad(getValues());
                ret = BackgroundTask.RESULT_SUCCESS;
            }catch(Exception e){
                e.printStackTrace();
                ret = BackgroundTask.RESULT_ERROR;
            }
            // onPostLoad runs even after onLoad fails, and a throw in either gives RESULT_ERROR;
            // for example, onLoad succeeds but onPostLoad throws, so the result is RESULT_ERROR.
            try{
                onPostLoad(getValues());
            }catch(Exception e){
                e.printStackTrace();
                ret = BackgroundTask.RESULT_ERROR;
            }
            return isCancelled() ? RESULT_CANCELED : ret;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            BackgroundTask.this.onCancelled();
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            super.onProgressUpdate(values);
            if(values == null || values.length <= 0) return;
            try{
                onProgressChanged(values[0]);
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Clearing running before onFinish lets onFinish call start again, since start refuses
            // while isRunning is true.
            running = false;
            try{
                onFinish(result, getValues());
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
