/*
 * Builds a cached list of the app's languages from a string-array resource and finds the entry
 * that matches a given locale or the current one. getLanguages fills a static list on first use by
 * calling fillList, which turns each resource entry into a Language, and the lookup methods read
 * that shared list. Each entry is cut at separator characters: its last piece is a language code
 * with an optional underscore and country, and the earlier pieces form a display name. Lookup
 * tries an exact country match first, then a match on language alone. Exceptions are swallowed and
 * reported as null or zero.
 */
package com.dorrelor.general.manager;

import android.content.Context;

import com.dorrelor.explorer.R;
import com.dorrelor.general.helper.LocaleHelper;
import com.zenvitec.text.Splitter;

import java.util.ArrayList;
import java.util.Locale;

public class LanguageManager
{
    //============================================================================================================
    // variables
    //============================================================================================================

    private static final String[] SEPERATORS = {"|", "@", ",", ":", "/"};
    /**
     * Static cache shared by all callers; it stays null until getLanguages gets a non-null
     * context, and an empty list is rebuilt on every such call.
     */
    private static ArrayList<Language> languages;

    //============================================================================================================
    // methods
    //============================================================================================================

    public static int getLanguageCount(Context context)
    {
        try
        {
            ArrayList<Language> languages = getLanguages(context);
            // Returns 0 while the cache is still null, for example when only null contexts have
            // been passed.
            return languages != null ? languages.size() : 0;
        }
        catch (Exception ignored) {}
        return 0;
    }

    public static Language getCurrentLanguage(Context context)
    {
        try
        {
            Locale locale = LocaleHelper.getLocale(context);
            // Null when no entry matches the locale, not even by language alone.
            return findLanguage(context, locale);
        }
        catch (Exception ignored) {}
        return null;
    }

    public static Language findLanguage(Context context, Locale locale)
    {
        try
        {
            ArrayList<Language> languages = getLanguages(context);
            Language lang;
            if(languages != null)
            {
                // First pass in exact mode: a Language with a country matches only that country,
                // while one without a country matches any country of its language. For de_AT and
                // the list [de_DE, de_AT], this pass returns de_AT.
                for(Object langObj : languages)
                {
                    lang = (Language)langObj;
                    if(lang != null && lang.isLocale(locale, true))
                        return lang;
                }
                // Second pass ignores the country, so de_CH against [de_DE, de_AT] returns de_DE,
                // the first entry with that language in resource order.
                for(Object langObj : languages)
                {
                    lang = (Language)langObj;
                    if(lang != null && lang.isLocale(locale, false))
                        return lang;
                }
            }
        }
        catch (Exception ignored) {}
        return null;
    }

    public static ArrayList<Language> getLanguages(Context context)
    {
        // With a null context the cache is returned unchanged, even when it is null.
        if(context != null && (languages == null || languages.size() <= 0))
        {
            // A new list replaces the cache before parsing, so a rebuild after an empty result
            // starts from nothing.
            languages = new ArrayList<>();
            synchronized (languages)
            {
                languages.clear();
                fillList(context);
            }
        }
        return languages;
    }

