/*
 * Icon button that tints its icon with selectedColor or unselectedColor through a SRC_IN colour
 * filter, depending on which side IconButtonView currently shows. A non-selectable icon is turned
 * back to unselected whenever a side change lands on the selected side, either at the end of the
 * flip animation or after a non-instant select or unselect. The default colours come from
 * ColorManager and grey, and XML attributes can set colours, flip behaviour, selectability and the
 * starting state. The tint for the current side is applied once init ends.
 */
package com.dorrelor.explorer.views;

import android.animation.Animator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.manager.ColorManager;
import com.zenvitec.views.IconButtonView;

public class SelectionIconView extends IconButtonView
{
    /**
     * When false, selection is undone by onSideChanged; it does not block the select call itself.
     */
    private boolean selectable = true;

    private int selectedColor;
    private int unselectedColor;



    public SelectionIconView(Context context)
    {
        super(context);

        init(null, 0);
    }

    public SelectionIconView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init(attrs, 0);
    }

    public SelectionIconView(Context context, AttributeSet attrs, int defAttr)
    {
        super(context, attrs, defAttr);

        init(attrs, defAttr);
    }



    private void init(AttributeSet attrs, int defAttr)
    {
        try
        {
            // Runs the selectable check once the flip animation ends, because the side has only
            // really changed then.
            super.getAnimator().addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation){}

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    try
                    {
                        onSideChanged(isIconSelected(), true);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation){}

                @Override
                public void onAnimationRepeat(Animator animation){}
            });
        }
        catch(Exception ignored){}

        //get default colors
        try
        {
            // Defaults come first, so XML colours can override them and the ColorManager colour is
            // used if none are set.
            selectedColor = ColorManager.get().getCurrentColor();
            unselectedColor = Color.GRAY;
        }
        catch(Exception ignored){}

        if(attrs != null)
        {
            try
            {
                TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.SelectionIconView, defAttr, 0);

                // Indexes as read here: 0 selected colour, 1 unselected colour, 2 noFlip, 3
                // selectable, 4 starting state.
                selectable = typedArray.getBoolean(3, true);

                boolean startSelected = typedArray.getBoolean(4, false);
                try
                {
                    // Selectable is already read, so a non-selectable view declared as starting
                    // selected can be unselected again at once through onSideChanged.
                    if(startSelected)
                        select(false);
                    else
                        unselect(false);
                }
                catch(Exception ignored){}

                boolean noFlip = typedArray.getBoolean(2, false);
                try
                {
                    setNoFlip(noFlip);
                }
                catch(Exception ignored){}

                // Colours are read after the starting side is set, but the tint is applied only
                // below, so it uses the XML colours.
                selectedColor = typedArray.getColor(0, selectedColor);
                unselectedColor = typedArray.getColor(1, unselectedColor);

                typedArray.recycle();
            }
            catch(Exception ignored){}
        }

        try
        {
            // Tints without animation for whichever side init ended on, because the callbacks
            // fired earlier may have used default colours.
            if(isIconSelected())
                onSelectedSideShown(false);
            else
                onUnselectedSideShown(false);
        }
        catch(Exception ignored){}
    }

    /**
     * byAnimation is passed as unselect's instant argument. After an animation the revert is
     * instant and skips another check. Otherwise unselect(false) calls back here once more, and
     * that stops as soon as the icon reports unselected.
     */
    protected void onSideChanged(boolean currentSidesIconSelected, boolean byAnimation)
    {
        try
        {
            if(!selectable && currentSidesIconSelected)
                unselect(byAnimation);
        }
        catch(Exception ignored){}
    }

    @Override
    public void select(boolean instant)
    {
        super.select(instant);

        // Instant changes skip the selectable check here, so select(true) is not reverted by this
        // override.
        if(!instant)
        {
            try
            {
                onSideChanged(isIconSelected(), false);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void unselect(boolean instant)
    {
        super.unselect(instant);

        if(!instant)
        {
            try
            {
                onSideChanged(isIconSelected(), false);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public void setSelectable(boolean selectable)
    {
        this.selectable = selectable;
        // Turning selectability off unselects at once, through a non-instant unselect.
        if(!selectable && isIconSelected())
            unselect(false);
    }

    public void setSelectedColor(int selectedColor)
    {
        this.selectedColor = selectedColor;
        // Retints at once only while the selected side is showing. Otherwise the colour is just
        // stored until that side appears.
        if(isIconSelected())
            onSelectedSideShown(true);
    }

    public void setUnselectedColor(int unselectedColor)
    {
        this.unselectedColor = unselectedColor;
        // The same rule for the unselected side: the tint updates now only if that side is
        // visible.
        if(!isIconSelected())
            onUnselectedSideShown(true);
    }

    @Override
    protected void onSelectedSideShown(boolean byAnimation)
    {
        super.onSelectedSideShown(byAnimation);
        // SRC_IN keeps the icon's alpha and replaces its colour with the solid tint, so the icon's
        // own colours are lost.
        super.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onUnselectedSideShown(boolean byAnimation)
    {
        super.onUnselectedSideShown(byAnimation);
        super.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
    }
}
