/*
 * A PIN dialog that either checks one typed key against a validator or has the user set a new key
 * by typing it twice, with an optional fingerprint pane that can unlock in check mode. The static
 * factories build anonymous subclasses that supply isValid, and create wires the number keyboard,
 * the PIN indicator adapter, the pane switch and the fingerprint handler. Each keyboard change
 * refreshes the indicators, and a full-length entry goes to onKeyEntered, which ends in onResult
 * or resets for another try. Dismiss, deny and accept go through onExit to onAbort, which, like
 * the delayed fingerprint result, checks the shared done flag and returns early once a result or
 * abort is recorded.
 */
package com.dorrelor.explorer.dialogs.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrelor.explorer.Config;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.adapter.PinAdapter;
import com.dorrelor.explorer.dialogs.CustomMaterialDialog;
import com.dorrelor.explorer.helper.FingerprintHelper;
import com.dorrelor.explorer.layout.NumberKeyboard;
import com.dorrelor.explorer.manager.ColorManager;
import com.dorrelor.explorer.views.SelectionIconView;
import com.dorrelor.utility.helper.AnimationHelper;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AccessDialog extends CustomMaterialDialog {

    /**
     * Milliseconds between a successful fingerprint match and the reported result, used by the
     * postDelayed call in create.
     */
    private static final long FINGERPRINT_DELAY = 500L;
    /**
     * Number of PIN slots that create gives the adapter; the keyboard's max length is taken from
     * the adapter's item count in its updatePin override.
     */
    private static final int DEFAULT_KEY_LENGTH = 4;

    /**
     * CHECK validates a single entry through isValid; SET needs two equal entries and reports the
     * key itself. The constructor turns a null mode into CHECK.
     */
    public static enum Mode {
        CHECK,
        SET
    }

    /**
     * In onResult the key is null when byFingerprint is true, because the fingerprint path passes
     * no key. onAbort is reached through onExit only while no result has been recorded.
     */
    public interface AccessListener {
        void onAbort(Mode mode);
        void onResult(Mode mode, String key, boolean byFingerprint);
    }

    /**
     * Receives the trimmed first entry in CHECK mode; returning false, or throwing inside the
     * dialog's wrapper, rejects the entry and resets the keyboard.
     */
    public interface ValidationListener {
        boolean isValid(Mode mode, String key);
    }

    /**
     * Fans each callback out to a list of listeners in insertion order, skipping null entries and
     * swallowing each listener's exception so the others still run.
     */
    public static class DualAccessListener implements AccessListener {

        private final List<AccessListener> accessListeners;

        /**
         * A null varargs array gives an empty list; null or repeated elements inside the array are
         * kept as given, unlike add, and dispatch skips the nulls.
         */
        public DualAccessListener(AccessListener... listeners) {
            this.accessListeners = new ArrayList<>();
            try {
                if (listeners != null)
                    this.accessListeners.addAll(Arrays.asList(listeners));
            } catch (Exception ignored) { }
        }

        /**
         * Returns the backing list itself; the lock only covers reading the field, so later reads
         * or changes made through the returned list happen outside it.
         */
        public final List<AccessListener> getAccessListeners() {
            synchronized (accessListeners) {
                return accessListeners;
            }
        }

        public final DualAccessListener clear() {
            synchronized (accessListeners) {
                accessListeners.clear();
            }
            return this;
        }

        /**
         * Null is ignored and a listener already present by equals is not added twice; returns
         * this for chaining.
         */
        public final DualAccessListener add(AccessListener listener) {
            synchronized (accessListeners) {
                if (listener != null) {
                    if (accessListeners.contains(listener))
                        return this;
                    accessListeners.add(listener);
                }
            }
            return this;
        }

        /**
         * Removes the first equal occurrence; null or an absent listener leaves the list
         * unchanged.
         */
        public final DualAccessListener remove(AccessListener listener) {
            synchronized (accessListeners) {
                if (listener != null) {
                    if (!accessListeners.contains(listener))
                        return this;
                    accessListeners.remove(listener);
                }
            }
            return this;
        }

        @Override
        public void onAbort(Mode mode) {
            // The lock is held for the whole loop, so add, remove or clear from another thread
            // waits until every listener has run.
            synchronized (accessListeners) {
                for (AccessListener accessListener : accessListeners) {
                    if (accessListener == null)
                        continue;
                    try {
                        accessListener.onAbort(mode);
                    } catch (Exception ignored) { }
                }
            }
        }

        @Override
        public void onResult(Mode mode, String key, boolean byFingerprint) {
            synchronized (accessListeners) {
                for (AccessListener accessListener : accessListeners) {
                    if (accessListener == null)
                        continue;
                    try {
                        accessListener.onResult(mode, key, byFingerprint);
                    } catch (Exception ignored) { }
                }
            }
        }

        /**
         * Installs a fan-out listener on the dialog and returns it. With no current listener a new
         * one holds only the given listener; an existing DualAccessListener gets the listener
         * appended in place; any other listener is wrapped first, so the order is old then new.
         * Returns null for a null dialog or when any step throws.
         */
        public static DualAccessListener add(AccessDialog dialog, AccessListener listener) {
            if (dialog == null)
                return null;
            try {
                AccessListener accessListener = dialog.getAccessListener();
                if (accessListener != null) {
                    DualAccessListener accessListener1;
                    if (accessListener instanceof DualAccessListener)
                        accessListener1 = ((DualAccessListener) accessListener);
                    else {
                        accessListener1 = new DualAccessListener();
                        accessListener1.add(accessListener);
                    }
                    accessListener1.add(listener);
                    dialog.setAccessListener(accessListener1);
                    return accessListener1;
                } else {
                    DualAccessListener accessListener1 = new DualAccessListener();
                    accessListener1.add(listener);
                    dialog.setAccessListener(accessListener1);
                    return accessListener1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

    }

    private Mode mode;
    /**
     * Forced to false in the constructor when no fingerprint is available; it then hides the
     * switch card, skips creating the handler, and makes the auth callbacks return early.
     */
    private boolean useFingerprint;
    /**
     * Set once a result or an abort has been recorded; onExit and the delayed fingerprint result
     * check it before reporting.
     */
    private boolean done;
    private AccessListener accessListener;

    //Views
    private ConstraintLayout contentLayout;
    /**
     * Its percent is 1 in the keyboard constraint set and 0 in the fingerprint set, which shifts
     * the content between the two panes.
     */
    private Guideline contentGuideline;
    private ConstraintLayout keyboardLayout;
    private ConstraintLayout fingerprintLayout;
    private ViewGroup switchLayout;
    private ImageView switchView;
    private TextView keyboardHint;
    private RecyclerView pinList;
    private LinearLayoutManager pinListManager;
    private PinAdapter pinAdapter;
    private NumberKeyboard keyboard;
    private TextView fingerprintHint;
    private SelectionIconView fingerprintIconView;
    /**
     * Built once in create from the inflated layout and reused if create runs again.
     */
    private ConstraintSet setKeyboard;
    private ConstraintSet setFingerprint;

    /**
     * Only created when fingerprint use is on and the API level is at least 23; stopped in
     * onDismissDialog.
     */
    private FingerprintHelper.FingerprintHandler fingerprintHandler;

    //Values
    private String firstKey;
    /**
     * Together with firstKey: both null means the first entry is awaited, secondKey is only filled
     * in SET mode, and both go back to null after a mismatch or a rejected key.
     */
    private String secondKey;
    /**
     * Which pane is shown; flipped by the switch button and forced to true on fingerprint success.
     */
    private boolean showingFingerprint;

    public static final AccessDialog check(Context context, String checkKey, boolean useFingerprint) {
        // ignoreLength is true here, so only equality decides; the length check is a shortcut.
        return check(context, checkKey, true, useFingerprint);
    }

    /**
     * Accepts when both strings are null or equal. With ignoreLength false a length mismatch
     * returns false before comparing, for example checkKey "12345" against key "1234" gives 5
     * against 4; with ignoreLength true the same pair still fails on equals.
     */
    public static final AccessDialog check(Context context, String checkKey, boolean ignoreLength, boolean useFingerprint) {
        return check(context, new ValidationListener() {
            @Override
            public boolean isValid(Mode mode, String key) {
                try {
                    int l0 = checkKey != null ? checkKey.length() : 0;
                    int l1 = key != null ? key.length() : 0;
                    if (!ignoreLength && l0 != l1)
                        return false;
                    boolean result = (checkKey == null && key == null);
                    return result | (checkKey != null && key != null && checkKey.equals(key));
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }, useFingerprint);
    }

    /**
     * Returns null for a null context. A null validator, or one that throws, makes every entry
     * fail.
     */
    public static final AccessDialog check(Context context, final ValidationListener keyValidationListener, boolean useFingerprint) {
        if (context == null)
            return null;
        return new AccessDialog(context, Mode.CHECK, useFingerprint) {
            @Override
            protected boolean isValid(Mode mode, String key) {
                try {
                    if (keyValidationListener != null)
                        return keyValidationListener.isValid(mode, key);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        };
    }

    public static final AccessDialog set(Context context) {
        return set(context, false);
    }

    public static final AccessDialog set(Context context, boolean useFingerprint) {
        if (context == null)
            return null;
        // isValid is never consulted in SET mode, since onKeyEntered takes the SET branch before
        // it; a fingerprint success is also ignored in this mode.
        return new AccessDialog(context, Mode.SET, useFingerprint) {
            @Override
            protected boolean isValid(Mode mode, String key) {
                return false;
            }
        };
    }

    private AccessDialog(Context context, Mode mode, boolean useFingerprint) {
        super(context, R.layout.access_dialog);
        // Fingerprint use is dropped here when the helper reports it unavailable, so the rest of
        // the class only checks this field.
        this.mode = mode == null ? Mode.CHECK : mode;
        this.useFingerprint = useFingerprint;
        //Reject fingerprint usage in case of unavailability
        if (useFingerprint && !FingerprintHelper.isFingerprintAvailable(getContext()))
            this.useFingerprint = false;

        setCancelable(true);
        negativeText = getContext().getString(R.string.cancel_dialog);
        positiveText = getContext().getString(R.string.accept_dialog);
        // Only the cancel button is shown; the accept text is set but its button stays hidden.
        negativeButton = true;
        positiveButton = false;

        // done still holds its default false at this point, so this passes true.
        setShowable(!done);
    }

    public Mode getMode() {
        return mode;
    }

    public boolean isUseFingerprint() {
        return useFingerprint;
    }

    public boolean isDone() {
        return done;
    }

    public AccessListener getAccessListener() {
        return accessListener;
    }

    /**
     * Replaces any current listener; use DualAccessListener.add to keep the existing one as well.
     */
    public AccessDialog setAccessListener(AccessListener accessListener) {
        this.accessListener = accessListener;
        return this;
    }

    @Override
    protected void create(View view) {
        setToolbarById(R.id.dialog_toolbar_bar);

        contentLayout = findViewById(R.id.access_content_layout);
        contentGuideline = findViewById(R.id.access_guideline);
        keyboardLayout = findViewById(R.id.access_layout_keyboard);
        fingerprintLayout = findViewById(R.id.access_layout_fingerprint);
        switchLayout = findViewById(R.id.access_switch_card);
        switchView = findViewById(R.id.access_switch);

        // The keyboard set pushes the guideline to 100% and moves the fingerprint pane above the
        // parent top by tying its bottom there; the fingerprint set does the mirror image for the
        // keyboard pane. Both are cloned from the layout as inflated.
        if (setKeyboard == null || setFingerprint == null) {
            setKeyboard = new ConstraintSet();
            setKeyboard.clone(contentLayout);
            setKeyboard.setGuidelinePercent(contentGuideline.getId(), 1f);
            setKeyboard.clear(fingerprintLayout.getId(), ConstraintSet.END);
            setKeyboard.clear(fingerprintLayout.getId(), ConstraintSet.TOP);
            setKeyboard.connect(fingerprintLayout.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.TOP);

            setFingerprint = new ConstraintSet();
            setFingerprint.clone(contentLayout);
            setFingerprint.setGuidelinePercent(contentGuideline.getId(), 0f);
            setFingerprint.clear(keyboardLayout.getId(), ConstraintSet.START);
            setFingerprint.clear(keyboardLayout.getId(), ConstraintSet.TOP);
            setFingerprint.connect(keyboardLayout.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        }

        showingFingerprint = useFingerprint;
        // The initial pane is the fingerprint one when it is available, shown without animation.
        switchTo(useFingerprint, false);

        switchLayout.setVisibility(useFingerprint ? View.VISIBLE : View.GONE); //Hide if no fingerprint is available
        switchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch does nothing without fingerprint support; errors while switching are
                // ignored so a tap cannot crash the dialog.
                if (!useFingerprint)return;
                showingFingerprint = !showingFingerprint;
                try {
                    switchTo(showingFingerprint, true);
                } catch (Exception ignored) { }
            }
        });
        try {
            final int color = ColorManager.getColor();
            switchView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        } catch (Exception ignored) {}

        keyboard = new NumberKeyboard(keyboardLayout);
        keyboard.setOnTextChangedListener(new NumberKeyboard.OnTextChangedListener() {
            @Override
            public void onChanged(String oldText, String newText, boolean isKeyboardEvent) {
                // Every change mirrors the text into the indicators; when the text reaches max
                // length the entry is complete, for example the fourth digit with four slots calls
                // onKeyEntered.
                if (pinAdapter != null)
                    pinAdapter.setPin(newText);
                try {
                    onKeyEvent();
                } catch (Exception e) { e.printStackTrace(); }
                if (keyboard != null && keyboard.isMaxLength()) {
                    onKeyEntered();
                }
            }
        });
        keyboardHint = findViewById(R.id.access_keyboard_hint);
        updateHintText();

        pinList = findViewById(R.id.access_keyboard_field_list);
        pinListManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        pinList.setLayoutManager(pinListManager);
        // Keeps the keyboard's max length equal to the number of slots whenever the adapter
        // refreshes.
        pinAdapter = new PinAdapter() {
            @Override
            public void updatePin() {
                super.updatePin();
                try {
                    if (keyboard != null)
                        keyboard.setMaxLength(getItemCount());
                } catch (Exception ignored) { }
            }
        };
        pinList.setAdapter(pinAdapter);
        setPinLength(DEFAULT_KEY_LENGTH);

        // Gray is kept when the theme attribute is missing or cannot be read.
        int defaultFillColor = Color.GRAY;
        try {
            final TypedArray typedArray = getWrapper().obtainStyledAttributes(new int[]{R.attr.indicatorColorDarkenHard});
            defaultFillColor = typedArray.getColor(0, Color.GRAY);
            typedArray.recycle();
        } catch (Exception ignored) { }
        final int finalDefaultFillColor = defaultFillColor;
        final int selectedColor = ColorManager.getColor();

        fingerprintHint = findViewById(R.id.access_fingerprint_hint);
        fingerprintHint.setText(getContext().getString(R.string.access_fingerprint));
        fingerprintIconView = findViewById(R.id.access_fingerprint_icon);
        fingerprintIconView.setUnselectedColor(finalDefaultFillColor);
        fingerprintIconView.setSelectedColor(selectedColor);
        // A press restores the accent as the selected color, undoing a red or green tint from the
        // auth callbacks; returning false leaves normal touch handling in place.
        fingerprintIconView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                try {
                    if (motionEvent != null && motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                        fingerprintIconView.setSelectedColor(selectedColor);
                } catch (Exception ignored) {}
                return false;
            }
        });

        try {
            // Fingerprint auth runs only from API 23; the surrounding catch takes any Throwable
            // from the helper or the platform manager.
            if (useFingerprint && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final FingerprintManagerCompat.CryptoObject cryptoObject = FingerprintHelper.createCryptoObject();

                // Each start clears the red unselected tint that onAuthenticationError leaves
                // behind.
                fingerprintHandler = new FingerprintHelper.FingerprintHandler(getContext()) {
                    @Override
                    public void onStart() {
                        super.onStart();
                        try {
                            fingerprintIconView.setUnselectedColor(finalDefaultFillColor);
                        } catch (Exception ignored) { }
                    }
                };
                fingerprintHandler.setCryptoObject(cryptoObject);
                fingerprintHandler.setAutoRestart(true);
                fingerprintHandler.setCallback(new FingerprintManagerCompat.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errMsgId, CharSequence errString) {
                        // Each callback returns early when fingerprint use is off.
                        if (!useFingerprint)return;
                        try {
                            fingerprintIconView.setUnselectedColor(ContextCompat.getColor(getContext(), R.color.colorNegative));
                        } catch (Exception ignored) { }
                    }

                    @Override
                    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {

                    }

                    @Override
                    public void onAuthenticationFailed() {
                        if (!useFingerprint)return;
                        try {
                            // A non-matching finger shows the icon selected in the negative color;
                            // the next press resets the selected color to the accent.
                            fingerprintIconView.setSelectedColor(ContextCompat.getColor(getContext(), R.color.colorNegative));
                            fingerprintIconView.select(true);
                        } catch (Exception ignored) { }
                    }

                    @Override
                    public void onAuthenticationSucceeded(final FingerprintManagerCompat.AuthenticationResult result) {
                        // A fingerprint gives no key, so in SET mode only two matching entries
                        // set one.
                        if (!useFingerprint || mode == Mode.SET)return;

                        try {
                            fingerprintHint.setText(getContext().getString(R.string.access_success));
                        } catch (Exception ignored) { }

                        try {
                            showingFingerprint = true;
                            switchTo(showingFingerprint, false);
                        } catch (Exception ignored) { }

                        try {
                            fingerprintIconView.setSelectedColor(ContextCompat.getColor(getContext(), R.color.colorPositive));
                            fingerprintIconView.select(true);
                        } catch (Exception ignored) { }

                        // A result or abort already recorded means nothing is scheduled.
                        if (done)
                            return;

                        final Handler handler = new Handler();
                        // The 500 ms delay leaves the green success state visible before destroy.
                        // done is checked again when the delay ends, so anything that finished the
                        // dialog inside that window wins.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (done)
                                    return;
                                try {
                                    done = true;
                                    // The key is null because a fingerprint supplies none;
                                    // byFingerprint true tells listeners so.
                                    onResult(mode, null, true);
                                } catch (Exception e) { e.printStackTrace(); }
                            }
                        }, FINGERPRINT_DELAY);
                    }
                });

                fingerprintHandler.startAuth();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } //Prevent possible crashes from exceptions and device issues (with the fingerprint manager)
    }

    /**
     * Before create the adapter is null and this does nothing.
     */
    private void setPinLength(int length) {
        if (pinAdapter != null)
            pinAdapter.setSize(length);
    }

    /**
     * Picks the hint from the key state: no first key gives the set-first or enter-key text by
     * mode, a first key without a second in SET mode gives the set-second text, and anything else
     * gives the success text. In CHECK mode that success text appears before validation and is
     * replaced when a rejection resets the keys.
     */
    private void updateHintText() {
        if (keyboardHint == null)
            return;
        try {
            String s = firstKey == null ?
                    mode == Mode.SET ? getContext().getString(R.string.access_set_first_key) :
                            getContext().getString(R.string.access_enter_key) :
                    secondKey == null && mode == Mode.SET ? getContext().getString(R.string.access_set_second_key) :
                            getContext().getString(R.string.access_success);
            keyboardHint.setText(s);
        } catch (Exception e) { e.printStackTrace(); } //Ignore
    }

    private void onKeyEvent() {

    }

    /**
     * In SET mode, entering 1234 stores it and clears the keyboard; entering 1234 again disables
     * the keyboard and reports onResult(SET, "1234", false), while 5678 instead resets both keys,
     * vibrates and shows the no-match toast. In CHECK mode the first entry is validated at once,
     * and a rejection resets so the next entry becomes the first key again.
     */
    private void onKeyEntered() {
        if (firstKey == null) {
            // Entries are trimmed before being stored, compared or validated.
            firstKey = keyboard.getCurrentText().trim();
            if (mode == Mode.SET) {
                //Init new keyboard text
                keyboard.clearCurrentText();
            }
        } else if (secondKey == null) {
            secondKey = keyboard.getCurrentText().trim();
        }
        updateHintText();
        if (mode == Mode.SET) {
            if (firstKey != null && secondKey != null) {
                if (firstKey.equals(secondKey)) {
                    try {
                        if (keyboard != null)
                            keyboard.setEnabled(false);
                        // Shows the accepted key in the indicators after the keyboard is disabled.
                        if (pinAdapter != null)
                            pinAdapter.setPin(firstKey);
                        // done is set before onResult, so the exit path that runs on dismiss
                        // reports no abort afterwards.
                        done = true;
                        onResult(mode, firstKey, false);
                    } catch (Exception e) { e.printStackTrace(); } //Ignore
                } else {
                    //Reset keys
                    firstKey = null;
                    secondKey = null;
                    //Clear text
                    if (keyboard != null)
                        keyboard.clearCurrentText();
                    //Reset hint text
                    updateHintText();
                    //Failed feedback
                    try {
                        onFailedEvent();
                    } catch (Exception e) { e.printStackTrace(); } //Ignore
                    //Show failed error prompt
                    Toasty.error(getContext(), getContext().getString(R.string.access_prompt_no_match), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            boolean accepted;
            try {
                // A throwing isValid counts as a rejected key, not as an error that ends the
                // dialog.
                accepted = firstKey != null && isValid(mode, firstKey);
            } catch (Exception e) {
                e.printStackTrace();
                accepted = false;
            }
            if (!accepted) {
                //Reset keys
                firstKey = null;
                secondKey = null;
                //Clear text
                if (keyboard != null)
                    keyboard.clearCurrentText();
                //Reset hint text
                updateHintText();
                //Failed feedback
                try {
                    onFailedEvent();
                } catch (Exception e) { e.printStackTrace(); } //Ignore
                //Show failed error prompt
                Toasty.error(getContext(), getContext().getString(R.string.access_prompt_incorrect_key), Toast.LENGTH_LONG).show();
            } else {
                try {
                    if (keyboard != null)
                        keyboard.setEnabled(false);
                    if (pinAdapter != null)
                        pinAdapter.setPin(firstKey);
                    done = true;
                    onResult(mode, firstKey, false);
                } catch (Exception e) { e.printStackTrace(); } //Ignore
            }
        }
    }

    /**
     * Vibrates for Config.VIBRATE_LONG, using VibrationEffect from API 26 and the older
     * vibrate(long) below it; any failure is printed and ignored.
     */
    private void onFailedEvent() {
        try {
            final Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                vibrator.vibrate(VibrationEffect.createOneShot(Config.VIBRATE_LONG, VibrationEffect.DEFAULT_AMPLITUDE));
            else
                vibrator.vibrate(Config.VIBRATE_LONG);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * The switch icon shows the other pane: the dialpad icon while the fingerprint pane is
     * visible, the fingerprint icon while the keyboard is.
     */
    private void switchTo(boolean fingerprint, boolean animate) {
        switchTo(fingerprint ? setFingerprint : setKeyboard, animate);
        try {
            if (!fingerprint)
                switchView.setImageResource(R.mipmap.ic_fingerprint);
            else
                switchView.setImageResource(R.mipmap.ic_dialpad);
        } catch (Exception ignored) { }
    }

    /**
     * A null set, as before create has built them, is ignored; with animate true the change runs
     * as a 300 ms animation.
     */
    private void switchTo(ConstraintSet sConstraintSet, boolean animate) {
        if (sConstraintSet == null)
            return;
        try {
            sConstraintSet.applyTo(contentLayout);
            if (animate)
                AnimationHelper.animate(contentLayout, 300L);
        } catch (Exception ignored) { }
    }

    /**
     * Consulted only in CHECK mode, with the trimmed first entry.
     */
    protected abstract boolean isValid(Mode mode, String key);

    /**
     * Reports an abort through onExit unless a result was already recorded, then stops fingerprint
     * listening.
     */
    @Override
    protected void onDismissDialog() {
        super.onDismissDialog();

        onExit();

        try {
            if (fingerprintHandler != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                fingerprintHandler.stopAuth();
        } catch (Exception ignored) { }
    }

    @Override
    protected void onDeny() {
        super.onDeny();

        onExit();
    }

    @Override
    protected void onAccept() {
        super.onAccept();

        onExit();
    }

    /**
     * done is set before onAbort runs, so an exit path reached again while it runs returns early
     * and the abort is reported at most once.
     */
    protected void onExit() {
        if (done)
            return;
        done = true;
        try {
            onAbort(mode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Destroys the dialog before notifying the listener; a listener exception is printed and not
     * rethrown.
     */
    protected void onAbort(Mode mode) {
        try {
            destroy();
        } catch (Exception ignored) { }
        try {
            if (accessListener != null)
                accessListener.onAbort(mode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same order as onAbort: destroy first, then the listener, whose exception is printed.
     */
    protected void onResult(Mode mode, String key, boolean byFingerprint) {
        try {
            destroy();
        } catch (Exception ignored) { }
        try {
            if (accessListener != null)
                accessListener.onResult(mode, key, byFingerprint);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
