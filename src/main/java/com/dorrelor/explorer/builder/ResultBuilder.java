/*
 * Assembles an error notification Event and a ResultDialog that lists a collection of results, and
 * ties their lifetimes together. Setters configure the titles, the text, the results and the class
 * opened from the event. runEventAndGetEditor builds and runs the event, whose content action
 * opens the dialog. Deleting or closing the event, or accepting the dialog, tears down the other
 * side. The builder holds at most one live event and one dialog, and building a new event or
 * showing a new dialog closes the previous one.
 */
package com.dorrelor.explorer.builder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.dialogs.custom.ResultDialog;
import com.dorrelor.handler.event.Event;
import com.dorrelor.utility.helper.ContextHelper;

import java.util.ArrayList;
import java.util.Collection;

public class ResultBuilder {

    private CharSequence eventTitle = "Errors occurred";
    private CharSequence eventText = null;
    private CharSequence dialogTitle = "Errors occurred";

    private Collection<?> results;

    private Event resultEvent;
    private ResultDialog resultDialog;

    /**
     * Class launched from the event's content action, together with contentFlags.
     */
    private Class<?> contentCls;
    private int contentFlags;

    public ResultBuilder(Collection<?> results) {
        this();
        this.results = results;
    }

    public ResultBuilder() {}

    public ResultBuilder setEventTitle(CharSequence eventTitle) {
        this.eventTitle = eventTitle;
        return this;
    }

    public ResultBuilder setEventText(CharSequence eventText) {
        this.eventText = eventText;
        return this;
    }

    public ResultBuilder setDialogTitle(CharSequence dialogTitle) {
        this.dialogTitle = dialogTitle;
        return this;
    }

    public ResultBuilder setResults(Collection<?> results) {
        this.results = results;
        return this;
    }

    public ResultBuilder setContentCls(Class<?> contentCls) {
        this.contentCls = contentCls;
        // Activity classes get FLAG_ACTIVITY_SINGLE_TOP; any other class, or null, gets no flags.
        contentFlags = contentCls != null && Activity.class.isAssignableFrom(contentCls) ? Intent.FLAG_ACTIVITY_SINGLE_TOP : 0;
        return this;
    }

    public ResultBuilder setContentCls(Class<?> contentCls, int contentFlags) {
        this.contentCls = contentCls;
        this.contentFlags = contentFlags;
        return this;
    }

    public ResultBuilder setContentFlags(int contentFlags) {
        this.contentFlags = contentFlags;
        return this;
    }

    public boolean runEvent(Context context) {
        return runEventAndGetEditor(context) != null;
    }

    public Event runEventAndGet(Context context) {
        Event.Editor editor = runEventAndGetEditor(context);
        return editor != null ? editor.get() : null;
    }

    /**
     * Returns the running editor, or null when building throws, run returns false or run throws.
     * When run returns false, both the event and the dialog are closed; when run throws, only the
     * event is closed.
     */
    public Event.Editor runEventAndGetEditor(Context context) {
        Event.Editor resultEventEditor = null;
        try {
            resultEventEditor = buildEventEditor(context);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        if (resultEventEditor == null) return null;

        try {
            if (resultEventEditor.run(context)) {
                return resultEventEditor;
            } else {
                closeEvent();
                closeDialogFromThread(context);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            closeEvent();
        }
        return null;
    }

    /**
     * Unlike runEventAndGetEditor, this lets exceptions from building reach the caller.
     */
    public Event buildEvent(Context context) {
        return buildEventEditor(context).get();
    }

    public Event.Editor buildEventEditor(Context context) {
        Event.Editor event = Event.createAndEdit()
                .setDeletable(true)
                .setAutoCancel(false)
                .setTitle(eventTitle)
                .setText(eventText)
                .setSmallIcon(R.mipmap.ic_warn)
                .setContentCls(contentCls, contentFlags)
                .setContentActionListener((context1, which, event1, action) -> {
                    // Falls back to the context given at build time when the action supplies none.
                    if (context1 == null) context1 = context;
                    if (context1 == null) return;
                    showDialog(context1);
                })
                .setDeleteActionListener((context1, which, event1, action) -> closeEvent())
                .setCloseListener((Event.SimpleEventListener) () -> closeDialogFromThread(context));
        // Closes any previously built event before storing the new one, so only the latest event
        // stays referenced.
        closeEvent();
        resultEvent = event.get();
        return event;
    }

    public ResultBuilder showDialogFromThread(Context context) {
        try {
            ContextHelper.tryOnMain(context, () -> showDialog(context));
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return this;
    }

    /**
     * The new dialog is built before the old one is closed. A failed build therefore leaves the
     * current dialog open and shows an error toast instead.
     */
    public ResultBuilder showDialog(Context context) {
        try {
            ResultDialog temp = buildDialog(context);
            closeDialog();
            resultDialog = temp;
            resultDialog.show();
        } catch (Throwable t) {
            t.printStackTrace();
            Toast.makeText(context, R.string.prompt_error, Toast.LENGTH_SHORT).show();
        }
        return this;
    }

    public ResultDialog buildDialog(Context context) {
        CharSequence title = dialogTitle;
        // A null dialog title falls back to the event title, and null results become an empty
        // list.
        if (title == null) title = eventTitle;
        Collection<?> results = this.results;
        if (results == null)
            try { results = new ArrayList<>(0); }
            catch (Throwable t) { }

        ResultDialog dialog = new ResultDialog(context) {
            @Override
            protected void onAccept() {
                // Accepting the dialog also closes the event, so the event does not outlive an
                // accepted dialog.
                ResultBuilder.this.closeEvent();
                super.onAccept();
            }
        };
        dialog.registerForRemoval = true;
        dialog.createTree(results, false);
        dialog.setTitle(title);
        return dialog;
    }

    public Event getEvent() {
        return resultEvent;
    }

    public ResultDialog getDialog() {
        return resultDialog;
    }

    /**
     * The field is cleared even when close throws, so a failed close leaves no stale event behind;
     * once the field is null, repeat calls do nothing.
     */
    public void closeEvent() {
        try {
            if (resultEvent != null) resultEvent.close();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        resultEvent = null;
    }

    /**
     * Runs closeDialog through ContextHelper.tryOnMain; the event's close listener and
     * runEventAndGetEditor close the dialog this way.
     */
    public void closeDialogFromThread(Context context) {
        try {
            ContextHelper.tryOnMain(context, this::closeDialog);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void closeDialog() {
        try {
            if (resultDialog != null) resultDialog.destroy();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        resultDialog = null;
    }
}
