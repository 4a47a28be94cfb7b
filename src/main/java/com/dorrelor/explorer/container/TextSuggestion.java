/*
 * A list item for text suggestions that bundles an icon, a secondary icon, a title, a subtitle and
 * the text to insert, plus a cursor offset, a replace flag and an optional hook that can rewrite
 * the insertion on demand. Every setter returns the same instance so calls can be chained after
 * create() or with(). Each suggestion carries a set of integer types; filter() keeps only the
 * suggestions whose types match a shared, changeable type value, and provider() hands matching
 * items to a recycler adapter. A suggestion can be built from another one used as a template,
 * which copies its holders, offset, replace flag and hook through applyTo().
 */
package com.dorrelor.explorer.container;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.zenvitec.adapter.SimpleRecyclerAdapter;
import com.zenvitec.container.SimpleFilter;
import com.zenvitec.holder.ImageHolder;
import com.zenvitec.holder.TextHolder;
import com.zenvitec.interfaces.Item;
import com.zenvitec.struct.Tree;

import java.util.concurrent.atomic.AtomicInteger;

public class TextSuggestion extends Tree.IItem implements Item {

    public final ImageHolder image = ImageHolder.create();

    public TextSuggestion setIcon(Drawable icon) {
        image.setIcon(icon);
        return this;
    }

    public TextSuggestion setBitmap(Bitmap bitmap, boolean fitCenter) {
        image.setBitmap(bitmap, fitCenter);
        return this;
    }

    public TextSuggestion setIconRes(Integer ico) {
        image.setIconRes(ico);
        return this;
    }

    public TextSuggestion setTint(Integer tint) {
        image.setTint(tint);
        return this;
    }

    public TextSuggestion setTintRes(Integer tint) {
        image.setTintRes(tint);
        return this;
    }

    public final ImageHolder subImage = ImageHolder.create();

    public TextSuggestion setSubSubIcon(Drawable icon) {
        subImage.setIcon(icon);
        return this;
    }

    public TextSuggestion setSubBitmap(Bitmap bitmap, boolean fitCenter) {
        subImage.setBitmap(bitmap, fitCenter);
        return this;
    }

    public TextSuggestion setSubIconRes(Integer ico) {
        subImage.setIconRes(ico);
        return this;
    }

    public TextSuggestion setSubTint(Integer tint) {
        subImage.setTint(tint);
        return this;
    }

    public TextSuggestion setSubTintRes(Integer tint) {
        subImage.setTintRes(tint);
        return this;
    }

    public final TextHolder text = TextHolder.create();

    public TextSuggestion setText(CharSequence text) {
        this.text.setText(text);
        return this;
    }

    public TextSuggestion setTextRes(Integer txt) {
        text.setTextRes(txt);
        return this;
    }

    public final TextHolder subText = TextHolder.create();

    public TextSuggestion setSubText(CharSequence subText) {
        this.subText.setText(subText);
        return this;
    }

    public TextSuggestion setSubTextRes(Integer subTxt) {
        subText.setTextRes(subTxt);
        return this;
    }

    public final TextHolder insertion = TextHolder.create();

    /**
     * Cursor position for the inserted text, measured from the start of the insertion.
     * getInsertion() hands it to the modifier as the starting selection offset.
     */
    public int offset = 0;
    public boolean replace = false;

    /**
     * Lets a suggestion adjust its insertion text and cursor each time it is requested. It
     * receives the caller's offset, a holder the hook may edit, and the selection offset, which it
     * may overwrite.
     */
    public interface InsertionModifier {
        void onModify(int offset, TextHolder insertion, AtomicInteger selectionOffset);

        /**
         * applyTo() calls this when giving a hook to a copy, so an implementation can return a
         * separate instance instead of sharing itself; by default the same hook is shared.
         */
        default InsertionModifier get() {
            return this;
        }
    }

    /**
     * Builds a new holder from the stored insertion and runs the hook on that holder, so the
     * insertion field itself is left as it was. When selectionOffset is null, a local counter is
     * used and the resulting cursor position cannot reach the caller.
     */
    public TextHolder getInsertion(int offset, AtomicInteger selectionOffset) {
        if (selectionOffset == null)
            selectionOffset = new AtomicInteger();

        // The stored offset is set first so the hook sees it and can shift it, for example from 0
        // to 3 after adding three leading characters.
        selectionOffset.set(this.offset);

        TextHolder modified = new TextHolder(insertion);

        if (insertionModifier != null) {
            insertionModifier.onModify(offset, modified, selectionOffset);
        }

        return modified;
    }

    public InsertionModifier insertionModifier = null;

    public TextSuggestion setInsertion(CharSequence text, int selectionOffset) {
        insertion.setText(text);
        this.offset = selectionOffset;
        return this;
    }

    public TextSuggestion setInsertion(CharSequence insertion, boolean endOffset) {
        this.insertion.setText(insertion);
        // With endOffset the cursor goes after the inserted text: "abc" gives 3, null gives 0.
        // Without it the cursor stays at the start.
        this.offset = (!endOffset || insertion == null) ? 0 : insertion.length();
        return this;
    }

