/*
 * Holds integer option values for three display settings, each group numbered from zero in its own
 * nested class.
 */
package com.dorrelor.general.registry;

public class EntryRegistry
{
    public static class TabLayout
    {
        public static final int ENTRY_HIDE = 0;
        public static final int ENTRY_SMALL = 1;
        public static final int ENTRY_NORMAL = 2;
    }

    public static class DrawerStyle
    {
        /**
         * ENTRY_NORMAL is 0 here but 2 in TabLayout, so a value only has meaning together with its
         * group.
         */
        public static final int ENTRY_NORMAL = 0;
        public static final int ENTRY_ADVANCED = 1;
        public static final int ENTRY_ADVANCED_3D = 2;
    }

    public static class PreviewImage
    {
        public static final int ENTRY_SQUARE = 0;
        public static final int ENTRY_ROUNDED = 1;
        public static final int ENTRY_ROUND = 2;
    }
}
