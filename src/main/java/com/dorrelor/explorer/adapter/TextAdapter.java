/*
 * Binds each list entry to a material text field inflated from text_edit_item and drives that
 * field from the entry's TextProvider. When the adapter is attached, setupColors builds four color
 * state lists from the theme and accent color, and every bind applies them to the field's layout.
 * bindView registers a change listener on the provider and calls it once at once. Each call
 * reloads the provider, then sets the length filter, input type, IME options, hint, text and
 * helper or error state, and swaps in a fresh TextWatcher that writes edits back into the
 * provider. The bound views are stored in the holder's args, so callers can later reach a field by
 * adapter position to check whether it is enabled or to open the keyboard.
 */
package com.dorrelor.explorer.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.helper.ColorListHelper;
import com.dorrelor.explorer.interfaces.TextProvider;
import com.dorrelor.explorer.manager.ColorManager;
import com.dorrelor.utility.builder.ColorBuilder;
import com.zenvitec.adapter.SimpleRecyclerAdapter;
import com.zenvitec.adapter.SimpleRecyclerFilterAdapter;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The {@link SimpleRecyclerFilterAdapter} to display a material EditText.
 * All informations to display material EditText should be packaged in {@link TextProvider}.
 *
 * @param <V> Cell value type
 * @param <E> Cell text provider which needed to display a material EditText.
 */
public class TextAdapter<V, E extends TextProvider> extends SimpleRecyclerFilterAdapter<V, E> {

    /**
     * Keys under which bindView stores the views in the holder's args; getInputAt reads the field
     * back through ARG_INPUT.
     */
    public static final String ARG_INPUT = "a_input";
    public static final String ARG_INPUT_LAYOUT = "a_input_layout";

    /**
     * Used when the provider's getInputType returns null: a plain text field without the
     * suggestion strip.
     */
    private static final int DEFAULT_INPUT_TYPE = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    /**
     * Used when the provider is not an ExtraAction, or when its getImeOptions returns null or
     * throws.
     */
    private static final int DEFAULT_IME_OPTION = EditorInfo.IME_ACTION_NEXT;

    /**
     * Built by setupColors, so all four stay null until the adapter is attached; bindView passes
     * them to ColorListHelper.apply as they are.
     */
    private ColorStateList iconTintList;
    private ColorStateList borderTintList;
    private ColorStateList descriptionTextTintList;
    private ColorStateList floatingDescriptionTextTintList;

    /**
     * Gets focus changes from every bound field; it may be null, and the focus handler checks for
     * that on each call.
     */
    private OnInteractionListener onInteractionListener;

    public TextAdapter() {
    }

    public TextAdapter(List<V> list) {
        super(list);
    }

