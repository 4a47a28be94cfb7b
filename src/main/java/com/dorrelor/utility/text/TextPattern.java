/*
 * Compiles a template string into literal text and placeholder entries, then renders it by looking
 * up each entry's key in a map. compile scans for entries of the form /key(regex):flags/, where
 * the regex and the ';'-separated flag list are optional and a backslash escapes any character;
 * the text between entries becomes literal parts with escapes removed. parseFlags turns each flag
 * into a numeric operation code plus pre-parsed arguments, so apply only needs a switch over
 * codes. A compiled instance holds just its parts array, which apply reads without changing, so it
 * can be applied many times. For example "Hi /name:tr;uc/!" with name mapped to " bob " renders
 * "Hi BOB!".
 */
package com.dorrelor.utility.text;

import com.dorrelor.utility.tools.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class TextPattern {
    /**
     * Entry syntax: an unescaped '/', then a key without unescaped '/', ':', '(' or ')' (group 1),
     * then an optional parenthesised regex (group 2), then an optional ':' followed by flags
     * (group 3), then a closing unescaped '/'. The lookbehind alternatives let any
     * backslash-prefixed character pass as ordinary text inside each group.
     */
    private static final String ENTRY_REGEX = "(?<!\\\\)\\/((?:[^\\/:\\(\\)]|(?<=\\\\).)*)(?:\\(((?:[^\\/]|(?<=\\\\).)*?)\\))?(?::((?:[^\\/:\\(\\)]|(?<=\\\\).)*))?(?<!\\\\)\\/";
    /**
     * Matches a backslash and the character after it; replacing with "$1" keeps only that
     * character, so "\/" becomes "/" and "\\" becomes "\".
     */
    private static final String ESCAPE_REGEX = "\\\\(.)";
    /**
     * Splits flag arguments on commas that are not preceded by a backslash.
     */
    private static final String FLAG_ARGS_REGEX = "(?<!\\\\)\\,";
    /**
     * A flag runs up to the next unescaped ';' and must start with a character that is neither
     * whitespace nor ';', so spaces after a separator are skipped.
     */
    private static final String FLAG_REGEX = "[^\\s\\;](?:[^\\;]|(?<=\\\\).)*";
    static final Pattern ENTRY_PATTERN = Pattern.compile(ENTRY_REGEX, Pattern.DOTALL);
    static final Pattern FLAG_PATTERN = Pattern.compile(FLAG_REGEX, Pattern.DOTALL);
    static final Pattern FLAG_ARGS_PATTERN = Pattern.compile(FLAG_ARGS_REGEX, Pattern.DOTALL);
    static final Pattern ESCAPE_PATTERN = Pattern.compile(ESCAPE_REGEX, Pattern.DOTALL);

    /**
     * Reports where compilation failed: start and end are character offsets into the original
     * pattern text, and type tells which part was bad.
     */
    public static class CompileException extends Exception {
        /**
         * Types are bit values; TYPE_FLAG_REGEX_ARGS also carries the TYPE_FLAG_ARGS bit, so
         * testing (type & TYPE_FLAG_ARGS) != 0 catches both kinds of argument error.
         */
        public static final int TYPE_NONE = 0;
        public static final int TYPE_REGEX = (1 << 1);
        public static final int TYPE_FLAG = (1 << 2);
        public static final int TYPE_FLAG_ARGS = (1 << 3);
        public static final int TYPE_FLAG_REGEX_ARGS = (TYPE_FLAG_ARGS | (1 << 4));

        public final int type;
        public final int start, end, len;

        public CompileException(int type, int start, int end) {
            super();
            this.type = type;
            // Offsets are normalised so that start is at least -1 and end never precedes start,
            // which keeps len non-negative; e.g. start -5 and end -10 give start -1, end -1, len
            // 0.
            start = Math.max(start, -1);
            end = Math.max(end, start);
            this.start = start;
            this.end = end;
            this.len = this.end - this.start;
        }

        public CompileException(int type, int start, int end, String message) {
            super(message);
            this.type = type;
            start = Math.max(start, -1);
            end = Math.max(end, start);
            this.start = start;
            this.end = end;
            this.len = this.end - this.start;
        }

        public CompileException(int type, int start, int end, String message, Throwable cause) {
            super(message, cause);
            this.type = type;
            start = Math.max(start, -1);
            end = Math.max(end, start);
            this.start = start;
            this.end = end;
            this.len = this.end - this.start;
        }
    }

    /**
     * A null pattern is treated as empty and yields an instance with no parts, which renders as
     * empty text. The first invalid regex or flag aborts the whole compile with a
     * CompileException.
     */
    public static TextPattern compile(CharSequence pattern) throws CompileException {
        if (pattern == null) {
            pattern = "";
        }

        // Each part is either a one-element literal array or a three-element entry array {key,
        // Pattern or null, flag array}; apply tells them apart by length.
        final List<Object[]> parts = new ArrayList<>(8);
        final Matcher entryMatcher = ENTRY_PATTERN.matcher(pattern);
        final int patternLen = pattern.length();
        // end of the previously consumed entry; plain text runs from here to the next entry
        int entryEnd = 0;
        while (true) {
            final int entryStart = (entryMatcher.find() ? entryMatcher.start() : -1);
            // When no further entry is found, the index becomes the pattern length, so the
            // trailing literal text is still flushed before the loop ends.
            final int index = (entryStart >= 0 ? Math.min(entryStart, patternLen) : patternLen);

            if (index > entryEnd) {
                CharSequence str = pattern.subSequence(entryEnd, index);

                if (str != null) {
                    // Escapes in literal text are resolved here, so a template can contain a real
                    // '/' written as '\/' without it opening an entry.
                    final Matcher escapeMatcher = ESCAPE_PATTERN.matcher(str);
                    if (escapeMatcher.find()) {
                        str = escapeMatcher.replaceAll("$1");
                    }
                }

                final Object[] part = { str };
                parts.add(part);
            }
            if (index >= patternLen) {
                break;
            }
            // The next literal run starts after this entry's closing '/'.
            entryEnd = Math.max(index, entryMatcher.end());

            final String entry = entryMatcher.group(1);
            if (entry == null) {
                continue;
            }
            // The key is stored unescaped; e.g. the entry text "a\:b" gives the key "a:b".
            final String entryKey = ESCAPE_PATTERN.matcher(entry).replaceAll("$1");

            final Object[] part = new Object[3];
            parts.add(part);

            part[0] = entryKey;

            final String regex = entryMatcher.group(2);
            if (regex != null) {
                // Escapes are removed before compiling, so a backslash meant for the regex must
                // itself be escaped in the template: "\\d" reaches Pattern.compile as "\d", while
                // "\d" would become a plain "d".
                final String regexStr = ESCAPE_PATTERN.matcher(regex).replaceAll("$1");
                try {
                    part[1] = Pattern.compile(regexStr, 0);
                } catch (PatternSyntaxException exc) {
                    // The error span covers the regex text inside the parentheses, measured in the
                    // original pattern.
                    throw new CompileException(CompileException.TYPE_REGEX, entryMatcher.start(2), entryMatcher.end(2),
                            "Invalid regex syntax (" + regexStr + ")", exc);
                }
            }

            final String flagsStr = entryMatcher.group(3);
            if (flagsStr != null) {
                // Group 3 is passed raw, not unescaped, together with its start offset, so that
                // flag errors can be located in the original pattern.
                part[2] = parseFlags(flagsStr, entryMatcher.start(3));
            }
            else {
                // An entry without flags gets an empty array, which apply skips.
                part[2] = new Object[0];
            }
        }

        final Object[][] cpart = new Object[parts.size()][];
        final Object[][] finalPart = parts.toArray(cpart);

        return (new TextPattern(finalPart));
    }

    /**
     * Returns a flat array of alternating operation codes and argument arrays; e.g. "tr;uc" gives
     * {1, {}, 3, {}}. A flag's name is its first two characters (or its only one), matched
     * case-insensitively. The rest of the flag, split on unescaped commas, is its argument list.
     * Unknown names and bad or missing arguments raise a CompileException whose offsets are
     * shifted by offset into the full pattern.
     */
    private static Object[] parseFlags(final String flagsStr, final int offset) throws CompileException {
        final Matcher flagMatcher = FLAG_PATTERN.matcher(flagsStr);

        final List<Object> params = new ArrayList<>(4);
        String flag, paramStr;
        String[] sargs;

        while (flagMatcher.find()) {
            flag = flagMatcher.group(0);
            if (flag == null) {
                continue;
            }
            final int flagLen = flag.length();
            if (flagLen <= 0) {
                continue;
            }

            // Names are positional with no separator, so "sp-,0,2" is flag "sp" with arguments
            // "-", "0" and "2". The one-letter aliases t, l and u only apply when the flag is a
            // single character.
            final String flagName = (flagLen > 1 ? flag.substring(0, 2) : flag);
            paramStr = (flagLen > 1 ? flag.substring(2) : "");

            final String key = flagName.toLowerCase();

            // With limit 0, trailing empty strings are dropped, while an empty parameter string
            // still yields one empty argument.
            sargs = (flagLen > 1 ? FLAG_ARGS_PATTERN.split(paramStr, 0) : new String[0]);
            for (int i = 0, size = sargs.length; i < size; i++) {
                final String str = sargs[i];
                if (str == null) {
                    sargs[i] = "";
                }
                else {
                    sargs[i] = ESCAPE_PATTERN.matcher(str).replaceAll("$1");
                }
            }

            final int pindex;
            final Object[] args;
            try {
                // Argument counts are not checked up front. A missing required argument throws
                // ArrayIndexOutOfBoundsException and a non-numeric index throws
                // NumberFormatException; the generic handler below turns both into TYPE_FLAG_ARGS
                // errors.
                switch (key) {
                    case "tr":
                    case "t":
                    case "tm": {
                        pindex = 1;
                        args = null;
                        break;
                    }
                    case "lc":
                    case "l":
                    case "lo": {
                        pindex = 2;
                        args = null;
                        break;
                    }
                    case "uc":
                    case "u":
                    case "up": {
                        pindex = 3;
                        args = null;
                        break;
                    }
                    case "se":
                    case "sp": {
                        pindex = 4;
                        args = new Object[4];
                        // The split and match flags take a regex, a start index, an end index and
                        // an optional separator that defaults to empty.
                        args[0] = Pattern.compile(sargs[0], 0);
                        args[1] = Integer.parseInt(sargs[1].trim());
                        args[2] = Integer.parseInt(sargs[2].trim());
                        args[3] = (sargs.length > 3 ? sargs[3] : "");
                        break;
                    }
                    case "fe":
                    case "fp": {
                        pindex = 5;
                        args = new Object[4];
                        args[0] = Pattern.compile(sargs[0], 0);
                        args[1] = Integer.parseInt(sargs[1].trim());
                        args[2] = Integer.parseInt(sargs[2].trim());
                        args[3] = (sargs.length > 3 ? sargs[3] : "");
                        break;
                    }
                    case "sb":
                    case "su": {
                        pindex = 6;
                        args = new Object[2];
                        args[0] = Integer.parseInt(sargs[0].trim());
                        args[1] = Integer.parseInt(sargs[1].trim());
                        break;
                    }
                    case "rt":
                    case "rp": {
                        pindex = 7;
                        args = new Object[2];
                        args[0] = sargs[0];
                        args[1] = (sargs.length > 1 ? sargs[1] : "");
                        break;
                    }
                    case "rr":
                    case "ra": {
                        pindex = 8;
                        args = new Object[2];
                        args[0] = Pattern.compile(sargs[0], 0);
                        args[1] = (sargs.length > 1 ? sargs[1] : "");
                        break;
                    }
                    case "fl":
                    case "il": {
                        pindex = 9;
                        args = new Object[2];
                        args[0] = Integer.parseInt(sargs[0].trim());
                        args[1] = (sargs.length > 1 ? sargs[1] : "");
                        break;
                    }
                    case "fr":
                    case "ir": {
                        pindex = 10;
                        args = new Object[2];
                        args[0] = Integer.parseInt(sargs[0].trim());
                        args[1] = (sargs.length > 1 ? sargs[1] : "");
                        break;
                    }
                    case "ll":
                    case "sl": {
                        pindex = 11;
                        args = new Object[3];
                        args[0] = Integer.parseInt(sargs[0].trim());
                        args[1] = (sargs.length > 1 ? sargs[1] : "");
                        // The optional third argument is true unless it is given and, once trimmed
                        // and lowercased, does not start with 't'. So "True" and "t" give true,
                        // "false" or "yes" give false, and omitting it gives true.
                        args[2] = (sargs.length >= 3 ? (sargs[2].trim().toLowerCase().startsWith("t") ? true : false) : true);
                        break;
                    }
                    case "lr":
                    case "sr": {
                        pindex = 12;
                        args = new Object[3];
                        args[0] = Integer.parseInt(sargs[0].trim());
                        args[1] = (sargs.length > 1 ? sargs[1] : "");
                        args[2] = (sargs.length >= 3 ? (sargs[2].trim().toLowerCase().startsWith("t") ? true : false) : true);
                        break;
                    }
                    case "lm":
                    case "sm": {
                        pindex = 13;
                        args = new Object[3];
                        args[0] = Integer.parseInt(sargs[0].trim());
                        args[1] = (sargs.length > 1 ? sargs[1] : "");
                        args[2] = (sargs.length >= 3 ? (sargs[2].trim().toLowerCase().startsWith("t") ? true : false) : true);
                        break;
                    }
                    default: {
                        // The error spans just the flag name.
                        final int start = offset + flagMatcher.start(),
                                end = start + key.length();
                        throw new CompileException(CompileException.TYPE_FLAG, start, end, "No such flag (" + key + ")");
                    }
                }
            } catch (CompileException exc) {
                // Rethrown unchanged so that the unknown-flag error is not rewrapped by the
                // generic handler below.
                throw exc;
            } catch (Exception exc) {
                // Argument errors span the parameter text that follows the two-character name.
                final int start = offset + flagMatcher.start() + key.length(),
                        end = start + paramStr.length();
                if (exc instanceof PatternSyntaxException) {
                    throw new CompileException(CompileException.TYPE_FLAG_REGEX_ARGS, start, end,
                            "Invalid regex syntax in arguments (" + paramStr + ")", exc);
                }
                else {
                    throw new CompileException(CompileException.TYPE_FLAG_ARGS, start, end, "Invalid arguments (" + paramStr + ")", exc);
                }
            }

            params.add(pindex);
            params.add((args != null ? args : new Object[0]));
        }

        return (params.toArray(new Object[params.size()]));
    }

    /**
     * Parts in template order as built by compile; apply only reads them.
     */
    private final Object[][] mParts;

    private TextPattern(Object[][] parts) {
        mParts = (parts != null ? parts : new Object[0][]);
    }

    /**
     * Maps an index into 0..max-1, counting negative values back from max. With max 4: 2 stays 2,
     * 10 becomes 3, -1 becomes 3, and -9 becomes 0.
     */
    private static int clampIndex(final int index, final int max) {
        return (index >= 0 ? Math.min(index, max - 1) : Math.max(max + index, 0));
    }

    /**
     * Renders the template. Literal parts are appended as they are. Each entry's value passes
     * through map lookup, then optional regex extraction, then its flags in the order written.
     * Each call builds and returns a new StringBuilder.
     */
    public <T extends Map<? extends CharSequence, ? extends CharSequence>> CharSequence apply(T params) {
        final StringBuilder buffer = new StringBuilder(20);

        for (Object[] part : mParts) {
            if (part.length < 3) {
                buffer.append((CharSequence)part[0]);
                continue;
            }

            final CharSequence entryKey = (CharSequence)part[0];
            final Pattern regex = (Pattern)part[1];
            final Object[] flaggedParams = (Object[])part[2];

            if (entryKey != null) {
                CharSequence entryVal;
                try {
                    // A key missing from the map falls back to the value stored under a null key,
                    // which serves as a default. Maps that reject null keys throw
                    // NullPointerException; that case, like a null map or a null value, renders as
                    // empty.
                    entryVal = (params != null ? (params.containsKey(entryKey) ? params.get(entryKey) : params.get(null)) : null);
                } catch (NullPointerException e) {
                    entryVal = null;
                }

                if (entryVal == null) {
                    entryVal = "";
                }

                if (regex != null) {
                    final Matcher matcher = regex.matcher(entryVal);
                    // Only the first match is kept. When the regex finds nothing, the entry
                    // becomes empty and its flags then run on the empty string.
                    entryVal = (matcher.find() ? entryVal.subSequence(matcher.start(), matcher.end()) : null);
                }

                if (entryVal == null) {
                    entryVal = "";
                }

                final int flen = flaggedParams.length;
                if (flen > 0) {
                    String val = entryVal.toString();

                    int pindex, curLen;
                    Object[] args;
                    boolean gotValue = false;
                    // Codes and argument arrays alternate, so p steps by two and a lone trailing
                    // element would not be read.
                    for (int p = 0; p <= (flen - 2); p += 2) {
                        pindex = (int)flaggedParams[p];
                        if (pindex < 0) {
                            continue;
                        }
                        args = (Object[])flaggedParams[p + 1];
                        curLen = val.length();

                        String output;
                        String sep;
                        int start, end;
                        switch (pindex) {
                            case 1 : { // trim
                                val = val.trim();
                                gotValue = true;
                                break;
                            }
                            case 2 : { // lowercase
                                val = val.toLowerCase();
                                gotValue = true;
                                break;
                            }
                            case 3 : { // uppercase
                                val = val.toUpperCase();
                                gotValue = true;
                                break;
                            }
                            case 4 : // split and extract parts
                            case 5 : { // extract parts (match)
                                final Pattern flagPattern = (Pattern)args[0];

                                start = (int)args[1];
                                end = (int)args[2];

                                sep = (String)args[3];

                                final String[] parts;
                                // Code 4 keeps the pieces between regex matches, and code 5 keeps
                                // the matches themselves; e.g. on "a-b-c" with regex "-", code 4
                                // gives a, b, c, and flag "sp-,0,2,+" renders "a+b".
                                if (pindex == 4) {
                                    parts = flagPattern.split(val, 0);
                                }
                                else {
                                    final List<String> mlist = new ArrayList<>(8);

                                    final Matcher matcher = flagPattern.matcher(val);
                                    while (matcher.find()) {
                                        mlist.add(matcher.group(0));
                                    }

                                    final String[] carray = new String[mlist.size()];
                                    parts = mlist.toArray(carray);
                                }

                                // The range is clamped against one more than the piece count so
                                // that the exclusive end can reach the last piece. With three
                                // pieces psize is 4: start 0 and end -1 select all three, start 1
                                // and end 2 select only the second, and a start past the end
                                // selects nothing.
                                int psize = parts.length + 1;
                                start = clampIndex(start, psize);
                                end = Math.max(clampIndex(end, psize), start);

                                final StringBuilder builder = new StringBuilder(curLen);
                                for (int i = start; i < end; i++) {
                                    // The separator is added only once something has been written,
                                    // so pieces "" and "b" with separator "-" give "b", not "-b".
                                    if (builder.length() > 0) {
                                        builder.append(sep);
                                    }

                                    output = parts[i];
                                    if (output != null) {
                                        builder.append(output);
                                    }
                                }

                                val = builder.toString();

                                gotValue = true;
                                break;
                            }
                            case 6 : { // substring
                                start = (int)args[0];
                                end = (int)args[1];

                                // Clamping against curLen + 1 lets end equal the length; on
                                // "hello", arguments 1,-1 give "ello" and 0,3 give "hel".
                                start = clampIndex(start, curLen + 1);
                                end = Math.max(clampIndex(end, curLen + 1), start);

                                val = val.substring(start, end);
                                gotValue = true;
                                break;
                            }
                            case 7 : { // simple replace
                                final String target = (String)args[0],
                                        replacement = (String)args[1];

                                // Literal replacement of every occurrence, with no regex meaning
                                // in either argument.
                                val = val.replace(target, replacement);
                                gotValue = true;
                                break;
                            }
                            case 8 : { // find replace
                                final Pattern regexPattern = (Pattern)args[0];
                                final String replacement = (String)args[1];

                                // Every match is replaced, and the replacement may refer to groups
                                // with $n, as Matcher.replaceAll allows.
                                val = regexPattern.matcher(val).replaceAll(replacement);

                                gotValue = true;
                                break;
                            }
                            case 9 : { // initial fill
                                // Negative widths become 0 before Text.Filler is called; only the
                                // boolean after the width differs from the ending fill below.
                                start = Math.max((int)args[0], 0);
                                sep = (String)args[1];

                                val = Text.Filler.fill(val, start, true, sep, false);

                                gotValue = true;
                                break;
                            }
                            case 10 : { // ending fill
                                start = Math.max((int)args[0], 0);
                                sep = (String)args[1];

                                val = Text.Filler.fill(val, start, false, sep, false);

                                gotValue = true;
                                break;
                            }
                            case 11 : { // lead limit
                                start = Math.max((int)args[0], 0);
                                sep = (String)args[1];

                                // Negative widths become 0, and the last argument picks where
                                // Text.Limiter puts the ellipsis; codes 12 and 13 differ only in
                                // that constant.
                                val = Text.Limiter.limit(val, start, (boolean)args[2], sep, Text.Limiter.TYPE_ELLIPSIZE_START);

                                gotValue = true;
                                break;
                            }
                            case 12 : { // end limit
                                start = Math.max((int)args[0], 0);
                                sep = (String)args[1];

                                val = Text.Limiter.limit(val, start, (boolean)args[2], sep, Text.Limiter.TYPE_ELLIPSIZE_END);

                                gotValue = true;
                                break;
                            }
                            case 13 : { // limit
                                start = Math.max((int)args[0], 0);
                                sep = (String)args[1];

                                val = Text.Limiter.limit(val, start, (boolean)args[2], sep, Text.Limiter.TYPE_ELLIPSIZE_CENTER);

                                gotValue = true;
                                break;
                            }
                        }
                    }

                    if (gotValue) {
                        entryVal = val;
                    }
                }

                // An empty value appends nothing, so an entry with no value leaves no trace in the
                // output.
                if (entryVal.length() > 0) {
                    buffer.append(entryVal);
                }
            }
        }

        // The builder itself is returned, so callers get a mutable CharSequence and call toString
        // for a String.
        return (buffer);
    }
}
