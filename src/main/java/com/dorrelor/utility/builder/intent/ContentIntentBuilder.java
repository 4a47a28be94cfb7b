/*
 * Builds an Intent with no action that carries content Uris: a single Uri becomes the Intent data,
 * while several go into a ClipData with the allow-multiple extra on API 18 and newer. The context,
 * builder and mime arguments are not read.
 */
package com.dorrelor.utility.builder.intent;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.Nullable;

import com.dorrelor.utility.builder.IntentBuilder;

import java.util.ArrayList;

public class ContentIntentBuilder implements IntentBuilder.Builder {

    @Override
    public Intent onBuild(Context context, IntentBuilder intentBuilder, @Nullable ArrayList<Uri> uris, @Nullable String mime) {
        // A null list yields a null Intent, and an empty list yields a bare Intent with nothing
        // set.
        if(uris == null)
            return null;
        Intent i = new Intent();
        try {
            int size = uris.size();
            // With several Uris below API 18 neither branch runs, so the Intent comes back empty.
            if(size > 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                ClipData clipData = buildClipData(uris);
                if(clipData != null)
                    i.setClipData(clipData);
            } else if(size == 1) {
                Uri uri = uris.get(0);
                if(uri != null) {
                    i.setData(uri);
                }
            }
        } catch (Exception ignored) {
        }
        return i;
    }

    @TargetApi(16)
    private ClipData buildClipData(@Nullable ArrayList<Uri> uris) {
        if(uris == null)
            return null;
        ClipData clipData = null;
        try {
            for(Uri uri : uris) {
                if(uri == null)
                    continue;
                try {
                    // The first non-null Uri creates the ClipData with no label and later ones are
                    // appended as items, so null entries are skipped and an all-null list returns
                    // null.
                    if(clipData == null) {
                        clipData = ClipData.newRawUri(null, uri);
                    } else {
                        ClipData.Item item = new ClipData.Item(uri);
                        clipData.addItem(item);
                    }
                } catch (Exception ignored) {
                }
            }
        }catch (Exception ignored) {
        }
        return clipData;
    }
}
