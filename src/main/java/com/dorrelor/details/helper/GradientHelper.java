/*
 * Renders a gradient to a bitmap as a background task, optionally drawn over and blurred, and
 * delivers it through onUpdateImage. onLoad lazily creates the drawable and the blur and lets
 * subclasses adjust them in onUpdate. When a positive size is set, it builds the bitmap with
 * create and passes it to setValues. onFinish then takes the first result bitmap and hands it on.
 */
package com.dorrelor.details.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import com.dorrelor.utility.tools.BackgroundTask;
import com.dorrelor.utility.tools.Blur;
import com.zenvitec.tools.ImageTools;

import java.util.ArrayList;

public abstract class GradientHelper extends BackgroundTask<Bitmap> {

    private Context context;

    private GradientDrawable gradientDrawable;

    private Blur blur;

    private int width, height;

    private int[] colors;

    private GradientDrawable.Orientation orientation;

    public GradientHelper(Context context){
        super();

        if(context == null){
            throw new NullPointerException("No context attached");
        }

        this.context = context;

        this.orientation = GradientDrawable.Orientation.TR_BL;

        // Default two-color gradient, used until setColors is called.
        this.colors = new int[]{
                Color.parseColor("#4dceb6"),
                Color.parseColor("#258cc2")
        };
    }

    public int getWidth(){
        return width;
    }

    public int getHeight(){
        return height;
    }

    public GradientHelper setSize(int width, int height){
        this.width = width;
        this.height = height;

        return this;
    }

    /**
     * Only read when the drawable is first built, so it must be set before the first
     * getGradientDrawable or onLoad to have any effect.
     */
    public GradientHelper setOrientation(GradientDrawable.Orientation orientation){
        this.orientation = orientation;

        return this;
    }

    /**
     * Unlike orientation, colors reach an existing drawable at once; before the drawable exists
     * they are used when it is built.
     */
    public GradientHelper setColors(int[] colors){
        this.colors = colors;

        if(gradientDrawable != null){
            gradientDrawable.setColors(colors);
        }

        return this;
    }

    public GradientDrawable getGradientDrawable(){
        if(gradientDrawable == null){
            gradientDrawable = new GradientDrawable(orientation, colors);
            gradientDrawable.setCornerRadius(0.0f);
        }

        return gradientDrawable;
    }

    public Blur getBlur(){
        if(blur == null){
            blur = new Blur(context);
        }

        return blur;
    }

    @Override
    protected void onLoad(ArrayList<Bitmap> result) {
        update();

        if(width > 0 && height > 0){
            Bitmap bitmap = create();

            setValues(bitmap);
        }
    }

    @Override
    protected void onFinish(int status, ArrayList<Bitmap> result) {
        // Only status 2 is handled; any other status, an empty result or a null first bitmap
        // delivers nothing.
        if(status != 2){
            return;
        }

        if(result != null && result.size() > 0){
            Bitmap bitmap = result.get(0);

            if(bitmap == null){
                return;
            }

            onUpdateImage(bitmap);
        }
    }

    private void update(){
        getGradientDrawable();
        getBlur();

        onUpdate(this.gradientDrawable, this.blur);
    }

    /**
     * Returns null when the size is not positive or the drawable or blur is missing; onDraw paints
     * on top of the gradient before blurring.
     */
    private Bitmap create(){
        if(width > 0 && height > 0){
            if(gradientDrawable != null && blur != null){
                Bitmap bitmap = ImageTools.getBitmap(gradientDrawable, width, height);

                if(bitmap != null){
                    Canvas canvas = new Canvas(bitmap);

                    onDraw(canvas);

                    Bitmap blurBitmap = blur.render(bitmap, true, true);

                    // The unblurred bitmap is recycled only when the blur returned a result to
                    // replace it; otherwise the unblurred bitmap itself is returned.
                    if(blurBitmap != null){
                        try {
                            if(bitmap != null && !bitmap.isRecycled()){
                                bitmap.recycle();
                            }

                            System.gc();
                        } catch (Exception ignored) {}

                        bitmap = blurBitmap;
                    }
                }

                return bitmap;
            }
        }

        return null;
    }

    public void onDraw(Canvas canvas){

    }

    public void onUpdate(GradientDrawable gradientDrawable, Blur blur){

    }

    public abstract void onUpdateImage(Bitmap bitmap);

}
