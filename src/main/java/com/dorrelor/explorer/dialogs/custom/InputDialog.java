/*
 * Shows an editable text field in a dialog and hands the typed text to the subclass's onCommit
 * when the user accepts or presses the keyboard's Done action. The constructor and the setters
 * only store title, text, hint, line mode and selection while the views do not exist yet. create()
 * looks up the views, copies those stored values into them, applies tint colours, and 200 ms later
 * focuses the field, opens the soft keyboard and reapplies the stored selection. Every later
 * setter writes to both the field and, once built, the view.
 */
package com.dorrelor.explorer.dialogs.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.dialogs.CustomMaterialDialog;
import com.dorrelor.explorer.helper.ColorListHelper;
import com.dorrelor.explorer.manager.ColorManager;
import com.dorrelor.utility.builder.ColorBuilder;

public abstract class InputDialog extends CustomMaterialDialog
{
	private String title;
	private String text;
	private String hint;
	private boolean singleLine;
	
	/**
	 * Pending selection range, already clamped by select(int, int), kept so select() can apply it
	 * again after the view exists or its text is replaced.
	 */
	private int selectFrom;
	private int selectTo;
	
	private ColorStateList iconTintList;
	private ColorStateList borderTintList;
	private ColorStateList descriptionTextTintList;
	private ColorStateList floatingDescriptionTextTintList;
	
	private TextInputLayout editTextLayout;
	private TextInputEditText editTextView;
	
	public InputDialog(Context context, String title, String text)
	{
		this(context, title, text, null);
	}
	
	public InputDialog(Context context, String title, String text, String hint)
	{
		this(context, title, text, hint, true);
	}
	
	public InputDialog(Context context, String title, String text, String hint, boolean singleLine)
	{
		super(context, R.layout.input_dialog);
		
		
		this.title = title;
		this.text = text;
		this.hint = hint;
		this.singleLine = singleLine;
		
		super.setTitle(title);
		
		negativeText = getContext().getString(R.string.cancel_dialog);
		positiveText = getContext().getString(R.string.accept_dialog);
		
		// editTextView is still null here, so this only records the range 0 to text length; the
		// delayed task in create() applies it.
		selectText();
	}
	
	/**
	 * Returns the last value given to the constructor or setText, not what the user has typed;
	 * typed text reaches subclasses only through onCommit.
	 */
	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		setText(text, true);
	}
	
	public void setText(String text, boolean select)
	{
		this.text = text;
		
		// Before create() has built the views only the field changes; create() later copies it
		// into the view.
		if(isBuild())
			editTextView.setText(text);
		
		if(select)
			selectText();
	}
	
	public void setHint(String hint)
	{
		this.hint = hint;
		
		if(isBuild())
			editTextView.setHint(hint);
	}
	
	public void setSingleLine(boolean singleLine)
	{
		this.singleLine = singleLine;
		
		if(isBuild())
			editTextView.setSingleLine(singleLine);
	}
	
	
	
	public void selectText()
	{
		if(text != null)
			select(0, text.length());
	}
	
	public void select(int from, int to)
	{
		selectFrom = from;
		selectTo = to;
		
		// An out-of-range end falls back to 0, not to the text length: with text "report" (length
		// 6), select(2, 10) turns selectTo 10 into 0 and then selectFrom 2 into 0, giving an empty
		// selection at 0. With null text only negative values are reset.
		if(selectFrom < 0 || (text != null && selectFrom > text.length()))
			selectFrom = 0;
		
		if(selectTo < 0 || (text != null && selectTo > text.length()))
			selectTo = 0;
		
		// Keeps from no greater than to, so setSelection receives an ordered pair.
		if(selectFrom > selectTo)
			selectFrom = selectTo;
		
		select();
	}
	
	public void select()
	{
		if(editTextView != null)
			try
			{
				editTextView.setSelection(selectFrom, selectTo);
			}
			catch(Exception ignore) { }
	}
	
	public void unselect()
	{
		select(0, 0);
	}
	
	private void setupColors()
	{
		Resources.Theme theme = null;
		
		try
		{
			Context context = getContext();
			
			if(context != null)
				theme = context.getTheme();
		}
		catch(Throwable ignore) { }
		
		// Falls back to 0 if the current colour cannot be read; if building the tint lists throws,
		// the fields keep their earlier values, which are null on the first call.
		int color = 0;
		
		try
		{
			color = ColorManager.init(getContext()).getCurrentColor();
		}
		catch(Throwable err)
		{
			err.printStackTrace();
		}
		
		try
		{
			ColorBuilder builder = ColorBuilder.withTheme(theme);
			
			iconTintList = ColorListHelper.getIconList(builder, color);
			borderTintList = ColorListHelper.getBorderList(builder, color);
			descriptionTextTintList = ColorListHelper.getDescriptionTextList(builder);
			floatingDescriptionTextTintList = ColorListHelper.getFloatingDescriptionTextTintList(builder, color);
		}
		catch(Throwable err)
		{
			err.printStackTrace();
		}
	}
	
	@Override
	public void create(View rootView)
	{
		setToolbarById(R.id.dialog_toolbar_bar);
		setupColors();
		
		editTextLayout = (TextInputLayout) findViewById(R.id.edit_dialog_text_layout);
		
		editTextView = (TextInputEditText) findViewById(R.id.edit_dialog_text);
		editTextView.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView textView, int action, KeyEvent event)
			{
				// Done on the soft keyboard closes the dialog and accepts, the same path as the
				// positive button's onAccept.
				if(action == EditorInfo.IME_ACTION_DONE)
				{
					hide();
					onAccept();
				}
				
				// Returning false leaves the editor action unconsumed.
				return false;
			}
		});
		
		try {
			editTextView.setText(text);
			editTextView.setHint(hint);
		} catch(Exception ignore) {}
		
		try {
			editTextView.setSingleLine(singleLine);
		} catch(Exception ignore) {}
		
		ColorListHelper.apply(editTextLayout, iconTintList, borderTintList, descriptionTextTintList, floatingDescriptionTextTintList);
		
		// The delay lets the dialog finish appearing; the isBuild and isShowable check skips the
		// work if the dialog was torn down meanwhile, and select() runs after setText so the
		// stored range is applied to the final text.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if(isBuild() && isShowable())
				{
					showKeyboard();
					select();
				}
			}
		}, 200);
	}
	
	private void showKeyboard()
	{
		try {
			editTextView.requestFocus();
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(editTextView, InputMethodManager.SHOW_FORCED);
		}
		catch(Exception ignore) {}
	}
	
	@Override
	public void onAccept()
	{
		try {
			// Reads the text currently in the view; any exception, including one thrown inside
			// onCommit, is swallowed.
			onCommit(editTextView.getText().toString());
		} catch(Exception err) { }
	}
	
	public abstract void onCommit(String text);

}
