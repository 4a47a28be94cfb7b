/*
 * Shows a bottom sheet with a progress bar, three text lines and cancel and hide buttons, redrawn
 * whenever the Update object calls update(Float). The owner drives progress through getUpdate()
 * and closes the sheet by running getFinish(), which posts the dismissal to a handler. bindView
 * picks the progress widget by its runtime type, applies theme colors, and subscribes to
 * ColorManager for accent changes.
 */
package com.dorrelor.explorer.dialogs.sheets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.google.android.material.button.MaterialButton;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.dialogs.SheetDialogFragment;
import com.dorrelor.explorer.manager.ColorManager;
import com.dorrelor.utility.interfaces.HandledUpdate;
import com.dorrelor.utility.interfaces.Update;
import com.dorrelor.utility.tools.MathTools;
import com.dorrelor.utility.tools.UIUtils;
import com.zenvitec.holder.TextHolder;
import com.zenvitec.tools.ColorTools;
import com.zenvitec.views.WaveProgressView;

public class ProgressSheetDialog extends SheetDialogFragment {
    protected final Update update;
    protected final Runnable finish;
    protected final TextHolder title;
    protected final TextHolder text;
    protected final TextHolder message;

    private TextView titleView;
    private NumberProgressBar numberProgressBar;
    private WaveProgressView waveProgressBar;
    private TextView textView;
    private TextView messageView;
    private MaterialButton cancelButton;
    private MaterialButton hideButton;

    private boolean cancelable;

    public ProgressSheetDialog()
    {
        super();

        // The looper stays null if getMainLooper throws, and that null is handed to HandledUpdate
        // as is.
        Looper looper = null;
        try {looper = Looper.getMainLooper();}
        catch (Throwable t) {t.printStackTrace();}
        update = new HandledUpdate(looper);
        finish = this::dismissSafe;
        title = new TextHolder();
        text = new TextHolder();
        message = new TextHolder();

        // Asks for five update calls per second, each reaching update(Float) through the listener
        // set next.
        update.setInvokePerSecond(5d);

        update.setUpdateListener(this::update);
    }

    /**
     * Closes the dialog from any thread. It posts dismiss() to the Update's handler, or to a new
     * main-looper handler if that is unavailable, and runs dismiss() directly when no handler
     * exists or posting throws. Errors from dismiss() itself are printed, not rethrown.
     */
    private void dismissSafe()
    {
        Handler handler = null;
        try {handler = ((HandledUpdate)update).getHandler();}
        catch (Throwable t) {t.printStackTrace();}
        if (handler == null) try {handler = new Handler(Looper.getMainLooper());}
        catch (Throwable t) {t.printStackTrace();}

        final Runnable dismiss = () -> {
            try {dismiss();}
            catch (Throwable t) {t.printStackTrace();}
        };

        if (handler != null) try {handler.post(dismiss);}
        catch (Throwable t)
        {
            t.printStackTrace();
            dismiss.run();
        }
        else dismiss.run();
    }

    public final Update getUpdate() {
        return update;
    }

    public final Runnable getFinish() {
        return finish;
    }

    /**
     * The flag is stored because this can be called before bindView, while cancelButton is still
     * null; bindView applies it again. Disabled means GONE, so the button takes no space.
     */
    protected synchronized void setCancelButtonEnabled(boolean b){
        cancelable = b;

        try {
            if (cancelButton != null) cancelButton.setVisibility(b ? View.VISIBLE : View.GONE);
        } catch (Throwable t) {t.printStackTrace();}
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        return inflateLayout(R.layout.progress_sheet_dialog);
    }

