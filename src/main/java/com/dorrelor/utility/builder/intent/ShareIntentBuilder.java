/*
 * Builds a send Intent for a list of Uris. With an Activity context it uses ShareCompat: one Uri
 * becomes a single-stream share, and several become ACTION_SEND_MULTIPLE with the whole list as
 * the stream extra. Other contexts get a plain ACTION_SEND built from the first Uri. Every
 * non-null result also gets the IntentBuilder's first file path as a "path" extra.
 */
package com.dorrelor.utility.builder.intent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.core.app.ShareCompat;

import com.dorrelor.utility.builder.IntentBuilder;

import java.util.ArrayList;

public class ShareIntentBuilder implements IntentBuilder.Builder {

    @Override
    public Intent onBuild(Context context, IntentBuilder intentBuilder, @Nullable ArrayList<Uri> uris, @Nullable String mime) {
        if(uris == null)
            return null;
        Intent i = null;
        // With an Activity and either an empty list or a single null Uri, i stays null and the
        // method returns null.
        if (context != null && context instanceof Activity) {
            if(uris != null && uris.size() == 1) {
                Uri uri = uris.get(0);
                if(uri != null)
                    i = ShareCompat.IntentBuilder.from((Activity) context)
                            .setType(mime)
                            .setStream(uri)
                            .getIntent();
            } else if(uris.size() > 1) {
                i = ShareCompat.IntentBuilder.from((Activity) context)
                        .setType(mime)
                        .getIntent();
                i.setAction(Intent.ACTION_SEND_MULTIPLE);
                i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

            }
        } else {
            // Without an Activity only the first Uri is used, so any further entries are dropped.
            i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            if(uris != null && uris.size() > 0) {
                Uri uri = uris.get(0);
                if (uri != null) {
                    if (mime != null)
                        i.setDataAndType(uri, mime);
                    else
                        i.setData(uri);

                    i.putExtra(Intent.EXTRA_STREAM, uri);
                }
            } else if(mime != null) {
                i.setType(mime);
            }
        }
        try {
            if(i != null && intentBuilder != null && intentBuilder.getFiles() != null && intentBuilder.getFiles().length > 0)
                i.putExtra("path", intentBuilder.getFiles()[0].getAbsolutePath());
        } catch (Exception ignored) {
        }
        return i;
    }

}
