/*
 * Fragment-based version of the bottom-sheet dialog: subclasses supply the content through
 * createView and bindView. onCreateView stores the inflater and container for inflateLayout, and
 * onCreateDialog sets the window dim and routes the dialog's show and dismiss events back into
 * this fragment. On show, the sheet is expanded, the dialog is registered with a GlobalActivity
 * host, and the onShow hook runs. On dismiss, the external listener runs first, then the dialog is
 * unregistered, the onDismiss hook runs, and the parent fragment's dismissal runs last.
 */
package com.dorrelor.explorer.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.dorrelor.explorer.Config;
import com.dorrelor.explorer.R;
import com.dorrelor.general.activities.GlobalActivity;

public abstract class SheetDialogFragment extends BottomSheetDialogFragment {

    /**
     * A callback separate from the dialog's own dismiss listener, fired first when the dialog is
     * dismissed.
     */
    public interface OnDismissListener {
        public void onDismiss();
    }

    private View contentView;
    private LayoutInflater inflater;
    private ViewGroup parentView;
    private OnDismissListener onDismissListener;

    public final ViewGroup getParentView(){
        return parentView;
    }

    public final View getContentView(){
        // Falls back to the fragment's root view when createView returned null or has not run yet.
        return contentView!=null ? contentView : getView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Context context = getActivity()!=null ? getActivity() : dialog.getContext();
        // Both events are handled by this fragment's final methods, so subclasses extend them only
        // through the no-argument hooks.
        dialog.setOnShowListener(this::onShow);
        dialog.setOnDismissListener(this::onDismiss);

        // Set Dim Amount
        try {
            Window window = dialog!=null ? dialog.getWindow() : null;
            if (window != null) {
                window.getDecorView();
                // The value is capped at 1, and negatives keep the window's default dim. For
                // example, 1.5 becomes 1. The dim flag is added either way.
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

        return dialog;
    }

    public final void onShow(DialogInterface dialogInterface){
        try {
            // Expand bottom sheet layout
            if (dialogInterface != null && dialogInterface instanceof BottomSheetDialog) {
                try {
                    BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
                    FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
                    if (bottomSheet != null) {
                        BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                } catch (Exception ignored) {
                }
            }
        }finally {
            try {
                Context context = getActivity()!=null ? getActivity() : getContext();
                Dialog dialog = getDialog();
                // Registers the fragment's current dialog, not the interface passed in, and skips
                // registration when no dialog is attached.
                if (context instanceof GlobalActivity && dialog!=null)
                    ((GlobalActivity) context).registerRemovableDialog(dialog);
            }catch (Throwable e){ e.printStackTrace(); }

            try {
                onShow();
            }catch (Throwable e){ e.printStackTrace(); }
        }

    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface){
        try {
            // The external listener runs before unregistering and the hook. A failure there is
            // printed, and the finally block still continues the teardown.
            if(onDismissListener!=null) onDismissListener.onDismiss();
        }catch (Throwable e){ e.printStackTrace(); }
        finally {
            try {
                Context context = getActivity()!=null ? getActivity() : getContext();
                Dialog dialog = getDialog();
                if (context instanceof GlobalActivity)
                    ((GlobalActivity) context).unregisterRemovableDialog(dialog);
            }catch (Throwable e){ e.printStackTrace(); }

            try {
                onDismiss();
            }catch (Throwable e){ e.printStackTrace(); }
        }

        try {
            // Kept outside the other try blocks so the fragment's own dismissal runs even if a
            // step above failed.
            super.onDismiss(dialogInterface);
        }catch (Throwable e){ e.printStackTrace(); }
    }

    protected void onShow(){

    }

    protected void onDismiss(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These are stored before createView runs, because a subclass's createView may call
        // inflateLayout, which relies on them.
        this.inflater = inflater;
        this.parentView = container;
        contentView = createView(inflater,container);
        // bindView is skipped when createView returns null. onCreateView then returns null as
        // well.
        if(contentView!=null) bindView(contentView);
        return contentView;
    }

    public final <T extends View> T findViewById(int id){
        try {
            // Searches only the view from createView, so it returns null before onCreateView or
            // when that view is null.
            if (contentView != null) {
                return contentView.findViewById(id);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public abstract View createView(LayoutInflater inflater, ViewGroup container);
    public abstract void bindView(View view);

    public final View inflateLayout(int layout){
        // Defaults to inflating against the parent without attaching to it.
        return inflateLayout(layout,true);
    }

    public final View inflateLayout(int layout,boolean withParent){
        return inflateLayout(layout,withParent,false);
    }

    public final View inflateLayout(int layout,boolean withParent,boolean addToParent){
        try {
            LayoutInflater inflater = null;
            try {
                inflater = this.inflater;
                // Falls back from the stored inflater to the fragment's inflater and then to the
                // system service. Any failure along the way leaves it null, and the method then
                // returns null.
                if (inflater == null) inflater = getLayoutInflater();
                if (inflater == null)
                    inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            } catch (Exception ignored) {
            }

            if (inflater == null) return null;
            // For example, inflateLayout(id) becomes inflate(id, parentView, false) when a
            // container exists. This uses the parent's layout parameters but leaves attaching to
            // the caller. Without a container, or with withParent false, it becomes inflate(id,
            // null).
            return parentView != null && withParent ? inflater.inflate(layout, parentView, addToParent) : inflater.inflate(layout, null);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only one listener is held, so setting a new one replaces the old one, and passing null
     * removes it.
     */
    public void setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }
}
