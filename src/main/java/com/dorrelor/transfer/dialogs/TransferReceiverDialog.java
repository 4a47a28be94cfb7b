/*
 * Runs a transfer receiver from a dialog. It loads a saved display name and target folder from
 * GlobalStorage, creates one TransferReceiver with them, and registers it under the trimmed name
 * once both values are present and the receiver reports it is running. Edits to the name field and
 * picks from a folder chooser are saved right away and passed to the receiver through a 950 ms
 * debounce on the main handler. Receiver callbacks are posted to that handler to refresh the key,
 * the status texts and the Lottie playback. The layout opens in a splash constraint set and
 * animates to its inflated layout after a start delay. Dismissal closes the receiver and any open
 * chooser.
 */
package com.dorrelor.transfer.dialogs;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.RenderMode;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dorrelor.explorer.Config;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.container.files.GlobalFile;
import com.dorrelor.explorer.dialogs.CustomDialog;
import com.dorrelor.explorer.dialogs.CustomMaterialDialog;
import com.dorrelor.explorer.dialogs.custom.FileChooserDialog;
import com.dorrelor.explorer.helper.ColorListHelper;
import com.dorrelor.explorer.manager.ColorManager;
import com.dorrelor.general.helper.LottieHelper;
import com.dorrelor.general.storages.GlobalStorage;
import com.dorrelor.transfer.manager.TransferReceiver;
import com.dorrelor.utility.builder.ColorBuilder;
import com.dorrelor.utility.files.AdvancedFile;
import com.dorrelor.utility.helper.AnimationHelper;
import com.dorrelor.utility.helper.ContextHelper;
import com.zenvitec.holder.TextHolder;

import java.io.File;
import java.util.ArrayList;

public class TransferReceiverDialog extends CustomMaterialDialog {
    private static final boolean SHOW_NAME_PREFIX = false;

    private ConstraintLayout layout;

    private TextView connectTitleView;

    private ViewGroup statusTitleViewGroup;
    private ViewGroup statusTextViewGroup;
    private TextView statusTitleView;
    private TextView statusTextView;

    private TextInputLayout nameInputLayout;
    private TextInputEditText nameInput;
    private TextInputLayout locationInputLayout;
    private TextInputEditText locationInput;

    private LottieAnimationView animationView;

    /**
     * normalConstraints is a snapshot of the layout as inflated, and splashConstraints is derived
     * from it. This only works if the snapshot is taken before splash is applied.
     */
    private ConstraintSet normalConstraints;
    private ConstraintSet splashConstraints;

    private Handler handler;
    private GlobalStorage storage;

    private TransferReceiver receiver;
    private File targetDir;
    private String name;
    private String prefix;

    /**
     * Holds the pending debounced registration. A run whose instance is no longer stored here has
     * been replaced and does nothing.
     */
    private Runnable updateRunnable;

    private ColorStateList iconTintList;
    private ColorStateList borderTintList;
    private ColorStateList descriptionTextTintList;
    private ColorStateList floatingDescriptionTextTintList;
    /**
     * The indicator colours stay null if setupColors fails, and are passed to LottieHelper as they
     * are.
     */
    private Integer indicatorColorPrimary;
    private Integer indicatorColorSecondary;

    /**
     * The single chooser that can be open at a time. It is destroyed before a new one opens and
     * when this dialog is dismissed.
     */
    private CustomDialog currentDialog;

    public TransferReceiverDialog(Context context) {
        super(context, R.layout.transfer_receiver_dialog);

        negativeText = getContext().getString(R.string.transfer_action_stop_button);
        positiveText = getContext().getString(R.string.accept_dialog);
        negativeButton = true;
        positiveButton = false;

        setCancelable(true);

        // The handler can stay null. If so, start runs the layout animation at once, receiver
        // callbacks skip all UI updates, and updateReceiver registers immediately instead of
        // debouncing.
        try {
            this.handler = ContextHelper.getMainHandler(context);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            // A stored path is wrapped by getFile, so targetDir is never a plain File. Any failure
            // here falls back to an empty name and no folder.
            GlobalStorage storage = this.storage = GlobalStorage.init(context);
            name = storage.getString("transfer_name", "");
            String targetPath = storage.getString("transfer_location", null);
            if(targetPath != null) {
                targetDir = getFile(new File(targetPath));
            } else targetDir = null;
        } catch (Throwable e) {
            e.printStackTrace();
            name = "";
            targetDir = null;
        }

        if(name == null) name = "";
        // Saved names go through the same filter as typed ones, so the field never opens with
        // characters that the filter would strip.
        name = formatName(name);

        // The prefix is set before create() runs, and initReceiver passes it to the
        // TransferReceiver constructor there.
        prefix = "fx_transfer_";
    }

