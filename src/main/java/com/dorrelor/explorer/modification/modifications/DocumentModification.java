/*
 * Gives docx, docm, doc and odt files a document icon. Opening one shows a SmallFileViewerDialog
 * that can go on to normal opening or run the caller's dialog listener; clicks are never
 * intercepted.
 */
package com.dorrelor.explorer.modification.modifications;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.dialogs.custom.SmallFileViewerDialog;
import com.dorrelor.explorer.modification.ModificationLoader;

public class DocumentModification extends ModificationLoader.Modification {
    @Override
    public void init() {
        addExtension("docx");
        addExtension("docm");
        addExtension("doc");
        addExtension("odt");
    }

    @Override
    public boolean load(FileItem item) {

        if(!item.isDirectory()) {
            item.setImageById(R.mipmap.ic_document);
        }

        return true;
    }

    @Override
    public boolean handleFileOpening(FileItem item, final Runnable openDialogListener, final Runnable openFileListener) {

        // Directories and unreadable files get the default opening straight away.
        if(!item.isFile() || !item.isFileReadable()){
            return true;
        }

        new SmallFileViewerDialog(getContext(), item, true){

            @Override
            public void onEnter() {
                if(openFileListener != null){
                    openFileListener.run();
                }
            }

            @Override
            public void onAccept() {
                if(openDialogListener != null){
                    openDialogListener.run();
                }
            }
        }.show();

        // False suppresses the default opening; openFileListener runs only when the dialog's enter
        // action is chosen.
        return false;
    }

    @Override
    public boolean handleClick(FileItem item, Runnable openDialogListener) {
        // Always true, so a click on a document keeps the caller's default behaviour.
        return true;
    }
}
