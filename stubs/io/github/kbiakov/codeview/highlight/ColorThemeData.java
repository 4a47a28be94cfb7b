// Stands in for CodeView's ColorThemeData (io.github.kbiakov:codeview): syntax colours plus the line-number and background colours.
package io.github.kbiakov.codeview.highlight;

public class ColorThemeData {
    public final SyntaxColors syntaxColors;
    public final int numColor, bgContent, bgNum;

    /** The note colour is taken for the signature's sake: no notes are shown here. */
    public ColorThemeData(SyntaxColors syntaxColors, int numColor, int bgContent, int bgNum, int noteColor) {
        this.syntaxColors = syntaxColors;
        this.numColor = SyntaxColors.opaque(numColor);
        this.bgContent = SyntaxColors.opaque(bgContent);
        this.bgNum = SyntaxColors.opaque(bgNum);
    }
}
