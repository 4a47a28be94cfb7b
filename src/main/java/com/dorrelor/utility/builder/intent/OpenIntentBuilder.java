/*
 * Turns the first Uri of a list into an ACTION_VIEW Intent, setting it as the data (typed when a
 * mime is given) and as the stream extra, and adds the absolute path of the IntentBuilder's first
 * file as a "path" extra.
 */
package com.dorrelor.utility.builder.intent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.dorrelor.utility.builder.IntentBuilder;

import java.util.ArrayList;

public class OpenIntentBuilder implements IntentBuilder.Builder {

    @Override
    public Intent onBuild(Context context, IntentBuilder intentBuilder, @Nullable ArrayList<Uri> uris, @Nullable String mime) {
        if(uris == null)
            return null;
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        // Entries after the first are ignored; an empty list gives a VIEW Intent typed only by the
        // mime, or untyped when the mime is null.
        if(uris != null && uris.size() > 0) {
            Uri uri = uris.get(0);
            if(uri != null) {
                if (mime != null)
                    i.setDataAndType(uri, mime);
                else
                    i.setData(uri);
                i.putExtra(Intent.EXTRA_STREAM, uri);
                try {
                    if(intentBuilder != null && intentBuilder.getFiles() != null && intentBuilder.getFiles().length > 0)
                        i.putExtra("path", intentBuilder.getFiles()[0].getAbsolutePath());
                } catch (Exception ignored) {
                }
            }
        } else if(mime != null) {
            i.setType(mime);
        }
        return i;
    }

}
