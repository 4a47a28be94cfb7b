/*
 * Holds precompiled patterns for quoted text, bracketed text, words inside or between angle
 * brackets, and numeric tokens. The static block compiles all of them in one try with MULTILINE,
 * which changes nothing here because none uses ^ or $. If one compile throws, it and all later
 * patterns stay null while earlier ones are kept.
 */
package com.dorrelor.general.helper;

import java.util.regex.Pattern;

public class RegexHelper {
    /**
     * The reluctant .*? stops at the first closing quote, so "'a' and 'b'" gives two matches; dot
     * does not cross newlines, so quotes split across lines never match.
     */
    public static final String SINGLE_QUOTATION_MARKS_REGEX = "'.*?'";
    public static final Pattern SINGLE_QUOTATION_MARKS_PATTERN;
    public static final String DOUBLE_QUOTATION_MARKS_REGEX = "\".*?\"";
    public static final Pattern DOUBLE_QUOTATION_MARKS_PATTERN;
    public static final String QUOTATION_MARKS_REGEX = SINGLE_QUOTATION_MARKS_REGEX + "|" + DOUBLE_QUOTATION_MARKS_REGEX;
    public static final Pattern QUOTATION_MARKS_PATTERN;
    /**
     * Matches both (...) and [...] without nesting: "(a(b)c)" matches only "(a(b)".
     */
    public static final String ROUND_BRACKETS_SIMPLE_REGEX = "\\(.*?\\)|\\[.*?\\]";
    public static final Pattern ROUND_BRACKETS_SIMPLE_PATTERN;
    /**
     * Lookbehind length must be bounded, so only up to three spaces may follow '<' or come before
     * '>'; "< a b >" yields "a b" without the brackets.
     */
    public static final String POINTY_BRACKETS_CONTENT_REGEX = "(?<=<\\s{0,3})[^<>\\s]+(?:\\s+[^<>\\s]+)*(?=\\s{0,3}>)";
    public static final Pattern POINTY_BRACKETS_CONTENT_PATTERN;
    /**
     * The mirror of the pattern above: it takes words between a '>' and the next '<', so "<b> hi
     * </b>" yields "hi".
     */
    public static final String INV_POINTY_BRACKETS_CONTENT_REGEX = "(?<=>\\s{0,3})[^<>\\s]+(?:\\s+[^<>\\s]+)*(?=\\s{0,3}<)";
    public static final Pattern INV_POINTY_BRACKETS_CONTENT_PATTERN;

    /**
     * The lookbehind stops a match from starting right after a digit or underscore; underscores,
     * one decimal point and one lowercase suffix letter are allowed, so "x=1_000.5f" gives
     * "1_000.5f" and ".5" matches too.
     */
    public static final String NUMBER_REGEX = "(?<![\\d_])(((\\d[\\d_]*[.]?[\\d_]*)|([.]?\\d[\\d_]*))[a-z]?)";
    public static final Pattern NUMBER_PATTERN;

    static {
        Pattern singleQuotationMarks_pattern = null;
        Pattern doubleQuotationMarks_pattern = null;
        Pattern quotationMarks_pattern = null;
        Pattern roundBrackets_simple_pattern = null;
        Pattern pointyBrackets_content_pattern = null;
        Pattern inv_pointyBrackets_content_pattern = null;

        Pattern nbr_pattern = null;

        // A throw leaves the current and all later locals null, and those nulls become the public
        // fields below.
        try {
            singleQuotationMarks_pattern = Pattern.compile(SINGLE_QUOTATION_MARKS_REGEX, Pattern.MULTILINE);
            doubleQuotationMarks_pattern = Pattern.compile(DOUBLE_QUOTATION_MARKS_REGEX, Pattern.MULTILINE);
            quotationMarks_pattern = Pattern.compile(QUOTATION_MARKS_REGEX, Pattern.MULTILINE);
            roundBrackets_simple_pattern = Pattern.compile(ROUND_BRACKETS_SIMPLE_REGEX, Pattern.MULTILINE);
            pointyBrackets_content_pattern = Pattern.compile(POINTY_BRACKETS_CONTENT_REGEX, Pattern.MULTILINE);
            inv_pointyBrackets_content_pattern = Pattern.compile(INV_POINTY_BRACKETS_CONTENT_REGEX, Pattern.MULTILINE);

            nbr_pattern = Pattern.compile(NUMBER_REGEX, Pattern.MULTILINE);
        }catch (Throwable throwable) { throwable.printStackTrace(); }

        SINGLE_QUOTATION_MARKS_PATTERN = singleQuotationMarks_pattern;
        DOUBLE_QUOTATION_MARKS_PATTERN = doubleQuotationMarks_pattern;
        QUOTATION_MARKS_PATTERN = quotationMarks_pattern;
        ROUND_BRACKETS_SIMPLE_PATTERN = roundBrackets_simple_pattern;
        POINTY_BRACKETS_CONTENT_PATTERN = pointyBrackets_content_pattern;
        INV_POINTY_BRACKETS_CONTENT_PATTERN = inv_pointyBrackets_content_pattern;

        NUMBER_PATTERN = nbr_pattern;
    }
}
