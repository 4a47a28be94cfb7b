/*
 * ImageView that keeps image and background failures from crashing drawing or layout. Exceptions
 * from each setter are only printed, while other Throwables such as memory errors reset the image
 * or background to a transparent colour resource and request a garbage collection. When drawing
 * throws, or the shown bitmap has been recycled, refresh() runs: it shows defaultImageId as a
 * placeholder, then calls the Reloadable listener and the Runnable so the owner can load the real
 * image again. Refreshes are throttled to one per MAX_REFRESH_DELAY milliseconds, because onDraw
 * can hit the same failure on every frame.
 */
package com.dorrelor.explorer.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.dorrelor.explorer.interfaces.Reloadable;

public class CustomImageView extends AppCompatImageView
{
    private static final int NO_ID = 0;
    /**
     * Minimum gap in milliseconds between two refreshes, and calls inside that window return
     * without doing anything.
     */
    private static final long MAX_REFRESH_DELAY = 70L;

    /**
     * Called with this view on each accepted refresh, before onRefreshRunnable.
     */
    private Reloadable<ImageView> onRefreshListener;
    private Runnable onRefreshRunnable;

    /**
     * NO_ID means no placeholder is set, so refresh() leaves the current image and only calls the
     * callbacks.
     */
    private int defaultImageId;
    /**
     * -1 marks "never refreshed", so the first refresh always passes the throttle.
     */
    private long lastRefresh = -1L;



    public CustomImageView(@NonNull Context context)
    {
        super(context);
    }

    public CustomImageView(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }



