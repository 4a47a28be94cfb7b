package com.dorrelor.utility.comparator;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This comparator can be used to correctly compare strings to each other.
 * This is used to compare numerical based titles like "123aaa" to get
 * the correct sorting like "1, 2, 3" instead of "1, 123, 2, 3".
 * Mixed content like "asdf2, asdf5, asdf1, ..." would get sorted
 * using their numerical part.
 */
public class StringComparator implements Comparator<CharSequence> {

    /**
     * Each find() takes a run of non-digits followed by a run of digits, and either run may be
     * empty. For example, "abc12de" yields ("abc", "12"), then ("de", ""), then an empty match at
     * the end of the input.
     */
    private static final Pattern PATTERN = Pattern.compile("(\\D*)(\\d*)");

    private final boolean ignoreCase;

    public StringComparator() {
        ignoreCase = false;
    }

    public StringComparator(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    /**
     * Compares two objects.
     *
     * Use {@link #compare(boolean, CharSequence, CharSequence)} for
     * custom settings.
     *
     * @param obj1 first item to compare
     * @param obj2 second item to compare
     *
     * @return int value which describes the difference
     */
    @Override
    public int compare(CharSequence obj1, CharSequence obj2) {
        return compare(this.ignoreCase, obj1, obj2);
    }

    /**
     * Compares two objects.
     *
     * This can be used to compare strings to each other like numericals
     * or keeping an correct order on mixed content like "asdf1, asdf5, asdf2, asdf11,...".
     *
     * @param ignoreCase ignore case if strings shall not be compared on string base
     * @param obj1 first item to compare
     * @param obj2 second item to compare
     *
     * @return int value which describes the difference
     */
    public static final int compare(boolean ignoreCase, CharSequence obj1, CharSequence obj2) {
        // A null first argument sorts first, and a null second argument sorts last.
        if (obj1 == null) {
            return -1;
        } else if (obj2 == null) {
            return 1;
        }

        try {
            final Pattern pattern = PATTERN;
            final Matcher matcher1 = pattern.matcher(obj1);
            final Matcher matcher2 = pattern.matcher(obj2);

            // Both matchers advance one chunk per round. Because of the short-circuit, the second
            // matcher is not advanced once the first finds nothing.
            while (matcher1.find() && matcher2.find()) {
                final int diff = compareNormally(ignoreCase, matcher1.group(1), matcher2.group(1));
                if (diff != 0) {
                    return diff;
                } else if (matcher1.group(2).isEmpty()) {
                    // The text prefixes are equal here, so an entry without a number sorts before
                    // one that continues with digits.
                    return matcher2.group(2).isEmpty() ? 0 : -1; //if str1 has no number -> str1 is smaller
                } else if (matcher2.group(2).isEmpty()) {
                    return 1; //str2 has no number, so it has to be bigger than str1
                }
                // BigInteger compares digit runs of any length by value without overflow. "asdf2"
                // sorts before "asdf11", and "007" equals "7", so the loop continues past them.
                final BigInteger num1 = new BigInteger(matcher1.group(2));
                final BigInteger num2 = new BigInteger(matcher2.group(2));
                final int diffNum = num1.compareTo(num2);
                if (diffNum != 0) {
                    return diffNum; //if str1 has a bigger number -> str1 is bigger than str2
                }
                //else go through the next round
            }
            // Once one input runs out of chunks, the input that reached its end first is the
            // smaller one.
            return matcher1.hitEnd() && matcher2.hitEnd() ? 0 : matcher1.hitEnd() ? -1 : 1; //if str1 is empty -> str1 is smaller or if str2 is empty -> str1 is bigger; here both are at the end

        } catch (Exception e1) {
            try {
                // Any exception during chunk parsing falls back to a plain whole-string
                // comparison.
                return compareNormally(ignoreCase, String.valueOf(obj1), String.valueOf(obj2)); //use compareNormally if anything is wrong
            } catch (Exception e2) {
                return 0; //else circumvent null pointer issues
            }
        }
    }

    private static final int compareNormally(boolean ignoreCase, String obj1, String obj2) {
        if (obj1 == null) {
            return -1;
        } else if (obj2 == null) {
            return 1;
        }

        return !ignoreCase ? obj1.compareTo(obj2) : obj1.compareToIgnoreCase(obj2);
    }
}
