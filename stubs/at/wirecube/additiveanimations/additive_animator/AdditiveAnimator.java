// Stands in for AdditiveAnimator (at.wirecube:additive_animations): view animations whose changes add up, so overlapping ones combine.
package at.wirecube.additiveanimations.additive_animator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.util.Property;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Offers only scale and rotation, fewer properties than the library; each step runs on its own
 * ValueAnimator adding its share every frame, and a step joined by then() starts when the previous
 * ends, never after a cancel.
 */
public class AdditiveAnimator {
    private static final Map<View, List<Animator>> RUNNING = new WeakHashMap<>();

    private final AdditiveAnimator previous;
    private final List<Change> changes = new ArrayList<>();
    private AdditiveAnimator next;
    private View target;
    private long duration = 300;

    public AdditiveAnimator() {
        previous = null;
    }

    private AdditiveAnimator(AdditiveAnimator previous) {
        this.previous = previous;
        previous.next = this;
        target = previous.target;
        duration = previous.duration;
    }

    public static AdditiveAnimator animate(View view) {
        return new AdditiveAnimator().target(view);
    }

    public static void cancelAnimationsForObject(View view) {
        List<Animator> running = RUNNING.remove(view);
        if (running != null)
            for (Animator animator : running)
                animator.cancel();
    }

    public AdditiveAnimator target(View view) {
        target = view;
        return this;
    }

    public AdditiveAnimator setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public AdditiveAnimator scaleBy(float by) {
        changes.add(new Change(View.SCALE_X, by, true));
        changes.add(new Change(View.SCALE_Y, by, true));
        return this;
    }

    public AdditiveAnimator rotation(float to) {
        changes.add(new Change(View.ROTATION, to, false));
        return this;
    }

    /** Starts a step that runs once this one has ended. */
    public AdditiveAnimator then() {
        return new AdditiveAnimator(this);
    }

    public void start() {
        AdditiveAnimator first = this;
        while (first.previous != null)
            first = first.previous;
        first.run();
    }

    private void run() {
        final View view = target;
        final float[] deltas = new float[changes.size()];
        for (int i = 0; i < deltas.length; i++)
            deltas[i] = changes.get(i).by ? changes.get(i).value : changes.get(i).value - changes.get(i).property.get(view);
        final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private float done;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame adds only this animation's share, so others running on the view keep theirs.
                float fraction = (float) animation.getAnimatedValue();
                for (int i = 0; i < deltas.length; i++) {
                    Property<View, Float> property = changes.get(i).property;
                    property.set(view, property.get(view) + deltas[i] * (fraction - done));
                }
                done = fraction;
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                List<Animator> running = RUNNING.get(view);
                if (running != null)
                    running.remove(animator);
                if (!canceled && next != null)
                    next.run();
            }
        });
        List<Animator> running = RUNNING.get(view);
        if (running == null)
            RUNNING.put(view, running = new ArrayList<>());
        running.add(animator);
        animator.start();
    }

    private static class Change {
        final Property<View, Float> property;
        final float value;
        final boolean by;

        Change(Property<View, Float> property, float value, boolean by) {
            this.property = property;
            this.value = value;
            this.by = by;
        }
    }
}
