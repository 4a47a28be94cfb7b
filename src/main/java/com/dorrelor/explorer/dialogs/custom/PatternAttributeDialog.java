/*
 * Edits two integers, an offset and a step, in a material dialog with two text fields. While the
 * dialog is open, text watchers parse each edit into the offset and step members, which getOffset
 * and getStep return. setOffset and setStep write the member first and the field second, so values
 * set before create are pushed into the views when create runs. onShow opens the soft keyboard for
 * typing.
 */
package com.dorrelor.explorer.dialogs.custom;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.dialogs.CustomMaterialDialog;
import com.dorrelor.explorer.helper.ColorApplyHelper;
import com.dorrelor.explorer.helper.EditFocusHelper;

public class PatternAttributeDialog extends CustomMaterialDialog {

    private TextInputLayout offsetEditLayout;
    /**
     * Views stay null until create runs; setOffset and setStep check for that.
     */
    private TextInputEditText offsetEdit;
    private TextInputLayout stepEditLayout;
    private TextInputEditText stepEdit;

    /**
     * Kept so a repeated create can detach the previous watchers before attaching new ones.
     */
    private TextWatcher offsetWatcher;
    private TextWatcher stepWatcher;

    /**
     * Last value parsed from or written to the offset field; starts at 0.
     */
    private int offset;
    /**
     * Starts at 1, but an empty or unparseable step field sets it to 0.
     */
    private int step;

    /// constructor ///
    public PatternAttributeDialog(@NonNull Context context) {
        super(context, R.layout.pattern_attribute_dialog);

        negativeText = getContext().getString(R.string.cancel_dialog);

        // Starts with the positive button labelled apply rather than accept.
        setToAccept(false);
        negativeButton = true;
        positiveButton = true;
        setCancelable(true);

        try {
            setTitle(getContext().getText(R.string.pattern_attribute_title));
        }catch (Throwable ignored) {ignored.printStackTrace();}

        offset = 0;
        step = 1;

        try {
            ColorApplyHelper.init(context, false);
        }catch (Throwable ignored) {ignored.printStackTrace();}
    }
    //////////////////

    /// dialog overrides ///
    @Override
    protected void onShow(DialogInterface dialogInterface) {
        super.onShow(dialogInterface);

        try {
            Window window = getWindow();
            // Clearing these flags lets the dialog window take focus and receive the soft
            // keyboard; otherwise the keyboard could not appear for the fields.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            // Keeps the keyboard open while the dialog is shown.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }catch (Throwable e) {e.printStackTrace();}
    }

    @Override
    protected void create(View view) {
        setToolbarById(R.id.dialog_toolbar_bar);

        offsetEditLayout = findViewById(R.id.pattern_attribute_dialog_edit_offset_layout);
        offsetEdit = findViewById(R.id.pattern_attribute_dialog_edit_offset);

        stepEditLayout = findViewById(R.id.pattern_attribute_dialog_edit_step_layout);
        stepEdit = findViewById(R.id.pattern_attribute_dialog_edit_step);

        try {
            ColorApplyHelper.applyInputLayout(offsetEditLayout);
            ColorApplyHelper.applyInputLayout(stepEditLayout);
        }catch (Throwable ignored) {ignored.printStackTrace();}

        // Pushes values set before the views existed into the fields.
        setOffset(offset);
        setStep(step);

        try {
            // Removing the watchers from a previous create keeps them from stacking up; on the
            // first run both references are still null.
            offsetEdit.removeTextChangedListener(offsetWatcher);
            stepEdit.removeTextChangedListener(stepWatcher);
        }catch (Throwable ignored) {ignored.printStackTrace();}

        try {

            offsetEdit.addTextChangedListener(offsetWatcher = new ChangeListener() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    super.onTextChanged(s, start, before, count);

                    try {
                        // Trimmed text is parsed as a signed decimal int: "12" gives 12 and ""
                        // gives 0, while "abc" or a value beyond the int range throws and falls
                        // back to 0.
                        if (s != null && s.length() > 0)
                            offset = Integer.parseInt(s.toString().trim());
                        else
                            offset = 0;
                    }catch (Throwable e) {e.printStackTrace(); offset = 0;}
                }
            });

            stepEdit.addTextChangedListener(stepWatcher = new ChangeListener() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    super.onTextChanged(s, start, before, count);

                    try {
                        // Same parsing as offset, so an empty step field yields 0 rather than the
                        // starting value 1.
                        if (s != null && s.length() > 0)
                            step = Integer.parseInt(s.toString().trim());
                        else
                            step = 0;
                    }catch (Throwable e) {e.printStackTrace(); step = 0;}
                }
            });

        }catch (Throwable ignored) {ignored.printStackTrace();}

        try {

            EditFocusHelper focusHelper = new EditFocusHelper();

            offsetEdit.setOnFocusChangeListener(focusHelper);
            stepEdit.setOnFocusChangeListener(focusHelper);

        } catch (Throwable ignored) {ignored.printStackTrace();}

        // Puts the cursor in the offset field first.
        try {offsetEdit.requestFocus();}catch (Throwable ignored) {ignored.printStackTrace();}
    }
    ////////////////////////

    /// methods ///
    public void setToAccept(boolean toAccept) {
        // true labels the positive button accept; false labels it apply.
        if (toAccept)
            positiveText = getContext().getString(R.string.accept_dialog);
        else
            positiveText = getContext().getString(R.string.apply_dialog);
    }

    public int getOffset() {
        return offset;
    }

    public int getStep() {
        return step;
    }

    public void setOffset(int offset) {
        // The member is set before the text so it holds even before the field exists; setting the
        // text then fires the watcher, which parses the same number back.
        this.offset = offset;
        try {
            if (offsetEdit != null)
                offsetEdit.setText(Integer.toString(offset));
        }catch (Throwable e) {e.printStackTrace();}
    }

    public void setStep(int step) {
        this.step = step;
        try {
            if (stepEdit != null)
                stepEdit.setText(Integer.toString(step));
        }catch (Throwable e) {e.printStackTrace();}
    }
    //////////////

    //////////////////////////// empty watcher, so subclasses only override what they need ////////////////////////////
    private static class ChangeListener implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) { }
    }
}