    @Override
    public void bindView(View view) {
        titleView = findViewById(R.id.progress_sheet_dialog_title);
        // The layout may hold either a NumberProgressBar or a WaveProgressView under the same id.
        // Only the matching field is set; the other stays null, and each later use checks for it.
        View progressView = findViewById(R.id.progress_sheet_dialog_progress);
        if (progressView instanceof NumberProgressBar) numberProgressBar = (NumberProgressBar)progressView;
        else if (progressView instanceof WaveProgressView) waveProgressBar = (WaveProgressView) progressView;
        textView = findViewById(R.id.progress_sheet_dialog_text);
        messageView = findViewById(R.id.progress_sheet_dialog_message);
        cancelButton = findViewById(R.id.progress_sheet_dialog_cancel);
        hideButton = findViewById(R.id.progress_sheet_dialog_hide);

        setCancelButtonEnabled(cancelable);

        if (waveProgressBar != null) try
        {
            waveProgressBar.setMaxProgress(100f);
            waveProgressBar.setTextSizeInSp(20);
        }
        catch (Throwable t) {t.printStackTrace();}

        try
        {
            Context context = getContext();

            if (context != null) {
                // Indices follow the attribute array: 0 primary text, 1 secondary text, 2
                // indicator, 3 dark indicator, 5 indicator text. Entries that come back null, the
                // default passed here, leave that view's own color unchanged.
                Integer[] colors = UIUtils.getColors(context, new int[]{R.attr.textColorPrimary, R.attr.textColorSecondary, R.attr.indicatorColor, R.attr.indicatorColorDark, R.attr.indicatorColorBackground, R.attr.indicatorTextColor}, (Integer) null);
                if (colors[1] != null) textView.setTextColor(colors[1]);
                if (colors[0] != null) messageView.setTextColor(colors[0]);
                if (numberProgressBar != null && colors[2] != null && colors[3] != null) {
                    numberProgressBar.setProgressTextColor(colors[2]);
                    numberProgressBar.setReachedBarColor(colors[3]);
                }
                if (waveProgressBar != null) {
                    if (colors[2] != null) waveProgressBar.setWaveColor(colors[2]);
                    if (colors[5] != null) waveProgressBar.setTextColor(colors[5]);
                }
            }

            // Accent color changes recolor the title, the progress bar and the text and ripple of
            // both buttons. The number bar's reached part gets the color passed through
            // manipulateColor with a factor of 0.9.
            ColorManager.get().addOnUpdateListener(color -> {
                try
                {
                    titleView.setTextColor(color);
                    if (numberProgressBar != null)
                    {
                        numberProgressBar.setProgressTextColor(color);
                        numberProgressBar.setReachedBarColor(ColorTools.manipulateColor(color, .9f));
                    }
                    if (waveProgressBar != null) waveProgressBar.setWaveColor(color);
                    if (cancelButton != null)
                    {
                        cancelButton.setTextColor(color);
                        cancelButton.setRippleColor(ColorStateList.valueOf(color));
                    }
                    if (hideButton != null)
                    {
                        hideButton.setTextColor(color);
                        hideButton.setRippleColor(ColorStateList.valueOf(color));
                    }
                }
                catch (Throwable t) {t.printStackTrace();}
            });
        }
        catch (Throwable t) {t.printStackTrace();}

        // Clicks go to onCancel and onHide, which subclasses may override; the default for both is
        // dismiss(). Exceptions are printed.
        cancelButton.setOnClickListener(l -> {
            try{ onCancel(); }
            catch(Throwable t) {t.printStackTrace();}
        });
        hideButton.setOnClickListener(l -> {
            try{ onHide(); }
            catch(Throwable t) {t.printStackTrace();}
        });

        // Draws 0% and applies the current text holders at once, before the first Update callback.
        try { update(0f); }
        catch (Throwable t) {t.printStackTrace();}
    }

    /**
     * Turns a 0..1 fraction into a whole percent clamped to 0..100. For example, 0.456 gives
     * (int)45.6 = 45 and shows "45%", and 1.5 gives 150, then 100. Null counts as complete, which
     * is 100. The three holders are then pushed to their views through TextHolder.applyToOrHide.
     */
    protected void update(Float progress)
    {
        int i = 100;
        if (progress != null) i = MathTools.clamp((int)(100f*progress), 0, 100);

        try {
            if (numberProgressBar != null) numberProgressBar.setProgress(i);
            if (waveProgressBar != null)
            {
                waveProgressBar.setProgress(i);
                waveProgressBar.setText(Integer.toString(i)+"%");
            }
        } catch (Throwable t) {t.printStackTrace();}

        try
        {
            TextHolder.applyToOrHide(title, titleView);
            TextHolder.applyToOrHide(text, textView);
            TextHolder.applyToOrHide(message, messageView);
        }
        catch (Throwable t) {t.printStackTrace();}
    }

    protected void onCancel() {
        dismiss();
    }

    protected void onHide() {
        dismiss();
    }
}
