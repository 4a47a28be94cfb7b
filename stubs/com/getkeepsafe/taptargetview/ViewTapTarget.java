// Stands in for the public ViewTapTarget of the project's taptargetview fork (1.13.3's is package-private, and this class replaces it): a target on a view, given or found by id.
package com.getkeepsafe.taptargetview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

public class ViewTapTarget extends TapTarget {
    final View view;

    public ViewTapTarget(View view, CharSequence title, CharSequence description) {
        super(title, description);
        if (view == null)
            throw new IllegalArgumentException("Given null view to target");
        this.view = view;
    }

    /** Targets the first of the ids found inside the parent; throws when none is. */
    public ViewTapTarget(View parent, int[] viewIds, CharSequence title, CharSequence description) {
        this(first(parent, null, viewIds), title, description);
    }

    /** Targets the first of the ids found in the activity; throws when none is. */
    public ViewTapTarget(Activity activity, int[] viewIds, CharSequence title, CharSequence description) {
        this(first(null, activity, viewIds), title, description);
    }

    private static View first(View parent, Activity activity, int[] viewIds) {
        for (int id : viewIds) {
            View view = parent != null ? parent.findViewById(id) : activity.findViewById(id);
            if (view != null)
                return view;
        }
        return null;
    }

    /** Once the view is laid out: its bounds on screen, and a picture of it as the icon unless one was set. */
    @Override
    public void onReady(final Runnable runnable) {
        ViewUtil.onLaidOut(view, () -> {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            bounds = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
            if (icon == null && view.getWidth() > 0 && view.getHeight() > 0) {
                Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(picture));
                icon = new BitmapDrawable(view.getResources(), picture);
                icon.setBounds(0, 0, view.getWidth(), view.getHeight());
            }
            runnable.run();
        });
    }
}