    private static void fillList(Context context)
    {
        if(context == null||languages == null)
            return;
        languages.clear();
        synchronized (languages)
        {
            try
            {
                // Any exception ends parsing, and the languages added before it stay in the list.
                String[] list = context.getResources().getStringArray(R.array.languages);
                String entry;
                Splitter splitter;
                String[] splits;
                String split;
                String[] langs;
                String langCode, langName;
                String countryCode;
                Locale locale;
                for(String listEntry : list)
                {
                    entry = listEntry;
                    if(entry != null && entry.length() > 0)
                    {
                        splitter = new Splitter(entry, SEPERATORS);
                        splitter.setKeepSeparations(true);
                        splitter.split();
                        splits = splitter.getAsList();
                        if(splits != null && splits.length > 0) //minimum has to be one
                        {
                            // The last piece holds the locale code, such as "en_US" or "en".
                            split = splits[splits.length-1];
                            if(split != null && split.length() > 0)
                            {
                                if(split.contains("_"))
                                    langs = split.split("_");
                                else
                                    langs = new String[]{split};
                                // Only the first two underscore parts are used: "en_US" gives
                                // language en and country US, and anything after a second
                                // underscore is dropped.
                                langCode = langs.length >= 1 ? langs[0] : null;
                                countryCode = langs.length >= 2 ? langs[1] : null;
                                if(langCode != null && langCode.length() > 0)
                                {
                                    if(countryCode != null && countryCode.length() > 0)
                                        locale = new Locale(langCode, countryCode);
                                    else
                                        locale = new Locale(langCode);
                                    langName = "";
                                    // The name joins every piece before the last two. With pieces
                                    // {"English", "|", "en_US"} it is "English"; with a single
                                    // piece the loop does not run and the name becomes null.
                                    for(int i=0; i<splits.length-2; i++)
                                        langName += splits[i];
                                    if(langName.length() <= 0)
                                        langName = null;
                                    // Without a name, the Language takes the locale's display
                                    // name.
                                    Language language = (langName != null ? new Language(locale, langName) : new Language(locale));
                                    // Duplicates are found with Language.equals, which compares
                                    // only the language and country codes, so the first entry for
                                    // a code keeps its name.
                                    if(!languages.contains(language))
                                        languages.add(language);
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception ignored) {}
        }
    }

    //============================================================================================================
    // classes
    //============================================================================================================

    public static class Language
    {
        //================================================================================================================
        // variables
        //================================================================================================================

        private String languageCode;
        /**
         * The constructors that take a Locale store null rather than an empty country, so for them
         * null means no country.
         */
        private String countryCode;
        private String name;

        //================================================================================================================
        // constructors
        //================================================================================================================

        public Language(Locale locale)
        {
            // A null locale gives a null language code, so the constructor it calls throws.
            this(locale, (locale != null ? locale.getDisplayName() : null));
        }

        public Language(Locale locale, String name)
        {
            this((locale != null ? locale.getLanguage() : null), (locale != null && locale.getCountry().length() > 0 ? locale.getCountry() : null), name);
        }

        public Language(String languageCode, String countryCode, String name)
        {
            // A language code is required: null or empty throws NullPointerException, so every
            // Language has a non-empty code.
            if(languageCode != null && languageCode.length() > 0)
            {
                this.languageCode = languageCode;
                this.countryCode = countryCode;
                this.name = name;
            }
            else
                throw new NullPointerException("No language code");
        }

        //================================================================================================================
        // methods
        //================================================================================================================

        public String getLanguageCode()
        {
            return languageCode;
        }

        public String getCountryCode()
        {
            return countryCode;
        }

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public boolean isLocale(Locale locale, boolean exact)
        {
            try
            {
                // The language codes must match in both modes; the country is compared only when
                // exact is set and this Language has a country.
                if(locale != null && this.languageCode != null && this.languageCode.equals(locale.getLanguage()))
                {
                    if(exact && countryCode != null)
                        return locale.getCountry() != null && countryCode.equals(locale.getCountry());
                    return true;
                }
            }
            catch (Exception ignored) {}
            return false;
        }

        public Locale getLocale()
        {
            try
            {
                if(languageCode != null)
                    return (countryCode != null ? new Locale(languageCode, countryCode) : new Locale(languageCode));
            }
            catch (Exception ignored) {}
            return null;
        }

        @Override
        public boolean equals(Object obj)
        {
            // Only the language and country codes are compared, and two null countries count as
            // equal; the name is ignored. Any argument that is not a Language falls back to
            // identity comparison.
            if(obj != null && obj instanceof Language)
            {
                Language language = (Language)obj;
                if(this.languageCode == null)
                    return false;
                if(language.languageCode == null || !this.languageCode.equals(language.languageCode))
                    return false;
                if((this.countryCode == null && language.countryCode != null) || (this.countryCode != null && language.countryCode == null))
                    return false;
                if(this.countryCode != null && language.countryCode != null && !this.countryCode.equals(language.countryCode))
                    return false;
                return true;
            }
            return super.equals(obj);
        }
    }
}
