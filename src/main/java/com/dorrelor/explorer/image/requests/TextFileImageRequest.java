/*
 * Produces a one-character icon for a file: onLoad reads the file's first character, maps digits
 * to "#", treats whitespace as no image, and hands the result to a wrapped TextImageRequest, which
 * renders it and later receives onFinish. applyTo runs on the wrapped request before both its
 * onLoad and its onFinish.
 */
package com.dorrelor.explorer.image.requests;

import android.content.Context;
import android.graphics.Bitmap;

import com.dorrelor.explorer.container.files.FilePointer;
import com.dorrelor.utility.helper.SessionHelper;
import com.dorrelor.utility.tools.TextTools;
import com.zenvitec.image.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class TextFileImageRequest extends ImageLoader.ImageRequest {

    private Context context;
    private File file;
    private TextImageRequest textImage;

    public TextFileImageRequest(Context context, File file, TextImageRequest textImage) {
        super(file.getAbsolutePath());

        this.context = context;
        this.file = file;
        this.textImage = textImage;
    }

    public void setFile(File file) { this.file = file; }

    public void setTextImageRequest(TextImageRequest textImage) { this.textImage = textImage; }

    @Override
    public Bitmap onLoad() {
        // Without a wrapped request there is nothing to render.
        if(textImage == null) return null;
        applyTo(textImage);
        String text = getDisplayedText(context, file);
        if(text != null) {
            // Trimming also drops control characters that are not space separators, so a file
            // starting with a tab gives "\t", which trims to empty and returns null below.
            text = text.trim();
        }
        if(text == null || text.length() <= 0) return null;
        textImage.setText(text);
        return textImage.onLoad();
    }

    /**
     * The bitmap, possibly null, is forwarded to the wrapped request.
     */
    @Override
    public void onFinish(Bitmap bitmap) {
        if(textImage != null) {
            applyTo(textImage);
            textImage.onFinish(bitmap);
        }
    }

    private String getDisplayedText(Context context, File file) {
        if(file == null) return null;
        InputStream inputStream = null;
        try {
            // A FilePointer opens its own stream through the context; if that throws, the direct
            // file read below is tried instead.
            if(file instanceof FilePointer) {
                try {
                    inputStream = ((FilePointer) file).openInputStream(context);
                } catch (Exception e) {
                    inputStream = null;
                }
            }
            // Fall back to reading the file directly
            if(inputStream == null) inputStream = new FileInputStream(file);
            if(inputStream == null) return null;
            char chara = TextTools.readFirstChar(inputStream);
            // A file beginning "42 notes" is shown as "#" rather than "4".
            if(Character.isDigit(chara)) return "#";
            return Character.isSpaceChar(chara)? null : Character.toString(chara);
        } catch (Exception e) { return null; } finally {
            SessionHelper.closeWithoutFail(inputStream);
        }
    }

    /**
     * Cancels by the same absolute-path key the constructor registers; null arguments do nothing.
     */
    public static void cancelRequest(ImageLoader loader, File file) {
        if(loader != null && file != null) {
            loader.cancelRequest(file.getAbsolutePath());
        }
    }
}
