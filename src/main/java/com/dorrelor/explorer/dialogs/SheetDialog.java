/*
 * Base class for bottom-sheet dialogs: subclasses build the content in createLayout and wire it up
 * in bindLayout. onCreate builds and binds that view before the parent's setup runs, then installs
 * show and dismiss listeners. Those listeners register and unregister the dialog with a
 * GlobalActivity host and then call the onShow and onDismiss hooks. The window dim comes from
 * Config.DIM_AMOUNT, and show opens the sheet fully expanded.
 */
package com.dorrelor.explorer.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.dorrelor.explorer.Config;
import com.dorrelor.explorer.R;
import com.dorrelor.general.activities.GlobalActivity;

public abstract class SheetDialog extends BottomSheetDialog {
    /**
     * Kept separately so the listeners can check whether the dialog was built from a
     * GlobalActivity.
     */
    private final Context context;
    private View view;

    public SheetDialog(Context context){
        super(context);
        this.context = context;
    }

    public SheetDialog(Context context, int theme){
        super(context, theme);
        this.context = context;
    }

    protected SheetDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener){
        super(context, cancelable, cancelListener);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the content view is already set when the parent sets up.
        // This override of create does not call super.create, so calling it from here does not
        // re-enter onCreate.
        create();
        super.onCreate(savedInstanceState);
        setListeners();
    }

    /**
     * Each step is wrapped in its own try, so a failed registration still lets the hook run, and a
     * failing hook cannot break showing or dismissing. Setting these replaces any show or dismiss
     * listener the dialog held before.
     */
    protected final void setListeners(){
        setOnShowListener(di -> {
            try {
                if (context instanceof GlobalActivity)
                    ((GlobalActivity) context).registerRemovableDialog(this);
            }catch (Throwable e){ e.printStackTrace(); }

            try {
                onShow();
            }catch (Throwable e){ e.printStackTrace(); }
        });

        setOnDismissListener(di -> {
            try {
                if (context instanceof GlobalActivity)
                    ((GlobalActivity) context).unregisterRemovableDialog(this);
            }catch (Throwable e){ e.printStackTrace(); }

            try {
                onDismiss();
            }catch (Throwable e){ e.printStackTrace(); }
        });
    }

    @Override
    public void create() {
        // The view is kept so getView can return it later, and it is passed to bindLayout only
        // after it has become the content view.
        view = createLayout();
        setContentView(view);
        bindLayout(view);

        // Set Dim Amount
        try {
            Window window = getWindow();
            if (window != null) {
                window.getDecorView();
                // The value is capped at 1, and negatives skip the dim change. For example, 1.5
                // becomes 1, while -0.2 leaves the window's default dim in place. The dim flag is
                // added in either case.
                float dimAmount = Math.min(Config.DIM_AMOUNT, 1f);
                if (dimAmount >= 0f) {
                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.dimAmount = dimAmount;
                    window.setAttributes(lp);
                }
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public View inflateLayout(int layout){
        //noinspection ConstantConditions
        return View.inflate(getContext(),layout,null);
    }

    public abstract View createLayout();
    public abstract void bindLayout(View view);

    public View getView(){
        return view;
    }

    protected void onShow(){

    }

    protected void onDismiss(){

    }

    @SuppressLint("RestrictedApi")
    @Override
    public void show() {
        super.show();

        // Expand bottom sheet layout
        try {
            // Looks up the Material library's sheet container after super.show has attached it. If
            // the lookup finds nothing, the method returns and the sheet keeps its default state.
            FrameLayout bottomSheet = (FrameLayout) findViewById(R.id.design_bottom_sheet);
            //noinspection ConstantConditions
            if(bottomSheet==null)return;

            BottomSheetBehavior sheetBehavior = BottomSheetBehavior.from(bottomSheet);
            // Forces the sheet fully open instead of leaving it at its default state.
            sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }catch (Exception ignored){}
    }

    public void close(){
        // Close Dialog
        try {
            // Any exception from hide or dismiss is swallowed, so close can be called when the
            // dialog is already gone.
            hide();
            dismiss();
        }catch (Exception ignored){}
    }

}
