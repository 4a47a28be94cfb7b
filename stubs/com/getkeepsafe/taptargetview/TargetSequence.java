// Stands in for the sequence of the project's taptargetview fork (com.getkeepsafe:taptargetview 1.13.3 has none): shows targets one by one in views a subclass makes.
package com.getkeepsafe.taptargetview;

import java.util.LinkedList;
import java.util.Queue;

public abstract class TargetSequence {
    private final Queue<TapTarget> targets = new LinkedList<>();
    private Listener listener;
    private boolean active, continueOnCancel, considerOuterCircleCanceled;
    private TapTarget current;
    private TapTargetView currentView;

    public interface Listener {
        void onSequenceStep(TapTarget lastTarget, boolean targetClicked);

        void onSequenceFinish();

        void onSequenceCanceled(TapTarget lastTarget);
    }

    /** Null targets (views that were not found) are left out. */
    public TargetSequence targets(TapTarget... targets) {
        for (TapTarget target : targets)
            if (target != null)
                this.targets.add(target);
        return this;
    }

    public TargetSequence listener(Listener listener) {
        this.listener = listener;
        return this;
    }

    /** A cancelled target moves on to the next one instead of ending the sequence. */
    public TargetSequence continueOnCancel(boolean status) {
        continueOnCancel = status;
        return this;
    }

    /** A tap on the outer circle counts as a cancel. */
    public TargetSequence considerOuterCircleCanceled(boolean status) {
        considerOuterCircleCanceled = status;
        return this;
    }

    public void start() {
        if (active || targets.isEmpty())
            return;
        active = true;
        showNext();
    }

    public boolean cancel() {
        if (!active || currentView == null)
            return false;
        active = false;
        currentView.dismiss(false);
        if (listener != null)
            listener.onSequenceCanceled(current);
        return true;
    }

    protected abstract TapTargetView getNextView(TapTarget target, TapTargetView.Listener listener);

    private void showNext() {
        current = targets.poll();
        if (current == null) {
            active = false;
            currentView = null;
            if (listener != null)
                listener.onSequenceFinish();
            return;
        }
        currentView = getNextView(current, new TapTargetView.Listener() {
            @Override
            public void onTargetClick(TapTargetView view) {
                super.onTargetClick(view);
                step(true);
            }

            @Override
            public void onOuterCircleClick(TapTargetView view) {
                if (considerOuterCircleCanceled)
                    onTargetCancel(view);
            }

            @Override
            public void onTargetCancel(TapTargetView view) {
                super.onTargetCancel(view);
                if (continueOnCancel) {
                    step(false);
                } else {
                    active = false;
                    if (listener != null)
                        listener.onSequenceCanceled(current);
                }
            }
        });
    }

    private void step(boolean targetClicked) {
        if (listener != null)
            listener.onSequenceStep(current, targetClicked);
        showNext();
    }
}
