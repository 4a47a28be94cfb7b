/*
 * Marks PDF files with their own icon. Opening a readable PDF shows a small viewer dialog, and the
 * caller's open listeners run only from that dialog's callbacks.
 */
package com.dorrelor.explorer.modification.modifications;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.dialogs.custom.SmallFileViewerDialog;
import com.dorrelor.explorer.modification.ModificationLoader;

public class PdfModification extends ModificationLoader.Modification {

    @Override
    public void init() {
        addExtension("pdf");
    }

    @Override
    public boolean load(FileItem fileItem) {
        if(!fileItem.isDirectory()){
            // Directories are left untouched, yet true is still returned for them.
            fileItem.setImageById(R.mipmap.ic_pdf);
        }

        return true;
    }

    @Override
    public boolean handleFileOpening(FileItem fileItem, Runnable openDialogListener, Runnable openFileListener) {
        // Only readable regular files get the dialog, and false is returned after showing it. In
        // the dialog, onEnter runs openFileListener and onAccept runs openDialogListener. Anything
        // else returns true without showing a dialog.
        if(fileItem.isFile() && fileItem.isFileReadable()){
            SmallFileViewerDialog fileViewer = new SmallFileViewerDialog(getContext(), fileItem, true){
                @Override
                public void onEnter() {
                    if(openFileListener != null)
                        openFileListener.run();
                }

                @Override
                public void onAccept() {
                    if(openDialogListener != null)
                        openDialogListener.run();
                }
            };

            fileViewer.show();

            return false;
        }

        return true;
    }

    @Override
    public boolean handleClick(FileItem fileItem, Runnable callback) {
        // Always returns true and never runs the callback.
        return true;
    }

}
