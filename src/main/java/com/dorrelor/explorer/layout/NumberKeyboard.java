/*
 * Drives a digit pad found inside a given view. init looks up ten digit keys and a backspace key,
 * paints them with theme colours, and wires their clicks. While the keyboard is enabled, a click
 * appends a digit or drops the last character, passing userNotified true; programmatic edits pass
 * false by default. Every edit ends in setCurrentText, which caps the text to maxLength and calls
 * the OnTextChangedListener only when the text actually changed.
 */
package com.dorrelor.explorer.layout;

import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.dorrelor.explorer.R;
import com.dorrelor.general.drawable.TextDrawable;

@SuppressWarnings({"unused", "UnusedReturnValue"})
public class NumberKeyboard
{
	// Transparent fallback used when the theme attribute can't be read.
	@ColorInt private static final int DEFAULT_KEY_BACKGROUND_COLOR = 0x0;
	// Opaque black fallback for key labels and the backspace tint.
	@ColorInt private static final int DEFAULT_KEY_TEXT_COLOR = 0xFF000000;
	// Key label size in sp, converted to pixels once in init.
	private static final float DEFAULT_KEY_TEXT_SIZE_SP = 26f;

	private View view;
	private boolean enabled;

	private String currentText;
	// A negative value means unlimited, 0 forces empty text, and a positive value truncates longer
	// text.
	private int maxLength;

	private ImageView key0;
	private ImageView key1;
	private ImageView key2;
	private ImageView key3;
	private ImageView key4;
	private ImageView key5;
	private ImageView key6;
	private ImageView key7;
	private ImageView key8;
	private ImageView key9;
	private ImageView keyBack;

	private OnTextChangedListener textChangedListener;

	public NumberKeyboard(View v)
	{
		this(v, null);
	}

	public NumberKeyboard(View v, String text)
	{
		view = v;
		enabled = true;
		this.currentText = text;
		// -1 starts with no length limit.
		maxLength = -1;

		if(this.currentText == null)
			this.currentText = "";

		init();
	}

	public void init()
	{
		// Without a root view nothing is bound, so the keys stay null and later key calls fail
		// inside their try blocks.
		if(view == null)
			return;

		// Lookup, theming, drawing and click wiring each have their own try block, so a failure in
		// one step still lets the later steps run.
		try
		{
			key0 = view.findViewById(R.id.number_keyboard_button_0);
			key1 = view.findViewById(R.id.number_keyboard_button_1);
			key2 = view.findViewById(R.id.number_keyboard_button_2);
			key3 = view.findViewById(R.id.number_keyboard_button_3);
			key4 = view.findViewById(R.id.number_keyboard_button_4);
			key5 = view.findViewById(R.id.number_keyboard_button_5);
			key6 = view.findViewById(R.id.number_keyboard_button_6);
			key7 = view.findViewById(R.id.number_keyboard_button_7);
			key8 = view.findViewById(R.id.number_keyboard_button_8);
			key9 = view.findViewById(R.id.number_keyboard_button_9);
			keyBack = view.findViewById(R.id.number_keyboard_button_back);
		}
		catch(Exception e)
		{
		}

		// Load from theme
		@ColorInt int keysBackgroundColor = DEFAULT_KEY_BACKGROUND_COLOR;
		@ColorInt int keysTextColor = DEFAULT_KEY_TEXT_COLOR;

		try
		{
			// The array order fixes the getColor indices: 0 reads the first attribute and 1 reads
			// the text colour. recycle releases the TypedArray.
			final TypedArray a = view.getContext().obtainStyledAttributes(new int[]{
					R.attr.indicatorColorDarkenSoft,
					R.attr.textColorPrimary});

			keysBackgroundColor = a.getColor(0, DEFAULT_KEY_BACKGROUND_COLOR);
			keysTextColor = a.getColor(1, DEFAULT_KEY_TEXT_COLOR);
			a.recycle();
		}
		catch(Exception e)
		{
		}

		// Create text drawables
		try
		{
			// Converted once and shared by all ten digit drawables.
			final float keysTextSize = TextDrawable.spToPx(DEFAULT_KEY_TEXT_SIZE_SP);

			key0.setImageDrawable(TextDrawable.with("0", keysTextColor, keysTextSize));
			key1.setImageDrawable(TextDrawable.with("1", keysTextColor, keysTextSize));
			key2.setImageDrawable(TextDrawable.with("2", keysTextColor, keysTextSize));
			key3.setImageDrawable(TextDrawable.with("3", keysTextColor, keysTextSize));
			key4.setImageDrawable(TextDrawable.with("4", keysTextColor, keysTextSize));
			key5.setImageDrawable(TextDrawable.with("5", keysTextColor, keysTextSize));
			key6.setImageDrawable(TextDrawable.with("6", keysTextColor, keysTextSize));
			key7.setImageDrawable(TextDrawable.with("7", keysTextColor, keysTextSize));
			key8.setImageDrawable(TextDrawable.with("8", keysTextColor, keysTextSize));
			key9.setImageDrawable(TextDrawable.with("9", keysTextColor, keysTextSize));

			Drawable backspaceDrawable = ContextCompat.getDrawable(view.getContext(), R.drawable.pin_backspace);
			// SRC_ATOP tints the icon's opaque pixels in the text colour so it matches the digit
			// labels.
			backspaceDrawable.setColorFilter(keysTextColor, PorterDuff.Mode.SRC_ATOP);

			keyBack.setImageDrawable(backspaceDrawable);
		}
		catch(Exception e)
		{
		}

		try
		{
			// Each digit key appends its own label.
			key0.setOnClickListener(createOnClickListenerFor("0"));
			key1.setOnClickListener(createOnClickListenerFor("1"));
			key2.setOnClickListener(createOnClickListenerFor("2"));
			key3.setOnClickListener(createOnClickListenerFor("3"));
			key4.setOnClickListener(createOnClickListenerFor("4"));
			key5.setOnClickListener(createOnClickListenerFor("5"));
			key6.setOnClickListener(createOnClickListenerFor("6"));
			key7.setOnClickListener(createOnClickListenerFor("7"));
			key8.setOnClickListener(createOnClickListenerFor("8"));
			key9.setOnClickListener(createOnClickListenerFor("9"));
			keyBack.setOnClickListener(createOnClickListenerBackspace());
		}
		catch(Exception e)
		{
		}
	}

