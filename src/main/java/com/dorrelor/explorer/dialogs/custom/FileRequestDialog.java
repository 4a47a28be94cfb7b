package com.dorrelor.explorer.dialogs.custom;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.dialogs.CustomMaterialDialog;
import com.dorrelor.utility.packets.PacketHandler;

import java.io.File;

/**
 * Asks whether an existing target of a copy or move is skipped or replaced and answers the
 * request. onResult runs whenever the dialog closes; closing it without a choice leaves the
 * request undecided.
 */
public class FileRequestDialog extends CustomMaterialDialog {

    private final PacketHandler<?, ?, File>.Request request;

    public FileRequestDialog(Context context, PacketHandler<?, ?, File>.Request request) {
        super(context, R.layout.file_request_dialog);
        this.request = request;
        // Skip and replace answer the request; a cancel must not, so the base buttons stay off.
        negativeButton = false;
        positiveButton = false;
        setCancelable(true);
        setTitle(fill(R.string.action_file_exists_title));
    }

    private String fill(int textRes) {
        File target = request.target;
        String dir = target.getParent();
        return getContext().getString(textRes).replace("%name%", target.getName())
                .replace("%dir%", dir != null ? dir : File.separator);
    }

    @Override
    protected void create(View primaryView) {
        setToolbarById(R.id.dialog_toolbar_bar);
        TextView text = findViewById(R.id.file_request_dialog_text);
        text.setText(fill(R.string.action_file_exists_text) + "\n\n" + getContext().getString(R.string.action_file_exists_sub_text));
    }

    @Override
    protected void onBuild(AlertDialog.Builder builder) {
        builder.setNegativeButton(R.string.action_file_exists_skip, (d, which) -> request.skip());
        builder.setPositiveButton(R.string.action_file_exists_replace, (d, which) -> request.replace());
    }

    @Override
    protected void onDismissDialog() {
        onResult();
    }

    /** Called once the dialog has closed; releases the dialog. */
    protected void onResult() {
        destroy();
    }
}
