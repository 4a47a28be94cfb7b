/*
 * Plain data item whose text, sub text and image holders are created once and kept in final
 * fields, so callers change their contents in place; the public fields and the getters hand out
 * the same instances.
 */
package com.zenvitec.container;

import com.zenvitec.holder.ImageHolder;
import com.zenvitec.holder.TextHolder;
import com.zenvitec.interfaces.Item;

/**
 * A plain item with text, sub text, image and one free argument.
 */
public class SimpleItem implements Item {
    public final TextHolder text = TextHolder.create();
    public final TextHolder subText = TextHolder.create();
    public final ImageHolder image = ImageHolder.create();

    private Object arg;

    public Object getArg() {
        return arg;
    }

    public void setArg(Object arg) {
        this.arg = arg;
    }

    @Override
    public TextHolder getText() {
        return text;
    }

    @Override
    public TextHolder getSubText() {
        return subText;
    }

    @Override
    public ImageHolder getImage() {
        return image;
    }
}
