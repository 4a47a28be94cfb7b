/*
 * Abstract question dialog: a header shown as the toolbar title, plus a title and subtitle text,
 * with subclasses supplying onAccept and onDeny. Every constructor leads to the four-string one,
 * and resource ids are resolved only when the context is non-null. The setters store new text and
 * call updateLayout, which trims the text and hides empty views. Before create() binds the views,
 * updateLayout can only store the text, and create() then applies it.
 */
package com.dorrelor.explorer.dialogs.custom;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.dialogs.CustomMaterialDialog;
import com.dorrelor.explorer.manager.ColorManager;

public abstract class QuestionDialog extends CustomMaterialDialog {

    private String header;
    private String title;
    private String subtitle;

    private TextView titleView;
    private TextView subtitleView;

    public QuestionDialog(final Context context) {
        this(context, null, null, null);
    }

    public QuestionDialog(final Context context, final int titleId) {
        // A null context passes null strings on instead of looking up the resource.
        this(context, null, context != null ? context.getString(titleId) : null, null);
    }

    public QuestionDialog(final Context context, final int titleId, final int subtitleId) {
        this(context, null, context != null ? context.getString(titleId) : null, context != null ? context.getString(subtitleId) : null);
    }

    public QuestionDialog(final Context context, final int headerId, final int titleId, final int subtitleId) {
        this(context, context != null ? context.getString(headerId) : null, context != null ? context.getString(titleId) : null, context != null ? context.getString(subtitleId) : null);
    }

    /**
     * Title only; the header and subtitle stay null.
     */
    public QuestionDialog(final Context context, final String title) {
        this(context, title, null);
    }

    public QuestionDialog(final Context context, final String title, final String subtitle) {
        this(context, null, title, subtitle);
    }

    public QuestionDialog(final Context context, final String header, final String title, final String subtitle) {
        super(context, R.layout.question_dialog);

        this.header = header;
        this.title = title;
        this.subtitle = subtitle;

        // The header goes to the base dialog's title rather than to a text view.
        super.setTitle(header);

        // Starts with Cancel/Accept labels; useDecision(true) switches them to No/Yes.
        useDecision(false);
    }

    public void useDecision(boolean decision) {
        if (decision) {
            this.negativeText = getContext().getString(R.string.no);
            this.positiveText = getContext().getString(R.string.yes);
        } else {
            this.negativeText = getContext().getString(R.string.cancel_dialog);
            this.positiveText = getContext().getString(R.string.accept_dialog);
        }
    }

    @Override
    public void create(final View primaryView) {
        setToolbarById(R.id.dialog_toolbar_bar);

        titleView = (TextView)findViewById(R.id.question_dialog_title);
        subtitleView = (TextView)findViewById(R.id.question_dialog_subtitle);

        // The title takes the current theme color from ColorManager.
        int currentColor = ColorManager.get().getCurrentColor();
        titleView.setTextColor(currentColor);

        updateLayout();
    }

    /**
     * Works on local copies, so the fields keep the caller's text. A text that is null or empty
     * after trimming hides its view; for example, a subtitle of "   " hides the subtitle view.
     * Views are null until create(), so earlier calls change nothing on screen.
     */
    private void updateLayout() {
        String useTitle = this.title;
        String useSubtitle = this.subtitle;

        try {
            if (useTitle != null) {
                useTitle = useTitle.trim();
                if (useTitle.startsWith("\n"))
                    useTitle = useTitle.substring(1);
            }
            if (useSubtitle != null) {
                useSubtitle = useSubtitle.trim();
                if (useSubtitle.startsWith("\n"))
                    useSubtitle = useSubtitle.substring(1);
            }
        } catch (Exception ignored) {
            
        }

        if (this.titleView != null) {
            this.titleView.setText(useTitle);
            if (useTitle != null && useTitle.length() > 0)
                this.titleView.setVisibility(View.VISIBLE);
            else
                this.titleView.setVisibility(View.GONE);
        }
        if (this.subtitleView != null) {
            this.subtitleView.setText(useSubtitle);
            if (useSubtitle != null && useSubtitle.length() > 0)
                this.subtitleView.setVisibility(View.VISIBLE);
            else
                this.subtitleView.setVisibility(View.GONE);
        }
    }

    @Override
    public abstract void onAccept();

    @Override
    public abstract void onDeny();

    /**
     * Each setter returns this so calls can be chained before show().
     */
    public QuestionDialog setQuestionHeader(String header) {
        this.header = header;

        super.setTitle(header);

        updateLayout();
        return this;
    }

    public QuestionDialog setQuestionTitle(String title) {
        this.title = title;

        updateLayout();
        return this;
    }

    public QuestionDialog setQuestionSubtitle(String subtitle) {
        this.subtitle = subtitle;

        updateLayout();
        return this;
    }


}
