package com.zenvitec.interfaces;

import com.zenvitec.holder.ImageHolder;
import com.zenvitec.holder.TextHolder;

/**
 * Content of a list or tree row: text, sub text, image and an optional sub image.
 */
public interface Item {
    TextHolder getText();

    TextHolder getSubText();

    ImageHolder getImage();

    /**
     * Items without a second image keep this default.
     */
    default ImageHolder getSubImage() {
        return null;
    }
}
