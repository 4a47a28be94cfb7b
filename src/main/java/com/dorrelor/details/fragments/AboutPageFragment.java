/*
 * Reads a text asset, splits it with Cutter on "<" and ">" markers, and turns the first resulting
 * part into chips. Each chip gets its text from the part's data and its subtext from the part's
 * excluded data. The list is cleared and refilled before the adapter is updated.
 */
package com.dorrelor.details.fragments;

import com.dorrelor.explorer.container.ChipItem;
import com.dorrelor.utility.tools.TextTools;
import com.zenvitec.text.Cutter;

import java.io.InputStream;
import java.util.List;

public class AboutPageFragment extends DetailsPageFragment
{
    /**
     * Protected so a subclass can point at another asset by setting it in its constructor, before
     * onLoad runs.
     */
    protected String filePath = "details/about";

    @Override
    public void onLoad()
    {
        String text = loadText();
        // If the asset is missing or unreadable, loadText returns null and the list is left
        // unchanged.
        if(text == null) return;

        Cutter.Part part = (new Cutter.Part("<", ">"));
        Cutter cutter = new Cutter(text);
        cutter.setParts(part);

        List<Cutter.Part> temp = cutter.getList();
        if(temp == null || temp.size() <= 0) return;

        Cutter.Part root = temp.get(0);
        if(root == null) return;

        List<String> data = root.getData();
        List<String> excrules = root.getExcludedData();

        // The number of chips follows the excluded data. If data has fewer entries, it is dropped
        // entirely rather than read past its end. For example, with 2 data entries and 3 excluded
        // entries, the result is three chips with subtext only. Data entries beyond the count of
        // excluded entries are ignored.
        boolean skipData = data.size() < excrules.size();

        List<ChipItem> list = getDetailsAdapter().getList();
        if(list == null) return;

        // Locks the list while it is cleared and refilled, so a repeated load replaces the old
        // chips instead of adding to them.
        synchronized(list)
        {
            list.clear();

            for(int i = 0; i < excrules.size(); i++)
            {
                String hiddenText = skipData ? null : data.get(i);
                String text2 = excrules.get(i);

                ChipItem item = new ChipItem();
                // Null entries stay null, and the rest are trimmed.
                item.setText(hiddenText != null ? hiddenText.trim() : null);
                item.setSubText(text2 != null ? text2.trim() : null);

                list.add(item);
            }
        }

        getDetailsAdapter().update();
    }

    private String loadText()
    {
        try
        {
            InputStream stream = getActivity().getAssets().open(filePath);
            return TextTools.read(stream);

        }catch(Exception ex)
        {
            return null;
        }
    }

}
