/*
 * Gives audio files and music folders their icons, uses embedded cover art as thumbnail and
 * preview, and reports title, duration, artist and bitrate. load sets a placeholder icon. postLoad
 * queues an asynchronous cover request whose callback replaces the image only on success, and
 * cancelLoading drops the pending request for the item. getDrawableAdapter and loadProperties each
 * get their own MediaMetadataRetriever from MediaHelper and release it before returning, so they
 * share no retriever state.
 */
package com.dorrelor.explorer.modification.modifications;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.drawable.adapter.BitmapDrawableAdapter;
import com.dorrelor.explorer.helper.MediaHelper;
import com.dorrelor.explorer.helper.PreviewImageHelper;
import com.dorrelor.explorer.image.FileImageLoader;
import com.dorrelor.explorer.image.requests.FileMusicImageRequest;
import com.dorrelor.explorer.interfaces.adapter.DrawableAdapter;
import com.dorrelor.explorer.modification.ModificationLoader;
import com.dorrelor.explorer.tools.ByteFormatter;
import com.zenvitec.tools.Tools;

import org.apache.commons.lang3.time.DurationFormatUtils;

public class MusicModification extends ModificationLoader.Modification {

    @Override
    public void init() {

        addFolder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC));

        addExtension("mp3");
        addExtension("ogg");
        addExtension("oga");
        addExtension("wma");
        addExtension("wav");
        addExtension("m4a");
        addExtension("flac");
        setMimeType("audio/*");

    }

    @Override
    public boolean load(FileItem fileItem) {

        if(fileItem.isDirectory()){

            // Folder icon flagged colorable, file icon not, matching how picture folders and
            // images are treated.
            fileItem.setImageById(R.mipmap.ic_folder_music_dark);
            fileItem.setColorable(true);
        }else{

            fileItem.setImageById(R.mipmap.ic_music);
            fileItem.setColorable(false);
        }

        return true;
    }

    @Override
    public boolean postLoad(FileItem fileItem, Runnable onFinishListener){

        if(!fileItem.isDirectory()) {
            // Thumbnail edge is 90 dp in pixels, or 100 px when the conversion yields zero or
            // less.
            int size = Tools.dpToPx(90);
            if(size <= 0) size = 100;

            // Round flag and corner radius both come from the one stored preview state.
            int state = PreviewImageHelper.getState(getContext());
            boolean round = PreviewImageHelper.isRound(state);
            int radius = PreviewImageHelper.getCornerRadius(state);

            FileImageLoader.requestImage(new FileMusicImageRequest(getContext(), fileItem, size, size, round, radius){
                @Override
                public void onFinish(Bitmap bitmap) {
                    // 1: image loaded
                    if(hasResultCode(1)){
                        // Only a successful result is handled. Otherwise the music placeholder
                        // icon stays and onFinishListener is not run.
                        fileItem.setImage(bitmap);
                        if(onFinishListener != null) onFinishListener.run();
                    }
                }
            });
        }

        // Returns false immediately; the cover image is applied later by the callback.
        return false;
    }

    @Override
    public void cancelLoading(FileItem fileItem) {
        // Cancels the request for this file item on the shared loader.
        FileMusicImageRequest.cancelRequest(FileImageLoader.get(), fileItem);
    }

    @Override
    protected DrawableAdapter getDrawableAdapter(final FileItem fileItem) {
        if(fileItem == null) return null;

        try{
            if(!fileItem.isDirectory()){

                return new BitmapDrawableAdapter(){
                    @Override
                    protected Bitmap loadBitmap() {
                        // A fresh retriever is created for each bitmap load; a null retriever
                        // yields a null bitmap.
                        MediaMetadataRetriever metadataRetriever = MediaHelper.getMediaMetadataRetriever(MusicModification.this.getContext(), fileItem);

                        if(metadataRetriever == null) return null;

                        try{

                            // getEmbeddedPicture returns null when the file has no embedded art.
                            // decodeByteArray returns null for bytes it cannot decode.
                            byte[] art = metadataRetriever.getEmbeddedPicture();
                            if(art == null) return null;

                            return BitmapFactory.decodeByteArray(art, 0, art.length);

                        }finally {
                            // Runs on every return path, including the early null return for
                            // missing art; errors from release are swallowed.
                            try {metadataRetriever.release();}catch (Throwable ignore){}
                        }
                    }
                };
            }
        }catch (Exception ignore){}

        return null;
    }

    @Override
    public void loadProperties(FileItem fileItem) {

        // Cleared before any check so folders, null items and failures show no stale properties.
        clearProperties();
        if(fileItem == null) return;

        if(!fileItem.isFile()) return;

        MediaMetadataRetriever mediaMetadataRetriever = null;
        try{

            mediaMetadataRetriever = MediaHelper.getMediaMetadataRetriever(getContext(), fileItem);
            if(mediaMetadataRetriever == null) return;

            String title = null;
            String durationText = null;
            String artist = null;
            String bitrateText = null;

            try {
                // All four reads share one try block. If one throws, the ones after it stay null
                // and their properties are skipped.
                title = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                durationText = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                artist = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                bitrateText = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            }catch (Exception ignore){}

            try {
                if (title != null && title.length() > 0) {
                    addProperty(getContext().getString(R.string.file_attribute_title), title);
                }
            }catch (Exception ignore){}

            if(durationText != null) {
                try {
                    // Duration is in milliseconds, so "225000" becomes "00:03:45". Text that is
                    // not a number throws and is ignored, and negative values are skipped.
                    long duration = Long.parseLong(durationText);
                    if(duration >= 0) {
                        addProperty(getContext().getString(R.string.file_attribute_duration), DurationFormatUtils.formatDuration(duration, "HH:mm:ss"));
                    }
                } catch (Exception ignore) {
                }
            }

            try {
                if (artist != null && artist.length() > 0) {
                    addProperty(getContext().getString(R.string.file_attribute_artist), artist);
                }
            }catch (Exception ignore){}

            try {
                if(bitrateText != null && bitrateText.length() > 0){

                    // The bitrate is in bits per second and is formatted with the bit dividers and
                    // per-second units. A null or empty formatted result adds nothing.
                    long bitrate = Long.parseLong(bitrateText);
                    if (bitrate >= 0){
                        String formattedBitrate = ByteFormatter.get(ByteFormatter.bitDividers, ByteFormatter.bitPerSecondUnits).format(bitrate);
                        if(formattedBitrate != null && formattedBitrate.length() > 0){

                            addProperty(getContext().getString(R.string.file_attribute_bitrate), formattedBitrate);
                        }
                    }

                }
            }catch (Exception ignore){}

        }catch (Exception ignore){
        }finally {
            // Also reached by the early return when no retriever was obtained, in which case the
            // null check skips release.
            try{
                if(mediaMetadataRetriever != null)
                    mediaMetadataRetriever.release();
            }catch (Throwable ignore){}
        }
    }
}