    /**
     * Method from {@link RecyclerView.Adapter}.
     * Will be called after the adapter was attached to a {@link RecyclerView}.
     * But only setup all required colors for this adapter.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Runs on every attach, so attaching again rebuilds the lists from the current theme and
        // accent color.
        setupColors();
    }

    /**
     * Looks for a theme on the adapter's context first and then on the RecyclerView's context; if
     * both fail, a null theme goes to ColorBuilder.withTheme. If a list fails to build, the lists
     * assigned before it keep their new values and the ones after it keep their old values.
     */
    private void setupColors() {
        Resources.Theme theme;
        try {
            Context context = getContext();
            if(context != null)
                theme = context.getTheme();
            else
                theme = null;
        } catch (Throwable th) {
            theme = null;
        }
        if(theme == null) {
            try {
                RecyclerView recyclerView = getRecyclerView();
                Context context = recyclerView != null ? recyclerView.getContext() : null;
                theme = context != null ? context.getTheme() : null;
            } catch (Throwable ignore) {
            }
        }
        // Stays 0 when ColorManager throws, and the lists are then built with that value.
        int accentColor = 0;
        try {
            accentColor = ColorManager.init(getContext()).getCurrentColor();
        } catch (Throwable th) {
            th.printStackTrace();
        }
        try {
            ColorBuilder colorBuilder = ColorBuilder.withTheme(theme);
            iconTintList = ColorListHelper.getIconList(
                colorBuilder,
                accentColor
            );
            borderTintList = ColorListHelper.getBorderList(
                colorBuilder,
                accentColor
            );
            descriptionTextTintList = ColorListHelper.getDescriptionTextList(
                colorBuilder
            );
            floatingDescriptionTextTintList = ColorListHelper.getFloatingDescriptionTextTintList(
                colorBuilder, accentColor
            );
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Returns null when the adapter is not attached, when lookup throws, or when no holder is
     * currently laid out for that position, because findViewHolderForAdapterPosition only finds
     * bound holders.
     */
    public SimpleRecyclerAdapter.ViewHolder getViewHolderAt(int position) {
        try {
            RecyclerView rV = getRecyclerView();
            return rV == null ? null : (SimpleRecyclerAdapter.ViewHolder) rV.findViewHolderForAdapterPosition(position);
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return null;
    }

    /**
     * The field comes from the holder's ARG_INPUT arg, so a holder that was never bound yields
     * null.
     */
    public <T extends EditText> T getInputAt(int position) {
        try {
            SimpleRecyclerAdapter.ViewHolder holder = getViewHolderAt(position);
            return holder == null ? null : (T) holder.getArg(ARG_INPUT);
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return null;
    }

    /**
     * Returns false both for a disabled field and for a position with no bound field, so callers
     * cannot tell these cases apart.
     */
    public boolean isEnabledAt(int position) {
        try {
            EditText editText = getInputAt(position);
            return editText != null && editText.isEnabled();
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return false;
    }

    /**
     * Falls back to the RecyclerView's context as setupColors does. Returns true once focus is
     * requested and the SHOW_FORCED request is sent, which does not confirm that the keyboard
     * appeared.
     */
    public boolean showKeyboardAt(int position) {
        try {
            EditText editText = getInputAt(position);
            if(editText == null)
                return false;

            Context context = getContext();
            if(context == null) {
                RecyclerView recyclerView = getRecyclerView();
                context = recyclerView != null ? recyclerView.getContext() : null;
            }

            if(context == null)
                return false;

            editText.requestFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
            return true;
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return false;
    }

    public void setOnInteractionListener(OnInteractionListener onInteractionListener) {
        this.onInteractionListener = onInteractionListener;
    }

    @Override
    protected View createView(ViewGroup parent, int viewType) {
        // The inflated layout must contain both ids that bindView casts to TextInputLayout and
        // TextInputEditText.
        return inflateLayout(parent, R.layout.text_edit_item);
    }

    @Override
    protected void bindView(SimpleRecyclerAdapter.ViewHolder holder, V value, E provider, int position) {
        TextInputLayout input_layout = (TextInputLayout) holder.findViewById(R.id.text_edit_item_input_layout);
        TextInputEditText input = (TextInputEditText) holder.findViewById(R.id.text_edit_item_input);
        try {
            // The views are stored before the null-provider check, so getInputAt also works for
            // rows without a provider.
            holder.putArg(ARG_INPUT_LAYOUT, input_layout);
            holder.putArg(ARG_INPUT, input);
        } catch (Throwable th) {
            th.printStackTrace();
        }
        // With no provider, the previous watcher is detached first; otherwise setText("") would
        // write an empty text into the provider of the row this holder showed before.
        if(provider == null) {
            try {
                Object tempWatcher = holder.removeArg("text_watcher");
                if (tempWatcher != null)
                    input.removeTextChangedListener((TextWatcher) tempWatcher);
            } catch (Throwable ignore) { }
            input_layout.setHintEnabled(false);
            input_layout.setHelperTextEnabled(false);
            input_layout.setErrorEnabled(false);
            input.setText("");
            return;
        }
        // A fresh flag for each bind. Once set, this bind's listener and watcher do nothing for
        // good. Example: bound at position 3, the holder is later recycled for row 7; provider 3's
        // next change sees 7 != 3, sets the flag and returns.
        final AtomicBoolean shouldDropUpdate = new AtomicBoolean(false);
        // defaultSetText true copies the provider's text into the field. With false the field
        // keeps its current text, and only the rest of its setup is refreshed.
        final TextProvider.OnChangedListener listener = defaultSetText -> {
            if(shouldDropUpdate.get())
                return;

            try {
                int pos = holder.getAdapterPosition();
                // -1 is RecyclerView.NO_POSITION. If getAdapterPosition throws, the check is
                // skipped and the update goes ahead.
                if (pos == -1 || pos != position) {
                    shouldDropUpdate.set(true);
                    return;
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
            try {
                // load runs before any getter is read, so later calls see the provider's fresh
                // values.
                provider.load();
            } catch (Throwable th) {
                th.printStackTrace();
            }
            Integer tempState = null;
            CharSequence tempHelperText = null;
            try {
                if (provider instanceof TextProvider.StatedTextProvider) {
                    tempState = ((TextProvider.StatedTextProvider) provider).getState();
                    tempHelperText = ((TextProvider.StatedTextProvider) provider).getHelperText();
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
            // Providers that are not StatedTextProvider, or whose getters throw, fall back to
            // state 0, the plain branch below.
            final int state = tempState == null ? 0 : tempState;
            final CharSequence helperText = tempHelperText;
            try {
                // The old watcher must come off before the text is set; otherwise setTextKeepState
                // would fire it and push the same text back into the provider, and watchers would
                // pile up over repeated updates.
                Object tempWatcher = holder.removeArg("text_watcher");
                if (tempWatcher != null)
                    input.removeTextChangedListener((TextWatcher) tempWatcher);

            } catch (Throwable ignore) { }
            ColorListHelper.apply(
                input_layout,
                iconTintList,
                borderTintList,
                descriptionTextTintList,
                floatingDescriptionTextTintList
            );
            TextWatcher watcher = null;
            try {
                // Enables or disables the layout, not the EditText directly.
                input_layout.setEnabled(provider.isTextChangeable());
                Integer maxLength = provider.getMaxTextLength();
                try {
                    // If the filter cannot be set, every filter is cleared, not only the length
                    // filter.
                    setMaxLength(input, maxLength);
                } catch (Throwable th) {
                    th.printStackTrace();
                    try {
                        input.setFilters(null);
                    } catch (Throwable ignore) { }
                }
                Integer inputType = provider.getInputType();
                if(inputType == null)
                    inputType = DEFAULT_INPUT_TYPE;
                // Compared first so the input type is only set when it differs; IME options below
                // follow the same pattern.
                if(input.getInputType() != inputType)
                    input.setInputType(inputType);

                TextProvider.ExtraAction extraAction = provider instanceof TextProvider.ExtraAction ? (TextProvider.ExtraAction) provider : null;
                Integer imeOptions = null;
                if(extraAction != null) {
                    try {
                        imeOptions = extraAction.getImeOptions();
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
                if(imeOptions == null)
                    imeOptions = DEFAULT_IME_OPTION;
                if(input.getImeOptions() != imeOptions)
                    input.setImeOptions(imeOptions);

                TextProvider.ExtraAction finalExtraAction = extraAction;
                // The action listener is replaced on every update. Without an ExtraAction it
                // returns false, so the event is not consumed and default editor handling runs.
                input.setOnEditorActionListener((v, actionId, event) -> {
                    if(finalExtraAction == null)
                        return false;

                    try {
                        return finalExtraAction.onEditorAction(v, actionId, event);
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                    return false;
                });
                CharSequence hint = provider.getHintText();
                if(hint == null) {
                    input_layout.setHint(null);
                    input_layout.setHintEnabled(false);
                } else {
                    input_layout.setHint(hint);
                    input_layout.setHintEnabled(true);
                }

                // setTextKeepState keeps the cursor and selection where possible, and a null text
                // becomes an empty field.
                if(defaultSetText) {
                    CharSequence value2 = provider.getText();
                    if(value2 == null)
                        input.setTextKeepState("");
                    else
                        input.setTextKeepState(value2);
                }

                // Sends the whole Editable to the provider after each edit, and stops once this
                // bind's flag is set.
                watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) { }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if(shouldDropUpdate.get())
                            return;

                        try {
                            provider.setText(s);
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                    }
                };
                try {
                    // Stored so the next update or bind of this holder can find and detach it.
                    holder.putArg("text_watcher", watcher);
                } catch (Throwable ignore) { }
                input.addTextChangedListener(watcher);
                // Reports the position captured at bind time, not the holder's current adapter
                // position.
                input.setOnFocusChangeListener((v, hasFocus) -> {
                    try {
                        if(onInteractionListener != null)
                            onInteractionListener.onFocusChange(
                                position,
                                input,
                                hasFocus
                            );
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                });

                // 2: valid state, shown with a clear-text end icon
                if(state == 2) {
                    // An empty field in state 2 skips this block and falls through to the plain
                    // branch, so no clear icon is shown.
                    Editable text = input.getText();
                    if (text != null && text.length() > 0) {
                        input_layout.setEndIconActivated(true);
                        input_layout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
                        input_layout.setErrorEnabled(false);
                        if (helperText != null && helperText.length() > 0) {
                            input_layout.setHelperTextEnabled(true);
                            input_layout.setHelperText(helperText);
                        } else
                            input_layout.setHelperTextEnabled(false);
                        return;
                    }
                }
                // 1: error state
                if(state == 1) {
                    // The error message is shown only for non-empty helper text; otherwise the
                    // error stays enabled with no message and the helper text is hidden.
                    input_layout.setErrorEnabled(true);
                    if (helperText != null && helperText.length() > 0) {
                        input_layout.setError(helperText);
                    } else
                        input_layout.setHelperTextEnabled(false);

                    return;
                }
                // Reached for state 0, for any unlisted state, and for state 2 with an empty
                // field.
                input_layout.setEndIconActivated(false);
                input_layout.setEndIconMode(TextInputLayout.END_ICON_NONE);
                input_layout.setErrorEnabled(false);
                if (helperText != null && helperText.length() > 0) {
                    input_layout.setHelperTextEnabled(true);
                    input_layout.setHelperText(helperText);
                } else
                    input_layout.setHelperTextEnabled(false);
            } catch(Throwable th) {
                // Any failure resets the layout to a bare field. This update's watcher is removed
                // before the text is cleared, so the empty text does not reach the provider.
                th.printStackTrace();
                input_layout.setHintEnabled(false);
                input_layout.setHelperTextEnabled(false);
                input_layout.setErrorEnabled(false);
                input_layout.setErrorEnabled(false);
                input_layout.setEndIconActivated(false);
                input_layout.setEndIconMode(TextInputLayout.END_ICON_NONE);
                if(watcher != null) {
                    try {
                        input.removeTextChangedListener(watcher);
                    } catch (Throwable ignore) { }
                }
                input.setText("");
            }
        };
        // Registers the listener so the provider can refresh this row later; the call with true
        // does the first full setup, including the text.
        provider.setOnChangedListener(listener);
        listener.onChanged(true);
    }

    /**
     * Edits only the first LengthFilter. Null removes it; a value replaces it in the existing
     * array or puts a new one in front. Example: [A, Length(10), B] with null gives counter 1,
     * copies A, bottomLen = 2 - 1 = 1, copies B, result [A, B]. [A] with 20 gives [Length(20), A].
     * With null and no length filter, nothing is set.
     */
    private static void setMaxLength(TextView view, Integer newLength) {
        InputFilter[] oldFilters = view.getFilters();
        int len = oldFilters == null ? 0 : oldFilters.length;
        int counter = -1;
        InputFilter[] newFilters = oldFilters;
        boolean applyFilter = false;
        if(len > 0) {
            // Stops at the first LengthFilter; any later LengthFilter is left untouched.
            for (int i = 0; counter < 0 && i < len; i++) {
                if(newFilters[i] instanceof InputFilter.LengthFilter)
                    counter = i;
            }
            if(newLength != null && counter >= 0) {
                newFilters[counter] = new InputFilter.LengthFilter(newLength);
                applyFilter = true;
            } else if(newLength != null) {
                newFilters = new InputFilter[len + 1];
                System.arraycopy(oldFilters, 0, newFilters, 1, len);
                newFilters[0] = new InputFilter.LengthFilter(newLength);
                applyFilter = true;
            } else if(counter >= 0) {
                newFilters = new InputFilter[len - 1];
                if (counter > 0)
                    System.arraycopy(oldFilters, 0, newFilters, 0, counter);

                // Counts the filters after the removed one, which shift down by one slot.
                int bottomLen = (len - 1) - counter;
                if (bottomLen > 0)
                    System.arraycopy(oldFilters, counter + 1, newFilters, counter, bottomLen);

                applyFilter = true;
            }
        } else if(newLength != null) {
            newFilters = new InputFilter[1];
            newFilters[0] = new InputFilter.LengthFilter(newLength);
            applyFilter = true;
        }
        if(applyFilter)
            view.setFilters(newFilters);
    }

    /**
     * Implemented by callers to follow focus changes of any row's field, keyed by that row's
     * bind-time position.
     */
    public interface OnInteractionListener {
        void onFocusChange(int position, EditText editText, boolean hasFocus);
    }
}
