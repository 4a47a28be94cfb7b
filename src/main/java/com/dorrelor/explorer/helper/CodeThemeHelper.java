/*
 * Picks one of four fixed codeview highlighting themes from the stored "use_dark_theme" flag and
 * from whether the caller wants a transparent background. The light and dark themes each share one
 * SyntaxColors palette with their transparent variant. Each variant differs from its opaque theme
 * only in the third ColorThemeData argument.
 */
package com.dorrelor.explorer.helper;

import android.content.Context;

import com.dorrelor.general.storages.GlobalStorage;

import io.github.kbiakov.codeview.highlight.ColorThemeData;
import io.github.kbiakov.codeview.highlight.SyntaxColors;

public final class CodeThemeHelper {
    public static final SyntaxColors SYNTAX_COLORS_LIGHT = new SyntaxColors(0x859900, 0x268bd2, 0x269186, 0x93a1a1, 0x269186, 0x586e75, 0x586e75, 0x859900, 0x268bd2, 0x268bd2, 0x269186);
    public static final SyntaxColors SYNTAX_COLORS_DARK = new SyntaxColors(0xa7e22e, 0xfa2772, 0x66d9ee, 0x76715e, 0xe6db74, 0xc1c1c1, 0xf8f8f0, 0xf92672, 0xfa2772, 0xa6e22e, 0xe6db74);
    public static final ColorThemeData COLOR_THEME_LIGHT = new ColorThemeData(SYNTAX_COLORS_LIGHT, 0x99a8b7, 0xf5f5f5, 0x2000000, 0x4c5d6e);
    public static final ColorThemeData COLOR_THEME_DARK = new ColorThemeData(SYNTAX_COLORS_DARK, 0x48483e, 0x202020, 0x2000000, 0xcfd0c2);
    /**
     * Same as the opaque theme except the third argument repeats the value used as the fourth.
     */
    public static final ColorThemeData COLOR_THEME_LIGHT_TRANS = new ColorThemeData(SYNTAX_COLORS_LIGHT, 0x99a8b7, 0x2000000, 0x2000000, 0x4c5d6e);
    public static final ColorThemeData COLOR_THEME_DARK_TRANS = new ColorThemeData(SYNTAX_COLORS_DARK, 0x48483e, 0x2000000, 0x2000000, 0xcfd0c2);

    /**
     * When storage is missing or throws, the opaque dark theme comes back, even if transparent was
     * requested.
     */
    public static ColorThemeData getCurrentColorTheme(Context context, boolean transparent)
    {
        try {
            GlobalStorage gs = GlobalStorage.init(context);
            if(gs != null) {
                boolean dark_theme = gs.getBoolean("use_dark_theme", false);
                if(transparent)
                {
                    return dark_theme ? COLOR_THEME_DARK_TRANS : COLOR_THEME_LIGHT_TRANS;
                }else{
                    return dark_theme ? COLOR_THEME_DARK : COLOR_THEME_LIGHT;
                }
            }
        }catch (Throwable e) {e.printStackTrace();}
        return COLOR_THEME_DARK;
    }
}
