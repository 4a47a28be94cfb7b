/*
 * Abstract dialog that previews one file: its icon or thumbnail, name, description and
 * last-modified date, with cancel and open buttons plus an optional neutral button when the file
 * can be entered. The constructor reuses the file as its FileItem when it already is one.
 * Otherwise load() builds and loads a FileItem and fills the views from its postLoad callback.
 * create() must run first, because update() writes into the views that create() looks up. A custom
 * image view's refresh can trigger one extra update() per pass.
 */
package com.dorrelor.explorer.dialogs.custom;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.dialogs.CustomMaterialDialog;
import com.dorrelor.explorer.interfaces.Reloadable;
import com.dorrelor.explorer.manager.ColorManager;
import com.dorrelor.explorer.views.CustomImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SmallFileViewerDialog extends CustomMaterialDialog
{
    /**
     * The file as passed in; fileItem is the same object when it was already a FileItem, or a
     * wrapper built in load().
     */
    private File file;
    private FileItem fileItem;

    private boolean canEnter;

    private ImageView fileIconView;
    private TextView fileNameHintView;
    private TextView fileNameView;
    private TextView fileInfoView;
    private TextView fileLastModificationView;

    public SmallFileViewerDialog(Context context, File file)
    {
        this(context, file, false);
    }

    public SmallFileViewerDialog(Context context, File file, boolean canEnter)
    {
        super(context, R.layout.small_file_viewer_dialog);

        this.file = file;
        this.canEnter = canEnter;

        // Reusing an existing FileItem lets load() skip building and loading a new one and call
        // update() directly.
        if(file != null && file instanceof FileItem)
        {
            this.fileItem = (FileItem) file;
        }

        this.negativeText = getContext().getString(R.string.cancel_dialog);
        this.positiveText = getContext().getString(R.string.action_open);

        // Without a context or a file, the dialog is marked not showable.
        setShowable(context != null && file != null);
    }

    @Override
    public void onBuild(AlertDialog.Builder builder)
    {
        // The neutral button exists only when canEnter is set; it hides the dialog and then runs
        // the onEnter hook.
        if(canEnter)
        {
            builder.setNeutralButton(getContext().getString(R.string.open), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    hide();
                    onEnter();
                }
            });
        }
    }

    @Override
    public void create(View customView)
    {
        setToolbarById(R.id.dialog_toolbar_bar);

        this.fileIconView = findViewById(R.id.small_file_viewer_dialog_file_image);
        this.fileNameHintView = findViewById(R.id.small_file_viewer_dialog_file_name_hint);
        this.fileNameView = findViewById(R.id.small_file_viewer_dialog_file_name);
        this.fileInfoView = findViewById(R.id.small_file_viewer_dialog_file_info);
        this.fileLastModificationView = findViewById(R.id.small_file_viewer_dialog_file_last_modification);

        // A failure to read the accent color leaves the hint in its layout color.
        try
        {
            int color = ColorManager.get().getCurrentColor();
            fileNameHintView.setTextColor(color);
        }catch (Exception e) { }

        load();
    }

    private void load()
    {
        // A plain File is wrapped, loaded, and the views are filled from the postLoad callback
        // instead of right away.
        if(fileItem == null && file != null)
        {
            this.fileItem = new FileItem(this.file);
            this.fileItem.load(getContext());
            this.fileItem.postLoad(getContext(), new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        update();
                    }catch (Exception e) {  }
                }
            });
        }else
        {
            try
            {
                update();
            }catch (Exception e) {  }
        }
    }

    private void update()
    {
        // Each update() call has its own flag, set true only at its end. The refresh listener
        // registered here therefore reruns update() only after this pass has finished, then clears
        // the flag so this listener does not rerun it again.
        final AtomicBoolean loaded = new AtomicBoolean(false);

        try
        {
            ImageView image = fileIconView;
            TextView name = fileNameView;
            TextView info = fileInfoView;
            TextView lastModification = fileLastModificationView;

            try {
                int defaultImageId = fileItem.getImageId();
                if(image != null && image instanceof CustomImageView)
                {
                    CustomImageView customImageView = (CustomImageView) image;
                    customImageView.setOnRefreshListener(new Reloadable<ImageView>() {
                        @Override
                        public void onReload(ImageView item)
                        {
                            if(loaded.get())
                            {
                                try
                                {
                                    update();
                                    loaded.compareAndSet(true, false);
                                }catch (Exception e) { }
                            }
                        }
                    });
                    customImageView.setDefaultImageId(defaultImageId);
                }
                // A loaded, non-recycled bitmap is shown untinted. Otherwise the default icon is
                // shown and tinted, unless the item has its own image id that is not colorable.
                if (fileItem.hasImage() && !fileItem.getImage().isRecycled()) {
                    image.setImageBitmap(fileItem.getImage());
                    ColorManager.clear(image);
                    image.clearColorFilter();
                } else {
                    image.setImageResource(defaultImageId);
                    if (fileItem.hasImageId() && !fileItem.isColorable()) {
                        ColorManager.clear(image);
                        image.clearColorFilter();
                    } else {
                        ColorManager.apply(image);
                    }
                }
            } catch (Exception e) { }

            // Falls back to getName() when no display name is set.
            String fileName = fileItem.getDisplayName();
            name.setText(fileName == null ? fileItem.getName() : fileName);

            info.setText(fileItem.getDescription());
            // Values of 0 or less leave the date empty; other values are formatted as
            // day.month.two-digit-year.
            long lastModified = fileItem.lastModified();
            if(lastModified > 0)
                lastModification.setText(new SimpleDateFormat("dd.MM.yy").format(lastModified));
            else
                lastModification.setText("");
        }catch (Exception e) {    }

        loaded.set(true);
    }

    /**
     * Returns the original file, not the wrapper built in load().
     */
    public File getFile() {
        return file;
    }

    /**
     * Hook for the neutral button; it does nothing unless overridden.
     */
    public void onEnter() { }
    @Override
    public abstract void onAccept();
}
