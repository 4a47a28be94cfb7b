/*
 * Shows, on a settings page, the languages the app supports as selectable chips that cannot be
 * closed, and applies the locale the user picks. create stores the current language in defLanguage
 * before building the list, because load uses it to preselect a chip and the select handler uses
 * it as a fallback. load adds one chip for each language with a non-null locale and marks the
 * first chip whose locale matches defLanguage as selected. Selecting a different chip compares its
 * locale with the locale attached to the activity, records the result as the "selected_language"
 * essential change, and then sets the new locale.
 */
package com.dorrelor.settings.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.adapter.ChipAdapter;
import com.dorrelor.explorer.container.ChipItem;
import com.dorrelor.general.helper.LocaleHelper;
import com.dorrelor.general.manager.LanguageManager;
import com.dorrelor.settings.SettingsActivity;
import com.dorrelor.utility.decoration.DividerItemDecoration;
import com.zenvitec.SimpleFragment;

import java.util.ArrayList;
import java.util.Locale;

import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.adapters.RecyclerViewOverScrollDecorAdapter;

public class LanguageSettingsFragment extends SimpleFragment {
    private RecyclerView languageList;
    private RecyclerView.LayoutManager languageListManager;
    private RecyclerView.ItemDecoration languageListDecoration;
    private ChipAdapter languageListAdapter;

    /**
     * Set once in create and never updated, so later fallbacks compare against the language that
     * was active when the page opened.
     */
    private LanguageManager.Language defLanguage;

    public LanguageSettingsFragment(){
        super(R.layout.preferences_language_fragment);
        overrideActivityDefaults = true;
    }

    @Override
    public void create(View view, Bundle bundle) {
        setBackButtonEnabled(true);
        setTitle(getString(R.string.settings_language_title));
        setSubtitle(getString(R.string.settings_language_subtitle));

        // Must come before load, which reads defLanguage for preselection.
        defLanguage = LanguageManager.getCurrentLanguage(getActivity());

        languageList = (RecyclerView) findViewById(R.id.preferences_language_list);
        languageListManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        languageList.setLayoutManager(languageListManager);

        languageListDecoration = new DividerItemDecoration(getActivity(), 1, false);
        languageList.addItemDecoration(languageListDecoration);

        languageListAdapter = new ChipAdapter(3, true, true);
        languageList.setAdapter(languageListAdapter);


        try{
            languageList.setVerticalScrollBarEnabled(false);
            languageList.setHorizontalScrollBarEnabled(false);
        }
        catch(Exception ignored){
        }
        try{
            new VerticalOverScrollBounceEffectDecorator(new RecyclerViewOverScrollDecorAdapter(languageList));
        }
        catch(Exception ignored){
        }

        load();
    }

    /**
     * Call this method, when a item in language list has been updated.
     */
    private void callUpdate(){
        try{
            // Same empty-list check as the other chip pages; chips here are created with
            // setCloseable(false).
            if(languageListAdapter != null && languageListAdapter.getList().size() <= 0)
                SettingsActivity.closePage(this);
        }
        catch(Exception ignored){

        }
    }

    /**
     * Load list of languages which are supported by the application.
     */
    private void load(){
        ArrayList<ChipItem> tempList = new ArrayList<>();
        // Stays null when no language matches defLanguage.
        ChipItem selection = null;

        try{
            ArrayList<LanguageManager.Language> languages = LanguageManager.getLanguages(getActivity());
            // Returning here also skips setList, select and reload below.
            if(languages == null) return;

            for(LanguageManager.Language l : languages){
                if(l == null) continue;

                Locale locale = l.getLocale();
                // Languages without a locale get no chip at all.
                if(locale == null) continue;

                ChipItem item = new ChipItem();
                item.setCloseable(false);
                item.setText(l.getName());
                item.setSubText(l.getLanguageCode());
                item.setChipListener(new ChipItem.ChipListener(){
                    @Override
                    public void onClose(ChipItem item) {
                        callUpdate();
                    }

                    @Override
                    public boolean onSelect(ChipItem item) {
                        if(languageListAdapter == null)
                            return false;

                        // Tapping the chip that is already selected changes nothing and returns
                        // false.
                        if(item == null || languageListAdapter.getSelection() == item)
                            return false;

                        LanguageManager.Language currentLanguage = null;
                        try{
                            // The current language comes from the attached locale. If that has no
                            // matching language, defLanguage is used; if an exception is thrown,
                            // currentLanguage keeps whatever value it had reached.
                            Locale currentLocale = LocaleHelper.getAttachedLocale(getActivity());
                            if(currentLocale != null)
                                currentLanguage = LanguageManager.findLanguage(getActivity(), currentLocale);

                            if(currentLanguage == null)
                                currentLanguage = defLanguage;
                        }
                        catch(Exception ignored){
                        }

                        // The flag is true when the current language is unknown or its locale
                        // differs from the tapped one; for example, an attached locale of German
                        // and a tap on French give true.
                        SettingsActivity.setEssentialChange("selected_language",
                                currentLanguage == null || !currentLanguage.isLocale(locale, false));

                        try{
                            // True is returned only if setLocale did not throw. The
                            // essential-change flag above is already recorded either way.
                            LocaleHelper.setLocale(getActivity(), locale, false);
                            return true;
                        }
                        catch(Exception ignored){
                        }

                        return false;
                    }
                });

                tempList.add(item);

                // Only the first matching chip becomes the selection; any later match is ignored.
                boolean isDefault = defLanguage != null && defLanguage.isLocale(locale, false);

                if(selection == null && isDefault)
                    selection = item;
            }
        }
        catch(Exception ignored){
        }

        try{
            // The list is set before select, so the selection refers to an item the adapter holds;
            // reload runs last, after both are in place.
            languageListAdapter.setList(tempList, false);
            languageListAdapter.select(selection, false, false);
            languageListAdapter.reload();
        }
        catch(Exception ignored){
        }
    }
}
