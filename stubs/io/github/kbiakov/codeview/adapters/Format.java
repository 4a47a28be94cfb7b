// Stands in for CodeView's Format (io.github.kbiakov:codeview): text size and line spacing of the code.
package io.github.kbiakov.codeview.adapters;

public class Format {
    public final float fontSizeSp, lineSpacing;

    Format(float fontSizeSp, float lineSpacing) {
        this.fontSizeSp = fontSizeSp;
        this.lineSpacing = lineSpacing;
    }

    public static final class Default {
        public static Format getCompact() {
            return new Format(12f, 1f);
        }
    }
}
