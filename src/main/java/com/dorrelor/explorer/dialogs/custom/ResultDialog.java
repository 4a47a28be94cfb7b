/*
 * Tree dialog that lists result objects, each wrapped in a ResultItem directly under the root;
 * selecting an entry opens a shared ResultViewerDialog for it. The viewer is built once in the
 * constructor and follows this dialog's cancelable setting. It is destroyed before each new
 * selection and when this dialog is dismissed.
 */
package com.dorrelor.explorer.dialogs.custom;

import android.content.Context;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.container.ResultItem;
import com.zenvitec.interfaces.Item;
import com.zenvitec.struct.Tree;

import java.util.Collection;

public class ResultDialog extends TreeDialog<Item> {

    private final ResultViewerDialog viewerDialog;

    public ResultDialog(final Context context) {
        super(context);

        this.negativeText = getContext().getString(R.string.hide_dialog);
        this.positiveText = getContext().getString(R.string.accept_dialog);

        this.negativeButton = true;
        this.positiveButton = true;

        // The null check in setCancelable covers calls made before this field is assigned, such as
        // from the superclass constructor.
        this.viewerDialog = new ResultViewerDialog(context);

        setCancelable(true);

        setup();
    }

    public void setup() {
        // Every selection opens the viewer for the selected item and returns false to the tree
        // listener.
        setListener((current, selected) -> {

            showViewerDialog(selected);

            return false;
        });
    }


    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);

        if(this.viewerDialog != null)
            this.viewerDialog.setCancelable(cancelable);
    }

    @Override
    protected void onDismissDialog() {
        // finally makes sure the viewer is destroyed even if the base dismissal throws.
        try {
            super.onDismissDialog();
        } finally {
            hideViewerDialog();
        }
    }

    public void hideViewerDialog() {
        try {
            if (this.viewerDialog != null) {
                this.viewerDialog.destroy();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void showViewerDialog(Item result) {
        // Destroys any open viewer first, so the same instance can be shown again with the new
        // item.
        hideViewerDialog();

        try {
            if(this.viewerDialog != null) {

                // Anything that is not a ResultItem opens the viewer with null, which shows its
                // empty placeholder text.
                if(result instanceof ResultItem)
                    this.viewerDialog.withResultItem((ResultItem)result);
                else
                    this.viewerDialog.withResultItem(null);

                this.viewerDialog.show();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Builds a flat tree in which each non-null element becomes a child of the root. Elements
     * whose ResultItem construction throws are skipped. If building or withTree fails, the dialog
     * is marked not showable. The method is synchronized, so concurrent calls install their trees
     * one at a time.
     */
    public synchronized void createTree(Collection<?> collection, boolean descending) {
        try {
            Tree tree = new Tree();

            if (collection != null) {
                for (Object object : collection) {
                    if (object == null) continue;

                    try {
                        ResultItem item = new ResultItem(object);
                        tree.getRoot().attachChild(item);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }

            withTree(tree, false, new ResultItem.ResultProvider(), descending);
        } catch (Throwable t) {
            t.printStackTrace();
            setShowable(false);
        }
    }

}
