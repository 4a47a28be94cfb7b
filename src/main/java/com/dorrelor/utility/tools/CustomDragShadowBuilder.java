package com.dorrelor.utility.tools;

import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

public class CustomDragShadowBuilder extends View.DragShadowBuilder{

    private Point scaleFactor;

    public CustomDragShadowBuilder(){}

    public CustomDragShadowBuilder(View view){
        super(view);
    }

    @Override
    public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint){

        View v = getView();

        outShadowSize.set(v.getWidth(), v.getHeight());

        try{

            // get custom size if provided
            Point size = getDragShadowSize(v);
            if(size != null)
                outShadowSize.set(size.x, size.y);
        }catch(Exception e){
            //really nothing to do...
        }

        scaleFactor = outShadowSize;

        // if possible, use the center point of the scaled drag shadow
        if(scaleFactor.x > 0 && scaleFactor.y > 0){
            outShadowTouchPoint.set(scaleFactor.x / 2, scaleFactor.y / 2);
        }
    }

    @Override
    public void onDrawShadow(Canvas canvas){

        // if possible, scale the drawing of the drag shadow accordingly
        try{
            if(scaleFactor != null){
                View v = getView();
                float x1 = v.getWidth(), y1 = v.getHeight(),
                        x2 = scaleFactor.x, y2 = scaleFactor.y;
                float ratio = Math.min(x2 / x1, y2 / y1);
                canvas.scale(ratio, ratio);
            }
        }catch(Exception e){
            //really nothing to do...
        }

        super.onDrawShadow(canvas);
    }

    protected Point getDragShadowSize(View v){
        return null;
    }
}
