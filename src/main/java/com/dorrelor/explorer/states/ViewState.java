/*
 * Defines the nine ways the file list can be shown: three families (detailed list, plain list,
 * tiles), each in three sizes. Each constant carries a family id, an AdapterCreator that builds
 * the item adapter with a size index of 0, 1 or 2, a LayoutCreator shared by its whole family, and
 * a label and icon resource. To show a state, getAdapter supplies the adapter and applyLayout
 * installs a fresh layout manager, then asks the same LayoutCreator for decorations tied to this
 * constant and that manager. The adapter, layout, decoration, text and image lookups swallow
 * exceptions and return null or an empty list instead of throwing.
 */
package com.dorrelor.explorer.states;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.adapter.FileAdapter;
import com.dorrelor.explorer.adapter.file.LinearFileAdapter;
import com.dorrelor.explorer.adapter.file.TileFileAdapter;

import java.util.ArrayList;

public enum ViewState {

    /**
     * Ids are family ids, not unique ones: 0 for detailed lists, 1 for plain lists and 2 for
     * tiles, so getId cannot tell the sizes of one family apart.
     */
    LIST_DETAILS_SMALL(0, new AdapterCreator() {
        @Override
        public FileAdapter createAdapter(Context context) {
            // The first argument is the size index (0 for small, 1 for medium, 2 for large), and
            // true selects the detailed variant; the plain list constants below pass false.
            return new LinearFileAdapter(0, true);
        }
    }, ViewStateCreator.linearLayoutCreator, R.string.view_list_details_small, R.mipmap.ic_list_details_3),
    LIST_DETAILS_MEDIUM(0, new AdapterCreator() {
        @Override
        public FileAdapter createAdapter(Context context) {
            return new LinearFileAdapter(1, true);
        }
    }, ViewStateCreator.linearLayoutCreator, R.string.view_list_details_medium, R.mipmap.ic_list_details_2),
    LIST_DETAILS_LARGE(0, new AdapterCreator() {
        @Override
        public FileAdapter createAdapter(Context context) {
            return new LinearFileAdapter(2, true);
        }
    }, ViewStateCreator.linearLayoutCreator, R.string.view_list_details_large, R.mipmap.ic_list_details_1),
    LIST_SMALL(1, new AdapterCreator() {
        @Override
        public FileAdapter createAdapter(Context context) {
            return new LinearFileAdapter(0, false);
        }
    }, ViewStateCreator.linearLayoutCreator, R.string.view_list_small, R.mipmap.ic_list_3),
    LIST_MEDIUM(1, new AdapterCreator() {
        @Override
        public FileAdapter createAdapter(Context context) {
            return new LinearFileAdapter(1, false);
        }
    }, ViewStateCreator.linearLayoutCreator, R.string.view_list_medium, R.mipmap.ic_list_2),
    LIST_LARGE(1, new AdapterCreator() {
        @Override
        public FileAdapter createAdapter(Context context) {
            return new LinearFileAdapter(2, false);
        }
    }, ViewStateCreator.linearLayoutCreator, R.string.view_list_large, R.mipmap.ic_list_1),
    /**
     * Tile adapters take only the size index; the tile's cell size comes from tileLayoutCreator,
     * which maps the constant to a dp value.
     */
    TILES_SMALL(2, new AdapterCreator() {
        @Override
        public FileAdapter createAdapter(Context context) {
            return new TileFileAdapter(0);
        }
    }, ViewStateCreator.tileLayoutCreator, R.string.view_tiles_small, R.mipmap.ic_tiles_3),
    TILES_MEDIUM(2, new AdapterCreator() {
        @Override
        public FileAdapter createAdapter(Context context) {
            return new TileFileAdapter(1);
        }
    }, ViewStateCreator.tileLayoutCreator, R.string.view_tiles_medium, R.mipmap.ic_tiles_2),
    TILES_LARGE(2, new AdapterCreator() {
        @Override
        public FileAdapter createAdapter(Context context) {
            return new TileFileAdapter(2);
        }
    }, ViewStateCreator.tileLayoutCreator, R.string.view_tiles_large, R.mipmap.ic_tiles_1),
    ;

    //instance vars

    private int id;
    /**
     * The linear creator is shared by six constants and the tile creator by three, so any state a
     * creator kept would be shared across all of them.
     */
    private AdapterCreator adapterCreator;
    private LayoutCreator layoutCreator;
    /**
     * Which pair is filled, text/image or textId/imageId, depends on the constructor used; getText
     * and getImage check the direct values first.
     */
    private String text;
    private int textId;
    private Drawable image;
    private int imageId;

    //constructor

