/*
 * Shows one image file in a zoomable view and passes taps and long-press drags to an optional
 * Listener. Once setContentFile has set the file, create wires up the views and waits for the
 * first layout pass, so the image view has a size, before it starts a background task. The task
 * first tries to decode the file as an animated GIF and falls back to a bitmap sized to the view;
 * its finish step puts the result on the view. The drawable field is shared by the loaders, by the
 * visibility hook that starts and stops GIF animation, and by unload, which releases it and stops
 * the task.
 */
package com.dorrelor.viewer.image.fragments;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.dorrelor.explorer.R;
import com.dorrelor.utility.tools.BackgroundTask;
import com.dorrelor.utility.tools.CustomDragShadowBuilder;
import com.dorrelor.utility.tools.TextTools;
import com.dorrelor.utility.views.ZoomLayout;
import com.dorrelor.viewer.utility.container.ContentFile;
import com.zenvitec.SimpleFragment;
import com.dorrelor.utility.tools.ImageLoaderTools;
import com.zenvitec.tools.ImageTools;

import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ImageViewerFragment extends SimpleFragment {
    /**
     * Callbacks for the host. onClick fires on a single tap. onDrag gets true when a drag starts
     * and false when it ends. getDragShadowSize sizes the long-press drag shadow in place of the
     * builder's default.
     */
    public interface Listener {
        void onClick();
        void onDrag(boolean active);
        Point getDragShadowSize(View view);
    }

    private ContentFile contentFile;
    /**
     * Written by onLoad through loadDrawableGif and loadDrawable, and read by updateImageView,
     * onVisibilityChanged and unload; it is null when neither loader produced an image.
     */
    private Drawable drawable;
    private GifImageView imageView;
    private ZoomLayout zoomLayout;
    private Listener listener;

    /**
     * Created once in create, started after the first layout pass and stopped by unload.
     */
    private BackgroundTask<Void> task;

    public ImageViewerFragment() {
        super(R.layout.image_viewer_fragment);

        overrideActivityDefaults = true;
        willResumeOnlyCurrentFragment = false;
    }

    /**
     * Returns this so the call can be chained after construction. It must be called before the
     * first layout pass, because the layout listener in create only starts the task when
     * contentFile is set.
     */
    public ImageViewerFragment setContentFile(ContentFile contentFile) {
        this.contentFile = contentFile;
        return this;
    }

    @Override
    public void create(View v, Bundle savedInstanceState) {
        setBackButtonEnabled(true);

        // The null check keeps a single task per fragment instance, even when create runs again
        // for a new view.
        if(task == null) {
            task = new BackgroundTask<Void>(new Void[0]) {
                @Override
                protected void onLoad(ArrayList<Void> data) {
                    Uri uri = contentFile.getAsDocumentFile(getActivity()).getUri();

                    // Clearing the field first means a drawable from an earlier run never
                    // survives, and the GIF loader always gets its attempt.
                    drawable = null;

                    if(drawable == null) {
                        loadDrawableGif(uri);
                    }

                    // This branch is reached when loadDrawableGif threw, for example on a file
                    // that is not a GIF, because its catch leaves drawable null.
                    if(drawable == null) {
                        loadDrawable(uri);
                    }
                }

                @Override
                protected void onFinish(int state, ArrayList<Void> data) {
                    // Only state 2 pushes the drawable onto the view; any other finish state
                    // leaves the view as it was.
                    if(state == 2) {
                        updateImageView();
                    }
                }
            };
        }

        // A failure while resolving the file name is swallowed, so the title stays unchanged and
        // the rest of setup still runs.
        try {
            if(contentFile != null) {
                setTitle(TextTools.getNameWithoutExtension(contentFile.getAsDocumentFile(getActivity()).getName()));
            }
        }catch (Exception e) {
        }

        zoomLayout = (ZoomLayout) findViewById(R.id.image_viewer_fragment_zoom_layout);
        imageView = (GifImageView) findViewById(R.id.image_viewer_fragment_image);

        // Touches land on the zoom layout, which forwards them to this detector; the detector's
        // return value becomes the touch result.
        final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureHandler(imageView));

        zoomLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
               return gestureDetector.onTouchEvent(event);
            }
        });

        imageView.setOnDragListener(new View.OnDragListener() {
            private boolean active = false;

            @Override
            public boolean onDrag(View v, DragEvent event) {
                try {
                    // The active flag collapses repeated STARTED or ENDED events into one listener
                    // call per drag: true on start, false on end.
                    switch (event.getAction()) {
                        case DragEvent.ACTION_DRAG_STARTED:
                            if(!active) {
                                active = true;

                                if (listener != null)
                                    listener.onDrag(active);
                            }

                            break;

                        case DragEvent.ACTION_DRAG_ENDED:
                            if(active) {
                                active = false;

                                if (listener != null)
                                    listener.onDrag(active);
                            }

                            break;
                    }
                }catch (Exception e) {
                }

                // Returning true keeps this view receiving the rest of the drag, including
                // ACTION_DRAG_ENDED.
                return true;
            }
        });

        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes the load run only once, on the first layout
                // pass, when imageView already has the width and height that loadDrawable
                // requests.
                imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if(contentFile != null && task != null)
                    task.start();
            }
        });
    }

    private void loadDrawable(Uri uri) {
        try {
            int width = imageView.getWidth();
            int height = imageView.getHeight();

            // A view that has not been laid out reports 0, and any non-positive size is passed on
            // as -1. For example, width 0 and height 1200 become -1 and 1200.
            if(width <= 0)
                width = -1;

            if(height <= 0)
                height = -1;

            Bitmap bitmap = ImageLoaderTools.loadInReqSize(getActivity(), uri, width, height);

            drawable = ImageTools.getDrawable(getActivity(), bitmap);
        }catch (Exception e) {
        }
    }

    private void loadDrawableGif(Uri uri) {
        try {
            // If this decode throws, the catch leaves drawable as it was, which is null after the
            // reset in onLoad.
            drawable = new GifDrawable(imageView.getContext().getContentResolver(), uri);

            // The animation runs only while the fragment is visible, which matches what
            // onVisibilityChanged does later.
            if(getVisibility()) {
                ((GifDrawable) drawable).start();
            }else {
                ((GifDrawable) drawable).stop();
            }
        }catch (Exception e) {
        }
    }

    private void updateImageView() {
        try {
            if (imageView != null) {
                if (drawable != null) {
                    imageView.setImageDrawable(drawable);
                } else {
                    // With no drawable, the view is cleared to a transparent color instead of
                    // keeping an older image.
                    imageView.setImageResource(android.R.color.transparent);
                }
            }
        }catch (Exception e) {
        }
    }

    @Override
    public void onVisibilitySet(boolean visibility) {
        super.onVisibilitySet(visibility);
    }

    @Override
    public void onVisibilityChanged(boolean visibility) {
        super.onVisibilityChanged(visibility);

        try {
            //Start or stop the GIF animation
            if (drawable != null && drawable instanceof GifDrawable) {
                GifDrawable animation = (GifDrawable) drawable;

                if (visibility) {
                    animation.start();
                } else {
                    animation.stop();
                }
            }
        }catch (Exception e) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        unload();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unload();
    }

    /**
     * Called from both onDetach and onDestroy. Drawables are released only when getVisibility() is
     * false, while the task is stopped in every case. Each part has its own try, so a failure in
     * the first does not skip the second.
     */
    private void unload() {
        //Drawable Objects
        try {
            if(!getVisibility()) {
                if(drawable != null) {
                    // The view is cleared before the recycle calls so it never draws a recycled
                    // bitmap.
                    if(imageView != null)
                        imageView.setImageResource(android.R.color.transparent);

                    if (drawable instanceof GifDrawable) {
                        ((GifDrawable) drawable).recycle();
                    }

                    if (drawable instanceof BitmapDrawable) {
                        ((BitmapDrawable) drawable).getBitmap().recycle();
                    }
                }
            }
        }catch (Exception e) {
        }

        //Background task
        try {
            if(task != null) {
                task.stop();
            }
        }catch (Exception e) {
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Turns gestures on the zoom layout into listener calls: a single tap reports a click, and a
     * long press starts a drag of the image view.
     */
    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        private View view;

        public GestureHandler(View view) {
            this.view = view;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            try {
                if (listener != null)
                    listener.onClick();
            }catch (Exception er) {
            }

            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
           try {
               // The shadow size comes from the listener when one is set, otherwise from the
               // builder's own default.
               CustomDragShadowBuilder shadow = new CustomDragShadowBuilder(view) {
                   @Override
                   protected Point getDragShadowSize(View view) {
                       if(listener != null)
                           return listener.getDragShadowSize(view);
                       else
                           return super.getDragShadowSize(view);
                   }
               };

               new Runnable() {
                   @Override
                   public void run() {
                       Uri uri = contentFile.getAsDocumentFile(getActivity()).getUri();

                       if(ImageTools.isImageFile(getActivity(), uri)) {
                           // The drag carries no ClipData and passes contentFile as local state.
                           // It starts only for files that ImageTools.isImageFile accepts.
                           view.startDrag(null, shadow, contentFile, 0);
                       }
                   }
               }.run();
           }catch (Exception er) {
           }
        }
    }
}
