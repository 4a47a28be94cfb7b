/*
 * Serves as the base for a details page. create builds a vertical RecyclerView backed by a
 * ChipAdapter and then calls the subclass's onLoad to fill it. Any exception from onLoad is
 * printed, so the page still shows, with whatever the list holds.
 */
package com.dorrelor.details.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.adapter.ChipAdapter;
import com.zenvitec.SimpleFragment;

public abstract class DetailsPageFragment extends SimpleFragment
{
    private ChipAdapter detailsAdapter;
    private RecyclerView detailsList;
    private RecyclerView.LayoutManager detailsListManager;

    public DetailsPageFragment()
    {
        super(R.layout.details_page_fragment);
        overrideActivityDefaults = false;
    }

    @Override
    public void create(View view, Bundle savedInstanceState)
    {
        setBackButtonEnabled(true);

        // The page's layout must contain details_page_list, or the next call fails.
        detailsList = (RecyclerView) findViewById(R.id.details_page_list);
        detailsListManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        detailsList.setLayoutManager((LinearLayoutManager) detailsListManager);
        detailsAdapter = new ChipAdapter(3, false, false);
        detailsList.setAdapter(detailsAdapter);

        try
        {
            // onLoad runs only after the adapter is attached, so subclasses can use
            // getDetailsAdapter() inside it.
            onLoad();

        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public abstract void onLoad();

    /**
     * Returns null until create has run.
     */
    public ChipAdapter getDetailsAdapter() {
        return detailsAdapter;
    }
}