    ViewState(int id, AdapterCreator creator, LayoutCreator layoutCreator, String text, Drawable image) {
        // Stores a ready string and drawable, which getText and getImage return before any
        // resource lookup.
        this.id = id;
        this.adapterCreator = creator;
        this.layoutCreator = layoutCreator;
        this.text = text;
        this.image = image;
    }

    /**
     * Stores resource ids that are resolved on each getText or getImage call against the Context
     * passed in.
     */
    ViewState(int id, AdapterCreator creator, LayoutCreator layoutCreator, int textId, int imageId) {
        this.id = id;
        this.adapterCreator = creator;
        this.layoutCreator = layoutCreator;
        this.textId = textId;
        this.imageId = imageId;
    }

    //instance methods

    public int getId() {
        return id;
    }

    /**
     * Builds a new adapter on every call; a null creator or an exception from the adapter's
     * constructor yields null, so callers have to check the result.
     */
    public FileAdapter getAdapter(Context context) {
        try {
            if (adapterCreator != null)
                return adapterCreator.createAdapter(context);
        } catch (Exception e) { }

        return null;
    }

    /**
     * Passes this constant to the creator so that one shared LayoutCreator can vary by state;
     * returns a new manager on each call, or null on failure.
     */
    public RecyclerView.LayoutManager getLayoutManager(Context context) {
        try {
            if (layoutCreator != null)
                return layoutCreator.createLayoutManager(context, this);
        } catch (Exception e) { }

        return null;
    }

    /**
     * Always returns a list, possibly empty: the creator appends to it instead of returning its
     * own, and an exception partway through keeps whatever was added before it.
     */
    public ArrayList<RecyclerView.ItemDecoration> getItemDecorations(Context context, RecyclerView.LayoutManager layoutManager) {
        ArrayList<RecyclerView.ItemDecoration> itemDecorations = new ArrayList<>();

        try {
            if (layoutCreator != null)
                layoutCreator.createItemDecoration(context, this, layoutManager, itemDecorations);
        } catch (Exception e) { }

        return itemDecorations;
    }

    /**
     * The order matters. The manager is set first because applyDecorations reads it back from the
     * RecyclerView and returns early when there is none. If no manager can be built, the view is
     * left untouched.
     */
    public void applyLayout(RecyclerView recyclerView) {
        if (recyclerView == null)
            return;

        try {
            RecyclerView.LayoutManager lm = getLayoutManager(recyclerView.getContext());
            if (lm == null) return;
            recyclerView.setLayoutManager(lm);

            applyDecorations(recyclerView);
        } catch (Exception e) { }
    }

    /**
     * Replaces decorations instead of adding to them, so switching states repeatedly does not
     * stack dividers or grid spacing.
     */
    public void applyDecorations(RecyclerView recyclerView) {
        if (recyclerView == null)
            return;

        androidx.recyclerview.widget.RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager == null)
            return;

        // Removes index 0 until the count reaches zero, which clears every decoration no matter
        // who added it.
        try {
            while (recyclerView.getItemDecorationCount() > 0) recyclerView.removeItemDecorationAt(0);
        } catch (Exception e) { }

        try {
            ArrayList<RecyclerView.ItemDecoration> itemDecorations = getItemDecorations(recyclerView.getContext(), layoutManager);
            for (RecyclerView.ItemDecoration id : itemDecorations)
                recyclerView.addItemDecoration(id);
        } catch (Exception e) { }
    }

    /**
     * Direct text wins over textId; a null context or a failed resource lookup gives null.
     */
    public String getText(Context context) {
        try {
            if (text != null)
                return text;
            if (textId >= 0 && context != null)
                return context.getString(textId);
        } catch (Exception e) { }

        return null;
    }

    /**
     * Same order as getText; ContextCompat resolves the drawable for the given context.
     */
    public Drawable getImage(Context context) {
        try {
            if (image != null)
                return image;
            if (imageId >= 0 && context != null)
                return ContextCompat.getDrawable(context, imageId);

        } catch (Exception e) { }

        return null;
    }

    /**
     * Factory called by getAdapter; each constant's anonymous implementation fixes the adapter
     * type and size.
     */
    public interface AdapterCreator {

        FileAdapter createAdapter(Context context);
    }

    /**
     * Strategy shared by one family of states: the first method builds the layout manager, and the
     * second appends decorations that can depend on both the state and the manager built for it.
     */
    public interface LayoutCreator {

        RecyclerView.LayoutManager createLayoutManager(Context context, ViewState viewState);

        void createItemDecoration(Context context, ViewState viewState, RecyclerView.LayoutManager lm, ArrayList<RecyclerView.ItemDecoration> itemDecorations);
    }
}
