package com.zenvitec.text;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a text at any of several separators. Empty pieces are dropped; with keepSeparations the
 * separators found are kept as pieces of their own, in place.
 */
public class Splitter {

    private final String text;
    private final String[] separators;
    private boolean keepSeparations;
    private String[] list;

    public Splitter(String text, String[] separators) {
        this.text = text;
        this.separators = separators;
    }

    public void setKeepSeparations(boolean keepSeparations) {
        this.keepSeparations = keepSeparations;
    }

    public void split() {
        List<String> pieces = new ArrayList<>();
        int from = 0;
        int i = 0;
        while (i < text.length()) {
            String separator = separatorAt(i);
            if (separator == null) {
                i++;
                continue;
            }
            if (i > from)
                pieces.add(text.substring(from, i));
            if (keepSeparations)
                pieces.add(separator);
            from = i += separator.length();
        }
        if (from < text.length())
            pieces.add(text.substring(from));
        list = pieces.toArray(new String[0]);
    }

    /**
     * The pieces of the last split(), null before.
     */
    public String[] getAsList() {
        return list;
    }

    private String separatorAt(int index) {
        for (String separator : separators)
            if (separator.length() > 0 && text.startsWith(separator, index))
                return separator;
        return null;
    }
}
