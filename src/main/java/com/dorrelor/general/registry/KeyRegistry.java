/*
 * Defines one string constant per setting key. Each value is the constant's name without the KEY_
 * prefix, in lowercase, for example KEY_SHOW_HIDDEN gives "show_hidden".
 */
package com.dorrelor.general.registry;

public class KeyRegistry
{
    public static final String KEY_MAIN_COLOR = "main_color";
    /**
     * Language and country have separate keys, matching the two codes a LanguageManager.Language
     * carries, so a chosen locale takes two entries.
     */
    public static final String KEY_SELECTED_LANGUAGE = "selected_language";
    public static final String KEY_SELECTED_COUNTRY = "selected_country";
    public static final String KEY_USE_QUICK_DRAWER = "use_quick_drawer";
    public static final String KEY_DRAWER_STYLE = "drawer_style";
    public static final String KEY_TAB_LAYOUT = "tab_layout";
    public static final String KEY_USE_SEAMLESS_COLOR_TRANSITIONS = "use_seamless_color_transitions";
    public static final String KEY_ALLOW_WORD_WRAP = "allow_word_wrap";
    public static final String KEY_SHOW_HIDDEN = "show_hidden";
    public static final String KEY_USE_DARK_THEME = "use_dark_theme";
    public static final String KEY_USE_SHOWCASE = "use_showcase";
    public static final String KEY_TRANSFER_LOCATION = "transfer_location";
    public static final String KEY_TRANSFER_NAME = "transfer_name";
    public static final String KEY_USE_MEDIA_URI = "use_media_uri";
    public static final String KEY_USE_CONTENT_URI = "use_content_uri";
    public static final String KEY_USE_SPLASH = "use_splash";
    public static final String KEY_PREVIEW_IMAGE = "preview_image";
    public static final String KEY_STARTUP_ROOT = "startup_root";
}
