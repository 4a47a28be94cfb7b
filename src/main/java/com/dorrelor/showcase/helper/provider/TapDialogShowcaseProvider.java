/*
 * Shows tap-target views over a Dialog, given directly or taken from a DialogFragment, using the
 * target and listener last passed to set.
 */
package com.dorrelor.showcase.helper.provider;

import android.app.Dialog;

import androidx.fragment.app.DialogFragment;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.dorrelor.showcase.helper.interfaces.TapShowcaseProvider;

public class TapDialogShowcaseProvider implements TapShowcaseProvider {
    private final Dialog dialog;
    private TapTarget tapTarget;
    private TapTargetView.Listener listener;

    public TapDialogShowcaseProvider(Dialog dialog) {
        if(dialog == null)
            throw new NullPointerException("No dialog attached");

        this.dialog = dialog;
    }

    public TapDialogShowcaseProvider(DialogFragment fragment) {
        if(fragment == null)
            throw new NullPointerException("No dialog fragment attached");

        // getDialog returns null until the fragment has created its dialog, so this constructor
        // must run after that point.
        Dialog dialog = fragment.getDialog();
        if(dialog == null)
            throw new IllegalArgumentException("No dialog found");

        this.dialog = dialog;
    }

    @Override
    public synchronized void set(TapTarget t, TapTargetView.Listener l) {
        tapTarget = t;
        listener = l;
    }

    @Override
    public synchronized TapTargetView provide() {
        // Uses whatever pair set stored last; both methods are synchronized, so the target and
        // listener are never read partway through an update.
        return TapTargetView.showFor(dialog, tapTarget, listener);
    }
}