	public void setEnabled(boolean b)
	{
		// Does nothing when the state is unchanged, so the keys aren't touched again.
		if(enabled == b)
			return;
		enabled = b;

		try
		{
			key0.setEnabled(enabled);
			key1.setEnabled(enabled);
			key2.setEnabled(enabled);
			key3.setEnabled(enabled);
			key4.setEnabled(enabled);
			key5.setEnabled(enabled);
			key6.setEnabled(enabled);
			key7.setEnabled(enabled);
			key8.setEnabled(enabled);
			key9.setEnabled(enabled);
			keyBack.setEnabled(enabled);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public View.OnClickListener createOnClickListenerFor(String text)
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Checked at click time as well; true marks the change as coming from a key press.
				if(enabled)
					addText(text, true);
			}
		};
	}

	public View.OnClickListener createOnClickListenerBackspace()
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Backspace removes exactly one character per click.
				if(enabled)
					removeCharacters(1, true);
			}
		};
	}

	public String addText(@Nullable String appendage)
	{
		return addText(appendage, false);
	}

	public String addText(@Nullable String appendage, boolean userNotified)
	{
		// Nulls become empty, so a null appendage leaves the text unchanged and fires no listener.
		if(currentText == null)
			currentText = "";
		if(appendage == null)
			appendage = "";

		// The result can be shorter than old text plus appendage when maxLength truncates it, e.g.
		// limit 4 with "123" plus "45" gives "1234".
		setCurrentText(currentText + appendage, userNotified);
		return currentText;
	}

	public String removeCharacters(int count)
	{
		return removeCharacters(count, false);
	}

	public String removeCharacters(int count, boolean userNotified)
	{
		String oldText = currentText;
		if(currentText == null)
			oldText = "";

		// Non-positive counts change nothing and return the current text.
		if(count <= 0)
			return oldText;

		int textLength = currentText.length();
		String newText;

		// Removing as many characters as exist, or more, yields empty text, e.g. "123" minus 2
		// gives "1" and minus 5 gives "".
		if(textLength - count > 0)
			newText = oldText.substring(0, textLength - count);
		else
			newText = "";

		setCurrentText(newText, userNotified);
		return currentText;
	}

	public int getCurrentTextLength()
	{
		// Normalises a null text to empty as a side effect.
		if(currentText == null)
			currentText = "";
		return currentText.length();
	}

	public void clearCurrentText()
	{
		// null is stored as empty text, so this clears the text and notifies the listener with
		// userNotified false if it was non-empty.
		setCurrentText(null);
	}

	public String getCurrentText()
	{
		return currentText;
	}

	public void setCurrentText(@Nullable String newText)
	{
		setCurrentText(newText, false);
	}

	public void setCurrentText(@Nullable String newText, boolean userNotified)
	{
		String oldText = currentText;
		if(oldText == null)
			oldText = "";

		currentText = newText;
		if(currentText == null)
			currentText = "";

		// A positive limit truncates, 0 empties and a negative limit leaves the text as is, e.g.
		// limit 4 with "123456" keeps "1234".
		if(maxLength > 0 && currentText.length() > maxLength)
			currentText = currentText.substring(0, maxLength);
		else
		if(maxLength == 0)
			currentText = "";

		// Fires only on an actual change, with the normalised old and new text. Listener
		// exceptions are printed and swallowed.
		if(!oldText.equals(currentText))
		{
			try
			{
				if(textChangedListener != null)
					textChangedListener.onChanged(oldText, currentText, userNotified);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public boolean isMaxLength()
	{
		// Without a limit the text never counts as full.
		if(maxLength < 0)
			return false;

		// True only when the text is exactly at the limit; with limit 0, empty text counts as
		// full.
		return currentText != null && currentText.length() == maxLength;
	}

	public void setMaxLength(int length)
	{
		if(maxLength == length)
			return;
		// Re-applying the text truncates it to the new limit and notifies the listener with
		// userNotified false if it shrank.
		maxLength = length;

		// Update text
		setCurrentText(currentText);
	}

	public void setOnTextChangedListener(OnTextChangedListener textChangedListener)
	{
		this.textChangedListener = textChangedListener;
	}

	// Receives every effective text change; userNotified is true for key clicks and for callers
	// that pass true.
	public interface OnTextChangedListener
	{
		void onChanged(String oldText, String newText, boolean userNotified);
	}
}
