/*
 * Holds the two LayoutCreator strategies that ViewState uses: a vertical list with inset dividers
 * and a four-column grid with a fitting decoration. Each strategy reads the ViewState it is given
 * to choose sizes from the dp constants below, converts them to pixels with Tools.dpToPx, and
 * appends exactly one decoration to the caller's list. The creators keep no state, so one instance
 * serves every constant of its family.
 */
package com.dorrelor.explorer.states;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrelor.explorer.tools.ViewTools;
import com.dorrelor.utility.decoration.DividerItemDecoration;
import com.dorrelor.utility.decoration.FitGridDecoration;
import com.zenvitec.tools.Tools;

import java.util.ArrayList;

public class ViewStateCreator {

    //static vars

    private static final int SMALL_DP_SIZE = 70;
    /**
     * Tile cell sizes in dp (70, 90 and 110 from small to large), chosen per tile state by
     * tileLayoutCreator.
     */
    private static final int MEDIUM_DP_SIZE = 90;
    private static final int LARGE_DP_SIZE = 110;

    /**
     * Divider insets in dp for the list states: the start inset grows with item size (49, 59, 84),
     * while the end inset stays at 8 for every size.
     */
    private static final int SMALL_START_DIVIDER_INSET_DP = 49;
    private static final int SMALL_END_DIVIDER_INSET_DP = 8;
    private static final int MEDIUM_START_DIVIDER_INSET_DP = 59;
    private static final int MEDIUM_END_DIVIDER_INSET_DP = 8;
    private static final int LARGE_START_DIVIDER_INSET_DP = 84;
    private static final int LARGE_END_DIVIDER_INSET_DP = 8;

    /**
     * Passed to FitGridDecoration.setUpdateDelay; that class defines the unit.
     */
    private static final long UPDATE_DELAY = 50;

    //static vars

    public static final ViewState.LayoutCreator linearLayoutCreator = new ViewState.LayoutCreator() {
        @Override
        public RecyclerView.LayoutManager createLayoutManager(Context context, ViewState viewState) {
            return new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        }

        @Override
        public void createItemDecoration(Context context, ViewState viewState, RecyclerView.LayoutManager lm, ArrayList<RecyclerView.ItemDecoration> itemDecorations) {
            int start = 0, end = 0;

            // A state not named in these cases leaves both insets at 0, which gives a full-width
            // divider.
            switch (viewState) {
                case LIST_SMALL:
                case LIST_DETAILS_SMALL:
                    start = SMALL_START_DIVIDER_INSET_DP;
                    end = SMALL_END_DIVIDER_INSET_DP;
                    break;

                case LIST_MEDIUM:
                case LIST_DETAILS_MEDIUM:
                    start = MEDIUM_START_DIVIDER_INSET_DP;
                    end = MEDIUM_END_DIVIDER_INSET_DP;
                    break;

                case LIST_LARGE:
                case LIST_DETAILS_LARGE:
                    start = LARGE_START_DIVIDER_INSET_DP;
                    end = LARGE_END_DIVIDER_INSET_DP;
                    break;
            }

            int startInsetValue = Tools.dpToPx(start);
            int endInsetValue = Tools.dpToPx(end);

            // Start and end are mapped to left and right by layout direction: for a small state in
            // a right-to-left layout, left gets the 8 dp inset and right gets the 49 dp one.
            boolean isRtl = ViewTools.isLayoutRtl(context);

            int left = !isRtl ? startInsetValue : endInsetValue;
            int right = !isRtl ? endInsetValue : startInsetValue;

            // The cast requires the LinearLayoutManager that this creator's own
            // createLayoutManager returns; any other manager throws here, and ViewState then hands
            // back an empty list.
            DividerItemDecoration did = new DividerItemDecoration(context, ((LinearLayoutManager) lm).getOrientation());
            did.setShowForLast(true);
            did.setVerticalInsets(left, right);

            itemDecorations.add(did);
        }
    };
    public static final ViewState.LayoutCreator tileLayoutCreator = new ViewState.LayoutCreator() {
        @Override
        public RecyclerView.LayoutManager createLayoutManager(Context context, ViewState viewState) {
            // The column count is fixed at four here; only the decoration receives the state's
            // cell size.
            return new GridLayoutManager(context, 4);
        }

        @Override
        public void createItemDecoration(Context context, ViewState viewState, RecyclerView.LayoutManager lm, ArrayList<RecyclerView.ItemDecoration> itemDecorations) {
            int size = -1;

            switch (viewState) {
                case TILES_SMALL:
                    size = SMALL_DP_SIZE;
                    break;

                case TILES_MEDIUM:
                    size = MEDIUM_DP_SIZE;
                    break;

                case TILES_LARGE:
                    size = LARGE_DP_SIZE;
                    break;
            }

            // A state outside the three tile cases keeps size -1, which is passed on unconverted.
            if (size > 0)
                size = Tools.dpToPx(size);

            FitGridDecoration mgd = new FitGridDecoration(0, size, size);
            mgd.setUseOffset(false);
            mgd.setUpdateDelay(UPDATE_DELAY);

            itemDecorations.add(mgd);
        }
    };
}