    /**
     * Exceptions are only logged and the old background stays. An Error instead falls back to a
     * transparent colour resource, which needs no bitmap, then asks the VM to collect.
     */
    @Override
    public void setBackgroundResource(int resid)
    {
        try
        {
            super.setBackgroundResource(resid);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        catch(Throwable tr)
        {
            tr.printStackTrace();
            try
            {
                super.setBackgroundResource(android.R.color.transparent);
            }
            catch(Throwable ignored){}
            try
            {
                System.gc();
            }
            catch(Throwable ignored){}
        }
    }

    /**
     * The fallback goes through setBackgroundResource with a colour, not through a drawable, so it
     * does not depend on the drawable that just failed.
     */
    @Override
    public void setBackgroundDrawable(Drawable background)
    {
        try
        {
            super.setBackgroundDrawable(background);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        catch(Throwable tr)
        {
            tr.printStackTrace();
            try
            {
                super.setBackgroundResource(android.R.color.transparent);
            }
            catch(Throwable ignored){}
            try
            {
                System.gc();
            }
            catch(Throwable ignored){}
        }
    }

    /**
     * Loading from a URI decodes the image, so a memory error there leaves a transparent image
     * instead of a half-set one.
     */
    @Override
    public void setImageURI(Uri uri)
    {
        try
        {
            super.setImageURI(uri);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        catch(Throwable tr)
        {
            tr.printStackTrace();
            try
            {
                super.setImageResource(android.R.color.transparent);
            }
            catch(Throwable ignored){}
            try
            {
                System.gc();
            }
            catch(Throwable ignored){}

        }
    }

    /**
     * The fallback calls the super method directly, so it does not re-enter this override's
     * handling.
     */
    @Override
    public void setImageResource(int resId)
    {
        try
        {
            super.setImageResource(resId);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        catch(Throwable tr)
        {
            tr.printStackTrace();
            try
            {
                super.setImageResource(android.R.color.transparent);
            }
            catch(Throwable ignored){}
            try
            {
                System.gc();
            }
            catch(Throwable ignored){}
        }
    }

    /**
     * Same pattern as setImageResource: exceptions are printed, and Errors clear to transparent
     * and request GC.
     */
    @Override
    public void setImageDrawable(Drawable drawable)
    {
        try
        {
            super.setImageDrawable(drawable);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        catch(Throwable tr)
        {
            tr.printStackTrace();
            try
            {
                super.setImageResource(android.R.color.transparent);
            }
            catch(Throwable ignored){}
            try
            {
                System.gc();
            }
            catch(Throwable ignored){}
        }
    }

    /**
     * A bitmap too large to use ends up as a transparent image, not as a crash inside the view.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap)
    {
        try
        {
            super.setImageBitmap(bitmap);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        catch(Throwable tr)
        {
            tr.printStackTrace();
            try
            {
                super.setImageResource(android.R.color.transparent);
            }
            catch(Throwable ignored){}
            try
            {
                System.gc();
            }
            catch(Throwable ignored){}
        }
    }

    /**
     * Reloads the view after a drawing failure: placeholder first, then the owner's callbacks.
     */
    public void refresh()
    {
        try
        {
            long time = System.currentTimeMillis();
            // Throttle: with lastRefresh at 1000, a call at 1050 returns because 1050 < 1070, and
            // a call at 1070 is accepted and stores 1070. A time earlier than lastRefresh, as
            // after a clock change, is also accepted, so a clock moved back cannot block
            // refreshes.
            if(lastRefresh == -1L || time < lastRefresh || time >= lastRefresh + MAX_REFRESH_DELAY)
                lastRefresh = time;
            else
                return;
        }
        catch(Exception ignored){}

        try
        {
            // The placeholder is set before the callbacks, so something valid can be drawn while
            // the listener loads the real image.
            if(defaultImageId != NO_ID)
                super.setImageResource(defaultImageId);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        catch(Throwable tr)
        {
            tr.printStackTrace();
            try
            {
                super.setImageResource(android.R.color.transparent);
            }
            catch(Throwable ignored){}
            try
            {
                System.gc();
            }
            catch(Throwable ignored){}
        }

        try
        {
            // Both callbacks run in order inside one try, so if the listener throws, the runnable
            // is skipped for this refresh.
            if(onRefreshListener != null)
                onRefreshListener.onReload(this);

            if(onRefreshRunnable != null)
                onRefreshRunnable.run();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        catch(Throwable tr)
        {
            tr.printStackTrace();
            try
            {
                super.setImageResource(android.R.color.transparent);
            }
            catch(Throwable ignored){}
            try
            {
                System.gc();
            }
            catch(Throwable ignored){}
        }
    }

    /**
     * Handles failures inside the normal drawing path and also detects a recycled bitmap that has
     * not failed yet.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        boolean refreshed = false;

        try
        {
            super.onDraw(canvas);
        }
        catch(Exception e)
        {
            // Marks that refresh already ran, so the recycled-bitmap check below does not trigger
            // a second one in the same frame.
            refreshed = true;
            refresh();
        }
        catch(Throwable tr)
        {
            tr.printStackTrace();
            try
            {
                super.setImageResource(android.R.color.transparent);
            }
            catch(Throwable ignored){}
            try
            {
                System.gc();
            }
            catch(Throwable ignored){}
        }

        if(!refreshed)
        {
            try
            {
                Drawable d = getDrawable();
                if(d != null && d instanceof BitmapDrawable)
                {
                    Bitmap b = ((BitmapDrawable) d).getBitmap();
                    // Drawing a recycled bitmap fails, so a recycled one triggers a reload before
                    // the next frame reaches it.
                    if(b != null && b.isRecycled())
                        refresh();
                }
            }
            catch(Exception ignored){}
            catch(Throwable tr)
            {
                tr.printStackTrace();
                try
                {
                    super.setImageResource(android.R.color.transparent);
                }
                catch(Throwable ignored){}
                try
                {
                    System.gc();
                }
                catch(Throwable ignored){}
            }
        }
    }

    /**
     * Covers failures in the whole draw pass, such as the background, which onDraw alone would not
     * catch.
     */
    @Override
    public void draw(Canvas canvas)
    {
        try
        {
            super.draw(canvas);
        }
        catch(Exception e)
        {
            refresh();
        }
        catch(Throwable tr)
        {
            tr.printStackTrace();
            try
            {
                super.setImageResource(android.R.color.transparent);
            }
            catch(Throwable ignored){}
            try
            {
                System.gc();
            }
            catch(Throwable ignored){}
        }
    }



    public void setOnRefreshListener(Reloadable<ImageView> onRefreshListener)
    {
        this.onRefreshListener = onRefreshListener;
    }

    public void setOnRefreshRunnable(Runnable onRefreshRunnable)
    {
        this.onRefreshRunnable = onRefreshRunnable;
    }

    public void setDefaultImageId(int defaultImageId)
    {
        this.defaultImageId = defaultImageId;
    }

    /**
     * Visible means the view is shown, has a View parent that is shown too, and its bounds overlap
     * the rectangle from the parent's origin to its right and bottom edges. For example, with a
     * parent of right 1080 and bottom 1920, a view whose top is 2000 does not overlap, so the
     * result is false.
     */
    private static boolean isVisible(View view)
    {
        if(view == null)
            return false;

        if (!view.isShown())
            return false;

        final ViewParent parent = view.getParent();
        if(parent == null)
            return false;

        if(!(parent instanceof View))
            return false;

        final View applicationWindow = (View) parent;
        if(applicationWindow == null)
            return false;

        if (!applicationWindow.isShown())
            return false;

        final Rect screen = new Rect(0, 0, applicationWindow.getRight(), applicationWindow.getBottom());
        final Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());

        return rect.intersect(screen);
    }
}
