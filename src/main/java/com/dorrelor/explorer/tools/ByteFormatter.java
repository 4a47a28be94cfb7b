/*
 * Turns a count into text in the largest unit that fits; with the defaults, 1536 becomes "1.5 KB".
 * Each formatter holds parallel arrays of dividers and unit labels, ordered from largest to
 * smallest, and falls back to the 1024-based byte tables when either array is null. format picks
 * the first divider not above the value and prints the quotient with at most one decimal place.
 */
package com.dorrelor.explorer.tools;

import java.text.DecimalFormat;

public class ByteFormatter
{
    public static ByteFormatter get() {return new ByteFormatter(null, null);}
    public static ByteFormatter get(long[] dividers) {return new ByteFormatter(dividers, null);}
    public static ByteFormatter get(String[] units) {return new ByteFormatter(null, units);}
    public static ByteFormatter get(long[] dividers, String[] units) {return new ByteFormatter(dividers, units);}

    private static final long K = 1024L;
    private static final long M = K * 1024L;
    private static final long G = M * 1024L;
    private static final long T = G * 1024L;
    private static final long P = T * 1024L;
    private static final long E = P * 1024L;

    /**
     * Each divider array is paired index by index with a unit array and ordered largest first,
     * because format stops at the first match.
     */
    public static final long[] byteDividers = {E, P, T, G, M, K, 1};
    public static final long[] bitDividers = {E, P, T, G, M, K, 1};

    public static final String[] byteUnits = {"EB", "PB", "TB", "GB", "MB", "KB", "bytes"};
    public static final String[] bitUnits = {"Eb", "Pb", "Tb", "Gb", "Mb", "kb", "bits"};
    public static final String[] bitPerSecondUnits = {"Eb/s", "Pb/s", "Tb/s", "Gb/s", "Mb/s", "kb/s", "bits/s"};

    private long[] dividers;
    private String[] units;

    public ByteFormatter()
    {
        this(null, null);
    }

    public ByteFormatter(long[] dividers)
    {
        this(dividers, null);
    }

    public ByteFormatter(String[] units)
    {
        this(null, units);
    }

    public ByteFormatter(long[] dividers, String[] units)
    {
        this.dividers = dividers;
        this.units = units;

        if(dividers == null)
            this.dividers = byteDividers;
        if(units == null)
            this.units = byteUnits;
    }

    public String format(long value)
    {
        if(dividers != null && units != null)
        {
            String result = null;

            // Zero and negative values skip the search and use the last, smallest unit, so 0 gives
            // "0 bytes" and -5 gives "-5 bytes".
            if(value <= 0L && dividers.length > 0 && units.length >= dividers.length) {
                final int smallestIndex = dividers.length - 1;
                result = format(value, dividers[smallestIndex], units[smallestIndex]);
            } else {
                if (units.length >= dividers.length) {
                    for (int i = 0; i < dividers.length; i++) {
                        long divider = dividers[i];
                        if (value >= divider) {
                            result = format(value, divider, units[i]);
                            break;
                        }
                    }
                }
            }

            // Stays null when there are fewer units than dividers, or when a positive value is
            // below every divider, which only custom dividers can cause.
            return result;
        }
        else
            throw null;
    }

    private String format(long value, long divider, String unit)
    {
        double result = value;
        if(divider > 1)
            result /= (double) divider;

        // The pattern groups thousands and rounds to one decimal. For example, 1,048,575 bytes is
        // just under the M divider, so it is divided by K and prints as "1,024 KB". The separators
        // follow the default locale.
        return new DecimalFormat("#,##0.#").format(result) + " " + unit;
    }
}
