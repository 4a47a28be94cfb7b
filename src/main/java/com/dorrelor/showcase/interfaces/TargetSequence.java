/*
 * Contract for a showcase sequence: set a listener and optionally a view provider with its
 * context, then start the sequence and possibly cancel it.
 */
package com.dorrelor.showcase.interfaces;

import android.content.Context;

public interface TargetSequence<V> {
    interface Listener {
        void onSequenceStep(Object lastTarget, boolean targetClicked);

        void onSequenceFinished();

        void onSequenceCanceled();
    }

    void setListener(Listener l);

    void setProvider(Context context, ShowcaseProvider<V> provider);

    void startSequence(Object data);
    void cancelSequence();
}
