/*
 * Blurs a bitmap with RenderScript's intrinsic blur, optionally shrinking it first and scaling the
 * result back afterwards. render makes a mutable working copy and runs the private render overload
 * repeatTimes times with one RenderScript context. It returns a separate bitmap, or null, and
 * never writes into the input. radius, repeatTimes and maxImageSize are read anew on each render
 * call.
 */
package com.dorrelor.utility.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class Blur {
    /**
     * ScriptIntrinsicBlur accepts radii above 0 and up to 25, so the default is the strongest
     * single pass.
     */
    private final int DEFAULT_RADIUS = 25;
    private final int DEFAULT_REPEAT_TIMES = 1;
    private final float DEFAULT_MAX_IMAGE_SIZE = 400;

    private Context context;
    private int radius;
    private int repeatTimes;
    private float maxImageSize;

    public Blur(Context context){
        this.context = context;
        setRadius(DEFAULT_RADIUS);
        setRepeatTimes(DEFAULT_REPEAT_TIMES);
        setMaxImageSize(DEFAULT_MAX_IMAGE_SIZE);
    }

    public Blur(Context context, int radius, int repeatTimes, float maxImageSize){
        this.context = context;
        this.radius = radius;
        this.repeatTimes = repeatTimes;
        this.maxImageSize = maxImageSize;
    }

    public Bitmap render(Bitmap bitmap, boolean scaleDown, boolean restoreSize){
        if(bitmap == null) return null;
        Bitmap ret = null;
        int oldWidth = bitmap.getWidth();
        int oldHeight = bitmap.getHeight();
        if(scaleDown){
            ret = scaleDown(bitmap);
            // createScaledBitmap returns the source itself when the size is unchanged, so a copy
            // keeps the blur from writing into the caller's bitmap.
            if (ret == bitmap) {
                ret = bitmap.copy(bitmap.getConfig(), true);
            }
        }else{
            ret = bitmap.copy(bitmap.getConfig(), true);
        }
        if(ret != null) {
            if (getRepeatTimes() > 0) {
                // One context serves every pass and is destroyed afterwards; if repeatTimes is
                // zero or less, the result is just the scaled or copied bitmap.
                RenderScript rs = RenderScript.create(context);
                for (int i = 0; i < getRepeatTimes(); i++) {
                    // Each pass reads a snapshot of ret and writes back into ret, so the passes
                    // compound; the snapshot is recycled at once to free its pixels.
                    Bitmap temp = ret.copy(ret.getConfig(), true);
                    render(rs, temp, ret);
                    if (temp != null) {
                        try{
                            if (!temp.isRecycled()) {
                                temp.recycle();
                            }
                        }catch (Exception e){}
                    }
                }
                rs.destroy();
            }
            if(restoreSize){
                // Scaling back restores the original dimensions, but detail lost by shrinking
                // stays lost.
                bitmap = Bitmap.createScaledBitmap(ret, oldWidth, oldHeight, true);
                if(!ret.isRecycled()){
                    ret.recycle();
                }
            }else{
                bitmap = ret;
            }
        }else{
            bitmap = null;
        }
        return bitmap;
    }

    private void render(RenderScript renderScript, Bitmap input, Bitmap output){
        if(renderScript == null) return;
        if(input == null) return;
        if(output == null) return;
        Allocation tmpIn = Allocation.createFromBitmap(renderScript, input, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_GRAPHICS_TEXTURE);
        Allocation tmpOut = Allocation.createFromBitmap(renderScript, output);
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(renderScript, tmpIn.getElement());
        theIntrinsic.setRadius(getRadius());
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(output);
    }

    /**
     * Fits the bitmap into a maxImageSize square while keeping its aspect ratio. For example,
     * 800x600 with 400 gives min(0.5, 0.667) = 0.5, so 400x300. Smaller images are enlarged, so
     * 200x100 becomes 400x200.
     */
    public Bitmap scaleDown(Bitmap bitmap) {
        float ratio = Math.min(
                getMaxImageSize() / bitmap.getWidth(),
                getMaxImageSize() / bitmap.getHeight());
        int width = Math.round(ratio * bitmap.getWidth());
        int height = Math.round(ratio * bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public int getRepeatTimes() {
        return repeatTimes;
    }

    public void setRepeatTimes(int repeatTimes) {
        this.repeatTimes = repeatTimes;
    }

    public float getMaxImageSize() {
        return maxImageSize;
    }

    public void setMaxImageSize(float maxImageSize) {
        this.maxImageSize = maxImageSize;
    }
}
