/*
 * Asks for confirmation before deleting the selected files, and shows their running count and
 * total size in the question dialog while it waits. onSelect starts a MemoryLoader over the
 * selection and then builds the dialog. Loader updates are written into the dialog subtitle.
 * Accepting, denying and dismissing all stop the loader, and only accepting hands the files to
 * RequestActionHelper.delete.
 */
package com.dorrelor.explorer.file.interactions;

import android.content.Context;
import android.os.Bundle;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.collector.FileDataCollector;
import com.dorrelor.explorer.collector.filedata.ReadAccessDataCollector;
import com.dorrelor.explorer.collector.filedata.WriteAccessDataCollector;
import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.dialogs.custom.QuestionDialog;
import com.dorrelor.explorer.file.InteractionLoader;
import com.dorrelor.explorer.helper.RequestActionHelper;
import com.dorrelor.utility.calculators.MemoryLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeleteInteraction extends InteractionLoader.FileInteraction
{
    /**
     * The loader callbacks write progress into this dialog; both fields are replaced on every
     * onSelect.
     */
    private QuestionDialog questionDialog;
    private MemoryLoader loader;

    @Override
    public String getName()
    {
        return getContext().getString(R.string.file_delete);
    }

    @Override
    public void onSelect() {
        final ArrayList<File> selectedFiles = getSelectedFiles();
        if(selectedFiles == null || selectedFiles.size() <= 0)
            return;

        final Context context = getContext();
        // Without a context neither the loader nor the dialog can be built, so nothing happens.
        if(context == null)
            return;

        loader = new MemoryLoader(selectedFiles)
        {
            @Override
            public void onUpdate(int files,long size,String strSize)
            {
                try
                {
                    // While no dialog has been assigned, updates are dropped.
                    if(questionDialog != null) {
                        questionDialog.setQuestionSubtitle(getInfoText(files, strSize));
                    }
                }
                catch (Exception ignored) {}
            }

            @Override
            public void onFinish(int files,long size,String strSize)
            {
                // The final totals go through the same path, so the subtitle ends on the complete
                // count and size.
                onUpdate(files,size,strSize);
            }
        };

        //Start counting the selected files and their size
        loader.calculate();

        questionDialog = new QuestionDialog(context)
        {
            @Override
            public void onAccept()
            {
                // Counting is stopped before the delete request is issued.
                if(loader != null)
                    loader.stop();

                RequestActionHelper.delete(context,selectedFiles,true);
            }

            @Override
            public void onDeny()
            {
                // Denying and dismissing share decline, which only stops counting and touches no
                // files.
                decline();
            }

            @Override
            public void onDismissDialog()
            {
                decline();
            }

            private void decline()
            {
                if(loader != null)
                    loader.stop();
            }

        };
        questionDialog.setQuestionHeader(context.getString(R.string.question_delete_files_title));
        questionDialog.setQuestionTitle(context.getString(R.string.question_delete_files));
        questionDialog.show();
    }

    private String getInfoText(int files, String size)  {
        try {
            // Puts the file count in place of @c and the size text in place of @s; for example, 4
            // files and "2.5 MB" turn those markers into "4" and "2.5 MB".
            return getContext().getString(R.string.question_delete_files_info).replace("@c", Integer.toString(files)).replace("@s",size);
        }
        catch (Exception ignored) {
            // On any failure the subtitle text becomes empty instead of the error reaching the
            // loader callback.
            return "";
        }
    }

    @Override
    public void equipDataCollector(FileDataCollector coll) {
        super.equipDataCollector(coll);
        if(coll == null)
            return;

        coll.addCollector(new ReadAccessDataCollector());
        coll.addCollector(new WriteAccessDataCollector());
    }

    @Override
    public boolean canShowTool(File file, List<FileItem> files, HashMap<File, Bundle> collectedData) {
        try {
            if(collectedData == null)
                return false;

            // Each entry with data needs both canRead and canWrite; a missing flag counts as
            // false, and an empty map shows the tool.
            for (Map.Entry<File,Bundle> entry : collectedData.entrySet()) {
                File key = entry.getKey();
                Bundle data = entry.getValue();

                if(key == null || data == null)
                    continue;

                if(!data.getBoolean("canRead",false))
                    return false;

                if(!data.getBoolean("canWrite",false))
                    return false;
            }

            return true;
        }
        catch (Exception ignored) {
            return false;
        }
    }

    @Override
    public int getImageId() {
        return R.mipmap.ic_delete;
    }
}
