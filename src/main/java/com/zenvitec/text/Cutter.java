package com.zenvitec.text;

import java.util.ArrayList;
import java.util.List;

/**
 * Cuts a text by the parts given: each part collects the pieces enclosed by its start and end
 * marks (data) and the non-empty pieces between them (excluded data).
 */
public class Cutter {

    private final String text;
    private final List<Part> parts = new ArrayList<>();

    public Cutter(String text) {
        this.text = text;
    }

    public void setParts(Part... parts) {
        this.parts.clear();
        for (Part part : parts) {
            part.cut(text);
            this.parts.add(part);
        }
    }

    public List<Part> getList() {
        return parts;
    }

    public static class Part {

        private final String start;
        private final String end;
        private final List<String> data = new ArrayList<>();
        private final List<String> excludedData = new ArrayList<>();

        public Part(String start, String end) {
            this.start = start;
            this.end = end;
        }

        public List<String> getData() {
            return data;
        }

        public List<String> getExcludedData() {
            return excludedData;
        }

        /**
         * A start mark without a following end mark is plain text.
         */
        private void cut(String text) {
            data.clear();
            excludedData.clear();
            int index = 0;
            while (true) {
                int open = text.indexOf(start, index);
                int close = open < 0 ? -1 : text.indexOf(end, open + start.length());
                if (close < 0)
                    break;
                exclude(text.substring(index, open));
                data.add(text.substring(open + start.length(), close));
                index = close + end.length();
            }
            exclude(text.substring(index));
        }

        private void exclude(String piece) {
            if (piece.length() > 0)
                excludedData.add(piece);
        }
    }
}
