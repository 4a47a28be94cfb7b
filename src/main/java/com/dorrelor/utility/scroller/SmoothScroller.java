/*
 * A RecyclerView smooth scroller that takes its snap preference for both axes from one settable
 * value, so a scroll aligns its target according to that value.
 */
package com.dorrelor.utility.scroller;

import android.content.Context;

import androidx.recyclerview.widget.LinearSmoothScroller;

public class SmoothScroller
        extends LinearSmoothScroller {

        private int snapPreference;

        public SmoothScroller(Context context, int preference) {
                super(context);
                snapPreference = preference;
        }

        /**
         * Takes effect for scroll distances computed after the call.
         */
        public void setSnapPreference(int preference) {
                snapPreference = preference;
        }

        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                // Uses the preference passed in by the caller, which shadows the field, and keeps
                // the library's calculation unchanged.
                return super/*Default*/.calculateDtToFit(viewStart, viewEnd, boxStart, boxEnd, snapPreference);
        }

        @Override
        protected int getVerticalSnapPreference() {
                return snapPreference;
        }

        @Override
        protected int getHorizontalSnapPreference() {
                return snapPreference;
        }
}
