package com.zenvitec.builder;

/**
 * Path builder
 * <p>
 * Use this to build a simple path to some folder and file
 */

public class PathBuilder {
    
    /**
     * Path separator
     */
    public static final String PATH_SEPARATOR = "/";


    /**
     * Build path from parts
     */
    public static final String build(String... parts) {

        // If empty parts given
        if ( PathBuilder.isEmpty(parts) )
            return null;

        // Context to merge parts
        String context = null;

        // Merge parts
        for ( String part : parts ) {

            // Format part
            part = PathBuilder.format(part);

            // Skip empty part
            if ( PathBuilder.isEmpty(part) )
                continue;

            // If we already have
            if ( !PathBuilder.isEmpty(context) ) {

                // Add to the parent
                context = context + PATH_SEPARATOR + part;

            } else {

                // Fill context with first part
                context = part;

            }

        }

        // Check context if not empty
        if ( PathBuilder.isEmpty(context) )
            context = null;

        // Return built path
        return context;

    }

    /**
     * Format path: trims it and strips leading and trailing separators
     */
    public static final String format(String whp) {

        // If empty path
        if ( PathBuilder.isEmpty(whp) )
            return null;

        // Trim whp - no blank spaces
        whp = whp.trim();

        // Remove extra separators at the beginning
        while (!PathBuilder.isEmpty(whp) && whp.startsWith(PATH_SEPARATOR) )
            whp = whp.substring(1).trim();

        // Remove extra separators at the end
        while (!PathBuilder.isEmpty(whp) && whp.endsWith(PATH_SEPARATOR) )
            whp = whp.substring(0, whp.length() - 1).trim();

        // Check empty whp
        if (PathBuilder.isEmpty(whp))
            return null;

        // Return whp
        return whp;

    }

    /**
     * Cut the path
     */
    public static final String nextPath(String whp) {

        // Format path
        whp = PathBuilder.format(whp);

        // check
        if ( PathBuilder.isEmpty(whp) )
            return null;

        // Length
        int l = whp.length();

        // Cut the path from the left
        int p = whp.indexOf( PATH_SEPARATOR );

        // If no separator detected
        if ( p < 0 || p > l )
            return null;

        // Check next index
        if ( ++p > l )
            return null;

        // Cut path
        return PathBuilder.format(whp.substring(p));

    }

    /**
     * Get folder/file name
     */
    public static final String get(String whp) {

        // Format path
        whp = PathBuilder.format(whp);

        // check
        if ( PathBuilder.isEmpty(whp) )
            return null;

        // Length
        int l = whp.length();

        // Cut the path from the left
        int p = whp.indexOf( PATH_SEPARATOR );

        // If no separator detected
        if ( p < 0 || p > l )
            return whp;

        // Cut path
        return PathBuilder.format(whp.substring(0, p));

    }

    /**
     * Get folder/file
     */
    public static final String next(String whp) {

        // Format path
        whp = PathBuilder.format(whp);

        // Check empty
        if ( PathBuilder.isEmpty(whp) )
            return null;

        // Cut first path part
        whp = PathBuilder.nextPath(whp);

        // Get folder/file name
        if ( !PathBuilder.isEmpty(whp) )
            return PathBuilder.get(whp);

        // No more paths
        return null;

    }

    /**
     * Get last folder/file name
     */
    public static final String last(String whp) {

        // Format path
        whp = PathBuilder.format(whp);

        // check
        if ( PathBuilder.isEmpty(whp) )
            return null;

        // Length
        int l = whp.length();

        // Cut the path from the right
        int p = whp.lastIndexOf( PATH_SEPARATOR );

        // If no separator detected
        if ( p < 0 || p > l )
            return whp;

        // Check next index
        if ( ++p > l )
            return whp;

        // Cut path
        return PathBuilder.format(whp.substring(p));

    }

    /**
     * Returns whether simple folder/file or more complicated folder/file/folder.../file
     */
    public static final boolean isSinglePart(String whp) {

        // Format whp
        whp = PathBuilder.format(whp);

        // Check empty whp
        if ( PathBuilder.isEmpty(whp) )
            return false;

        // Index of
        return whp.indexOf( PATH_SEPARATOR ) < 0;

    }

    /**
     * Returns whether both formatted paths are equal
     */
    public static final boolean isEqual(String whp1, String whp2) {

        // Format whp
        whp1 = PathBuilder.format(whp1);
        // Both sides go through format, so blanks and separators around a path are ignored: "
        // /a/b/ " equals "a/b". Inner separators are compared as written, so "a//b" differs from
        // "a/b". Two null or empty paths compare unequal, not equal.
        whp2 = PathBuilder.format(whp2);

        // Check empty whp
        if ( PathBuilder.isEmpty(whp1) || PathBuilder.isEmpty(whp2) )
            return false;

        // Return whether path is equal or not
        return whp1.equals(whp2);

    }

    /**
     * Returns whether given string is empty (null, zero length) or not
     */
    private static boolean isEmpty(final String str) {
        // This checks only length, so "  " counts as non-empty here. That is why callers run
        // format first and test the trimmed result. Null and "" are treated alike, so every public
        // method returns null or false for both.
        return str == null || str.length() == 0;
    }

    /**
     * Returns whether given string array is empty (null, zero length) or not
     */
    private static boolean isEmpty(final String[] arr) {
        // Only the array itself is checked. An array holding nothing but nulls or blank parts
        // passes, and build then skips every part and returns null from its final context check.
        // For example, build(null, " / ", "a", "/b/") gives "a/b".
        return arr == null || arr.length == 0;
    }
    
}
