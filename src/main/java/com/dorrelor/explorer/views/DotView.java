/*
 * Draws a filled circle centred in the view, with an optional ring of borderSize pixels around it.
 * The circle starts in the theme's colorPrimary and the border in white, and XML attributes can
 * override both colours, the border size and autoUpdate. With autoUpdate, which is on by default,
 * the view registers with ColorManager, and each colour update it sends repaints the circle.
 * Detaching from the window unregisters it.
 */
package com.dorrelor.explorer.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.manager.ColorManager;
import com.zenvitec.tools.Tools;

public class DotView extends View implements ColorManager.OnUpdateColors
{
    private Paint paintBorder;
    private Paint paintCircle;

    private int borderSize;

    /**
     * Starts false, so the setAutoUpdate(true) call in init passes the equality guard and really
     * registers the listener.
     */
    private boolean autoUpdate;



    public DotView(Context context)
    {
        super(context);

        init(null);
    }

    public DotView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init(attrs);
    }

    public DotView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        init(attrs);
    }

    public DotView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);

        init(attrs);
    }



    private void init(AttributeSet attrs)
    {
        paintBorder = new Paint();
        paintCircle = new Paint();

        try
        {
            paintBorder.setColor(Color.WHITE);
            paintCircle.setColor(fetchColor());
        }
        catch(Exception ignored){}

        try
        {
            paintBorder.setAntiAlias(true);
            paintBorder.setDither(true);

            paintCircle.setAntiAlias(true);
            paintCircle.setDither(true);
        }
        catch(Exception ignored){}

        // Local default that the XML may override. The field is changed only through
        // setAutoUpdate, so registration and the flag stay in step.
        boolean autoUpdate = true;

        if(attrs != null)
        {
            try
            {
                // Indexes as read here: 0 autoUpdate, 1 border colour, 2 border size, 3 circle
                // colour.
                TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.DotView, 0, 0);

                autoUpdate = a.getBoolean(0, true);

                // Each default is the colour already set, so a missing attribute keeps the theme
                // colour or white.
                paintCircle.setColor(a.getColor(3, paintCircle.getColor()));
                paintBorder.setColor(a.getColor(1, paintBorder.getColor()));

                // An absent size gives 0, which means no border ring is drawn.
                setBorderSize(a.getDimensionPixelSize(2, 0));

                a.recycle();
            }
            catch(Exception ignored){}
        }

        if(autoUpdate)
            setAutoUpdate(true);
    }

    public void setAutoUpdate(boolean autoUpdate)
    {
        // Repeating the current value does nothing, so the view is never added to ColorManager
        // twice.
        if(this.autoUpdate == autoUpdate)
            return;

        this.autoUpdate = autoUpdate;

        try
        {
            if(autoUpdate)
                ColorManager.get().addOnUpdateListener(this);
            else
                ColorManager.get().removeOnUpdateListener(this);
        }
        catch(Exception ignored){}
    }

    /**
     * Reads colorPrimary through a styled-attribute lookup. If the attribute cannot be resolved,
     * the result is 0, which is fully transparent.
     */
    private int fetchColor()
    {
        TypedValue typedValue = new TypedValue();

        TypedArray a = getContext().obtainStyledAttributes(typedValue.data, new int[] { R.attr.colorPrimary });
        int color = a.getColor(0, 0);

        a.recycle();

        return color;
    }

    public Paint getPaintBorder()
    {
        return paintBorder;
    }

    public Paint getPaintCircle()
    {
        return paintCircle;
    }

    /**
     * A negative converted size is clamped to 0, which hides the border.
     */
    public void setBorderSizeInDp(int dp)
    {
        try
        {
            int sizeInPX = Tools.dpToPx(dp);
            setBorderSize(sizeInPX < 0 ? 0 : sizeInPX);
        }
        catch(Exception ignored){}
    }

    /**
     * Does not invalidate, so the new size shows on the next redraw.
     */
    public void setBorderSize(int borderSize)
    {
        this.borderSize = borderSize;
    }

    public void setBorderColor(int color)
    {
        paintBorder.setColor(color);
        invalidate();
    }

    public void setCircleColor(int color)
    {
        paintCircle.setColor(color);
        invalidate();
    }

    @Override
    public void onUpdateColor(int color)
    {
        if(!autoUpdate)
            return;

        // Only the circle follows ColorManager, and the border keeps its colour.
        setCircleColor(color);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int myWidth = widthMeasureSpec;
        int widthMode = MeasureSpec.getMode(myWidth);
        int widthSize = MeasureSpec.getSize(myWidth);

        int myHeight = heightMeasureSpec;
        int heightMode = MeasureSpec.getMode(myHeight);
        int heightSize = MeasureSpec.getSize(myHeight);

        // Takes the spec sizes whatever their mode, so with wrap_content the view fills all the
        // space its parent offers.
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        // Guards sizes set directly through setBorderSize, since a negative border would make the
        // inner circle larger than the outer one.
        if(borderSize < 0)
            borderSize = 0;

        // Example: a 100 by 60 view with a border of 4 gives outR 30 and innerR 26, centred at
        // (50, 30). The border circle is painted in full and the inner circle over it, which
        // leaves a 4 px ring.
        int outR = Math.min(width, height)/2;
        int innerR = Math.min(width, height)/2 - borderSize;

        int cx = width / 2;
        int cy = height / 2;

        if(borderSize > 0)
            canvas.drawCircle(cx, cy, outR, paintBorder);

        canvas.drawCircle(cx, cy, innerR, paintCircle);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        try
        {
            // Stops ColorManager from calling back into a view that is no longer in a window.
            ColorManager.get().removeOnUpdateListener(this);
        }
        catch(Exception ignored){}
    }

}
