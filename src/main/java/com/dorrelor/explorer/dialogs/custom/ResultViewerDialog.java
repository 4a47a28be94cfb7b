/*
 * Shows one ResultItem: its image, text and subtext, plus its stack trace in a Java-highlighted
 * CodeView when the item carries a throwable. withResultItem stores the item and calls reload.
 * reload does nothing until create() has bound the views and set created, and destroy() clears
 * that flag. So an item set while the dialog is closed is drawn at the next create().
 */
package com.dorrelor.explorer.dialogs.custom;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.container.ResultItem;
import com.dorrelor.explorer.dialogs.CustomMaterialDialog;
import com.dorrelor.explorer.helper.CodeThemeHelper;
import com.zenvitec.holder.ImageHolder;
import com.zenvitec.holder.TextHolder;

import io.github.kbiakov.codeview.CodeView;
import io.github.kbiakov.codeview.adapters.Format;
import io.github.kbiakov.codeview.adapters.Options;
import io.github.kbiakov.codeview.highlight.ColorThemeData;
import io.github.kbiakov.codeview.highlight.Font;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ResultViewerDialog extends CustomMaterialDialog {

    /**
     * True between create() and destroy(); it keeps reload from touching views that are not bound.
     */
    private boolean created;
    private ResultItem result;
    private ImageView currentResultImageView;
    private TextView currentResultTextView;
    private TextView currentResultSubTextView;
    private CodeView currentResultCodeView;

    public ResultViewerDialog(Context context) {
        super(context, R.layout.result_viewer_dialog);

        this.negativeText = getContext().getString(R.string.cancel_dialog);
        this.positiveText = getContext().getString(R.string.accept_dialog);

        this.negativeButton = false;
        this.positiveButton = true;


        setCancelable(true);
    }

    /**
     * Stores the item and redraws it only if the views already exist; otherwise create() draws it
     * later.
     */
    public void withResultItem(ResultItem result) {
        this.result = result;
        reload();
    }


    @Override
    protected void create(final View primaryView) {
        setToolbarById(R.id.dialog_toolbar_bar);

        currentResultImageView = (ImageView) findViewById(R.id.result_viewer_current_result_image);
        currentResultTextView = (TextView) findViewById(R.id.result_viewer_current_result_text);
        currentResultSubTextView = (TextView) findViewById(R.id.result_viewer_current_result_sub_text);
        currentResultCodeView = (CodeView) findViewById(R.id.result_viewer_current_result_code);

        // Set before reload so that this first reload actually draws the stored item.
        created = true;
        reload();
    }

    @Override
    public synchronized void destroy() {
        super.destroy();
        created = false;
    }

    public void reload() {
        if(!created)
            return;

        // A null item gets the empty-string resource for both texts and a null image holder.
        ImageHolder imageHolder = null;
        TextHolder textHolder = null;
        TextHolder subTextHolder = null;

        if(this.result != null) {
            imageHolder = ImageHolder.of(this.result.getImage());
            textHolder = TextHolder.of(this.result.getText());
            subTextHolder = TextHolder.of(this.result.getSubText());
        }
        else {
            textHolder = TextHolder.withTextRes(R.string.empty);
            subTextHolder = TextHolder.withTextRes(R.string.empty);
        }

        ImageHolder.applyToOrSetInvisible(imageHolder, currentResultImageView);
        TextHolder.applyToOrHide(textHolder, currentResultTextView);
        TextHolder.applyToOrHide(subTextHolder, currentResultSubTextView);

        try {
            Throwable throwable = null;
            if(this.result != null)
                throwable = this.result.throwable;

            // The code view is shown only when there is a throwable to display.
            currentResultCodeView.setVisibility(throwable != null ? View.VISIBLE : View.GONE);
            if(throwable != null) {
                StringWriter writer = new StringWriter();
                // Captures the full stack trace as a string and trims the trailing line break.
                throwable.printStackTrace(new PrintWriter(writer));
                String out = writer.toString().trim();

                currentResultCodeView.setCode(out);
                // The trace is highlighted as Java, in Consolas, with the compact format and no
                // shadows.
                Options options = currentResultCodeView.getOptionsOrDefault().withLanguage("java").withFont(Font.Consolas).withFormat(Format.Default.getCompact()).animateOnHighlight().withoutShadows();

                ColorThemeData themeData = null;

                try {
                    themeData = CodeThemeHelper.getCurrentColorTheme(getContext(), true);
                }
                catch (Throwable th) {
                    th.printStackTrace();
                }

                // Falls back to the dark theme when the helper throws or returns null.
                options.setTheme(themeData == null ? CodeThemeHelper.COLOR_THEME_DARK : themeData);

                currentResultCodeView.setOptions(options);
            }
        } catch(Throwable th) {
            // Any failure while setting up the code view hides it rather than leaving it partly
            // filled.
            th.printStackTrace();
            currentResultCodeView.setVisibility(View.GONE);
        }

    }

}
