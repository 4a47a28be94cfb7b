/*
 * Describes the library categories (images, music, videos, applications) that the explorer can
 * open as pages. Each constant holds a label and icon, given either as resource ids or as ready
 * values, plus a LibraryCreator that builds the category's fragment through the loading helpers.
 * getText and getImage resolve the label and icon with fallbacks. create builds a fresh fragment.
 * The getAsMenuItem variants wrap all three into a clickable menu entry that opens the created
 * fragment as a page.
 */
package com.dorrelor.explorer.states;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dorrelor.explorer.ExplorerActivity;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.loader.library.helper.ApplicationExplorerLoadingHelper;
import com.dorrelor.explorer.loader.library.helper.MediaExplorerLoadingHelper;
import com.dorrelor.general.registry.EventRegistry;
import com.zenvitec.SimpleFragment;
import com.zenvitec.container.SimpleMenuItem;

public enum LibraryState {
    IMAGE(R.string.library_images, R.mipmap.ic_viewer_image, new LibraryCreator() {
        @Override
        public Fragment onCreate(Context context, LibraryState state) {
            return MediaExplorerLoadingHelper.createImageExplorer(context);
        }
    }),
    MUSIC(R.string.library_music, R.mipmap.ic_viewer_music, new LibraryCreator() {
        @Override
        public Fragment onCreate(Context context, LibraryState state) {
            return MediaExplorerLoadingHelper.createMusicExplorer(context);
        }
    }),
    VIDEO(R.string.library_videos, R.mipmap.ic_viewer_video, new LibraryCreator() {
        @Override
        public Fragment onCreate(Context context, LibraryState state) {
            return MediaExplorerLoadingHelper.createVideoExplorer(context);
        }
    }),
    APPLICATION(R.string.library_applications, R.mipmap.ic_viewer_app, new LibraryCreator() {
        @Override
        public Fragment onCreate(Context context, LibraryState state) {
            return ApplicationExplorerLoadingHelper.createApplicationExplorer(context);
        }
    });

    /**
     * The state is passed in so one creator implementation could serve several constants, although
     * each constant here ignores it.
     */
    private interface LibraryCreator{
        Fragment onCreate(Context context, LibraryState state);
    }

    private int textId;
    private String text;

    private int imageId;
    private Drawable image;

    private LibraryCreator creator;

    LibraryState(int textId, int imageId, LibraryCreator creator){
        this.textId = textId;
        this.imageId = imageId;

        this.creator = creator;
    }

    /**
     * With this constructor the resource ids stay 0, so the getters use the given text and image
     * directly.
     */
    LibraryState(String text, Drawable image, LibraryCreator creator){
        this.text = text;
        this.image = image;

        this.creator = creator;
    }

    public int getRawTextId() {
        return textId;
    }

    public String getRawText() {
        return text;
    }

    public int getRawImageId() {
        return imageId;
    }

    public Drawable getRawImage() {
        return image;
    }

    /**
     * Order of preference is literal text, then the textId resource, then the generic library
     * string; any lookup failure returns null.
     */
    public String getText(Context context){
        try{
            if(text != null) return text;

            else if(textId != 0) return context.getString(textId);

            else return context.getString(R.string.library);

        }catch (Exception e){
            return null;
        }
    }

    /**
     * Same precedence as getText, with ic_media as the fallback icon when neither a drawable nor
     * an id is set.
     */
    public Drawable getImage(Context context){
        try{
            if(image != null) return image;

            else if(imageId != 0) return ContextCompat.getDrawable(context, imageId);

            else return ContextCompat.getDrawable(context, R.mipmap.ic_media);

        }catch (Exception e){
            return null;
        }
    }

    /**
     * A null creator and a creator that throws both produce null, so callers only need a null
     * check.
     */
    public Fragment create(Context context){
        try{
            if(creator != null) return creator.onCreate(context, this);

        }catch (Exception e){
            return null;
        }

        return null;
    }

    /**
     * Every click builds a new fragment rather than reusing one, and a null or failed creation
     * simply does nothing.
     */
    public SimpleMenuItem getAsMenuItem(Context context){
        SimpleMenuItem menuItem = new SimpleMenuItem(getText(context), getImage(context));
        menuItem.setOnClickListener(new Runnable() {
            @Override
            public void run() {
                try{
                    Fragment fragment = create(context);

                    if(fragment != null) ExplorerActivity.openPage(fragment);

                }catch (Exception e){
                    return;
                }
            }
        });

        return menuItem;
    }
    /**
     * The context is read from the fragment's activity once, when the item is built, and that same
     * context is used on every later click.
     */
    public SimpleMenuItem getAsMenuItem(final Fragment self){
        Context context = self.getActivity();
        SimpleMenuItem menuItem = new SimpleMenuItem(getText(context), getImage(context));
        menuItem.setOnClickListener(new Runnable() {
            @Override
            public void run() {
                try{
                    Fragment fragment = create(context);

                    if(fragment == null) return;

                    // A SimpleFragment forwards the request to its activity with the same argument
                    // order (null, new fragment, caller) that the direct openPage call uses below.
                    if(self instanceof SimpleFragment){
                        // Request code 2 asks the activity to open the page
                        ((SimpleFragment) self).callActivity(EventRegistry.EVENT_OPEN_TAB, new Object[]{ null, fragment, self });

                    }else{
                        ExplorerActivity.openPage(null, fragment, self);

                    }
                }catch (Exception e){
                    return;
                }
            }
        });

        return menuItem;
    }
}
