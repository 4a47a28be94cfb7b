// Stands in for CodeView's Options (io.github.kbiakov:codeview): how a CodeView shows its code.
package io.github.kbiakov.codeview.adapters;

import io.github.kbiakov.codeview.highlight.ColorThemeData;
import io.github.kbiakov.codeview.highlight.Font;

public class Options {
    public String language;
    public Font font;
    public Format format = new Format(14f, 1.2f);
    public boolean animateOnHighlight, shadows = true;
    /**
     * Null until set in this stub, unlike CodeView, whose options start with a default colour
     * theme.
     */
    public ColorThemeData theme;

    public Options withLanguage(String language) {
        this.language = language;
        return this;
    }

    public Options withFont(Font font) {
        this.font = font;
        return this;
    }

    public Options withFormat(Format format) {
        this.format = format;
        return this;
    }

    public Options animateOnHighlight() {
        animateOnHighlight = true;
        return this;
    }

    public Options withoutShadows() {
        shadows = false;
        return this;
    }

    public void setTheme(ColorThemeData theme) {
        this.theme = theme;
    }
}
