/*
 * Describes one chip: its image, an optional sub-image, its text and subtext, whether it can be
 * closed, a listener and a dot color. Each image can come from a Drawable, a resource id or a
 * Bitmap, and each text from a String or a string resource id. The Context-taking getters return a
 * directly set value first, then try the resource id, and give null when neither works. Equality
 * and hashing look only at the direct text and subtext strings. Setters return the same instance
 * so calls can be chained after create().
 */
package com.dorrelor.explorer.container;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.zenvitec.holder.ColorHolder;

public class ChipItem {

    private Drawable image;
    private Drawable subImage;

    /**
     * These ids default to 0 when no constructor or setter supplies them. The getters try to load
     * them only when no Drawable or String was set.
     */
    private int imageId;
    private int subImageId;

    /**
     * Bitmaps are kept apart from the Drawable path. getImage never falls back to bitmap, so a
     * caller must check getBitmap separately.
     */
    private Bitmap bitmap;
    private Bitmap subBitmap;

    private String text;
    private String subText;

    private int textId;
    private int subTextId;

    private ChipListener chipListener;

    private boolean closeable;

    /**
     * This final holder is created once per chip and changed in place by setDotColor,
     * setDotColorRes and clearDotColor. Code that holds the result of getDotColor sees those
     * changes.
     */
    public final ColorHolder dotColor = ColorHolder.create();

    public static ChipItem create(){
        return new ChipItem();
    }

    /**
     * Every constructor without a closeable argument sets closeable to true. Only the overloads
     * that take the flag can create a chip that cannot be closed.
     */
    public ChipItem(){
        closeable = true;
    }

    public ChipItem(int imageId, int textId){
        this.imageId = imageId;
        this.textId = textId;
        closeable = true;
    }

    /**
     * Overloads that take closeable and a listener store both. Overloads without them leave the
     * listener null.
     */
    public ChipItem(int imageId, int textId, boolean closeable, ChipListener chipListener){
        this.imageId = imageId;
        this.textId = textId;
        this.closeable = closeable;
        this.chipListener = chipListener;
    }

    public ChipItem(int imageId, int textId, ChipListener chipListener){
        this.imageId = imageId;
        this.textId = textId;
        closeable = true;
        this.chipListener = chipListener;
    }

    public ChipItem(int imageId, int subImageId, int textId){
        this.imageId = imageId;
        this.subImageId = subImageId;
        this.textId = textId;
        closeable = true;
    }

    public ChipItem(int imageId, int subImageId, int textId, int subTextId){
        this.imageId = imageId;
        this.subImageId = subImageId;
        this.textId = textId;
        this.subTextId = subTextId;
        closeable = true;
    }

    public ChipItem(int imageId, int subImageId, int textId, boolean closeable, ChipListener chipListener){
        this.imageId = imageId;
        this.subImageId = subImageId;
        this.textId = textId;
        this.closeable = closeable;
        this.chipListener = chipListener;
    }

    public ChipItem(int imageId, int subImageId, int textId, ChipListener chipListener){
        this.imageId = imageId;
        this.subImageId = subImageId;
        this.textId = textId;
        closeable = true;
        this.chipListener = chipListener;
    }

    public ChipItem(Bitmap bitmap, Bitmap subBitmap, String text){
        this.bitmap = bitmap;
        this.subBitmap = subBitmap;
        this.text = text;
        closeable = true;
    }

    public ChipItem(Bitmap bitmap, Bitmap subBitmap, String text, boolean closeable, ChipListener chipListener){
        this.bitmap = bitmap;
        this.subBitmap = subBitmap;
        this.text = text;
        this.closeable = closeable;
        this.chipListener = chipListener;
    }

    public ChipItem(Bitmap bitmap, Bitmap subBitmap, String text, ChipListener chipListener){
        this.bitmap = bitmap;
        this.subBitmap = subBitmap;
        this.text = text;
        closeable = true;
        this.chipListener = chipListener;
    }

    public ChipItem(Bitmap bitmap, Bitmap subBitmap, String text, String subText){
        this.bitmap = bitmap;
        this.subBitmap = subBitmap;
        this.text = text;
        this.subText = subText;
        closeable = true;
    }

    public ChipItem(Bitmap bitmap, String text){
        this.bitmap = bitmap;
        this.text = text;
        closeable = true;
    }

    public ChipItem(Bitmap bitmap, String text, boolean closeable, ChipListener chipListener){
        this.bitmap = bitmap;
        this.text = text;
        this.closeable = closeable;
        this.chipListener = chipListener;
    }

    public ChipItem(Bitmap bitmap, String text, ChipListener chipListener){
        this.bitmap = bitmap;
        this.text = text;
        closeable = true;
        this.chipListener = chipListener;
    }

    public ChipItem(Drawable image, Drawable subImage, String text){
        this.image = image;
        this.subImage = subImage;
        this.text = text;
        closeable = true;
    }

    public ChipItem(Drawable image, Drawable subImage, String text, boolean closeable, ChipListener chipListener){
        this.image = image;
        this.subImage = subImage;
        this.text = text;
        this.closeable = closeable;
        this.chipListener = chipListener;
    }

    public ChipItem(Drawable image, Drawable subImage, String text, ChipListener chipListener){
        this.image = image;
        this.subImage = subImage;
        this.text = text;
        closeable = true;
        this.chipListener = chipListener;
    }

    public ChipItem(Drawable image, Drawable subImage, String text, String subText){
        this.image = image;
        this.subImage = subImage;
        this.text = text;
        this.subText = subText;
        closeable = true;
    }

