/*
 * Runnable base whose runs all pass through execute, which calls onExecuted only while the object
 * is not canceled and is within its single-use and maximum-count limits, and otherwise calls
 * onNotExecuted. Cancellation is one-way and fires onCanceled once.
 */
package com.dorrelor.utility.interfaces;

public abstract class Executable implements Runnable {

    private boolean canceled = false;
    private boolean singleUse = false;
    private int executionCount = 0;
    /**
     * Negative means unlimited; 0 blocks every run.
     */
    private int maxExecutionCount = -1;

    public Executable(){}
    public Executable(boolean singleUse){
        this.singleUse = singleUse;
    }
    public Executable(int maxExecutionCount){
        this.maxExecutionCount = maxExecutionCount;
    }

    public final boolean isCanceled() { return canceled; }
    public final void cancel(){
        // Repeated cancel calls return early, so onCanceled runs at most once.
        if(canceled){ return; }
        canceled = true;

        onCanceled();
    }

    public final boolean isSingleUse() { return singleUse; }
    public final void singleUse() {
        singleUse = true;
    }

    public final int getExecutionCount() {
        return executionCount;
    }
    public final int getMaxExecutionCount() { return maxExecutionCount; }
    public final void setMaxExecutionCount(int value) { this.maxExecutionCount = value; }

    @Override
    public final void run() {
        // The Runnable entry point discards execute's boolean result.
        execute();
    }

    public final boolean execute(){
        boolean res;

        if(!canceled){
            int maxCount = maxExecutionCount;
            // Single use allows only the first execution. Example: with maxExecutionCount 3 and
            // singleUse true, only one run happens.
            if(!singleUse || executionCount < 1){
                if(maxCount < 0 || executionCount < maxCount){
                    res = onExecuted();
                    // Counted after onExecuted returns, whatever it returned; an exception from
                    // onExecuted leaves the count unchanged.
                    ++executionCount;
                }else {
                    onNotExecuted();
                    res = false;
                }
            }else {
                onNotExecuted();
                res = false;
            }
        }else{
            onNotExecuted();
            res = false;
        }

        return res;
    }

    protected void onCanceled(){}
    protected abstract boolean onExecuted();
    protected void onNotExecuted(){}

}