    public TextSuggestion setInsertion(CharSequence text, InsertionModifier modifier, int selectionOffset) {
        insertion.setText(text);
        this.insertionModifier = modifier;
        this.offset = selectionOffset;
        return this;
    }

    public TextSuggestion setInsertion(CharSequence insertion, int selectionOffset, boolean replace) {
        this.insertion.setText(insertion);
        this.offset = selectionOffset;
        this.replace = replace;
        return this;
    }

    public TextSuggestion setInsertion(CharSequence insertion, InsertionModifier modifier, int selectionOffset, boolean replace) {
        this.insertion.setText(insertion);
        this.insertionModifier = modifier;
        this.offset = selectionOffset;
        this.replace = replace;
        return this;
    }

    /**
     * Changes only the text; the offset, replace flag and hook keep their earlier values.
     */
    public TextSuggestion setInsertion(CharSequence text) {
        insertion.setText(text);
        return this;
    }

    public TextSuggestion setInsertionRes(Integer text) {
        insertion.setTextRes(text);
        return this;
    }

    public TextSuggestion setInsertionModifier(InsertionModifier modifier) {
        insertionModifier = modifier;
        return this;
    }

    public TextSuggestion setOffset(int offset) {
        this.offset = offset;
        return this;
    }

    public TextSuggestion setReplace(boolean replace) {
        this.replace = replace;
        return this;
    }

    /**
     * Never null after construction. It is final and is not copied by applyTo(), so a copy keeps
     * the types passed to its own constructor.
     */
    public final int[] types;

    public static TextSuggestion create() {
        return new TextSuggestion((int[]) null);
    }

    public static TextSuggestion with(int[] types) {
        return new TextSuggestion(types);
    }

    public static TextSuggestion with(int[] types, TextSuggestion mock) {
        return new TextSuggestion(types, mock);
    }

    public static TextSuggestion with(int type) {
        return new TextSuggestion(new int[] { type });
    }

    public static TextSuggestion with(int type, TextSuggestion mock) {
        return new TextSuggestion(new int[] { type }, mock);
    }

    /**
     * A null array becomes an empty one, so matches() can loop without a null check and will
     * reject every type.
     */
    public TextSuggestion(int[] types) {
        selectable = false;
        selected = false;
        this.types = (types == null ? new int[0] : types);
    }

    public TextSuggestion(int[] types, TextSuggestion mock) {
        this(types);
        if (mock != null)
            mock.applyTo(this);
    }

    /**
     * Pushes this suggestion's state into dest; a null dest is ignored. The types of dest are left
     * unchanged.
     */
    public void applyTo(TextSuggestion dest) {
        if (dest == null)
            return;
        image.applyTo(dest.image);
        subImage.applyTo(dest.subImage);
        text.applyTo(dest.text);
        subText.applyTo(dest.subText);
        insertion.applyTo(dest.insertion);
        dest.insertionModifier = (insertionModifier != null ? insertionModifier.get() : null);
        dest.offset = offset;
        dest.replace = replace;
    }

    public TextSuggestion copy() {
        return new TextSuggestion(types, this);
    }

    /**
     * Returns true on the first stored type that matches and false when the array is empty.
     * Example with stored types {4}: request 6 in flag mode gives 6 & 4 = 4, a match; in exact
     * mode 6 != 4, so there is no match.
     */
    public boolean matches(int type, boolean isFlag) {
        for (int i = types.length-1; i >= 0; ) {
            final int item = types[i--];

            // Flag mode: every bit of the stored type must be set in the requested type
            if (isFlag ? (type & item) == item : item == type)
                return true;
        }

        return false;
    }

    @Override
    public ImageHolder getImage() {
        return image;
    }

    @Override
    public ImageHolder getSubImage() {
        return subImage;
    }

    @Override
    public TextHolder getText() {
        return text;
    }

    @Override
    public TextHolder getSubText() {
        return subText;
    }

    /**
     * The type is read from the AtomicInteger on every call, so changing it later changes what the
     * same filter accepts. -2 or lower rejects everything, -1 accepts every non-null item of any
     * class, and 0 or higher is tested against each TextSuggestion's types.
     */
    public static SimpleFilter<Tree.Item, TextSuggestion> filter(AtomicInteger type, boolean isFlag) {
        return new SimpleFilter<Tree.Item, TextSuggestion>() {
            @Override
            public boolean filter(Tree.Item raw) {
                final int _type = type.get();

                if (raw == null || _type <= -2)
                    return false;

                if (_type <= -1)
                    return true;

                if (raw instanceof TextSuggestion) {
                    return ((TextSuggestion) raw).matches(_type, isFlag);

                } else {
                    return false;
                }
            }
        };
    }

    /**
     * Returns the item cast to TextSuggestion, or null for items of any other class.
     */
    public static SimpleRecyclerAdapter.Provider<Tree.Item, TextSuggestion> provider() {
        return (s, i) -> {
            if (s instanceof TextSuggestion) {
                return (TextSuggestion) s;
            }
            return null;
        };
    }
}
