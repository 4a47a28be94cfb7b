package com.dorrelor.explorer.interfaces;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * Text row model for TextAdapter. Null input type or max length means the adapter's default.
 */
public interface TextProvider {
    void load();

    CharSequence getText();

    void setText(CharSequence text);

    CharSequence getHintText();

    Integer getInputType();

    Integer getMaxTextLength();

    boolean isTextChangeable();

    void setOnChangedListener(OnChangedListener listener);

    interface OnChangedListener {
        /**
         * @param defaultSetText If the shown text should be replaced by the provider's text
         */
        void onChanged(boolean defaultSetText);
    }

    /**
     * State 0 neutral, 1 error, 2 valid; the helper text is shown with it.
     */
    interface StatedTextProvider extends TextProvider {
        int getState();

        CharSequence getHelperText();
    }

    interface ExtraAction {
        Integer getImeOptions();

        boolean onEditorAction(TextView textView, int actionId, KeyEvent event);
    }
}
