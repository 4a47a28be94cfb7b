/*
 * Writes incoming file packets under a target directory. When a target already exists, it asks the
 * user to skip or replace through an event with actions, or through a dialog opened from that
 * event. Sub-paths are checked so they cannot climb above the target directory. When the directory
 * is an AdvancedFile, targets and output streams are rebuilt through it. handleRequest blocks
 * until the event closes and then publishes the request's decision. The one current event is
 * closed by closeEvent, which runs when each new request starts, when a result is handled, and
 * when the handler closes.
 */
package com.dorrelor.explorer.packets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.dorrelor.explorer.Config;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.dialogs.custom.FileRequestDialog;
import com.dorrelor.explorer.helper.StreamHelper;
import com.dorrelor.handler.event.Event;
import com.dorrelor.utility.files.AdvancedFile;
import com.dorrelor.utility.helper.ContextHelper;
import com.dorrelor.utility.packets.Packet;
import com.dorrelor.utility.packets.file.FileHeader;
import com.dorrelor.utility.packets.file.FilePacketHandler;
import com.dorrelor.utility.tools.Text;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

public class FileImplPacketHandler extends FilePacketHandler {

    /**
     * When false, every conflict is skipped without prompting.
     */
    public boolean showRequest = true;

    /**
     * May be null. When it names an Activity, tapping the event opens it single-top.
     */
    private Class<?> contentCls;
    /**
     * The event for the request now waiting for an answer. It is replaced for each request and
     * cleared by closeEvent.
     */
    private Event event;

    private final Context context;

    public FileImplPacketHandler(Context context) {
        // Every constructor rejects a null context, because strings, streams and events all depend
        // on it.
        if (context==null)
            throw new NullPointerException("No context attached");
        this.context = context;
    }

    public FileImplPacketHandler(Context context, File targetDir) {
        super(targetDir);
        if (context==null)
            throw new NullPointerException("No context attached");
        this.context = context;
    }

    public FileImplPacketHandler(Context context, Iterator<Packet<FileHeader>> packetIterator) {
        super(packetIterator);
        if (context==null)
            throw new NullPointerException("No context attached");
        this.context = context;
    }

    public FileImplPacketHandler(Context context, Iterator<Packet<FileHeader>> packetIterator, File targetDir) {
        super(packetIterator, targetDir);
        if (context==null)
            throw new NullPointerException("No context attached");
        this.context = context;
    }

    public void setContentCls(Class<?> contentCls) {
        this.contentCls = contentCls;
    }

    @Override
    public void close() {
        try {
            // Closing the parent sits in try so the pending event is still closed if the parent
            // throws.
            super.close();
        } finally {
            this.closeEvent();
        }
    }

