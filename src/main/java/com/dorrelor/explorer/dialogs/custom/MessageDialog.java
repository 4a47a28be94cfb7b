/*
 * Displays a message dialog whose header becomes the toolbar title and whose title and subtitle
 * fill two text views. Values can be set through the constructors or the chained setQuestion
 * methods before or after create(); updateLayout() trims each line-wise and hides a view whose
 * text is null or empty. By default only the positive button is shown, and setHasDenyButton adds
 * the negative one.
 */
package com.dorrelor.explorer.dialogs.custom;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.dialogs.CustomMaterialDialog;
import com.dorrelor.explorer.manager.ColorManager;
import com.dorrelor.utility.tools.TextTools;

public class MessageDialog extends CustomMaterialDialog
{
	private CharSequence header;
	private CharSequence title;
	private CharSequence subtitle;
	
    private TextView titleView;
	private TextView subtitleView;
    
	public MessageDialog(Context context) {
		this(context, null, null, null);
	}
	
	public MessageDialog(Context context, int title) {
		// getText keeps styled text from the resource; with a null context the title is null.
		this(context, null, context != null ? context.getText(title) : null, null);
	}
	
	public MessageDialog(Context context, int title, int subtitle) {
		this(context, null, context != null ? context.getText(title) : null, context != null ? context.getText(subtitle) : null);
	}
	
	public MessageDialog(Context context, int headline, int title, int subtitle) {
		this(context, context != null ? context.getText(headline) : null, context != null ? context.getText(title) : null, context != null ? context.getText(subtitle) : null);
	}
	
    public MessageDialog(Context context, CharSequence title) {
        this(context, title, null);
    }
	
    public MessageDialog(Context context, CharSequence question, CharSequence subtitle){
		this(context, null, question, subtitle);
	}

    public MessageDialog(Context context, CharSequence header, CharSequence title, CharSequence subtitle)
    {
        super(context, R.layout.message_dialog);
		
		this.header = header;
		this.title = title;
		this.subtitle = subtitle;
		
        super.setTitle(header);

        negativeText = getContext().getString(R.string.cancel_dialog);
        positiveText = getContext().getString(R.string.accept_dialog);

        // Only the accept button unless setHasDenyButton(true) is called before the dialog is
        // built.
        negativeButton = false;
        positiveButton = true;
    }
	
	public void setHasDenyButton(boolean denyButton) {
		this.negativeButton = denyButton;
	}

	@Override
	public void create(View rootView)
	{
		setToolbarById(R.id.dialog_toolbar_bar);
		
		titleView = (TextView) findViewById(R.id.message_dialog_title);
		subtitleView = (TextView) findViewById(R.id.message_dialog_subtitle);
		
        // The title view is tinted with the app's current colour; the subtitle keeps its layout
        // colour.
        int color = ColorManager.get().getCurrentColor();
		
		titleView.setTextColor(color);
		
		try
		{
			// Lets links inside the texts be tapped; if this throws, the error is printed and the
			// texts are still filled in.
			titleView.setMovementMethod(LinkMovementMethod.getInstance());
			subtitleView.setMovementMethod(LinkMovementMethod.getInstance());
		}
		catch(Throwable err)
		{
			err.printStackTrace();
		}
		updateLayout();
	}
	
	/**
	 * Safe to call before create(): with null views only the stored values matter, and create()
	 * calls this again to push them into the views.
	 */
	private void updateLayout()
	{
		CharSequence t = title;
		CharSequence s = subtitle;
		
		try
		{
			// If trimLines throws, whatever has not been trimmed yet is shown as given.
			if(t != null)
				t = TextTools.trimLines(t);
			
			if(s != null)
				s = TextTools.trimLines(s);
		}
		catch(Exception ignore) { }
		
		if(titleView != null)
		{
			titleView.setText(t);
			if(t != null && t.length() > 0)
				titleView.setVisibility(View.VISIBLE);
			else
				titleView.setVisibility(View.GONE);
		}
		
		if(subtitleView != null)
		{
			subtitleView.setText(s);
			if(s != null && s.length() > 0)
				subtitleView.setVisibility(View.VISIBLE);
			else 
				subtitleView.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Changes only the toolbar title; the header never appears in the two text views.
	 */
	public MessageDialog setQuestionHeader(CharSequence question)
	{
		this.header = question;
		super.setTitle(question);
		return this;
	}
	
    public MessageDialog setQuestionTitle(CharSequence title)
	{
        this.title = title;
        updateLayout();
		return this;
    }
	
	public MessageDialog setQuestionSubtitle(CharSequence title)
	{
        this.subtitle = title;
		updateLayout();
		return this;
    }
	
}
