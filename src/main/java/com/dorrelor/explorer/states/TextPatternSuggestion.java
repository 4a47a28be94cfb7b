package com.dorrelor.explorer.states;

import static com.dorrelor.utility.text.TextPatternHelper.FLAG_END;
import static com.dorrelor.utility.text.TextPatternHelper.FLAG_START;
import static com.dorrelor.utility.text.TextPatternHelper.TYPE_FLAGS;
import static com.dorrelor.utility.text.TextPatternHelper.TYPE_NAME;
import static com.dorrelor.utility.text.TextPatternHelper.TYPE_TEXT;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.container.TextSuggestion;
import com.zenvitec.struct.Tree;

/**
 * The parts of a text pattern the pattern dialog suggests where the cursor stands: a new /key/ entry
 * in plain text, a (regex) or :flags part at the end of a key, and each flag (the name as
 * TextPattern reads it, with example arguments) at the start or end of a flag.
 */
public enum TextPatternSuggestion implements Tree.ItemCreator<Boolean> {
    ENTRY(new int[]{TYPE_TEXT}, "//", 1, R.string.pattern_suggestion_entry),
    EXPRESSION(new int[]{TYPE_NAME | FLAG_END}, "()", 1, R.string.pattern_suggestion_expression),
    FLAGS(new int[]{TYPE_NAME | FLAG_END}, ":", 1, R.string.pattern_suggestion_flags),
    TRIM("tr", R.string.pattern_suggestion_trim),
    LOWER_CASE("lc", R.string.pattern_suggestion_lower_case),
    UPPER_CASE("uc", R.string.pattern_suggestion_upper_case),
    SUBSTRING("sb0,-1", R.string.pattern_suggestion_substring),
    SPLIT("se_,0,-1,_", R.string.pattern_suggestion_split),
    FIND("fe[0-9]+,0,-1,", R.string.pattern_suggestion_find),
    REPLACE("rt_, ", R.string.pattern_suggestion_replace),
    REPLACE_REGEX("rr[0-9]+,#", R.string.pattern_suggestion_replace_regex),
    FILL_START("fl3,0", R.string.pattern_suggestion_fill_start),
    FILL_END("fr3,0", R.string.pattern_suggestion_fill_end),
    LIMIT_START("ll20,~", R.string.pattern_suggestion_limit_start),
    LIMIT_END("lr20,~", R.string.pattern_suggestion_limit_end),
    LIMIT_MIDDLE("lm20,~", R.string.pattern_suggestion_limit_middle);

    private final int[] types;
    private final String insertion;
    private final int offset;
    private final int textRes;

    TextPatternSuggestion(int[] types, String insertion, int offset, int textRes) {
        this.types = types;
        this.insertion = insertion;
        this.offset = offset;
        this.textRes = textRes;
    }

    /**
     * A flag is offered at the start or end of a flag, or in empty flags, with the cursor after its
     * name so its arguments can be typed.
     */
    TextPatternSuggestion(String flag, int textRes) {
        this(new int[]{TYPE_FLAGS | FLAG_START, TYPE_FLAGS | FLAG_END}, flag, 2, textRes);
    }

    @Override
    public Integer getLevel(Boolean options) {
        return 1;
    }

    @Override
    public Tree.Item create(Boolean options) {
        TextSuggestion suggestion = TextSuggestion.with(types).setInsertion(insertion, offset).setTextRes(textRes).setSubText(insertion);
        if (types[0] != (TYPE_FLAGS | FLAG_START))
            return suggestion;
        // Right after a flag the new one is joined with ';' before it, right before a flag with ';'
        // after it: "tr|" gives "tr;uc", "|tr" gives "uc;tr".
        return suggestion.setInsertionModifier((type, text, selection) -> {
            boolean start = (type & FLAG_START) != 0, end = (type & FLAG_END) != 0;
            if (end && !start) {
                text.setText(";" + insertion);
                selection.incrementAndGet();
            } else if (start && !end)
                text.setText(insertion + ";");
        });
    }
}