    public void closeEvent() {
        try {
            if (this.event!=null)
                this.event.close();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // The field is cleared even when closing failed, so a later call does not try the same
        // event again.
        this.event = null;
    }

    @Override
    protected File createTarget(FileHeader header, String source) throws Exception {
        // A target directory must be set before any packet can be placed.
        if (this.targetDir==null)
            throw new IllegalStateException("No target directory defined");

        String subPath = header.getPath(source);
        // Traversal is checked before any File is built, so an escaping header fails with an
        // IOException.
        requireRelativeInside(subPath);

        if (targetDir instanceof AdvancedFile) {
            AdvancedFile targetDir = (AdvancedFile) this.targetDir;
            // An AdvancedFile directory builds the target itself from itself and the sub-path,
            // instead of using a plain File.
            return targetDir.createWith(this.targetDir, subPath);
        }

        return new File(this.targetDir, subPath);
    }

    /**
     * Walks the segments and counts depth, failing as soon as ".." drops it below zero. Empty and
     * "." segments are ignored. For example, "a/../../b" goes 1, 0, -1 and throws, while
     * "a/b/../c" goes 1, 2, 1, 2 and passes. A null path passes unchecked.
     */
    private static void requireRelativeInside(String subPath) throws IOException {
        if (subPath == null)
            return;
        String normalized = subPath.replace(File.separatorChar, '/');
        int depth = 0;
        for (String part : normalized.split("/")) {
            if ("..".equals(part)) {
                depth--;
                if (depth < 0)
                    throw new IOException("Path leaves target directory: " + subPath);
            } else if (part.length() > 0 && !".".equals(part)) {
                depth++;
            }
        }
    }

    @Override
    protected File changeTarget(File target) throws Exception {
        // A target that is already an AdvancedFile is kept. Otherwise it is rebuilt from its path
        // through an AdvancedFile directory, or returned unchanged.
        if (target instanceof AdvancedFile) return target;

        if (targetDir instanceof AdvancedFile) {
            AdvancedFile targetDir = (AdvancedFile) this.targetDir;
            return targetDir.createWith(target.getPath());
        }

        return target;
    }

    @Override
    protected void handleRequest(final Request request) throws Exception {
        if (request==null)
            return;

        // Any event left from the previous request is closed before this one is handled.
        this.closeEvent();

        if (this.isClosed()) return;

        try {
            // Progress is reset to zero for the prompt, and a failure here is ignored.
            this.publishRel(0f);
        } catch (Throwable t) {}

        if (!this.showRequest) {
            request.skip();
            return;
        }

        try {
            // A HOLDER header landing on an existing directory is answered with replace straight
            // away. If that settles the request, no prompt appears.
            if (request.packetHeader.type==FileHeader.Type.HOLDER&&request.target.isDirectory()) {
                request.replace();
                if (request.hasResult())
                    return;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // This title is used if resource lookup fails. The text fields may then stay null.
        String defaultTitle = "Waiting...";
        String defaultText = null;
        String defaultSubText = null;

        final AtomicReference<FileRequestDialog> dialogRef = new AtomicReference<>(null);

        try {
            Context context = this.context;

            defaultTitle = context.getString(R.string.action_file_exists_title);
            defaultText = context.getString(R.string.action_file_exists_text);
            defaultSubText = context.getString(R.string.action_file_exists_sub_text);

        } catch (Throwable t) {
            t.printStackTrace();
        }

        String name = request.target.getName();
        String dir = request.target.getParent();

        try {
            // The name is cut at its end and the directory at its start, so the start of the name
            // and the deepest folders stay visible.
            name = Text.Limiter.limit(name, Config.MAX_FILE_NAME_LENGTH, true, Config.FILE_ELLIPSIS, Text.Limiter.TYPE_ELLIPSIZE_END);
            dir = Text.Limiter.limit(dir, Config.MAX_FILE_PATH_LENGTH, true, Config.FILE_ELLIPSIS, Text.Limiter.TYPE_ELLIPSIZE_START);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // A target with no parent shows the root path, and "NaN" only if even that fails.
        if (dir==null) {
            try {
                dir = new File(File.separator).getPath();
            } catch (Throwable t) {
                t.printStackTrace();
                dir = "NaN";
            }

        }

        try {
            if (defaultTitle!=null) {
                // The %name% and %dir% placeholders are filled in the title and text. The sub-text
                // is used as is.
                defaultTitle = defaultTitle.replace("%name%", name);
                defaultTitle = defaultTitle.replace("%dir%", dir);
            }
            if (defaultText!=null) {
                defaultText = defaultText.replace("%name%", name);
                defaultText = defaultText.replace("%dir%", dir);
            }


        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Empty text counts as missing, so the sub-text is not preceded by blank lines.
        if (defaultText!=null&&defaultText.length()<=0)
            defaultText = null;

        try {
            // The sub-text follows the text after a blank line, or stands alone. For example, "x
            // exists" and "Choose" become "x exists\n\nChoose".
            if (defaultSubText!=null&&defaultSubText.length()>0)
                defaultText = defaultText!=null ? defaultText+"\n\n"+defaultSubText : defaultSubText;
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // The event can be dismissed, is not cancelled automatically, and offers two actions keyed
        // "skip" and "replace".
        Event.Editor editor = Event.createAndEdit()
                .setDeletable(true).setAutoCancel(false)
                .setTitle(defaultTitle)
                .setText(defaultText)
                .setSmallIcon(R.mipmap.ic_launcher)
                .addAction("skip", R.string.action_file_exists_skip)
                .addAction("replace", R.string.action_file_exists_replace)
                .setContentActionListener((context, actionIndex, event, action) -> {
                    try {
                        // Any earlier dialog is destroyed before a new one opens, so dialogRef
                        // holds at most one dialog.
                        FileRequestDialog dialog = dialogRef.getAndSet(null);
                        if (dialog!=null)
                            dialog.destroy();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                    try {
                        FileRequestDialog dialog = new FileRequestDialog(context, request) {
                            @Override
                            protected void onResult() {
                                super.onResult();

                                try {
                                    // The event closes only once the dialog has produced a
                                    // decision, which releases the wait in runAndWaitUntilClose.
                                    if (request.hasResult())
                                        event.close();
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }
                        };
                        dialog.registerForRemoval = true;
                        dialog.show();
                        dialogRef.set(dialog);
                    } catch (Throwable t) {
                        t.printStackTrace();
                        // If the dialog can't open, a toast reports it and the event stays open
                        // for another try.
                        Toast.makeText(context, R.string.prompt_error, Toast.LENGTH_SHORT).show();
                    }
                })
                .setDeleteActionListener((context, actionCode, event, action) -> {
                    try {
                        // Dismissing the event counts as skipping the file.
                        request.skip();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                    try {
                        event.close();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                })
                .setActionListener((context, actionCode, event, action) -> {
                    if ("skip".equals(action)) {
                        try {
                            request.skip();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    } else if ("replace".equals(action)) {
                        try {
                            request.replace();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    } else {
                        // An unknown action key leaves both the request and the event open.
                        return;
                    }

                    try {
                        event.close();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                })
                .setCloseListener((Event.SimpleEventListener) () -> {

                });

        // Single-top makes a tap reuse an instance of the Activity that is already on top, rather
        // than stacking a new one.
        if (this.contentCls!=null
                && Activity.class.isAssignableFrom(this.contentCls)) {
            editor.setContentCls(this.contentCls, Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            editor.setContentCls(this.contentCls);
        }

        // Kept in a field so that closeEvent, called from close or handleResult, can end the wait
        // from outside.
        this.event = editor.get();

        try {
            // Blocks until the event closes. A false return turns the request into a skip.
            if (!editor.runAndWaitUntilClose(this.context)) {
                try {
                    request.skip();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        } finally {
            // In every case the event is closed and the decision published. Any remaining dialog
            // is destroyed on the main thread, because dialogs are UI objects.
            this.closeEvent();

            try {
                request.publish();
            } catch (Throwable t) {
                t.printStackTrace();
            }

            try {
                FileRequestDialog dialog = dialogRef.getAndSet(null);
                if (dialog!=null)
                    ContextHelper.runOnMain(this.context, dialog::destroy);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    @Override
    protected boolean handleResult(boolean success) {
        try {
            // The event is closed after the result is handled, even if the parent throws.
            return super.handleResult(success);
        } finally {
            try {
                this.closeEvent();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    @Override
    protected OutputStream openOutputStream(File target) {
        try {
            // A plain File is rebuilt through an AdvancedFile directory before the stream opens.
            // If that fails, the original target is used.
            if (!(target instanceof AdvancedFile) && this.targetDir instanceof AdvancedFile) {
                AdvancedFile targetDir = (AdvancedFile) this.targetDir;
                target = targetDir.createWith(target.getPath());
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return StreamHelper.openOutputStream(this.context, target);
    }
}
