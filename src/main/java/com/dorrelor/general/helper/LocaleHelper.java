/*
 * Chooses, stores and applies the app's locale on Android contexts. Every public setter and attach
 * variant ends in setLocale. It first saves the language and country in GlobalStorage under
 * "selected_language" and "selected_country". Unless applyLocale is false, it then records the
 * locale in attachedLocale, sets the process default and returns a context built for that locale:
 * updateResources24Api on API 24+, updateResources below. getLocale prefers the stored pair over
 * the passed or system locale, so a saved choice always beats an argument.
 */
package com.dorrelor.general.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import com.dorrelor.general.storages.GlobalStorage;

import java.util.Locale;

public class LocaleHelper {
    /**
     * Effective locale of the last setLocale call that applied one; it is shared by all contexts
     * and stays null until the first apply, so getAttachedLocale falls back to getLocale.
     */
    private static Locale attachedLocale;

    public static String getAttachedLanguage(Context context) {
        Locale locale = getAttachedLocale(context);

        return locale != null ? locale.getLanguage() : null;
    }
    /**
     * Does not apply anything; before the first apply it resolves the stored or default locale
     * fresh on each call.
     */
    public static Locale getAttachedLocale(Context context) { return attachedLocale != null ? attachedLocale : getLocale(context); }

    /**
     * Re-applies the stored locale, or the system default when nothing is stored, and stores it
     * again.
     */
    public static Context attach(Context context) { return setLocale(context, getLocale(context)); }
    /**
     * The arguments only count when nothing is stored: with "de" saved, attach(ctx, "fr", "FR")
     * still applies de.
     */
    public static Context attach(Context context, String language, String country) { return setLocale(context, getLocale(context, language, country)); }
    public static Context attach(Context context, Locale locale) { return setLocale(context, getLocale(context, locale)); }

    public static Locale getLocale(Context context) {
        return getLocale(context, (Locale) null);
    }
    public static Locale getLocale(Context context, String language, String country) {
        return getLocale(context, getLocale(language, country));
    }
    /**
     * If Locale.getDefault throws, the exception is swallowed and locale stays null, so the result
     * can be null when nothing is stored either.
     */
    public static Locale getLocale(Context context, Locale locale) {
        if(locale == null) {
            try {
                locale = Locale.getDefault();
            }catch (Exception ignored) {}
        }

        Locale persistedLocale = getPersistedData(context, locale);
        return (persistedLocale) != null ? persistedLocale : locale;
    }

    public static Context setLanguage(Context context, String language, String country) {
        return setLanguage(context, language, country, true);
    }
    /**
     * A null or empty language gives a null locale, and the context comes back untouched with
     * storage unchanged; resetLocale clears storage instead.
     */
    public static Context setLanguage(Context context, String language, String country, boolean applyLocale) {
        Locale locale = getLocale(language, country);

        return locale != null ? setLocale(context, locale, applyLocale) : context;
    }

    public static Context resetLocale(Context context) { return resetLocale(context, true); }
    /**
     * Passing null makes persist remove both keys and makes setLocale apply the system default.
     */
    public static Context resetLocale(Context context, boolean applyLocale) { return setLocale(context, null, applyLocale); }

    public static Context setLocale(Context context, Locale locale) { return setLocale(context, locale, true); }
    public static Context setLocale(Context context, Locale locale, boolean applyLocale) {
        // Saving comes before the applyLocale check, so applyLocale false still makes the next
        // attach use this choice.
        persist(context, locale);

        if(!applyLocale)
            return context;

        if(locale == null) {
            try {
                locale = Locale.getDefault();
            }catch (Exception ignored) {}
        }

        // Set after the default fallback, so it holds the locale actually applied, or null if
        // getDefault failed.
        attachedLocale = locale;
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? updateResources24Api(context, locale) : updateResources(context, locale);
    }

    /**
     * Returns default_ when there is no context, when storage init yields null or when no language
     * is stored; a stored country alone is ignored.
     */
    private static Locale getPersistedData(Context context, Locale default_) {
        if(context == null)
            return default_;

        GlobalStorage globalStorage = GlobalStorage.init(context);
        if(globalStorage == null)
            return default_;

        Locale locale = LocaleHelper.getLocale(globalStorage.getString("selected_language", null),
                globalStorage.getString("selected_country", null));

        return locale != null ? locale : default_;
    }
    private static void persist(Context context, Locale locale) {
        if(context == null)
            return;

        final String language = locale != null ? locale.getLanguage() : null;
        final String country = locale != null ? locale.getCountry() : null;

        GlobalStorage globalStorage = GlobalStorage.init(context);
        if(globalStorage == null)
            return;

        // An empty language removes both keys, so a stale country is never left without its
        // language.
        if(language != null && language.length() > 0) {
            globalStorage.put("selected_language", language);

            if(country != null && country.length() > 0)
                globalStorage.put("selected_country", country);
            else
                globalStorage.remove("selected_country");
        }else {
            globalStorage.remove("selected_language");
            globalStorage.remove("selected_country");
        }
    }
    /**
     * A missing country gives a language-only locale; any Throwable from construction gives null.
     */
    private static Locale getLocale(String language, String country) {
        Locale result = null;

        try {
            if(language != null && language.length() > 0) {
                if(country != null && country.length() > 0)
                    result = new Locale(language, country);
                else
                    result = new Locale(language);
            }
        }catch (Throwable ignored) {}

        return result;
    }

    @TargetApi(24)
    private static Context updateResources24Api(Context context, Locale locale) {
        Context processedContext = context;

        if(processedContext != null && locale != null) {
            // Sets both Locale and LocaleList defaults for the whole process, not just this
            // context.
            Locale.setDefault(locale);

            android.content.res.Configuration configuration;
            LocaleList localeList = new LocaleList(locale);

            LocaleList.setDefault(localeList);
            configuration = processedContext.getResources().getConfiguration();
            configuration.setLocale(locale);
            configuration.setLocales(localeList);
            configuration.setLayoutDirection(locale);
            // Only the returned context carries the new configuration; callers must use it rather
            // than the one passed in.
            processedContext = processedContext.createConfigurationContext(configuration);
        }

        return processedContext;
    }
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static Context updateResources(Context context, Locale locale) {
        Context processedContext = context;

        if (processedContext != null && locale != null) {
            try {
                Locale.setDefault(locale);
            }catch (Throwable throwable) { throwable.printStackTrace(); }

            Resources resources = processedContext.getResources();
            Configuration configuration = resources.getConfiguration();

            // Below API 17 the public locale field is assigned, and no configuration context is
            // created, so updateConfiguration is the only effect and the original context is
            // returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                configuration.setLocale(locale);
                configuration.setLayoutDirection(locale);
            }else
                configuration.locale = locale;

            try {
                resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            } catch (Throwable throwable) { throwable.printStackTrace(); }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                processedContext = processedContext.createConfigurationContext(configuration);
        }

        return processedContext;
    }
}
