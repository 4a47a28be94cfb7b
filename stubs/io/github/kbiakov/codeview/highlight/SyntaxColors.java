// Stands in for CodeView's SyntaxColors (io.github.kbiakov:codeview): the colour of each kind of token, and the highlighter using them.
package io.github.kbiakov.codeview.highlight;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SyntaxColors {
    private static final String KEYWORDS = "abstract|assert|boolean|break|byte|case|catch|char|class|continue|default|do|double|else|enum|extends|final|finally|float|for|if|implements|import|instanceof|int|interface|long|native|new|package|private|protected|public|return|short|static|super|switch|synchronized|this|throw|throws|transient|try|void|volatile|while";
    private static final Pattern CODE = tokens(false), MARKUP = tokens(true);

    private final int[] colors;

    public SyntaxColors(int type, int keyword, int literal, int comment, int string, int punctuation, int plain, int tag, int attrName, int attrValue, int decimal) {
        // In the order of the token groups below, plain text last.
        colors = new int[]{comment, string, tag, attrName, decimal, literal, keyword, type, punctuation, attrValue, plain};
        for (int i = 0; i < colors.length; i++)
            colors[i] = opaque(colors[i]);
    }

    /** Colours are given as 0xRRGGBB; one that carries an alpha byte keeps it. */
    static int opaque(int color) {
        return color >>> 24 == 0 ? color | 0xFF000000 : color;
    }

    private static Pattern tokens(boolean markup) {
        return Pattern.compile("(//[^\\n]*|/\\*[\\s\\S]*?\\*/|<!--[\\s\\S]*?-->)"
                + "|(\"(?:\\\\.|[^\"\\\\\\n])*\"|'(?:\\\\.|[^'\\\\\\n])*')"
                + (markup ? "|(?<=</?)([\\w:.-]+)|([\\w:.-]+)(?==\")" : "|(?!)()|(?!)()")
                + "|\\b(0x[0-9a-fA-F]+|\\d+(?:\\.\\d+)?[fFdDlL]?)\\b"
                + "|\\b(true|false|null)\\b"
                + "|\\b(" + KEYWORDS + ")\\b"
                + "|\\b([A-Z]\\w*)\\b"
                + "|([{}()\\[\\];,.<>=+\\-*/%&|!?:@])");
    }

    /** Colours the code's tokens; markup languages also get tag, attribute name and attribute value colours. */
    public CharSequence highlight(String code, boolean markup) {
        SpannableStringBuilder text = new SpannableStringBuilder(code);
        text.setSpan(new ForegroundColorSpan(colors[10]), 0, code.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        Matcher matcher = (markup ? MARKUP : CODE).matcher(code);
        while (matcher.find()) {
            int group = 1;
            while (matcher.group(group) == null)
                group++;
            boolean attrValue = markup && group == 2 && matcher.start() > 0 && code.charAt(matcher.start() - 1) == '=';
            text.setSpan(new ForegroundColorSpan(colors[attrValue ? 9 : group - 1]), matcher.start(group), matcher.end(group), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }
}
