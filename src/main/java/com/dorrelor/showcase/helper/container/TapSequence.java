/*
 * Adapts the tap-target library's sequence to the app's own TargetSequence interface by
 * translating listener callbacks and delegating start and cancel. When a provider is set, each
 * target's view is built through it. If there is no provider, or it returns null or throws, the
 * view is shown directly over the context, which must then be an Activity.
 */
package com.dorrelor.showcase.helper.container;

import android.app.Activity;
import android.content.Context;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.getkeepsafe.taptargetview.TargetSequence;
import com.dorrelor.showcase.helper.interfaces.TapShowcaseProvider;
import com.dorrelor.showcase.interfaces.ShowcaseProvider;

public class TapSequence extends TargetSequence implements com.dorrelor.showcase.interfaces.TargetSequence<TapTargetView> {
    private Context context;
    private TapShowcaseProvider provider;

    public TapSequence() {

    }

    @Override
    public void setListener(final com.dorrelor.showcase.interfaces.TargetSequence.Listener listener) {
        if(listener == null) {
            super.listener(null);
            return;
        }

        // Wraps the app listener so each library callback maps to one app callback; the cancel
        // callback drops the last target because the app interface takes none.
        super.listener(new TargetSequence.Listener() {
            @Override
            public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                listener.onSequenceStep(lastTarget, targetClicked);
            }

            @Override
            public void onSequenceFinish() {
                listener.onSequenceFinished();
            }

            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {
                listener.onSequenceCanceled();
            }
        });
    }

    @Override
    public void setProvider(Context context, ShowcaseProvider<TapTargetView> provider) {
        this.context = context;
        // The cast throws ClassCastException if the provider is not a TapShowcaseProvider.
        this.provider = (TapShowcaseProvider) provider;
    }

    @Override
    public void startSequence(Object id) {
        start();
    }

    @Override
    public void cancelSequence() {
        cancel();
    }

    @Override
    protected TapTargetView getNextView(TapTarget t, TapTargetView.Listener listener) {
        if(this.provider != null) {
            try {
                // The target and listener are handed to the provider just for the provide call and
                // cleared after it, so no target is left behind between steps.
                provider.set(t, listener);
                TapTargetView view = provider.provide();
                provider.set(null, null);

                if (view != null)
                    return view;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The fallback needs an Activity context; any other context ends in the exception below.
        if(context instanceof Activity)
            return TapTargetView.showFor((Activity) context, t, listener);

        throw new IllegalStateException("Could not create view");
    }
}
