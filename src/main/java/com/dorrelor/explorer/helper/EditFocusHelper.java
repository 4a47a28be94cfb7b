/*
 * Focus listener that selects all of an EditText's text when it gains focus, running the selection
 * through ContextHelper.runOnMain; it ignores focus loss and views that are not EditText.
 */
package com.dorrelor.explorer.helper;

import android.view.View;
import android.widget.EditText;

import com.dorrelor.utility.helper.ContextHelper;

public class EditFocusHelper implements View.OnFocusChangeListener {
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(!hasFocus)
            return;
        try {
            ContextHelper.runOnMain(v.getContext(), () -> {
                try {
                    if(v instanceof EditText)
                        ((EditText) v).selectAll();
                } catch (Throwable e) {e.printStackTrace();}
            });
        } catch (Throwable e) {e.printStackTrace();}
    }
}
