/*
 * Converts between enum constants and their declared names, returning null for null input instead
 * of throwing.
 */
package com.dorrelor.explorer.tools;

public final class ClassTools {
    private ClassTools() {

    }

    public static <T extends Enum<T>> String getNameFromEnum(T instance) {
        if(instance != null)
            return instance.name();
        else
            return null;
    }
    public static <T extends Enum<T>> T getEnumByName(Class<T> c, String name) {
        if(c != null && name != null) {
            try {
                // Matching is exact and case-sensitive, so a name that matches no constant, such
                // as a lowercase variant, returns null.
                return Enum.valueOf(c, name);
            } catch (IllegalArgumentException e) {
                return null;
            }
        } else {
            return null;
        }
    }

}
