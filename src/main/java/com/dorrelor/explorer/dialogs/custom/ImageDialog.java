/*
 * Displays an image in a CustomDialog with both base buttons off and a cancelable window made
 * transparent after each build. create sets the adapter's drawable straight away when it is
 * already prepared; otherwise it sets def and asks the adapter to prepare, swapping in the result
 * on the UI thread when notified. Every dismiss recycles the adapter.
 */
package com.dorrelor.explorer.dialogs.custom;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.dialogs.CustomDialog;
import com.dorrelor.explorer.interfaces.Callback;
import com.dorrelor.explorer.interfaces.adapter.DrawableAdapter;

/**
 * Shows a drawable on a transparent window, without toolbar or buttons. def is shown until the
 * adapter has prepared its drawable; the adapter is recycled when the dialog closes.
 */
public class ImageDialog extends CustomDialog {

    private final DrawableAdapter adapter;
    private final Drawable def;
    private ImageView imageView;

    public ImageDialog(Context context, DrawableAdapter adapter, Drawable def) {
        super(context, R.layout.image_dialog);
        this.adapter = adapter;
        this.def = def;
        negativeButton = false;
        positiveButton = false;
        setCancelable(true);
    }

    @Override
    protected void create(View primaryView) {
        imageView = findViewById(R.id.image_dialog_image);
        if (adapter.isPrepared()) {
            imageView.setImageDrawable(adapter.get());
            return;
        }
        imageView.setImageDrawable(def);
        // Captured so the callback updates the view of this build even if a later build reassigns
        // imageView.
        final ImageView view = imageView;
        adapter.prepare(new Callback() {
            @Override
            public void onNotify() {
                // post runs the swap on the view's UI thread, whatever thread calls back.
                view.post(() -> view.setImageDrawable(adapter.get()));
            }

            @Override
            public void onAbort() {
                // Without the drawable the default image stays.
                view.post(() -> view.setImageDrawable(def));
            }
        });
    }

    @Override
    protected void onBuilt(Dialog dialog) {
        // Replaces the window's themed background, so only the layout and the image show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    protected void onDismissDialog() {
        // Runs on every dismiss, whether by cancel, hide or destroy.
        adapter.recycle();
    }
}
