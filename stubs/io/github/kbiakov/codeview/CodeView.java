// Stands in for CodeView (io.github.kbiakov:codeview): code with line numbers, highlighted in the colours of the options' theme.
package io.github.kbiakov.codeview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.kbiakov.codeview.adapters.Options;
import io.github.kbiakov.codeview.highlight.Font;

public class CodeView extends LinearLayout {
    private final TextView numbers, code;
    private final HorizontalScrollView scroller;
    private Options options;
    private String text = "";

    public CodeView(Context context) {
        this(context, null);
    }

    public CodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        numbers = new TextView(context);
        numbers.setGravity(Gravity.END);
        numbers.setPadding(padding, padding, padding, padding);
        code = new TextView(context);
        code.setPadding(padding, padding, padding, padding);
        scroller = new HorizontalScrollView(context);
        scroller.addView(code);
        addView(numbers, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(scroller, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public Options getOptionsOrDefault() {
        return options != null ? options : new Options();
    }

    public void setOptions(Options options) {
        this.options = options;
        show();
    }

    public void setCode(String code) {
        text = code;
        show();
    }

    private void show() {
        Options shown = getOptionsOrDefault();
        StringBuilder lines = new StringBuilder("1");
        for (int i = 0, line = 2; (i = text.indexOf('\n', i) + 1) > 0; line++)
            lines.append('\n').append(line);
        numbers.setText(lines);
        // Only xml and html get the markup rules here, and every other language, or none, gets the
        // one Java-like set, unlike CodeView, which highlights per language and can detect it.
        boolean markup = "xml".equals(shown.language) || "html".equals(shown.language);
        code.setText(shown.theme != null ? shown.theme.syntaxColors.highlight(text, markup) : text);
        for (TextView view : new TextView[]{numbers, code}) {
            view.setTypeface(shown.font == Font.Consolas ? Typeface.MONOSPACE : Typeface.DEFAULT);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, shown.format.fontSizeSp);
            view.setLineSpacing(0, shown.format.lineSpacing);
        }
        if (shown.theme != null) {
            numbers.setTextColor(shown.theme.numColor);
            numbers.setBackgroundColor(shown.theme.bgNum);
            scroller.setBackgroundColor(shown.theme.bgContent);
            if (shown.animateOnHighlight) {
                code.setAlpha(0);
                code.animate().alpha(1).setDuration(300);
            }
        }
        // The shadows are faded edges where the code runs past the sides.
        scroller.setHorizontalFadingEdgeEnabled(shown.shadows);
    }
}
