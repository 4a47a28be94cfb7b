/*
 * Holds one playable item: its URI as a string, a playback position, and tag data (title, album,
 * artist, cover, accent color) that load fills in on a background thread. Extraction first reads
 * embedded tags, then falls back to the file and folder names, and finally fills still-empty text
 * fields with a localized "unknown" string. unload clears the tag data but keeps the URI and
 * position, and equals compares URI paths, which is what Playlist relies on for contains and
 * indexOf. Copies made with the copy constructor carry only URI and position, so they must be
 * loaded again.
 */
package com.dorrelor.utility.services.music.container;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;
import androidx.palette.graphics.Palette;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.tools.DocumentFetcher;
import com.dorrelor.utility.interfaces.Execution;
import com.dorrelor.utility.tools.TextTools;
import com.zenvitec.tools.ColorTools;
import com.dorrelor.utility.tools.ImageLoaderTools;
import com.zenvitec.tools.Tools;

import java.io.File;

public class Music {
    /**
     * Stays 0 when there is no cover, no dark vibrant swatch, or the swatch is too light.
     */
    public int color;

    public String title;
    public String album;
    public String artist;

    public Bitmap cover;

    /**
     * Set only by the worker thread in load; when true, load skips extraction and reports success
     * straight away.
     */
    private boolean loaded;

    private String uri;


    public Music(String path) {
        this(new File(path));
    }

    public Music(File file) {
        this(Uri.fromFile(file));
    }

    /**
     * A null Uri leaves the string null, so isValid returns false.
     */
    public Music(Uri uri) {
        unload();

        if (uri != null)
            this.uri = uri.toString();
    }

    /**
     * unload runs first so all tag fields start empty; applyTo then copies only the URI and
     * position.
     */
    public Music(Music music) {
        unload();

        if (music != null)
            music.applyTo(this);
    }

    public void applyTo(Music music) {
        if (music != null) {
            music.uri = uri;
            music.currentPos = currentPos;
        }
    }

    /**
     * Built from the URI's path part, so for a non-file URI the returned File need not exist; null
     * when the URI cannot be parsed.
     */
    public File getFile() {
        try {
            return new File(getUri().getPath());
        } catch (Exception e) {
            return null;
        }
    }

    public Uri getUri() {
        try {
            return Uri.parse(uri);
        } catch (Exception e) {
            return null;
        }
    }

    public DocumentFile getDocumentFile(Context context) {
        if (context == null)
            return null;
        Uri uri = getUri();
        if (uri == null)
            return null;

        try {
            return DocumentFetcher.fetchDocument(context, uri);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only the URI string is checked; the tags play no part.
     */
    public boolean isValid() {
        return uri != null && uri.length() > 0;
    }

    private int currentPos;
    public int getCurrentPos() {
        return currentPos;
    }

    public void setCurrentPos(int time) {
        currentPos = time;
    }

    public void reset() {
        currentPos = 0;
    }

    /**
     * execution.start runs on the caller's thread before any work. For a loaded item finish is
     * called on the same thread; otherwise it is called later from the worker thread.
     */
    public void load(final Context context, final Execution execution) {
        if (execution != null)
            execution.start();
        if (!loaded) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Locking on this item serializes concurrent loads, and the re-check below
                    // lets a second waiting thread skip work the first one already did.
                    synchronized (Music.this) {
                    try {
                        if (!loaded) {
                            // Clears old tags and recycles the old cover before fresh values are
                            // read.
                            unload();
                            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                            try {
                                mmr.setDataSource(context, getUri());

                                title  = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                                album  = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                                artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);

                                loadCover(mmr);
                            } finally {
                                // Released in finally so the retriever is freed even when
                                // setDataSource or extraction throws.
                                mmr.release();
                            }
                        }
                    } catch (Exception e) { }

                    // Fall back to the file and folder names for missing tags
                    try {
                        if (!loaded) {
                            DocumentFile docFile = getDocumentFile(context);
                            if (docFile != null) {
                                if (title == null || !(title.length() > 0))
                                    title = TextTools.getNameWithoutExtension(docFile.getName());
                                if (album == null || !(album.length() > 0)) {
                                    DocumentFile parent = docFile.getParentFile();
                                    if (parent != null)
                                        album = TextTools.getNameWithoutExtension(parent.getName());
                                }
                            }
                        }
                    } catch (Exception e) { }

                    // Success means at least one field was found, counting names from the
                    // fallback; the placeholder text below is added after this check, so it never
                    // turns a failed load into a success.
                    loaded = title != null || album != null || artist != null || cover != null;
                    if (!loaded)
                        unload();

                    // Runs even when nothing was found, so callers always get displayable text; a
                    // failure to read the string is ignored.
                    try {
                        String unknown = context.getString(R.string.media_unknown);

                        if (unknown != null && unknown.length() > 0) {
                            if (title == null || !(title.length() > 0))
                                title = unknown;
                            if (album == null || !(album.length() > 0))
                                album = unknown;
                            if (artist == null || !(artist.length() > 0))
                                artist = unknown;
                        }
                    } catch (Exception e) { }

                    if (execution != null)
                        execution.finish(loaded, Music.this);
                    }
                }
            }).start();
        } else {
            if (execution != null)
                execution.finish(true, this);
        }
    }

    /**
     * Decodes the embedded picture at a 120 dp square request size and derives the accent color
     * from it; any failure leaves cover or color unchanged.
     */
    private void loadCover(MediaMetadataRetriever mmr) {
        try {
            int imageSize = Tools.dpToPx(120);

            byte[] bytes = mmr.getEmbeddedPicture();
            if (bytes != null)
                cover = ImageLoaderTools.loadInReqSize(bytes, imageSize, imageSize);

            if (cover != null) {
                Palette palette = Palette.from(cover).generate();

                // If the palette has no dark vibrant swatch, the next call throws, the catch below
                // swallows it, and color keeps its previous value.
                Palette.Swatch swatch = palette.getDarkVibrantSwatch();
                int color = swatch.getRgb();

                // Only keep the swatch color if it is dark enough
                if (ColorTools.getLightness(color) <= 0.8f)
                    this.color = color;
            }
        } catch (Exception e) { }
    }

    /**
     * Leaves uri and currentPos untouched, so the item stays valid and can be loaded again.
     */
    public void unload() {
        try {
            if (cover != null && !cover.isRecycled())
                cover.recycle();
            cover = null;
        } catch (Exception e) { }

        loaded = false;

        color = 0;

        title = null;
        album = null;
        artist = null;
    }

    @Override
    public boolean equals(Object obj) {
        // Only the path parts of the two URIs are compared, so scheme and authority are ignored;
        // any exception falls back to identity equality.
        try {
            if (obj != null && obj instanceof Music && uri != null)
                return getUri().getPath().equals(((Music)obj).getUri().getPath());
        } catch (Exception e) { }

        return super.equals(obj);
    }
}