    /**
     * Takes the theme from the context, or from the wrapper if that fails, and takes the accent
     * colour from ColorManager, falling back to 0. If ColorBuilder throws, every tint list stays
     * null, and ColorListHelper.apply receives those nulls in create.
     */
    private void setupColors() {
        Resources.Theme theme;
        try {
            Context context = getContext();
            theme = context != null ? context.getTheme() : null;
        } catch (Throwable e) {
            theme = null;
        }
        if(theme == null)
            try {
                Context wrapper = getWrapper();
                theme = wrapper != null ? wrapper.getTheme() : null;
            } catch (Throwable ignore) {}

        ColorBuilder colorBuilder;
        int color;

        try {
            color = ColorManager.init(getContext()).getCurrentColor();
        } catch (Throwable e) {
            e.printStackTrace();
            color = 0;
        }

        try {
            colorBuilder = ColorBuilder.withTheme(theme);

            iconTintList = ColorListHelper.getIconList(colorBuilder, color);
            borderTintList = ColorListHelper.getBorderList(colorBuilder, color);
            descriptionTextTintList = ColorListHelper.getDescriptionTextList(colorBuilder);
            floatingDescriptionTextTintList = ColorListHelper.getFloatingDescriptionTextTintList(colorBuilder, color);

            indicatorColorPrimary = colorBuilder.getColor(R.attr.foregroundColorPrimary, null);
            indicatorColorSecondary = colorBuilder.getColor(R.attr.backgroundColorAccent, null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the target set first and then hands the layout to AnimationHelper. A null set is
     * ignored, so calling this before setupConstraints does nothing.
     */
    private void animateTo(ConstraintSet constraints) {
        if(constraints == null) return;
        try {
            constraints.applyTo(layout);
            animate();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void animate() {
        try {
            // These are the root layout plus the three views whose constraints differ between the
            // splash and normal sets.
            int[] idTargetList =
                    new int[] { R.id.transfer_receiver_dialog_layout,
                            R.id.transfer_receiver_dialog_toolbar,
                            R.id.transfer_receiver_dialog_animation,
                            R.id.transfer_receiver_dialog_content_layout };
            AnimationHelper.Modification modification = new AnimationHelper.Modification();
            modification.idTargetList = idTargetList;
            AnimationHelper.animate(layout, modification, Config.TRANSFER_DIALOG_ANIMATION_DURATION);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run before splashConstraints is applied. Otherwise normalConstraints would capture the
     * splash state, and start() would have nothing to animate back to.
     */
    private void setupConstraints() {
        (normalConstraints = new ConstraintSet()).clone(layout);
        (splashConstraints = new ConstraintSet()).clone(normalConstraints);

        splashConstraints.clear(R.id.transfer_receiver_dialog_toolbar, ConstraintSet.TOP);
        // Pinning the toolbar's bottom to the parent's top moves the toolbar out above the dialog
        // in the splash state.
        splashConstraints.connect(R.id.transfer_receiver_dialog_toolbar, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        splashConstraints.clear(R.id.transfer_receiver_dialog_animation, ConstraintSet.TOP);
        splashConstraints.clear(R.id.transfer_receiver_dialog_animation, ConstraintSet.BOTTOM);
        // Pinning the animation to both parent edges at 82 percent height centres it vertically
        // while the other views are pushed out.
        splashConstraints.connect(R.id.transfer_receiver_dialog_animation, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        splashConstraints.connect(R.id.transfer_receiver_dialog_animation, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        splashConstraints.constrainPercentHeight(R.id.transfer_receiver_dialog_animation, 0.82f);
        splashConstraints.clear(R.id.transfer_receiver_dialog_content_layout, ConstraintSet.TOP);
        splashConstraints.clear(R.id.transfer_receiver_dialog_content_layout, ConstraintSet.BOTTOM);
        // Pinning the content's top to the parent's bottom pushes the content below the visible
        // area until the normal set is restored.
        splashConstraints.connect(R.id.transfer_receiver_dialog_content_layout, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
    }

    /**
     * Load failures are only logged through the failure listener. The two LottieHelper steps, 0
     * and 1, come before and after playback is configured. Step 1 uses the indicator colours, so
     * setupColors must run before this method.
     */
    private void setupAnimation() {
        try {
            animationView.setFailureListener((e) -> {
                try {
                    e.printStackTrace();
                } catch (Throwable ignore) {}
            });

            LottieHelper.call("NetScan", 0, animationView);

            animationView.playAnimation();
            animationView.setRenderMode(RenderMode.AUTOMATIC);
            animationView.setRepeatCount(ValueAnimator.INFINITE);
            animationView.setRepeatMode(ValueAnimator.RESTART);

            LottieHelper.call("NetScan", 1, animationView, indicatorColorPrimary, indicatorColorSecondary);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * If no receiver can be created, the dialog is destroyed before any view is looked up. After
     * that the order matters: colours before tinting and animation setup, constraints snapshotted
     * before the splash set is applied, and start() last.
     */
    @Override
    protected void create(View layout) {
        if(!initReceiver()) {
            destroy();
            return;
        }

        setToolbarById(R.id.dialog_toolbar_bar);
        setupColors();

        this.layout = findViewById(R.id.transfer_receiver_dialog_layout);
        setupConstraints();    //generate constraints
        splashConstraints.applyTo(this.layout);    //apply splash constraints for animation purpose

        animationView = findViewById(R.id.transfer_receiver_dialog_animation);
        setupAnimation();

        statusTitleViewGroup = findViewById(R.id.transfer_receiver_dialog_status_title_layout);
        statusTextViewGroup = findViewById(R.id.transfer_receiver_dialog_status_text_layout);
        statusTitleView = findViewById(R.id.transfer_receiver_dialog_status_title);
        statusTextView = findViewById(R.id.transfer_receiver_dialog_status_text);

        connectTitleView = findViewById(R.id.transfer_receiver_dialog_connect_title);

        nameInputLayout = findViewById(R.id.transfer_receiver_dialog_name_input_layout);
        nameInput = findViewById(R.id.transfer_receiver_dialog_name_input);
        locationInputLayout = findViewById(R.id.transfer_receiver_dialog_location_input_layout);
        locationInput = findViewById(R.id.transfer_receiver_dialog_location_input);

        ColorListHelper.apply(
                nameInputLayout,
                iconTintList, borderTintList,
                descriptionTextTintList, floatingDescriptionTextTintList
        );
        ColorListHelper.apply(
                locationInputLayout,
                iconTintList, borderTintList,
                descriptionTextTintList, floatingDescriptionTextTintList
        );

        try {
            // Shows the receiver's current key, or a fresh one, in connectTitleView before any
            // registration has happened.
            updateKey();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            // The name is written into the field before the TextWatcher is attached, so this first
            // fill does not trigger a registration through afterTextChanged.
            if(name != null) nameInput.setTextKeepState(name);
            updateName(name, true, true);
            updateLocation(targetDir, true, true);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            // Writing the filtered text back fires afterTextChanged again. That second pass finds
            // the trimmed texts equal, so it stops. For example, typing "ab!" saves "ab" and
            // rewrites the field to "ab". Typing "ab " saves "ab" but keeps the trailing space in
            // the field, so the user can go on typing a second word.
            @Override
            public void afterTextChanged(Editable editable) {
                if(editable == null) return;

                try {
                    String input = editable.toString();
                    // updateText is false here because the field is only rewritten below, when
                    // filtering actually changed something.
                    String resultingName = updateName(input, false, true);

                    if (!input.trim().equals(resultingName.trim()))
                        nameInput.setTextKeepState(resultingName);

                    updateReceiver(false);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
        // The location field does not take typed input. A click hides the keyboard and opens the
        // folder chooser.
        locationInput.setOnClickListener((clickedView)->{
            try {
                hideKeyboard();
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                showLocationChooser();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });

        try {
            // Schedules the first registration through the debounce, using the name and folder
            // restored in the constructor.
            updateReceiver(false);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        start();
    }

    /**
     * Moves the layout from splash to normal after TRANSFER_DIALOG_START_DELAY. With no handler,
     * or if posting throws, the move happens immediately.
     */
    private void start() {
        Runnable runnable = () -> animateTo(normalConstraints);
        try {
            if(handler != null) {
                handler.postDelayed(runnable, Config.TRANSFER_DIALOG_START_DELAY);
            } else runnable.run();
        } catch (Throwable e) {
            e.printStackTrace();
            try {
                runnable.run();
            } catch (Throwable e1) {
                e1.printStackTrace();
            }
        }
    }

    private void closeCurrentDialog() {
        try {
            CustomDialog dialog = currentDialog;
            if(dialog != null) dialog.destroy();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // The field is cleared even if destroy throws, so a broken dialog is never destroyed a
        // second time.
        currentDialog = null;
    }

    /**
     * Opens a chooser for a single folder, with storage selection enabled, starting at the current
     * targetDir if there is one. A chosen folder is saved and pushed to the receiver straight
     * away. Registration is then rescheduled through the debounce.
     */
    private void showLocationChooser() {
        closeCurrentDialog();

        FileChooserDialog chooserDialog =
                new FileChooserDialog(getContext(), getContext().getString(R.string.transfer_action_location_title)) {
                    @Override
                    public void onSelect(File file, ArrayList<File> multipleFiles) {
                        if(file == null) return;
                        try {
                            updateLocation(file, true, true);
                            updateReceiver(false);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                };

        chooserDialog.setMultipleSelect(false);
        chooserDialog.setStorageChooserEnabled(true);
        chooserDialog.setCanEnterFile(false);
        chooserDialog.setCanEnterFolder(true);
        chooserDialog.setCanFinishOnEnter(false);
        chooserDialog.setCancelable(true);

        try {
            File file = targetDir;
            String path = file != null ? file.getPath() : null;
            if(path != null) chooserDialog.setPath(path, true);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        chooserDialog.show();

        // The chooser is recorded only after show(), so closeCurrentDialog never destroys a dialog
        // that was never shown.
        currentDialog = chooserDialog;
    }

    /**
     * The receiver is created only once and reused on later calls. The return value tells create
     * whether a receiver exists.
     */
    private boolean initReceiver() {
        if(receiver == null) {
            try {
                TransferReceiver.Listener listener = new TransferReceiver.Listener() {
                    // registered is read and written only inside runnables posted to the main
                    // handler. It marks that an earlier registration has already been shown.
                    private boolean registered = false;

                    @Override
                    public void onRegistered(String registeredName) {
                        // formatChange is true when the filtered registered name differs from the
                        // dialog's name. For example, if the dialog's name is "Desk" and "Desk 2"
                        // is reported, the status text group is shown with "Desk 2". If "Desk"
                        // itself is reported, the group is hidden.
                        boolean formatChange = false;

                        if(registeredName != null) {
                            registeredName = formatName(registeredName);

                            String name_ = name;
                            if(name_ != null && !name_.equals(registeredName)) formatChange = true;
                        }

                        // Each callback fills its own holders on the calling thread; the posted
                        // runnable reads only those, so a later callback cannot overwrite them.
                        TextHolder titleHolder = new TextHolder();
                        TextHolder textHolder = new TextHolder();

                        titleHolder.textRes = R.string.transfer_action_status_running;
                        if(registeredName != null && registeredName.trim().length() > 0)
                            textHolder.text = registeredName;
                        else textHolder.clear();

                        Handler handler_ = handler;
                        // Without a main handler, no view can be touched from this callback, so
                        // the update is dropped.
                        if(handler_ == null) return;

                        try {
                            boolean formatChange_ = formatChange;
                            handler_.post(() -> {
                                try {
                                    // The first registration keeps the key that updateKey already
                                    // shows. Each later one calls nextKey first, so every
                                    // re-registration displays a new key.
                                    if(registered && receiver != null)
                                        receiver.nextKey();
                                    updateKey();
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                                try {
                                    if(textHolder.hasText() && formatChange_) {
                                        if(statusTextViewGroup != null && statusTextViewGroup.getVisibility() != View.VISIBLE)
                                            statusTextViewGroup.setVisibility(View.VISIBLE);
                                    } else {
                                        if(statusTextViewGroup != null && statusTextViewGroup.getVisibility() != View.GONE)
                                            statusTextViewGroup.setVisibility(View.GONE);
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                                try {
                                    titleHolder.applyTo(statusTitleView);
                                    textHolder.applyTo(statusTextView);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                                try {
                                    if(animationView != null) animationView.resumeAnimation();
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                                registered = true;
                            });
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onUnregistered(String generatedName) {
                        TextHolder titleHolder = new TextHolder();
                        TextHolder textHolder = new TextHolder();

                        titleHolder.textRes = R.string.transfer_action_status_not_running;

                        Handler handler_ = handler;
                        if(handler_ == null) return;

                        try {
                            handler_.post(() -> {
                                try {
                                    if (statusTextViewGroup != null && statusTextViewGroup.getVisibility() != View.GONE)
                                        statusTextViewGroup.setVisibility(View.GONE);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                                try {
                                    titleHolder.applyTo(statusTitleView);
                                    textHolder.applyTo(statusTextView);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                                try {
                                    if(animationView != null) animationView.pauseAnimation();
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                                registered = false;
                            });
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                };

                try {
                    // After 1500 ms, a receiver that is still not registered triggers
                    // onUnregistered, so the status shows "not running" instead of staying blank.
                    // The lambda reads the receiver field when it runs, so nothing happens once
                    // dismissal has set the field to null.
                    ContextHelper.runOnMainDelayed(getContext(), () -> {
                        TransferReceiver receiver_ = receiver;
                        if(receiver_ != null && !receiver_.isRegistered()) listener.onUnregistered(null);
                    }, 1500L);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // If construction or setup throws, receiver is reset to null, and create then
                // destroys the dialog.
                receiver = new TransferReceiver(getContext(), prefix);
                receiver.setTargetDir(targetDir);
                receiver.setListener(listener);
            } catch (Throwable e) {
                e.printStackTrace();
                receiver = null;
            }
        }

        return receiver != null;
    }

    /**
     * Uses the receiver's current key, asks for a new one if there is none, and falls back to an
     * empty string if that is also null. setText is skipped when the trimmed texts already match.
     */
    private void updateKey() {
        TransferReceiver receiver_ = receiver;
        if(receiver_ == null) return;

        try {
            String key;

            key = receiver_.getKey();

            if(key == null) key = receiver_.nextKey();
            if(key == null) key = "";

            TextView connectTitleView_ = connectTitleView;
            if(connectTitleView_ == null) return;

            try {
                String currentKey = connectTitleView_.getText().toString();
                if (key.trim().equals(currentKey.trim())) return;
            } catch (Throwable ignore) {}

            connectTitleView_.setText(key);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Filters the name, saves it under "transfer_name", stores it in the field and returns it, so
     * callers can see whether filtering changed the input. An empty result puts the layout in its
     * error state with the no-name helper. Any other result shows the clear-text end icon.
     */
    private String updateName(String name, boolean updateText, boolean updateDisplay) {
        String name_ = name != null ? name : "";

        name_ = formatName(name_);

        try {
            GlobalStorage storage_ = storage;
            if(storage_ != null) storage_.put("transfer_name", name_);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        this.name = name_;

        if(updateText)
            try {
                TextInputEditText editText_ = nameInput;
                if(editText_ != null) editText_.setTextKeepState(name_);
            } catch (Throwable e) {
                e.printStackTrace();
            }

        if(updateDisplay)
            try {
                TextInputLayout layout_ = nameInputLayout;
                if(layout_ != null && name_.length() > 0)
                    updateTextLayout(layout_, true, false, null);
                else if(layout_ != null)
                    updateTextLayout(layout_, true, true, R.string.transfer_action_no_name_helper);
            } catch (Throwable e) {
                e.printStackTrace();
            }

        return name_;
    }

    /**
     * A null folder removes the saved location instead of storing it. The folder goes to the
     * receiver at once, without the debounce, but registration itself still waits for
     * updateReceiver. The method returns the wrapped file, or null.
     */
    private File updateLocation(File targetDir, boolean updateText, boolean updateDisplay) {
        if(targetDir != null) targetDir = getFile(targetDir);

        try {
            GlobalStorage storage_ = storage;
            if(storage_ != null && targetDir != null)
                storage_.put("transfer_location", targetDir.getPath());
            else if(storage_ != null)
                storage_.remove("transfer_location");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        this.targetDir = targetDir;

        try {
            TransferReceiver receiver_ = receiver;
            if(receiver_ != null) receiver_.setTargetDir(targetDir);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if(updateText)
            try {
                TextInputEditText editText_ = locationInput;
                if(editText_ != null && targetDir != null)
                    editText_.setTextKeepState(targetDir.getPath());
                else if(editText_ != null)
                    editText_.setTextKeepState("");
            } catch (Throwable e) {
                e.printStackTrace();
            }

        if(updateDisplay)
            try {
                TextInputLayout layout_ = locationInputLayout;
                if(layout_ != null && targetDir != null)
                    updateTextLayout(layout_, false, false, null);
                else if(layout_ != null)
                    updateTextLayout(layout_, false, true, R.string.transfer_action_no_location_helper);
            } catch (Throwable e) {
                e.printStackTrace();
            }

        return targetDir;
    }

    /**
     * Does nothing unless the receiver is running. Each call cancels any pending run. When instant
     * is false and a handler exists, the call restarts a 950 ms wait. For example, typing "A" at 0
     * ms and "Ab" at 300 ms registers "Ab" once, at 1250 ms. The instant path registers only when
     * a folder and a non-blank trimmed name are both present. Otherwise it unregisters.
     */
    private void updateReceiver(boolean instant) {
        TransferReceiver receiver_ = receiver;
        if(receiver_ == null || !receiver_.isRunning()) return;

        Handler handler_ = handler;
        if(handler_ != null) {
            Runnable runnable_ = updateRunnable;
            if(runnable_ != null)
                try {
                    handler_.removeCallbacks(runnable_);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
        }
        updateRunnable = null;

        // debounce: delay the registration unless an instant update is requested
        if(!instant && (handler_ = this.handler) != null)
            handler_.postDelayed(updateRunnable = new Runnable() {
                @Override
                public void run() {
                    // A run that has been cancelled or replaced, but still gets executed, sees
                    // that a different runnable is stored and returns.
                    if(updateRunnable != this) return;

                    updateRunnable = null;

                    try {
                        updateReceiver(true);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }, 950);
        else
            try {
                String name_ = name;
                if(targetDir != null && name_ != null) {
                    name_ = name_.trim();

                    if(name_.length() > 0) {
                        // A refused registration is retried through the debounce, every 950 ms for
                        // as long as the receiver is running and still refuses.
                        if(!receiver_.register(name_) && (handler_ = this.handler) != null)
                            updateReceiver(false);
                    } else receiver_.unregister();
                } else receiver_.unregister();
            } catch (Throwable e) {
                e.printStackTrace();
            }
    }

    /**
     * The receiver is closed and the field nulled, so pending callbacks and the delayed status
     * check find no receiver. The animation and any open chooser are cleaned up before the
     * superclass handles the dismissal.
     */
    @Override
    protected void onDismissDialog() {
        try {
            TransferReceiver receiver_ = receiver;
            if(receiver_ != null) receiver_.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        receiver = null;

        try {
            LottieAnimationView animationView_ = animationView;
            if(animationView_ != null) animationView_.cancelAnimation();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            closeCurrentDialog();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        super.onDismissDialog();
    }

    /**
     * Turns a string resource into text. If the lookup fails, the text is null, which the other
     * overload treats like an empty helper.
     */
    private void updateTextLayout(TextInputLayout layout, boolean trailingIcon, boolean error, int helperTextRes) {
        CharSequence sequence;
        try {
            sequence = getContext().getText(helperTextRes);
        } catch (Throwable e) {
            e.printStackTrace();
            sequence = null;
        }

        updateTextLayout(layout, trailingIcon, error, sequence);
    }

    /**
     * In the normal state, the end icon is switched between clear-text and none, errors are turned
     * off, and the helper is shown only if it is non-empty. In the error state, the message is set
     * as the error text. An empty message only disables the helper. The end icon is left as it was
     * in the error state.
     */
    private void updateTextLayout(TextInputLayout layout, boolean trailingIcon, boolean error, CharSequence helperText) {
        if(layout == null) return;

        try {
            if(!error) {
                if(trailingIcon) {
                    layout.setEndIconActivated(true);
                    layout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
                } else {
                    layout.setEndIconActivated(false);
                    layout.setEndIconMode(TextInputLayout.END_ICON_NONE);
                }
                layout.setErrorEnabled(false);

                if(helperText != null && helperText.length() > 0) {
                    layout.setHelperTextEnabled(true);
                    layout.setHelperText(helperText);
                } else layout.setHelperTextEnabled(false);
            } else {
                layout.setErrorEnabled(true);

                if(helperText != null && helperText.length() > 0)
                    layout.setError(helperText);
                else layout.setHelperTextEnabled(false);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Files that are not AdvancedFile are wrapped in a GlobalFile. AdvancedFile instances are
     * returned unchanged, and null stays null.
     */
    private File getFile(File file) {
        if(file == null) return null;

        if(!(file instanceof AdvancedFile))
            return new GlobalFile(file);
        return file;
    }

    /**
     * Keeps ASCII letters, digits, spaces, underscores, hyphens and parentheses, then trims the
     * ends. Spaces inside the name are kept. For example, "  Ana's-PC (1)! " becomes "Anas-PC
     * (1)".
     */
    private static String formatName(String name) {
        if(name == null) return "";

        String formatted = name.replaceAll("[^A-Za-z0-9 _\\-()]", "");

        return formatted.trim();
    }
}
