/*
 * Fills a variable map with the values that a file-naming pattern can reference, and supplies
 * matching suggestions for editing such patterns. loadName derives name and extension variants
 * from a file name. loadIndex derives zero-based and one-based positions, counted forward and
 * backward. loadCount derives a count and its remainder. The keys written by the three load
 * methods are exactly the eleven keys offered by getValueSuggestions, so a caller fills one map
 * with all three before substituting a pattern.
 */
package com.dorrelor.explorer.states;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.container.TextSuggestion;

import java.util.Map;

public final class TextPatternFileValue {
    /**
     * Throwing here keeps the holder from being instantiated, even through reflection.
     */
    private TextPatternFileValue(){
        throw new UnsupportedOperationException();
    }

    /**
     * Splits at the last dot: "photo.tar.gz" gives name-no-ext "photo.tar", ext ".gz" and
     * ext-no-dot "gz". ".bashrc" gives an empty name-no-ext, and a null name gives empty values
     * for all four keys.
     */
    public static void loadName(String orig, Map<CharSequence, CharSequence> vars){
        final String name = orig == null ? "" : orig;

        final int lastDot = name.lastIndexOf('.');

        vars.put("name", name);
        vars.put("name-no-ext", lastDot >= 0 ? name.substring(0, lastDot) : name);
        vars.put("ext", lastDot >= 0 ? name.substring(lastDot) : "");
        vars.put("ext-no-dot", lastDot >= 0 ? name.substring(lastDot + 1) : "");
    }

    /**
     * Index is clamped only from above. With length 5 and index 7, index becomes 4, so pos is 5,
     * des-index 0 and des-pos 1. With length 0, index becomes at most -1, giving pos 0 and des-pos
     * 1. A negative index is left as it is.
     */
    public static void loadIndex(int index, int length, Map<CharSequence, CharSequence> vars){
        length = Math.max(length, 0);

        index = Math.min(index, length - 1);

        vars.put("index", Integer.toString(index));
        vars.put("pos", Integer.toString(index + 1));
        vars.put("des-index", Integer.toString((length - 1) - index));
        vars.put("des-pos", Integer.toString(length - index));

        vars.put("length", Integer.toString(length));
    }

    /**
     * Only totalCount is clamped; with count 3 and totalCount 10, des-count is 7, and a count
     * above the total makes des-count negative.
     */
    public static void loadCount(int count, int totalCount, Map<CharSequence, CharSequence> vars){
        totalCount = Math.max(totalCount, 0);

        vars.put("count", Integer.toString(count));
        vars.put("des-count", Integer.toString(totalCount - count));
    }

    /**
     * A new array is built on every call; each entry inserts one of the keys filled by the load
     * methods, together with its label resources.
     */
    public static TextSuggestion[] getValueSuggestions(){
        return new TextSuggestion[]{
                TextSuggestion.create().setInsertion("name", true).setTextRes(R.string.pattern_file_suggestion_name),
                TextSuggestion.create().setInsertion("name-no-ext", true).setTextRes(R.string.pattern_file_suggestion_name_no_ext).setSubTextRes(R.string.pattern_file_suggestion_name_no_ext_summary),
                TextSuggestion.create().setInsertion("ext", true).setTextRes(R.string.pattern_file_suggestion_ext),
                TextSuggestion.create().setInsertion("ext-no-dot", true).setTextRes(R.string.pattern_file_suggestion_ext_no_dot).setSubTextRes(R.string.pattern_file_suggestion_ext_no_dot_summary),

                TextSuggestion.create().setInsertion("count", true).setTextRes(R.string.pattern_file_suggestion_count).setSubTextRes(R.string.pattern_file_suggestion_count_summary),
                TextSuggestion.create().setInsertion("des-count", true).setTextRes(R.string.pattern_file_suggestion_des_count).setSubTextRes(R.string.pattern_file_suggestion_des_count_summary),

                TextSuggestion.create().setInsertion("index", true).setTextRes(R.string.pattern_file_suggestion_index).setSubTextRes(R.string.pattern_file_suggestion_index_summary),
                TextSuggestion.create().setInsertion("pos", true).setTextRes(R.string.pattern_file_suggestion_pos).setSubTextRes(R.string.pattern_file_suggestion_pos_summary),
                TextSuggestion.create().setInsertion("des-index", true).setTextRes(R.string.pattern_file_suggestion_des_index).setSubTextRes(R.string.pattern_file_suggestion_des_index_summary),
                TextSuggestion.create().setInsertion("des-pos", true).setTextRes(R.string.pattern_file_suggestion_des_pos).setSubTextRes(R.string.pattern_file_suggestion_des_pos_summary),
                TextSuggestion.create().setInsertion("length", true).setTextRes(R.string.pattern_file_suggestion_length).setSubTextRes(R.string.pattern_file_suggestion_length_summary),
        };
    }
}
