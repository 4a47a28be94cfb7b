package com.dorrelor.explorer.modification.modifications;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.drawable.adapter.BitmapDrawableAdapter;
import com.dorrelor.explorer.helper.MediaHelper;
import com.dorrelor.explorer.helper.PreviewImageHelper;
import com.dorrelor.explorer.image.FileImageLoader;
import com.dorrelor.explorer.image.requests.FileVideoThumbnailRequest;
import com.dorrelor.explorer.interfaces.adapter.DrawableAdapter;
import com.dorrelor.explorer.modification.ModificationLoader;
import com.dorrelor.explorer.tools.ByteFormatter;
import com.zenvitec.tools.Tools;

import org.apache.commons.lang3.time.DurationFormatUtils;

public class VideoModification extends ModificationLoader.Modification {

    @Override
    public void init() {
        // The shared Movies directory is registered next to the extension list, so videos can be
        // matched by location as well as by name.
        addFolder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES));
        addExtension("mp4");
        addExtension("avi");
        addExtension("mov");
        addExtension("amv");
        addExtension("m4v");
        addExtension("mpg");
        addExtension("mpeg");
        addExtension("webm");
        addExtension("mp2");
        addExtension("m2v");
        // The wildcard type covers every video subtype, not only the extensions listed above.
        setMimeType("video/*");
    }

    @Override
    public boolean load(final FileItem item) {
        // Directories get a folder icon that may be tinted, and files get a fixed video icon with
        // tinting turned off. Both paths return true.
        if (item.isDirectory()) {
            item.setImageById(R.mipmap.ic_folder_video_dark);
            item.setColorable(true);
        } else {
            item.setImageById(R.mipmap.ic_video);
            item.setColorable(false);
        }
        return true;
    }

    @Override
    public boolean postLoad(final FileItem item, final Runnable onFinishListener) {
        if (!item.isDirectory()) {
            // The thumbnail edge is 90dp converted to pixels. If the conversion gives zero or
            // less, 100 px is used, so the request never asks for an empty bitmap.
            int pw = Tools.dpToPx(90);
            if (pw<=0)
                pw = 100;
            final int px = pw, py = pw;

            // Preview settings are read once per request and decide whether the thumbnail gets
            // rounded corners, and with what radius.
            final int prevImgState = PreviewImageHelper.getState(this.getContext());
            final boolean prevImgRound = PreviewImageHelper.isRound(prevImgState);
            final int prevImgRoundness = PreviewImageHelper.getCornerRadius(prevImgState);

            FileVideoThumbnailRequest request = new FileVideoThumbnailRequest(this.getContext(), item, px, py, prevImgRound, prevImgRoundness){
                @Override
                public void onFinish(Bitmap image) {
                    // Only a result carrying code 1 replaces the icon and calls the listener. Any
                    // other outcome leaves the static icon from load in place.
                    if (this.hasResultCode(1)) {
                        item.setImage(image);
                        if (onFinishListener != null)
                            onFinishListener.run();
                    }
                }
            };

            FileImageLoader.requestImage(request);
            // False is returned straight after queuing. The thumbnail reaches the item later, only
            // through onFinish.
            return false;
        }
        return false;
    }

    @Override
    public void cancelLoading(final FileItem item) {
        // Withdraws any pending thumbnail request for this item from the shared loader, for
        // example when the item scrolls away before decoding ends.
        com.zenvitec.image.ImageLoader imageLoader = FileImageLoader.get();
        FileVideoThumbnailRequest.cancelRequest(imageLoader, item);
    }

    @Override
    protected DrawableAdapter getDrawableAdapter(final FileItem item) {
        if (item==null)
            return null;

        try {
            if (!item.isDirectory()) {
                // The adapter decodes nothing yet. A frame is extracted only when loadBitmap runs,
                // and each call opens a new retriever.
                return new BitmapDrawableAdapter() {
                    @Override
                    protected Bitmap loadBitmap() {
                        MediaMetadataRetriever retriever = MediaHelper.getMediaMetadataRetriever(VideoModification.this.getContext(), item);
                        if (retriever==null) return null;

                        try {
                            // With no time argument, the platform picks a representative frame of
                            // the video.
                            return retriever.getFrameAtTime();
                        } finally {
                            // Release sits in finally so the native retriever is freed even if
                            // extraction throws. Errors from release are swallowed so they can't
                            // replace the frame being returned.
                            try {
                                retriever.release();
                            } catch (Exception e) {

                            }
                        }
                    }
                };
            }
        } catch (Exception e) {

        }

        // Directories, and any failure while building the adapter, yield null.
        return null;
    }

    @Override
    public void loadProperties(final FileItem item) {
        // Clearing comes first, so a null item, a non-file or an unreadable one never shows the
        // previous item's properties.
        clearProperties();

        if (item == null)
            return;

        if (!item.isFile())
            return;

        MediaMetadataRetriever retriever = null;

        try {
            retriever = MediaHelper.getMediaMetadataRetriever(getContext(), item);
            if (retriever==null) return;

            {
                String strResX = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String strResY = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

                // -1 marks an unknown value. If either string is missing or not a number, parsing
                // stops and the check below drops the resolution. For example, "1920" and "1080"
                // give "1920x1080".
                int x = -1, y = -1;

                try {
                    x = Integer.parseInt(strResX);
                    y = Integer.parseInt(strResY);
                } catch (Exception e) {
                }

                if (x>0&&y>0) {
                    try {
                        String res = Integer.toString(x)+"x"+Integer.toString(y);
                        this.addProperty(this.getContext().getString(R.string.file_attribute_resolution), res);
                    } catch (Exception e) {

                    }
                }
            }

            {
                String strDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String strBitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);

                // Duration is in milliseconds. For example, 3725000 becomes "01:02:05". Each
                // property has its own try, so one bad value doesn't suppress the others.
                if (strDuration != null) {
                    try {
                        long duration = Long.parseLong(strDuration);

                        if (duration >= 0) {
                            String data = DurationFormatUtils.formatDuration(duration, "HH:mm:ss");
                            this.addProperty(this.getContext().getString(R.string.file_attribute_duration), data);
                        }
                    } catch (Exception e) {

                    }
                }

                try {
                    // Bitrate is in bits per second and is formatted with bit-based dividers and
                    // per-second units. An empty formatted string adds no property.
                    if (strBitrate!=null&&strBitrate.length()>0) {
                        long bitrate = Long.parseLong(strBitrate);

                        if (bitrate >= 0) {
                            ByteFormatter formatter = ByteFormatter.get(ByteFormatter.bitDividers, ByteFormatter.bitPerSecondUnits);
                            String data = formatter.format(bitrate);

                            if (data!=null&&data.length()>0)
                                this.addProperty(this.getContext().getString(R.string.file_attribute_bitrate), data);
                        }
                    }
                } catch (Exception e) {

                }
            }

        } catch (Exception e) {

        } finally {
            // The retriever is released on every path, including when extraction throws partway. A
            // Throwable from release is ignored.
            if (retriever!=null) {
                try {
                    retriever.release();
                } catch (Throwable t) {

                }
            }
        }

    }
}
