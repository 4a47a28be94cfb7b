package com.dorrelor.explorer.interfaces;

public interface Callback {
    void onNotify();

    void onAbort();

    /**
     * Forwards every call to both callbacks, first then second.
     */
    final class DualCallback implements Callback {
        private final Callback first;
        private final Callback second;

        private DualCallback(Callback first, Callback second) {
            this.first = first;
            this.second = second;
        }

        /**
         * @return The other callback if one is null, otherwise both joined
         */
        public static Callback merge(Callback first, Callback second) {
            if (first == null) return second;
            if (second == null) return first;
            return new DualCallback(first, second);
        }

        @Override
        public void onNotify() {
            first.onNotify();
            second.onNotify();
        }

        @Override
        public void onAbort() {
            first.onAbort();
            second.onAbort();
        }
    }
}
