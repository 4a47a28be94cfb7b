/*
 * Shows a dialog for typing a text pattern, with styled help text, cursor-aware suggestions and
 * keyboard navigation, and hands the finished pattern to the abstract onResult. The constructor
 * picks an executor (supplied or self-created) and the main handler, and wraps both in a
 * TextPatternHelper. create() then builds the views, attaches the helper to the edit field and
 * registers an update callback. That callback works out the pattern section under the cursor and
 * stores it in three atomics shared by the suggestion filter, the suggestion click handler and the
 * IME action handler. A pluggable State loads and saves the pattern text and the wrap flag;
 * SharedState keeps them in SharedPreferences, and close() releases the executor and helper when
 * the dialog is dismissed.
 */
package com.dorrelor.explorer.dialogs.custom;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.container.TextSuggestion;
import com.dorrelor.explorer.dialogs.CustomDialog;
import com.dorrelor.explorer.dialogs.CustomMaterialDialog;
import com.dorrelor.explorer.helper.ColorApplyHelper;
import com.dorrelor.explorer.states.TextPatternSuggestion;
import com.dorrelor.general.helper.RegexHelper;
import com.dorrelor.utility.builder.ColorBuilder;
import com.dorrelor.utility.helper.ContextHelper;
import com.dorrelor.utility.helper.Fetcher;
import com.dorrelor.utility.text.SpannablePatternBuilder;
import com.dorrelor.utility.text.TextPattern;
import com.dorrelor.utility.text.TextPatternHelper;
import com.dorrelor.utility.tools.ArrayUtils;
import com.dorrelor.utility.tools.ColorUtils;
import com.dorrelor.utility.tools.TextTools;
import com.zenvitec.concurrent.util.ExecutorHelper;
import com.zenvitec.holder.TextHolder;
import com.zenvitec.interfaces.SpanHolder;
import com.zenvitec.struct.Tree;
import com.zenvitec.struct.adapter.SimpleTreeAdapter;

import java.io.Closeable;
import java.util.Collection;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

public abstract class PatternDialog extends CustomMaterialDialog implements Closeable {
    /**
     * Runs pattern work for the helper; set to null by close().
     */
    private Executor mExecutor;
    private TextPatternHelper mHelper;
    private Handler mHandler;

    /**
     * Optional store for the pattern text and wrap flag; every access checks it for null.
     */
    private State mState;
    /**
     * Extra value suggestions added to the suggestion tree in create(); null adds none.
     */
    private TextSuggestion[] mValueSuggestions;

    /**
     * When false, dismissing keeps the executor and helper alive, and the owner must call close()
     * itself.
     */
    public boolean mCloseOnDismiss = true;
    /**
     * True only when the executor was created here, so close() shuts down only executors this
     * dialog owns.
     */
    public boolean mShutdown = true;

    private ConstraintLayout layout;
    private TextView helpView;
    private CharSequence helpText;
    private CharSequence helperText;
    private TextInputLayout patternEditLayout;
    private TextInputEditText patternEdit;
    private MaterialCheckBox wrapPatternCheck;
    private ViewGroup suggestionLayout;
    private RecyclerView suggestionList;

    private Integer primColor = null;
    private Integer textColorPrimary = null;
    private Integer textColorSecondary = null;

    /**
     * Span rules built in setupTexts() and applied to both help texts; stays null if building them
     * fails.
     */
    private SpanHolder textSpan = null;

    private SimpleTreeAdapter<TextSuggestion> suggestionAdapter = null;

    /**
     * The help dialog currently open, so a new one can replace it and dismissal can close it.
     */
    private CustomDialog subDialog;

