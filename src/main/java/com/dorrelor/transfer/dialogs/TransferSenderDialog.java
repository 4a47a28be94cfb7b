/*
 * Lists the transfer receivers a TransferSender reports and sends a stored set of files to one of
 * them once the user has entered a numeric key for it. create first builds the sender and
 * dismisses the dialog if that fails. It then prepares colors, styled texts, two constraint sets,
 * the animation and the receiver list, and finally posts a switch from a splash pose to the normal
 * layout. Sender listener callbacks post updateList to the main handler, which rebuilds the
 * adapter from the sender's service names and refreshes the empty-state text. Each receiver name
 * maps to one cached ReceiverEntry holding the typed key; confirming the key from the keyboard or
 * swiping the row calls sendTo, and dismissal closes the sender, stops the animation and destroys
 * any open info dialog.
 */
package com.dorrelor.transfer.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.RenderMode;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.dorrelor.explorer.Config;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.adapter.TextAdapter;
import com.dorrelor.explorer.dialogs.CustomDialog;
import com.dorrelor.explorer.dialogs.CustomMaterialDialog;
import com.dorrelor.explorer.dialogs.custom.MessageDialog;
import com.dorrelor.explorer.helper.ColorListHelper;
import com.dorrelor.explorer.interfaces.TextProvider;
import com.dorrelor.explorer.manager.ColorManager;
import com.dorrelor.general.helper.LottieHelper;
import com.dorrelor.general.helper.RegexHelper;
import com.dorrelor.transfer.manager.TransferSender;
import com.dorrelor.utility.builder.ColorBuilder;
import com.dorrelor.utility.helper.AnimationHelper;
import com.dorrelor.utility.helper.ContextHelper;
import com.dorrelor.utility.helper.Fetcher;
import com.dorrelor.utility.text.SpannablePatternBuilder;
import com.dorrelor.utility.tools.Text;
import com.dorrelor.utility.tools.TextTools;
import com.zenvitec.adapter.SimpleItemTouchHelper;
import com.zenvitec.adapter.SimpleSettings;
import com.zenvitec.interfaces.SpanHolder;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Many setup steps sit in try/catch blocks that only print the stack trace, so a failing step
 * leaves its fields null and later code checks for null instead of aborting the dialog.
 */
public class TransferSenderDialog extends CustomMaterialDialog {

    /**
     * Read when sendTo runs, so the collection is stored as given and any change made to it before
     * a send is seen; sendTo returns false while it is null.
     */
    @Nullable
    private Collection<? extends File> files;

    /**
     * Main-thread handler, or null if the lookup threw; every post site here falls back to running
     * the work inline when it is null.
     */
    @Nullable
    private Handler handler;
    /**
     * Current color from ColorManager, or 0 if that lookup throws; it feeds the switch tints and
     * the number highlighting in setupTexts.
     */
    private Integer primColor;
    /**
     * Theme colors that setupAnimation passes to the second LottieHelper call.
     */
    private Integer indicatorColorPrimary;
    private Integer indicatorColorSecondary;

    /**
     * May stay null if the ColorBuilder step fails; setupTexts and create skip coloring in that
     * case.
     */
    private Integer textColorPrimary;
    private Integer textColorSecondary;

    private ColorStateList thumbTintList;
    private ColorStateList trackTintList;

    /**
     * Pattern-based styling applied to both emptyText and helperText; null if building it threw.
     */
    private SpanHolder textSpan;
    /**
     * Shown in stateView only while the adapter is empty; the whole text carries a clickable span
     * that opens the info dialog.
     */
    private CharSequence emptyText;
    /**
     * Body of the info dialog; showInfoDialog does nothing while this is null.
     */
    private CharSequence helperText;

    /**
     * normalConstraints captures the layout as inflated, and splashConstraints is a variant of it;
     * create applies the splash set first, and start later animates to the normal set.
     */
    private ConstraintSet splashConstraints;
    private ConstraintSet normalConstraints;

    @Nullable
    private LottieAnimationView animationView;
    private ConstraintLayout layout;
    private SwitchMaterial transferSwitchView;

