/*
 * Animates layout changes inside a ViewGroup with a ChangeBounds transition started through
 * TransitionManager.beginDelayedTransition. Every overload funnels into the four-argument animate,
 * supplying no Modification, a FastOutSlowInInterpolator, or an AnticipateOvershootInterpolator
 * for the overshoot variants. Call it just before changing the layout, because the transition
 * records the current bounds and then animates the changes applied afterwards. A Modification can
 * narrow or exclude the affected views by id and then adjust the finished TransitionSet.
 */
package com.dorrelor.utility.helper;

import android.animation.TimeInterpolator;
import android.os.Build;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

@SuppressWarnings("unused")
public class AnimationHelper
{
    public static void animate(ViewGroup container, long duration)
    {
        animate(container, duration, new FastOutSlowInInterpolator());
    }

    public static void animateOvershoot(ViewGroup container, long duration)
    {
        animate(container, duration, new AnticipateOvershootInterpolator());
    }

    public static void animate(ViewGroup container, long duration, TimeInterpolator interpolator)
    {
        // A null Modification skips both the id lists and the hook.
        animate(container, null, duration, interpolator);
    }

    public static void animate(ViewGroup container, Modification manipulator, long duration)
    {
        animate(container, manipulator, duration, new FastOutSlowInInterpolator());
    }

    public static void animateOvershoot(ViewGroup container, Modification manipulator, long duration)
    {
        animate(container, manipulator, duration, new AnticipateOvershootInterpolator());
    }

    public static void animate(ViewGroup container, Modification manipulator, long duration, TimeInterpolator interpolator)
    {
        try {
            // The android.transition framework exists from API 19. Below that, or with no
            // container, the call does nothing and the layout change happens without animation.
            if (container != null && (Build.VERSION.SDK_INT >= 19)) {
                TransitionSet set = new TransitionSet();
                set.setOrdering(TransitionSet.ORDERING_TOGETHER);
                // The duration is set on the set, which passes it to each transition added to it,
                // including the ChangeBounds added below.
                set.setDuration(duration);

                ChangeBounds changeBounds = new ChangeBounds();
                // A null interpolator leaves ChangeBounds with its own default.
                if (interpolator != null) changeBounds.setInterpolator(interpolator);

                set.addTransition(changeBounds);
                if (manipulator != null) {
                    // A failure while applying ids is caught here, so the hook below still runs.
                    try {
                        if (manipulator.idTargetList != null)
                            for (int id : manipulator.idTargetList)
                                set.addTarget(id);

                        if (manipulator.idExcludeList != null)
                            for (int id : manipulator.idExcludeList)
                                set.excludeTarget(id, true);

                        if (manipulator.idChildExcludeList != null)
                            for (int id : manipulator.idChildExcludeList)
                                set.excludeChildren(id, true);
                    } catch (Exception e) { }
                }

                // The hook runs after the id lists, so it sees the targets and exclusions already
                // set and can override them.
                if (manipulator != null) {
                    try {
                        manipulator.onModifyTransition(set);
                    } catch (Exception ignored) { }
                }

                TransitionManager.beginDelayedTransition(container, set);
            }
        } catch (Exception ignored) { }
    }

    /**
     * Options passed to animate. Subclass it and override onModifyTransition to change the set
     * further.
     */
    public static class Modification
    {
        public void onModifyTransition(Transition transition) { }

        /**
         * Ids added as targets of the whole set. When given, only views with these ids are
         * animated.
         */
        public int[] idTargetList;
        /**
         * Views with these ids are excluded from the transition.
         */
        public int[] idExcludeList;
        /**
         * Children of views with these ids are excluded, but the views themselves are not.
         */
        public int[] idChildExcludeList;
    }
}