    /**
     * If the executor, handler or helper cannot be set up, the dialog is made non-showable and the
     * constructor returns early, leaving mHelper null so create() does nothing.
     */
    public PatternDialog(Context context, Executor executor, State state, TextSuggestion[] valueSuggestions){
        super(context, R.layout.pattern_dialog);

        // Colour setup failures are only logged, so the dialog still opens with default colours.
        try {
            ColorApplyHelper.init(context, false);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        negativeText = getContext().getString(R.string.cancel_dialog);

        // Starts with the "apply" label; setToAccept(true) switches it to "accept".
        setToAccept(false);

        negativeButton = true;
        positiveButton = true;

        setCancelable(true);

        try {
            setTitle(getContext().getText(R.string.pattern_title));
        } catch (Throwable e){
            e.printStackTrace();
        }

        mState = state;
        mValueSuggestions = valueSuggestions;

        // A supplied executor belongs to the caller and is never shut down here; a self-created
        // one is marked for shutdown in close().
        try {
            if(executor != null) {
                mExecutor = executor;

                mShutdown = false;
            } else {
                mExecutor = ExecutorHelper.create(2, 4, 20000L);

                mShutdown = true;
            }

            mHandler = ContextHelper.getMainHandler(context);

            // Both are needed by TextPatternHelper, so a missing one aborts setup through the
            // catch below.
            if(mExecutor == null || mHandler == null)
                throw new IllegalStateException("Unable to create");

            mHelper = new TextPatternHelper(mExecutor, mHandler);

            // Leaves the shared executor running when the helper closes; shutting it down is left
            // to close() and mShutdown.
            mHelper.mShutdown = false;

            mHelper.mErrorText.setTextRes(R.string.pattern_error);

            setShowable(true);
        } catch (Throwable e){
            e.printStackTrace();

            setShowable(false);

            return;
        }

        try {
            // Pairs of a numeric error code followed by the string resource the helper shows for
            // that code.
            mHelper.mErrorTexts = new Object[]{
                0, R.string.pattern_error,
                2, R.string.pattern_error_expression,
                4, R.string.pattern_error_flag,
                8, R.string.pattern_error_flag_args,
                24, R.string.pattern_error_flag_expression_args
            };
        } catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * Converts the collection to an array and delegates to the array constructor.
     */
    public PatternDialog(Context context, Executor executor, State state, Collection<TextSuggestion> valueSuggestions){
        this(context, executor, state, ArrayUtils.toArray(valueSuggestions, 0, -1,
                TextSuggestion.class));
    }

    /**
     * Changes only the positive button label; the button's action is the same either way.
     */
    public void setToAccept(boolean toAccept){
        if(toAccept)
            positiveText = getContext().getString(R.string.accept_dialog);
        else
            positiveText = getContext().getString(R.string.apply_dialog);
    }

    public void setState(State state){
        mState = state;
    }

    /**
     * Takes effect only for a create() that runs after this call, because the suggestion tree is
     * built there.
     */
    public void setValueSuggestions(Collection<TextSuggestion> valueSuggestions){
        mValueSuggestions = ArrayUtils.toArray(valueSuggestions, 0, -1,
                TextSuggestion.class);
    }

    public void setValueSuggestions(TextSuggestion[] valueSuggestions){
        mValueSuggestions = valueSuggestions;
    }

    /**
     * Adds a "none" button that tears the dialog down and reports a null pattern, so callers can
     * tell "no pattern" from cancel.
     */
    @Override
    protected void onBuild(AlertDialog.Builder builder){
        builder.setNeutralButton(getContext().getString(R.string.none),
                (dialog, which) -> {
                    try {
                        destroy();
                    } catch (Throwable ignored){
                    }

                    try {
                        onResult(null);
                    } catch (Throwable th){
                        th.printStackTrace();
                    }
                });
    }

    @Override
    protected void onAccept(){
        super.onAccept();

        TextPatternHelper helper = mHelper;

        if(helper == null)
            return;

        try {
            TextPattern tp = helper.getPattern(150, TimeUnit.MILLISECONDS);

            if(tp != null){
                onResult(tp);
            }
        } catch (InterruptedException e){
            e.printStackTrace();
        }
    }

    /**
     * Must run before setupTexts(), whose span colours read these fields; when a colour is
     * missing, the styles leave out the colour span.
     */
    private void setupColors(){
        try{
            primColor = ColorApplyHelper.getPrimColor();

            ColorBuilder cb = ColorApplyHelper.getColorBuilder();

            if(cb != null) {
                textColorPrimary = cb.getColor(R.attr.textColorPrimary, null);
                textColorSecondary = cb.getColor(R.attr.textColorSecondary, null);
            }
        } catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * Builds textSpan: quoted and angle-bracket content turns bold (and primary-coloured if
     * known), round brackets shrink to 85%, and numbers grow to 110% (and take the primary colour
     * if known).
     */
    private void setupTexts(){
        try {
            Pattern dq = RegexHelper.DOUBLE_QUOTATION_MARKS_PATTERN;
            Pattern rb = RegexHelper.ROUND_BRACKETS_SIMPLE_PATTERN;
            Pattern pr = RegexHelper.POINTY_BRACKETS_CONTENT_PATTERN;
            Pattern num = RegexHelper.NUMBER_PATTERN;

            // Each pattern is added only when its constant is non-null, so a missing regex just
            // drops that style.
            SpannablePatternBuilder bdlr = new SpannablePatternBuilder();

            if((dq != null || pr != null)){
                CharacterStyle[] styles;

                if(textColorPrimary != null){
                    styles = new CharacterStyle[]{
                            new StyleSpan(Typeface.BOLD),
                            new ForegroundColorSpan(textColorPrimary)
                    };
                } else
                    styles = new CharacterStyle[]{
                            new StyleSpan(Typeface.BOLD)
                    };

                if(dq != null)
                    bdlr.add(dq, styles, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                if(pr != null)
                    bdlr.add(pr, styles, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if(rb != null){
                bdlr.add(rb, new CharacterStyle[]{
                        new RelativeSizeSpan(0.85f)
                }, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if(num != null){
                CharacterStyle[] styles;

                if(primColor != null){
                    styles = new CharacterStyle[]{
                            new RelativeSizeSpan(1.1f),
                            new ForegroundColorSpan(primColor)
                    };
                } else
                    styles = new CharacterStyle[]{
                            new RelativeSizeSpan(1.1f),
                    };

                bdlr.add(num, styles, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            textSpan = bdlr;
        } catch (Throwable e){
            e.printStackTrace();
        }

        // One Fetcher is reused for both texts; clear() resets it before each lookup, with null as
        // the fallback.
        Fetcher<CharSequence> fetcher = new Fetcher<>();

        try {
            final Context context = getContext();

            CharSequence helpText = fetcher.clear().setDefault(null)
                    .add(() -> context.getText(R.string.learn_hint)).fetch();

            if(helpText != null) {
                try {
                    helpText = TextTools.trimLines(helpText);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // The builder is empty here, so cnt is 0 and no leading newline is added; the 0.72
            // size span covers the whole help text.
            SpannableStringBuilder builder = new SpannableStringBuilder();

            if(helpText != null) {
                int cnt = builder.length();

                if(cnt > 0)
                    builder.append("\n");

                builder.append(helpText);

                builder.setSpan(new RelativeSizeSpan(0.72f), cnt,
                        builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Pattern styling is applied after the size span, so both hold on the same characters.
            SpanHolder sh = textSpan;

            if(sh != null)
                SpanHolder.applyTo(sh, builder);

            try {
                // Makes the whole help line one click target that opens the info dialog; the empty
                // updateDrawState keeps the default link underline and colour off.
                builder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        try {
                            showInfoDialog();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {

                    }
                }, 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Throwable e){
                e.printStackTrace();
            }

            this.helpText = builder;
        } catch (Throwable e){
            e.printStackTrace();
        }

        // The longer help text for the info dialog gets the same pattern styling but no size or
        // click span; it stays null if the resource cannot be read.
        try {
            final Context context = getContext();

            CharSequence helperText = fetcher.clear().setDefault(null)
                    .add(() -> context.getText(R.string.pattern_help)).fetch();

            if(helperText != null) {
                try {
                    helperText = TextTools.trimLines(helperText);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                SpannableString builder = new SpannableString(helperText);

                SpanHolder sh = textSpan;

                if(sh != null)
                    SpanHolder.applyTo(sh, builder);

                this.helperText = builder;
            }
        } catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onShow(DialogInterface dialog){
        super.onShow(dialog);

        try {
            Window window = getWindow();

            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    protected void create(View v) {
        // A failed constructor leaves mHelper null; no views are wired then.
        if(mHelper == null)
            return;

        setToolbarById(R.id.dialog_toolbar_bar);

        setToolbarMenu(R.menu.pattern_menu);

        setupColors();
        setupTexts();

        layout = findViewById(R.id.pattern_dialog_layout);

        // State shared between the update callback and the listeners: sType is the section type
        // under the cursor (-2 means unknown), iIndex is the caret position (-1 when there is none
        // or a range is selected), and cSection holds begin, end and type of the current section.
        final AtomicInteger sType = new AtomicInteger(-2);
        final AtomicInteger iIndex = new AtomicInteger(-1);
        final AtomicReference<int[]> cSection = new AtomicReference<>(null);

        mHelper.mPreUpdate = true;
        // Called by the helper as the text or cursor changes; a cleared update only resets iIndex,
        // while sType and cSection keep their last values.
        mHelper.mUpdate = (str, cs, lator, cleared, preUpdate) -> {
            if(suggestionAdapter == null)
                return;

            if(cleared){
                iIndex.set(-1);

                return;
            }

            EditText edit = patternEdit;

            if(edit == null)
                return;

            // The task computes the type from the text and caret, stops if the task was cancelled,
            // and returns a second lambda that publishes the result and refreshes the suggestions.
            lator.execute().mExec = task -> {
                String txt = cs == null ? "" : cs.toString();

                final int index = edit.getSelectionStart();

                // A type is looked up only for a plain caret; with a selected range the type stays
                // 0 and is later mapped to unknown.
                boolean single = str != null && index == edit.getSelectionEnd();

                final int[] section = new int[3];

                // getType fills section with begin, end and type for the caret position.
                int type = single ? TextPatternHelper.getType(str, txt, index, true, section) : 0;

                if(task.isCanceled())
                    return null;

                final int fType = type;
                final boolean fSingleSelection = single;

                return () -> {
                    int type1 = fType;

                    // Non-positive types count as unknown
                    if(type1 <= 0)
                        type1 = -2;

                    // Position is stored only for a plain caret, so suggestion clicks do nothing
                    // while a range is selected.
                    iIndex.set(!fSingleSelection ? -1 : index);

                    int oType = sType.get();

                    sType.set(type1);

                    cSection.set(section);

                    // Reloading only on a type change avoids rebuilding the list on each
                    // keystroke; since every non-positive type is stored as -2, moving between
                    // unknown spots never reloads.
                    if(oType != type1){
                        //Different visible content: Update.
                        suggestionAdapter.reloadTreeData();

                        ViewGroup suggestionLayout1 = suggestionLayout;

                        if(suggestionLayout1 != null){
                            boolean empty = suggestionAdapter.getItemCount() <= 0;

                            // INVISIBLE instead of GONE keeps the card's space, so the layout does
                            // not jump as suggestions come and go.
                            suggestionLayout1.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
                        }
                    }
                };
            };
        };

        patternEditLayout = findViewById(R.id.pattern_dialog_edit_layout);
        patternEdit = findViewById(R.id.pattern_dialog_edit);

        mHelper.attach(patternEdit, patternEditLayout);

        // The XML input type gives the default wrap mode, and a stored State value overrides it
        // below.
        boolean multiLine = (patternEdit.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE)
                != 0x00;

        //Apply wrapping state from state:
        {
            State state = mState;

            if (state != null) {
                try {
                    multiLine = state.isWrapping(multiLine);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        patternEdit.setSingleLine(!multiLine);

        patternEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        // With a plain caret, the Next action jumps forward within the pattern instead of moving
        // focus; it returns false (default handling) for a range selection, no section or a
        // negative type.
        patternEdit.setOnEditorActionListener((v1, actionId, event) -> {
            try {
                int i = v1.getSelectionStart();

                if(i < 0 || i != v1.getSelectionEnd())
                    return false;

                int[] section = cSection.get();

                int offset = -1;

                if(actionId == EditorInfo.IME_ACTION_NEXT && section != null){
                    int type = section[2];

                    // Pick how far the cursor moves from the section type flags
                    if(type < 0)
                        return false;
                    else if(type == 0){
                        offset = 1;
                    } else if((type & TextPatternHelper.TYPE_FLAGS) != 0 && (type & TextPatternHelper.FLAG_MASK) == 0){
                        offset = 1;
                    } else if((type & TextPatternHelper.FLAG_END) != 0){
                        if((type & TextPatternHelper.TYPE_FLAGS) != 0 || (type & TextPatternHelper.TYPE_NAME) != 0)
                            offset = 1;
                        else if((type & TextPatternHelper.TYPE_EXPRESSION) != 0)
                            offset = 2;
                    }

                    int begin = section[0];
                    int end = section[1];

                    // Otherwise jump to the end of the current section
                    if(offset < 0 && begin >= 0 && i >= begin && i <= end) {
                        offset = end - i + ((type & TextPatternHelper.FLAG_END) != 0 ? 1 : 0);
                    }
                }

                if(offset >= 0 && v1 instanceof EditText){
                    EditText edit = (EditText) v1;

                    int value = i + offset;

                    // Past the end, the caret wraps to the start; with length 10, caret 9 and
                    // offset 2, the value 11 becomes 0.
                    if(value > edit.length())
                        value = 0;

                    edit.setSelection(value);

                    return true;
                }
            } catch (Throwable e){
                e.printStackTrace();
            }

            return false;
        });

        wrapPatternCheck = findViewById(R.id.pattern_dialog_wrap_check);

        // Keeps the checkbox in line with the wrap mode actually applied above.
        wrapPatternCheck.setChecked(multiLine);

        // Toggling applies the line mode at once and saves it to State so the next dialog opens
        // the same way.
        wrapPatternCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            patternEdit.setSingleLine(!isChecked);

            State state = mState;

            if(state != null){
                try {
                    state.setWrapping(isChecked);
                } catch (Throwable e){
                    e.printStackTrace();
                }
            }
        });

        // Falls back to an empty Tree if the typed tree cannot be built, so value suggestions can
        // still be attached.
        Tree tree = null;

        try {
            tree = Tree.with(true, TextPatternSuggestion.class);
        } catch (Throwable e){
            e.printStackTrace();
        }

        if(tree == null)
            tree = new Tree();

        try {
            Tree.ItemManager rootItem = tree.getRoot();

            TextSuggestion[] valueSuggestions = mValueSuggestions;

            if (valueSuggestions != null) {
                for (TextSuggestion ts : valueSuggestions) {
                    if (ts == null)
                        continue;

                    // Each caller suggestion is wrapped with a one-element int array, marked to
                    // replace the current section, and given the value icon when it has none.
                    ts = new TextSuggestion(new int[]{
                            4
                    }, ts);

                    ts.setReplace(true);

                    if (ts.image.iconRes == null)
                        ts.image.iconRes = R.mipmap.ic_type_value;

                    rootItem.attachChild(ts);
                }
            }
        } catch (Throwable e){
            e.printStackTrace();
        }

        suggestionLayout = findViewById(R.id.pattern_dialog_suggestion_card);

        suggestionList = findViewById(R.id.pattern_dialog_suggestion_list);

        try {
            suggestionList.setLayoutManager(new LinearLayoutManager(
                    getContext(), RecyclerView.VERTICAL, false));
        } catch (Throwable e){
            e.printStackTrace();
        }

        suggestionAdapter = new SimpleTreeAdapter<>();

        suggestionAdapter.textIsSingleLine = true;
        suggestionAdapter.subTextIsSingleLine = false;

        suggestionAdapter.setShowRoot(false, false);

        suggestionAdapter.setProvider(TextSuggestion.provider());
        // The filter reads sType, so which suggestions are visible follows the section type under
        // the caret; reloadTreeData() in the update callback re-runs it.
        suggestionAdapter.setFilter(TextSuggestion.filter(sType, true));

        suggestionAdapter.setTree(tree, true);

        suggestionList.setAdapter(suggestionAdapter);

        suggestionAdapter.setOnClickListener(new SimpleTreeAdapter.OnClickListener<TextSuggestion>() {
            @Override
            public void onClick(Tree.Item item, TextSuggestion data) {
                try {
                    EditText edit = patternEdit;
                    int i = iIndex.get();
                    int type = sType.get();

                    if (i >= 0 && type > 0 && data != null && edit != null) {
                        Editable editable = edit.getText();

                        if (editable != null && i <= editable.length()) {
                            AtomicInteger add = new AtomicInteger(0);

                            // getInsertion also reports in add how far past the insert point the
                            // caret should go.
                            TextHolder theText = data.getInsertion(type, add);

                            boolean doReplace = data.replace;

                            CharSequence toInsert = theText.getText(getContext());

                            if (toInsert != null) {
                                int len = Math.max(toInsert.length(), 0);

                                if (len > 0) {
                                    boolean fullReplace = true;

                                    // Replacing suggestions overwrite section [begin, end) and
                                    // measure the caret from begin; with no valid section nothing
                                    // changes and the caret stays.
                                    if (doReplace) {
                                        int[] section = cSection.get();

                                        if (section != null) {
                                            int begin = section[0];
                                            int end = section[1];

                                            fullReplace = begin < 0 || end < 0 || begin > end;

                                            if (!fullReplace) {
                                                i = begin;

                                                editable.replace(begin, end, toInsert);
                                            }
                                        }

                                        // No valid section to replace
                                        if (fullReplace)
                                            return;
                                    } else
                                        editable.insert(i, toInsert);

                                    // The caret lands at most len past the start; e.g. position 4,
                                    // insertion "abc" (len 3) and add 1 leave it at 5, while add 9
                                    // is capped to 7.
                                    edit.setSelection(Math.max(i + Math.min(add.get(), len), 0));
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            @Override
            public boolean onLongClick(Tree.Item item, TextSuggestion data) {
                return false;
            }
        });

        helpView = findViewById(R.id.pattern_dialog_help);

        try {
            Integer tc = textColorSecondary;

            if (tc != null)
                helpView.setTextColor(tc);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            // Needed for the ClickableSpan on the help text to receive clicks.
            helpView.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // An empty, disabled help view is shown when no help text could be built.
        if (helpText != null) {
            helpView.setText(helpText);

            helpView.setEnabled(true);
        } else {
            helpView.setText("");

            helpView.setEnabled(false);
        }

        try {
            ColorApplyHelper.applyInputLayout(patternEditLayout);
            ColorApplyHelper.applyCheckBox(wrapPatternCheck);

            // Selected suggestion rows use the primary colour at 12% alpha.
            int primColorAlpha = ColorUtils.setAlphaF(ColorApplyHelper.getPrimColor(), 0.12f);

            suggestionAdapter.selectedColor.color = primColorAlpha;
        } catch (Throwable e){
            e.printStackTrace();
        }

        // The text is cleared and then loaded from State before the watcher below is added, so
        // this initial load is not written back to State.
        patternEdit.setText("");

        //Apply text to pattern edit:
        {
            State state = mState;

            if (state != null) {
                try {
                    CharSequence t = state.getPattern("");

                    if(t != null)
                        patternEdit.setText(t);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        // Saves each edit to State as it happens, so closing the dialog in any way keeps the typed
        // pattern.
        patternEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                State state = mState;

                if(state != null){
                    try {
                        state.setPattern(s);
                    } catch (Throwable e){
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        try {
            // Together with onShow's window flags, this opens the dialog with the keyboard on the
            // pattern field.
            patternEdit.requestFocus();
        } catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    protected boolean onToolbarMenuItemClick(MenuItem item){
        if(item == null)
            return super.onToolbarMenuItemClick(null);

        int id = item.getItemId();

        if(id == R.id.pattern_menu_help){ //Help
            showInfoDialog();

            return true;
        }

        return super.onToolbarMenuItemClick(item);
    }

    /**
     * Receives the pattern from accept, or null from the "none" button.
     */
    protected abstract void onResult(TextPattern tp);

    /**
     * Does nothing if the help text could not be loaded; otherwise closes any open sub-dialog
     * first, so at most one is tracked.
     */
    public void showInfoDialog(){
        if(helperText == null)
            return;

        hideSubDialog();

        try {
            final Context context = getContext();

            CharSequence title = new Fetcher<CharSequence>().setDefault(null)
                    .add(() -> context.getText(R.string.learn_title)).fetch();

            subDialog = new MessageDialog(getContext(), title, helperText);

            subDialog.show();
        } catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * The field is cleared even when destroy() throws, so a broken dialog is not kept.
     */
    public void hideSubDialog(){
        try {
            CustomDialog dialog = subDialog;

            if(dialog != null)
                dialog.destroy();
        } catch (Throwable e){
            e.printStackTrace();
        }

        subDialog = null;
    }

    @Override
    protected void onDismissDialog() {
        try {
            if(mCloseOnDismiss)
                close();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            hideSubDialog();
        } catch (Throwable e){
            e.printStackTrace();
        }

        super.onDismissDialog();
    }

    /**
     * Makes the dialog non-showable and destroys it, then shuts down the executor only if it was
     * created here, and closes the helper. Fields are set to null before use so a second call
     * finds nothing left to release.
     */
    public void close(){
        try {
            setShowable(false);

            destroy();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        Executor exec = mExecutor;

        mExecutor = null;

        try {
            if(exec instanceof ExecutorService && mShutdown)
                ((ExecutorService) exec).shutdown();
        } catch (Throwable e){
            e.printStackTrace();
        }

        TextPatternHelper helper = mHelper;

        mHelper = null;

        if(helper != null) {
            try {
                helper.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        mHandler = null;
    }

    /**
     * Keeps the wrap flag and pattern text between dialog sessions; the default arguments are
     * returned when nothing is stored.
     */
    public interface State {
        boolean isWrapping(boolean defFlag);
        void setWrapping(boolean wrapping);

        CharSequence getPattern(CharSequence defText);
        void setPattern(CharSequence text);
    }

    /**
     * Backs State with SharedPreferences; a null prefs turns every call into a no-op that returns
     * the default.
     */
    public static class SharedState implements State {
        private final SharedPreferences prefs;

        private final String pKey;
        private final String wKey;

        public SharedState(SharedPreferences prefs){
            this(prefs, null);
        }

        /**
         * The suffix keeps several dialogs apart: suffix "search" gives keys "pattern_search" and
         * "pattern_wrap_search", and null gives "pattern" and "pattern_wrap".
         */
        public SharedState(SharedPreferences prefs, String keySuffix){
            String suffix = keySuffix == null ? "" : "_"+keySuffix;

            this.prefs = prefs;

            this.pKey = "pattern"+suffix;
            this.wKey = "pattern_wrap"+suffix;
        }

        /**
         * Explicit keys, each falling back to the plain default key when null.
         */
        public SharedState(SharedPreferences prefs, String patternKey, String patternWrapKey){
            if(patternKey == null)
                patternKey = "pattern";

            if(patternWrapKey == null)
                patternWrapKey = "pattern_wrap";

            this.prefs = prefs;

            this.pKey = patternKey;
            this.wKey = patternWrapKey;
        }

        @Override
        public boolean isWrapping(boolean defFlag) {
            SharedPreferences prefs0 = prefs;

            return prefs0 != null ? prefs0.getBoolean(wKey, defFlag) : defFlag;
        }

        @Override
        public void setWrapping(boolean wrapping) {
            SharedPreferences prefs0 = prefs;

            if(prefs0 != null){
                prefs0.edit().putBoolean(wKey, wrapping).apply();
            }
        }

        @Override
        public CharSequence getPattern(CharSequence defText){
            // getString needs a String default, so the CharSequence is converted first; without
            // prefs, the original default is returned unchanged.
            String def = defText != null ? defText.toString() : null;

            SharedPreferences prefs0 = prefs;

            return prefs0 != null ? prefs0.getString(pKey, def) : defText;
        }

        @Override
        public void setPattern(CharSequence text){
            SharedPreferences prefs0 = prefs;

            if(prefs0 != null){
                String t = text != null ? text.toString() : null;

                SharedPreferences.Editor edit = prefs0.edit();

                if(t == null)
                    edit.remove(pKey);
                else
                    edit.putString(pKey, t);

                edit.apply();
            }
        }
    }
}