    /**
     * Its provider maps each receiver name to the ReceiverEntry from getEntry, so a row and
     * entryMap share the same key state.
     */
    @NonNull
    private final TextAdapter<String, ReceiverEntry> adapter;
    private LinearLayoutManager receiverListManager;
    private RecyclerView receiverList;
    private TextView stateView;

    /**
     * At most one info dialog is kept; hideSubDialog destroys the previous one before a new one is
     * created.
     */
    private CustomDialog subDialog;

    /**
     * Created by initSender, closed and set to null on dismissal; updateList and sendTo return
     * early while it is null.
     */
    @Nullable
    private TransferSender sender;

    /**
     * Passed to TransferSender and stripped from the start of receiver names when building each
     * entry's hint text.
     */
    private String prefix;
    /**
     * Cache keyed by the full receiver name and guarded by synchronizing on the map itself; no
     * code here removes entries, so a receiver that disappears and returns gets its old entry
     * back.
     */
    @NonNull
    private final Map<String, ReceiverEntry> entryMap;

    /**
     * The negative button is labelled with the stop text and the positive button is not shown; a
     * failed handler lookup is tolerated because every post site checks for null.
     */
    public TransferSenderDialog(Context context) {
        super(context, R.layout.transfer_sender_dialog);
        this.negativeText = getContext().getString(R.string.transfer_action_stop_button);
        this.positiveText = getContext().getString(R.string.accept_dialog);
        this.negativeButton = true;
        this.positiveButton = false;
        this.setCancelable(true);

        try {
            this.handler = ContextHelper.getMainHandler(context);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        this.prefix = "fx_transfer_";

        this.entryMap = new HashMap<>();

        this.adapter = new TextAdapter<>();
        // The second provider argument is ignored; a null name yields no entry.
        this.adapter.setProvider((s, i) -> {
            if (s == null)
                return null;

            return getEntry(s);
        });
    }

    /**
     * Clearing FLAG_NOT_FOCUSABLE and FLAG_ALT_FOCUSABLE_IM lets the key fields in the list take
     * focus and bring up the soft keyboard, and adjust-pan keeps the focused field visible above
     * it.
     */
    @Override
    protected void onShow(DialogInterface dialog) {
        super.onShow(dialog);
        try {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Must be called before a send; a null or unset collection makes sendTo return false.
     */
    public void setFiles(Collection<? extends File> files) {
        this.files = files;
    }

    /**
     * Get-or-create under the map's lock, so concurrent calls for the same name return one
     * instance: two calls with "fx_transfer_A" yield the same entry, and only the first creates
     * it.
     */
    private ReceiverEntry getEntry(String receiverReference) {
        synchronized (entryMap) {
            ReceiverEntry entry = entryMap.get(receiverReference);
            if (entry == null) {
                entry = new ReceiverEntry(receiverReference);
                entryMap.put(receiverReference, entry);
            }

            return entry;
        }
    }

    /**
     * The theme comes from the dialog context, falling back to the wrapper's theme; if the
     * ColorBuilder step throws, the tint lists and text colors stay null while primColor still
     * holds a value.
     */
    private void setupColors() {
        Resources.Theme theme = null;
        try {
            Context context = getContext();
            if (context != null)
                theme = context.getTheme();
        } catch (Throwable e) {
            theme = null;
        }

        if (theme == null) {
            try {
                Context wrapper = this.getWrapper();
                if (wrapper != null)
                    theme = wrapper.getTheme();
            } catch (Throwable ignored) {}
        }

        {
            // Stays 0 when ColorManager throws, so primColor is never null after this block.
            int iColor = 0;
            try {
                iColor = ColorManager.init(getContext()).getCurrentColor();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            this.primColor = iColor;
        }

        try {
            ColorBuilder builder = ColorBuilder.withTheme(theme);
            int iColor = this.primColor;

            this.thumbTintList = ColorListHelper.getThumbList(builder, iColor);
            this.trackTintList = ColorListHelper.getTrackList(builder, iColor);

            this.indicatorColorPrimary = builder.getColor(R.attr.foregroundColorPrimary, null);
            this.indicatorColorSecondary = builder.getColor(R.attr.backgroundColorAccent, null);

            this.textColorPrimary = builder.getColor(R.attr.textColorPrimary, null);
            this.textColorSecondary = builder.getColor(R.attr.textColorSecondary, null);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Must run after setupColors because it reads textColorPrimary and primColor; with a null
     * color the matching style falls back to bold or size changes only.
     */
    private void setupTexts() {
        try {
            Pattern firstLevelPattern = RegexHelper.DOUBLE_QUOTATION_MARKS_PATTERN;
            Pattern bracketPattern = RegexHelper.ROUND_BRACKETS_SIMPLE_PATTERN;
            Pattern extra = RegexHelper.INV_POINTY_BRACKETS_CONTENT_PATTERN;
            Pattern numberPattern = RegexHelper.NUMBER_PATTERN;

            // Styles are registered per pattern: quoted matches bold and optionally colored,
            // round-bracket matches at 85% size, INV_POINTY_BRACKETS_CONTENT_PATTERN matches
            // underlined, and numbers at 110% size in the accent color.
            SpannablePatternBuilder textSpanBuilder = new SpannablePatternBuilder();

            if (firstLevelPattern != null)
                textSpanBuilder.add(firstLevelPattern, this.textColorPrimary != null ? new CharacterStyle[]{
                        new StyleSpan(Typeface.BOLD),
                        new ForegroundColorSpan(this.textColorPrimary),
                } : new CharacterStyle[]{
                        new StyleSpan(Typeface.BOLD),
                }, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (bracketPattern != null)
                textSpanBuilder.add(bracketPattern, new CharacterStyle[]{
                        new RelativeSizeSpan(0.85f),
                }, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (extra != null)
                textSpanBuilder.add(extra, new CharacterStyle[]{
                        new UnderlineSpan()
                }, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (numberPattern != null)
                textSpanBuilder.add(numberPattern, this.primColor != null ? new CharacterStyle[]{
                        new RelativeSizeSpan(1.1f),
                        new ForegroundColorSpan(this.primColor),
                } : new CharacterStyle[]{
                        new RelativeSizeSpan(1.1f),
                }, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

            this.textSpan = textSpanBuilder;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        {
            // Builds emptyText from a title with the fixed fallback "No receiver" and an optional
            // helper text that may resolve to null.
            Fetcher<CharSequence> textFetcher = new Fetcher<>();
            try {
                //noinspection ConstantConditions
                Context context = getContext();

                CharSequence text = textFetcher
                        .clear().setDefault("No receiver")
                        .add(() -> context.getText(R.string.transfer_action_no_receiver))
                        .fetch();
                CharSequence helperText = textFetcher
                        .clear().setDefault(null)
                        .add(() -> context.getText(R.string.transfer_action_no_receiver_helper))
                        .fetch();
                if (helperText != null) {
                    try {
                        helperText = TextTools.trimLines(helperText);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                SpannableStringBuilder builder = new SpannableStringBuilder();
                builder.append(text);

                if (helperText != null) {
                    builder.append("\n");
                    // Start is taken after the newline so the newline is not shrunk: with an
                    // 11-character title the 0.72 size span covers index 12 to the end.
                    int start = builder.length();
                    builder.append(helperText);
                    int end = builder.length();
                    builder.setSpan(new RelativeSizeSpan(0.72f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // Pattern styles are applied after the size span and over the whole builder, so
                // title and helper are both styled.
                if (this.textSpan != null)
                    SpanHolder.applyTo(this.textSpan, builder);

                try {
                    // Covers the whole text and opens the info dialog on tap; the empty
                    // updateDrawState keeps the text free of the default link color and underline,
                    // and taps only arrive because create sets LinkMovementMethod on stateView.
                    ClickableSpan span = new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {
                            try {
                                showInfoDialog();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {

                        }
                    };
                    builder.setSpan(span, 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                this.emptyText = builder;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        {
            // Builds helperText; when the help string is missing, the early return leaves
            // helperText null, which turns showInfoDialog into a no-op.
            Fetcher<CharSequence> textFetcher = new Fetcher<>();
            try {
                //noinspection ConstantConditions
                Context context = getContext();

                CharSequence text = textFetcher
                        .clear().setDefault(null)
                        .add(() -> context.getText(R.string.transfer_action_help))
                        .fetch();

                // This return leaves the whole method, but this is its last block, so nothing else
                // is skipped.
                if (text == null)
                    return;

                try {
                    text = TextTools.trimLines(text);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                SpannableString builder = new SpannableString(text);
                if (this.textSpan != null)
                    SpanHolder.applyTo(this.textSpan, builder);

                this.helperText = builder;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null set is ignored; otherwise the set is applied to the layout first and the listed views
     * are then handed to AnimationHelper with the configured duration.
     */
    private void animateTo(ConstraintSet set) {
        if (set == null)
            return;
        try {
            set.applyTo(this.layout);
            animate();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The listed ids are the root layout and the three views whose constraints differ between the
     * splash and normal sets.
     */
    private void animate() {
        try {
            int[] constraintSetList = new int[]{
                    R.id.transfer_sender_dialog_layout,
                    R.id.transfer_sender_dialog_toolbar,

                    R.id.transfer_sender_dialog_animation,

                    R.id.transfer_sender_dialog_content_layout,
            };

            long duration = Config.TRANSFER_DIALOG_ANIMATION_DURATION;

            AnimationHelper.Modification modification = new AnimationHelper.Modification();
            modification.idTargetList = constraintSetList;

            AnimationHelper.animate(this.layout, modification, duration);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run after layout is found and before the splash set is applied, since normalConstraints
     * clones the layout's current, inflated constraints.
     */
    private void setupConstraints() {
        {
            this.normalConstraints = new ConstraintSet();
            this.normalConstraints.clone(this.layout);
        }

        {
            this.splashConstraints = new ConstraintSet();
            this.splashConstraints.clone(this.normalConstraints);

            // Anchoring the toolbar's bottom to the parent's top places it above the visible area
            // in the splash pose.
            this.splashConstraints.clear(R.id.transfer_sender_dialog_toolbar, ConstraintSet.TOP);
            this.splashConstraints.connect(R.id.transfer_sender_dialog_toolbar, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.TOP);

            // The animation is centered vertically by tying both ends to the parent and sized to
            // 82% of the parent's height.
            this.splashConstraints.clear(R.id.transfer_sender_dialog_animation, ConstraintSet.TOP);
            this.splashConstraints.clear(R.id.transfer_sender_dialog_animation, ConstraintSet.BOTTOM);

            this.splashConstraints.connect(R.id.transfer_sender_dialog_animation, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            this.splashConstraints.connect(R.id.transfer_sender_dialog_animation, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            this.splashConstraints.constrainPercentHeight(R.id.transfer_sender_dialog_animation, 0.82f);

            // Anchoring the content's top to the parent's bottom pushes it below the visible area
            // until the normal set is applied.
            this.splashConstraints.clear(R.id.transfer_sender_dialog_content_layout, ConstraintSet.TOP);
            this.splashConstraints.clear(R.id.transfer_sender_dialog_content_layout, ConstraintSet.BOTTOM);
            this.splashConstraints.connect(R.id.transfer_sender_dialog_content_layout, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        }
    }

    /**
     * Load failures are only printed through the failure listener; the animation repeats without
     * end, restarting each cycle, and the second LottieHelper call receives the indicator colors,
     * which may be null.
     */
    private void setupAnimation() {
        try {
            this.animationView.setFailureListener((err) -> {
                try {
                    err.printStackTrace();
                } catch (Throwable ignored) { }
            });

            LottieHelper.call("NetScan", 0, this.animationView);
            this.animationView.playAnimation();

            this.animationView.setRenderMode(RenderMode.AUTOMATIC);
            this.animationView.setRepeatCount(LottieDrawable.INFINITE);
            this.animationView.setRepeatMode(LottieDrawable.RESTART);

            LottieHelper.call("NetScan", 1, this.animationView, this.indicatorColorPrimary, this.indicatorColorSecondary);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * initSender runs first; if it fails the dialog is destroyed and no views are bound.
     * setupColors precedes setupTexts, the splash set is applied right after setupConstraints so
     * the dialog opens in the splash pose, and start runs last.
     */
    @Override
    protected void create(View root) {
        if (!initSender()) {
            destroy();
            return;
        }

        int id;

        setToolbarById(R.id.dialog_toolbar_bar);

        setupColors();
        setupTexts();

        id = R.id.transfer_sender_dialog_layout;
        this.layout = findViewById(id);

        setupConstraints();

        this.splashConstraints.applyTo(this.layout);

        id = R.id.transfer_sender_dialog_state;
        this.stateView = findViewById(id);
        try {
            // A null color keeps the color from the layout.
            if (this.textColorSecondary != null)
                this.stateView.setTextColor(this.textColorSecondary);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            // Needed so the clickable span on emptyText receives taps.
            this.stateView.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Throwable e) {
            e.printStackTrace();
        }


        id = R.id.transfer_sender_dialog_animation;
        this.animationView = findViewById(id);

        setupAnimation();

        try {
            // Returning true consumes the long press so no other handling follows.
            this.animationView.setOnLongClickListener((v) -> {
                try {
                    showInfoDialog();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return true;
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }


        id = R.id.transfer_sender_dialog_transfer_switch;
        this.transferSwitchView = findViewById(id);

        // The switch is forced unchecked and hidden but still tinted with the computed lists.
        this.transferSwitchView.setChecked(false);
        try {
            if (this.transferSwitchView.getVisibility() != View.GONE)
                this.transferSwitchView.setVisibility(View.GONE);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        ColorListHelper.apply(this.transferSwitchView, this.thumbTintList, this.trackTintList);



        id = R.id.transfer_sender_dialog_receiver_list;
        this.receiverList = findViewById(id);
        try {
            this.receiverList.setNestedScrollingEnabled(false);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Vertical, not reversed, with rows rendered by the shared adapter.
        this.receiverListManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);

        this.receiverList.setLayoutManager(this.receiverListManager);
        this.receiverList.setAdapter(this.adapter);

        try {
            // Swiping a receiver clears its entry and, if a key was entered, sends the files to it
            SimpleSettings settings = new SimpleItemTouchHelper(this.receiverList, this.adapter) {
                // Name and entry are looked up by the swiped position. Key and validity are read
                // before clear(false) erases them, and clear does not notify the row. The list is
                // rebuilt 750 ms later when a handler exists, or at once otherwise; updateList
                // refills the adapter from the sender's services, so a receiver still reported
                // returns as a row with an empty key.
                @Override
                protected void onSwipeItem(RecyclerView.ViewHolder viewHolder, int position, int direction) {
                    try {
                        viewHolder.itemView.clearFocus();
                    } catch (Throwable ignored) { }

                    try {
                        TransferSenderDialog.this.hideKeyboard();
                    } catch (Throwable ignored) { }

                    ReceiverEntry entry = null;
                    String name = null;
                    try {
                        name = TransferSenderDialog.this.adapter.get(position);
                        if (name != null)
                            entry = TransferSenderDialog.this.getEntry(name);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    boolean isEntryValid = false;
                    String key = null;
                    try {
                        if (entry != null) {
                            key = entry.getKey();
                            isEntryValid = entry.isValid();

                            entry.clear(false);
                        }

                        Runnable updateRunnable = () -> {
                            try {
                                TransferSenderDialog.this.updateList();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        };
                        try {
                            if (TransferSenderDialog.this.handler != null)
                                TransferSenderDialog.this.handler.postDelayed(updateRunnable, 750);
                            else
                                updateRunnable.run();
                        } catch (Throwable e) {
                            e.printStackTrace();

                            updateRunnable.run();
                        }


                        // isValid is only set by the entry's load(), so a send happens only if
                        // load ran after the key was typed.
                        if (!isEntryValid)
                            return;

                        final String fName = name;
                        final String fKey = key;

                        // The send runs on the main handler when one exists, after the list
                        // refresh has been scheduled.
                        Runnable sendRunnable = () -> {
                            try {
                                TransferSenderDialog.this.sendTo(fName, fKey);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        };
                        if (TransferSenderDialog.this.handler != null)
                            TransferSenderDialog.this.handler.post(sendRunnable);
                        else
                            sendRunnable.run();

                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }.getSettings();

            // Rows can only be swiped toward the end edge, and dragging is disabled.
            settings.setLongPressDragEnabled(false);
            settings.setItemViewSwipeEnabled(true);
            settings.setDeleteItemOnSwipe(true);

            settings.setDragFlags(0);
            settings.setSwipeFlags(ItemTouchHelper.END);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            updateState();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        start();
    }

    /**
     * After Config.TRANSFER_DIALOG_START_DELAY the layout animates from the splash pose to the
     * normal one; with no handler, or if posting throws, it happens immediately.
     */
    private void start() {
        Runnable runnable = () -> animateTo(normalConstraints);
        try {
            if (this.handler != null)
                this.handler.postDelayed(runnable, Config.TRANSFER_DIALOG_START_DELAY);
            else //noinspection CallToThreadRun
                runnable.run();

        } catch (Throwable e) {
            e.printStackTrace();

            try {
                runnable.run();
            } catch (Throwable e2) {
                e2.printStackTrace();
            }
        }
    }


    /**
     * Does nothing when a sender already exists. The listener ignores its arguments and always
     * triggers a full updateList on the main handler; the result is false when the TransferSender
     * constructor threw.
     */
    private boolean initSender() {
        if (this.sender == null) {
            try {
                TransferSender.Listener listener = (receiver, changed) -> {
                    try {
                        if (this.handler != null)
                            this.handler.post(this::updateList);
                        else
                            updateList();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                };

                this.sender = new TransferSender(getContext(), this.prefix);
                this.sender.setListener(listener);
            } catch (Throwable e) {
                e.printStackTrace();
                this.sender = null;
            }
        }

        return this.sender != null;
    }

    /**
     * Synchronized on the dialog, so rebuilds from listener posts and swipe refreshes do not
     * interleave. A null service set empties the adapter; otherwise the names are copied in the
     * set's iteration order and given to the adapter.
     */
    public synchronized void updateList() {
        if (this.sender == null)
            return;

        {
            try {
                Set<String> receivers = this.sender.getServices();
                if (receivers == null) {
                    this.adapter.clear();
                } else {
                    List<String> list = new ArrayList<>(receivers.size());
                    for (String receiver : receivers) {
                        if (receiver == null)
                            return;

                        list.add(receiver);
                    }

                    this.adapter.setList(list, false);
                    this.adapter.update();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        try {
            updateState();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            // The keyboard is hidden when no rows remain.
            if (this.adapter.getItemCount() <= 0)
                hideKeyboard();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * A no-op until create binds stateView, since updateList can run from a sender callback
     * earlier. The view is enabled with emptyText only while the adapter is empty and that text
     * was built; otherwise it is blanked and disabled, so the clickable span cannot be reached.
     */
    public void updateState() {
        if (this.stateView == null)
            return;

        try {
            if (this.adapter.getItemCount() <= 0 && this.emptyText != null) {
                this.stateView.setText(this.emptyText);
                this.stateView.setEnabled(true);
            } else {
                this.stateView.setText("");
                this.stateView.setEnabled(false);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns true once resolution has started, not when the transfer finishes; false when there
     * is no sender, no files, or resolve throws at once. errorRunnable shows an error toast on the
     * main thread with "Unavailable" as fallback text, and runs on resolve failure, a missing host
     * or a failing send.
     */
    public boolean sendTo(String name, String key) {
        if (this.sender == null)
            return false;

        Runnable errorRunnable = () -> {
            try {
                Context context = getContext();

                String message = new Fetcher<String>()
                        .setDefault("Unavailable")
                        .add(() -> context.getString(R.string.transfer_action_prompt_receiver_unavailable))
                        .fetch();

                if (message != null) {
                    ContextHelper.runOnMain(context, () -> {
                        Toasty.error(context, message, Toast.LENGTH_LONG).show();
                    });
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        };

        try {
            Collection<? extends File> files = this.files;
            if (files == null)
                return false;

            // The socket is only opened when send calls the supplier, using the host and port from
            // the resolved info; a null host throws and ends in the error toast.
            sender.resolve(name, (info) -> {
                try {
                    int port = info.getPort();
                    InetAddress address = info.getHost();
                    if (address == null)
                        throw new IllegalStateException("No socket found");

                    sender.send(() -> new Socket(address, port), key, files, null, null);
                } catch (Throwable e) {
                    e.printStackTrace();

                    errorRunnable.run();
                }
            }, (err) -> {
                errorRunnable.run();
            });


            return true;
        } catch (Throwable e) {
            e.printStackTrace();

            errorRunnable.run();
        }

        return false;
    }



    /**
     * Any previous info dialog is destroyed first, so only one is open; the title may be null if
     * the string lookup fails.
     */
    public void showInfoDialog() {
        if (this.helperText == null)
            return;

        hideSubDialog();
        try {
            CharSequence title = new Fetcher<CharSequence>()
                    .setDefault(null)
                    .add(() -> getContext().getText(R.string.transfer_action_help_title))
                    .fetch();

            this.subDialog = new MessageDialog(getContext(), title, this.helperText);
            this.subDialog.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * subDialog is reset to null even if destroy throws.
     */
    public void hideSubDialog() {
        try {
            if (this.subDialog != null)
                this.subDialog.destroy();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        this.subDialog = null;
    }

    /**
     * The sender is closed and set to null first, so later listener posts, updateList and sendTo
     * calls become no-ops; the superclass runs last.
     */
    @Override
    protected void onDismissDialog() {
        try {
            if (this.sender != null)
                this.sender.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        this.sender = null;

        try {
            if (this.animationView != null)
                this.animationView.cancelAnimation();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            hideSubDialog();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        super.onDismissDialog();
    }

    /**
     * Keeps only ASCII letters, digits, space, underscore, hyphen and parentheses, then trims: "
     * My-PC!#  " becomes "  My-PC  " and then "My-PC"; null gives "".
     */
    private static String formatName(String name) {
        if (name == null)
            return "";

        name = name.replaceAll("[^A-Za-z0-9 _\\-()]", "");
        name = name.trim();

        return name;
    }

    /**
     * Per-receiver row state used by the adapter: the typed key, a validity flag that only load()
     * sets, and the listener that redraws the row.
     */
    private class ReceiverEntry implements TextProvider.StatedTextProvider, TextProvider.ExtraAction {

        @NonNull
        private final String name;

        @Nullable
        private final String nameHint;
        @Nullable
        private String key;
        private boolean isValid;

        @Nullable
        private TextProvider.OnChangedListener onChangedListener;

        /**
         * The hint strips the prefix, cleans the rest with formatName and limits it to 35
         * characters, so "fx_transfer_Office PC" gives "Office PC"; if a step throws, the hint
         * keeps the value reached before it.
         */
        public ReceiverEntry(@NonNull String name) {
            if (name == null)
                throw new NullPointerException();

            this.name = name;

            String value = name;
            try {
                if (TransferSenderDialog.this.prefix != null && name.startsWith(TransferSenderDialog.this.prefix))
                    value = name.substring(TransferSenderDialog.this.prefix.length());

                value = Text.Limiter.limit(TransferSenderDialog.formatName(value), 35, true, 'f');
            } catch (Throwable e) {
                e.printStackTrace();
            }
            this.nameHint = value;

            this.key = null;
            this.isValid = false;

            this.onChangedListener = null;
        }


        /**
         * Resets key and validity; with notify true the row is redrawn through callUpdate(true).
         */
        public void clear(boolean notify) {
            this.key = null;
            this.isValid = false;

            if (notify)
                callUpdate(true);
        }

        public String getName() {
            return name;
        }

        public String getKey() {
            return key;
        }
        public boolean isValid() {
            return isValid;
        }

        /**
         * Validity follows whether the key is non-empty at the moment load() is called.
         */
        @Override
        public void load() {
            this.isValid = !TextTools.isEmpty(this.key);
        }

        @Override
        public CharSequence getHintText() {
            return nameHint;
        }

        /**
         * Keys are at most 7 characters, typed on a numeric keyboard that allows a sign.
         */
        @Override
        public Integer getMaxTextLength() {
            return 7;
        }

        @Override
        public Integer getInputType() {
            return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
        }

        @Override
        public CharSequence getText() {
            return this.key;
        }

        /**
         * Stores the trimmed key but leaves isValid unchanged; the row is notified with false only
         * when emptiness flips, so "" to "1" notifies and "1" to "12" does not.
         */
        @Override
        public void setText(CharSequence charSequence) {
            String key = null;
            if (charSequence != null) {
                try {
                    key = charSequence.toString();
                } catch (Throwable ignored) { }
            }

            boolean nullCheckPrevious = TextTools.isEmpty(this.key);
            boolean nullCheckNext = TextTools.isEmpty(key);

            try {
                this.key = key == null ? null : key.trim();
            } catch (Throwable e) {
                this.key = key;
            }

            if (nullCheckPrevious != nullCheckNext) {
                callUpdate(false);
            }
        }

        /**
         * 2 for a valid key, 1 otherwise.
         */
        @Override
        public int getState() {
            return isValid ? 2 : 1;
        }

        /**
         * No helper once the key is valid; otherwise the no-key text, with "No key" as fallback.
         */
        @Override
        public CharSequence getHelperText() {
            if (this.isValid)
                return null;

            CharSequence helperText = null;

            try {
                Context context = TransferSenderDialog.this.getContext();
                helperText = context.getText(R.string.transfer_action_no_key_helper);
            } catch (Throwable ignored) { }

            if (helperText == null)
                helperText = "No key";

            return helperText;
        }

        /**
         * A valid key offers Done and triggers the send in onEditorAction; otherwise Next is
         * offered.
         */
        @Override
        public Integer getImeOptions() {
            return this.isValid ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT;
        }

        /**
         * Ignored until the key is valid. The key is copied before clear(true) wipes it, an empty
         * key is passed as null, and the keyboard is hidden before sendTo; the action code and
         * event are not read, and true consumes the action.
         */
        @Override
        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            if (!this.isValid)
                return false;

            String key = this.key;

            if (key != null && TextTools.isEmpty(key))
                key = null;

            this.clear(true);

            try {
                TransferSenderDialog.this.hideKeyboard();
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                TransferSenderDialog.this.sendTo(this.name, key);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return true;
        }


        @Override
        public void setOnChangedListener(TextProvider.OnChangedListener onChangedListener) {
            this.onChangedListener = onChangedListener;
        }

        /**
         * Copies the listener so a later replacement does not affect this call; on the main thread
         * it runs inline, otherwise through runOnMain, and if that scheduling throws it is called
         * on the current thread.
         */
        public void callUpdate(boolean update) {
            if (this.onChangedListener == null)
                return;

            TextProvider.OnChangedListener sOnChangedListener = this.onChangedListener;
            try {
                if (Looper.getMainLooper() == Looper.myLooper()) {
                    try {
                        sOnChangedListener.onChanged(update);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } else {
                    ContextHelper.runOnMain(TransferSenderDialog.this.getContext(), () -> {
                        sOnChangedListener.onChanged(update);
                    });
                }

            } catch (Throwable e) {
                e.printStackTrace();

                try {
                    sOnChangedListener.onChanged(update);
                } catch (Throwable e1) {
                    e1.printStackTrace();
                }
            }
        }

        @Override
        public boolean isTextChangeable() {
            return true;
        }
    }
}
