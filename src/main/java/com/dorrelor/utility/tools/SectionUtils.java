package com.dorrelor.utility.tools;

import com.dorrelor.utility.values.Section;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Splits text into the sections between separators, e.g. the names of a path.
 */
public final class SectionUtils {

    private SectionUtils() {}

    public interface SectionHandler {
        /**
         * Appends the section text.substring(start, end), in any form, to builder.
         */
        void handle(StringBuilder builder, String text, int start, int end);
    }

    /**
     * @param skipEmpty Leave out empty sections, e.g. before a leading separator
     * @param range The part of text to split, or null for all of it
     */
    public static Iterator<Section> sectionIterator(String text, String sep, boolean skipEmpty, Section range) {
        int to = range != null ? range.end() : text.length();
        int pos = range != null ? range.start() : 0;
        List<Section> sections = new ArrayList<>();
        while (true) {
            int i = text.indexOf(sep, pos);
            int end = (i < 0 || i + sep.length() > to) ? to : i;
            if (!skipEmpty || end > pos) sections.add(new Section(pos, end));
            if (end >= to) break;
            pos = end + sep.length();
        }
        return sections.iterator();
    }

    /**
     * @return The count of non-empty sections, e.g. 2 for "/a/b/"
     */
    public static int countSections(String text, String sep) {
        int count = 0;
        for (Iterator<Section> it = sectionIterator(text, sep, true, null); it.hasNext(); it.next()) count++;
        return count;
    }

    /**
     * Joins the non-empty sections of text with single separators, each section written by
     * handler. Null text gives no sections.
     *
     * @param enclose Also start and end the result with the separator
     */
    public static String formatSections(String text, String sep, boolean enclose, SectionHandler handler) {
        StringBuilder builder = new StringBuilder();
        if (enclose) builder.append(sep);
        if (text != null) {
            boolean first = true;
            for (Iterator<Section> it = sectionIterator(text, sep, true, null); it.hasNext(); first = false) {
                Section section = it.next();
                if (!first) builder.append(sep);
                handler.handle(builder, text, section.s, section.e);
            }
            if (enclose && !first) builder.append(sep);
        }
        return builder.toString();
    }
}