    public ChipItem(Drawable image, String text){
        this.image = image;
        this.text = text;
        closeable = true;
    }

    public ChipItem(Drawable image, String text, boolean closeable, ChipListener chipListener){
        this.image = image;
        this.text = text;
        this.closeable = closeable;
        this.chipListener = chipListener;
    }

    public ChipItem(Drawable image, String text, ChipListener chipListener){
        this.image = image;
        this.text = text;
        closeable = true;
        this.chipListener = chipListener;
    }

    /**
     * Each setter writes one field and returns this. For example,
     * ChipItem.create().setTextId(id).setCloseable(false) builds a resource-text chip that cannot
     * be closed.
     */
    public ChipItem setImage(Drawable image){
        this.image = image;
        return this;
    }

    public ChipItem setImageId(int id){
        this.imageId = id;
        return this;
    }

    public ChipItem setBitmap(Bitmap bitmap){
        this.bitmap = bitmap;
        return this;
    }

    public ChipItem setSubImage(Drawable image){
        this.subImage = image;
        return this;
    }

    public ChipItem setSubImageId(int id){
        this.subImageId = id;
        return this;
    }

    public ChipItem setSubBitmap(Bitmap bitmap){
        this.subBitmap = bitmap;
        return this;
    }

    public ChipItem setText(String text){
        this.text = text;
        return this;
    }

    public ChipItem setTextId(int id){
        this.textId = id;
        return this;
    }

    public ChipItem setSubText(String text){
        this.subText = text;
        return this;
    }

    public ChipItem setSubTextId(int id){
        this.subTextId = id;
        return this;
    }

    public ChipItem setCloseable(boolean closeable){
        this.closeable = closeable;
        return this;
    }

    public ChipItem setChipListener(ChipListener chipListener){
        this.chipListener = chipListener;
        return this;
    }

    /**
     * A set Drawable wins. Otherwise, with a non-null context, imageId is loaded through
     * ContextCompat. Any exception from that lookup is swallowed, and null is returned instead.
     */
    public Drawable getImage(Context context){
        if(image != null)
            return image;
        if(context != null)
            try{
                return ContextCompat.getDrawable(context, imageId);
            }catch(Exception ignore){}
        return null;
    }

    public Bitmap getBitmap(){
        return bitmap;
    }

    /**
     * This follows the same order as getImage but uses subImage and subImageId.
     */
    public Drawable getSubImage(Context context){
        if(subImage != null)
            return subImage;
        if(context != null)
            try{
                return ContextCompat.getDrawable(context, subImageId);
            }catch(Exception ignored){}
        return null;
    }

    public Bitmap getSubBitmap(){
        return subBitmap;
    }

    /**
     * A directly set text always wins over textId. After setText("a").setTextId(id), this still
     * returns "a". A failed resource lookup, or a null context, gives null.
     */
    public String getText(Context context){
        if(text != null)
            return text;
        if(context != null)
            try{
                return context.getString(textId);
            }catch(Exception ignored){}
        return null;
    }

    /**
     * Resolves subText before subTextId, with the same null results as getText.
     */
    public String getSubText(Context context){
        if(subText != null)
            return subText;
        if(context != null)
            try{
                return context.getString(subTextId);
            }catch(Exception ignored){}
        return null;
    }

    public ColorHolder getDotColor(){
        return dotColor;
    }

    public ChipItem clearDotColor(){
        dotColor.clear();
        return this;
    }

    /**
     * These methods write the holder's color and colorRes fields directly, and a null Integer is
     * stored as given. Both can be set at once; this class does not choose between them.
     */
    public ChipItem setDotColor(Integer color){
        dotColor.color = color;
        return this;
    }

    public ChipItem setDotColorRes(Integer color){
        dotColor.colorRes = color;
        return this;
    }

    public boolean isCloseable(){
        return closeable;
    }

    public ChipListener getChipListener(){
        return chipListener;
    }

    /**
     * For a non-ChipItem, this falls through to Object.equals, which is an identity check, so it
     * returns false. Only text and subText are compared. Images, resource ids, closeable and the
     * listener are ignored, so two chips built only from resource ids, with both texts null, are
     * equal.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj == null || !(obj instanceof ChipItem))
            return super.equals(obj);
        ChipItem chip = (ChipItem) obj;
        if(!isTextEquals(text, chip.text))
            return false;
        if(!isTextEquals(subText, chip.subText))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal chips hash alike. With both strings null,
        // the result is 31 * 0 + 0 = 0.
        int result = text != null ? text.hashCode() : 0;
        return 31 * result + (subText != null ? subText.hashCode() : 0);
    }

    /**
     * The reference check covers the case where both are null. After it, a single null means the
     * strings differ.
     */
    private boolean isTextEquals(String t1, String t2){
        if(t1 == t2)
            return true;
        if(t1 == null || t2 == null)
            return false;
        return t1.equals(t2);
    }

    /**
     * The base version returns true at once and never runs the callback.
     */
    public boolean load(Runnable callback){
        return true;
    }

    public void unload(){}

    /**
     * Every callback is a no-op by default, and onSelect and onUnselect return true. A listener
     * can override only the events it needs.
     */
    public static class ChipListener{
        public void onClick(ChipItem chipItem){}
        public boolean onSelect(ChipItem chipItem){
            return true;
        }
        public boolean onUnselect(ChipItem chipItem){
            return true;
        }
        public void onClose(ChipItem chipItem){}
        public void onLongClick(ChipItem chipItem){}
    }

}
