package com.dorrelor.general.registry;

import android.os.Bundle;
import android.text.TextUtils;

import com.dorrelor.explorer.tools.FileTools;
import com.zenvitec.builder.PathBuilder;
import com.zenvitec.events.EventHandler;

import java.io.File;

/**
 * String events are sent through the explorer EventHandler. The int EVENT_ ids are a separate set
 * and are not used by these helpers.
 */
public class EventRegistry
{
    public static final int EVENT_UPDATE = 1;
    public static final int EVENT_OPEN_TAB = 2;
    public static final int EVENT_CLOSE_TAB = 3;
    public static final int EVENT_FORCE_CLOSE_TAB = 4;

    public static class Explorer
    {
        public static final String CATEGORY = "explorer";
        public static final String UPDATE = "event__update";
        public static final String REFRESH = "event__refresh";
        public static final String SCROLL = "event__scroll";
        public static final String SORT = "event__sort";
        /**
         * Looked up once when Explorer is first loaded. If it is null, every helper returns false.
         */
        public static final EventHandler HANDLER = EventHandler.get(CATEGORY);

        /**
         * same as: {@link #run(String, Bundle)} with bundle instance set to null
         * @param event the event to run
         * @return true if it ran successfully, otherwise false (will also return false if {@link #HANDLER} is null)
         */
        public static boolean run(String event)
        {
            return run(event, null);
        }

        /**
         * run the given event with the given bundle
         * @param event the event to run
         * @param bundle the bundle to include
         * @return true if it ran successfully, otherwise false (will also return false if {@link #HANDLER} is null)
         */
        public static boolean run(String event, Bundle bundle)
                //============================================================================================================
        {
            try
            {
                // Events are addressed by the path built from CATEGORY and the event name, not by
                // the bare name. Any exception is printed and reported as false.
                return HANDLER != null && HANDLER.invoke(PathBuilder.build(CATEGORY, event), bundle);
            } catch(Exception e)
            {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * same as: {@link #refresh(boolean, boolean, File...)} reload and indicateImplicitPaths are set to false
         * @param paths the paths to refresh
         * @return true if it ran successfully, otherwise false (will also return false if {@link #HANDLER} is null)
         */
        public static boolean refresh(File... paths)
                //============================================================================================================
        {
            // Resolves to reload false, scrollTo true, subPaths false and skipIfSearching false.
            return refresh(false, false, paths);
        }

        /**
         * same as: {@link #refresh(boolean, boolean, boolean, File...)} scrollTo is set to true
         * @param reload should all items be reloaded
         * @param indicateImplicitPaths whether sub paths of the given paths are refreshed too
         * @param paths the paths to refresh
         * @return true if it ran successfully, otherwise false (will also return false if {@link #HANDLER} is null)
         */
        public static boolean refresh(boolean reload, boolean indicateImplicitPaths, File... paths)
                //============================================================================================================
        {
            return refresh(reload, true, indicateImplicitPaths, paths);
        }

        /**
         * same as: {@link #refresh(boolean, boolean, boolean, String...)}
         * @param reload should all items be reloaded
         * @param scrollTo tells if the scroll position should be moved to the refreshed path
         * @param indicateImplicitPaths whether sub paths of the given paths are refreshed too
         * @param paths the paths to refresh
         * @return true if it ran successfully, otherwise false (will also return false if {@link #HANDLER} is null)
         */
        public static boolean refresh(boolean reload, boolean scrollTo, boolean indicateImplicitPaths, File... paths)
                //============================================================================================================
        {
            // A null array becomes empty, so a refresh event is still sent, just without paths.
            if(paths == null)
                paths = new File[0];
            String[] entries = new String[paths.length];
            // Null Files are not removed. They stay as null entries at the same index, so entries
            // lines up with paths.
            for(int i=0; i<paths.length; i++)
                if(paths[i] != null)
                    entries[i] = FileTools.getPath(paths[i]);
            return refresh(reload, scrollTo, indicateImplicitPaths, entries);
        }

        /**
         * same as: {@link #refresh(boolean, boolean, String...)} reload and indicateImplicitPaths are set to false
         * @param paths the paths to refresh
         * @return true if it ran successfully, otherwise false (will also return false if {@link #HANDLER} is null)
         */
        public static boolean refresh(String... paths)
                //============================================================================================================
        {
            // Same defaults as the File version: reload false, scrollTo true, subPaths false,
            // skipIfSearching false.
            return refresh(false, false, paths);
        }

        /**
         * same as: {@link #refresh(boolean, boolean, boolean, String...)} scrollTo is set to true
         * @param reload should all items be reloaded
         * @param indicateImplicitPaths whether sub paths of the given paths are refreshed too
         * @param paths the paths to refresh
         * @return true if it ran successfully, otherwise false (will also return false if {@link #HANDLER} is null)
         */
        public static boolean refresh(boolean reload, boolean indicateImplicitPaths, String... paths)
                //============================================================================================================
        {
            return refresh(reload, true, indicateImplicitPaths, paths);
        }

        /**
         * same as: {@link #refresh(boolean, boolean, boolean, String[], boolean)} skipIfSearching is set to false
         * @param reload should all items be reloaded
         * @param scrollTo tells if the scroll position should be moved to the refreshed path
         * @param indicateImplicitPaths whether sub paths of the given paths are refreshed too
         * @param paths the paths to refresh
         * @return true if it ran successfully, otherwise false (will also return false if {@link #HANDLER} is null)
         */
        public static boolean refresh(boolean reload, boolean scrollTo, boolean indicateImplicitPaths, String... paths)
                //============================================================================================================
        {
            return refresh(reload, scrollTo, indicateImplicitPaths, paths, false);
        }

        /**
         * packs the given options into a bundle and runs the refresh event
         * @param reload should all items be reloaded
         * @param scrollTo tells if the scroll position should be moved to the refreshed path
         * @param indicateImplicitPaths whether sub paths of the given paths are refreshed too
         * @param paths the paths to refresh
         * @param skipIfSearching whether the refresh should be skipped while searching
         * @return true if it ran successfully, otherwise false (will also return false if {@link #HANDLER} is null)
         */
        public static boolean refresh(boolean reload, boolean scrollTo, boolean indicateImplicitPaths, String[] paths, boolean skipIfSearching)
                //============================================================================================================
        {
            if(paths == null)
                paths = new String[0];
            // The refresh handler can only read options under these exact keys. Renaming one here
            // hides that option from it.
            Bundle bundle = new Bundle();
            bundle.putBoolean("reload", reload);
            bundle.putBoolean("scroll", scrollTo);
            bundle.putBoolean("subPaths", indicateImplicitPaths);
            bundle.putStringArray("paths", paths);
            bundle.putBoolean("skipIfSearching", skipIfSearching);
            return run(REFRESH, bundle);
        }

        /**
         * A null File sends no event and returns false.
         */
        public static boolean scroll(File path, boolean animate)
        {
            if(path == null)
                return false;
            String pathStr = FileTools.getPath(path);
            return scroll(pathStr, animate);
        }

        public static boolean scroll(String path, boolean animate)
        {
            // A null or empty path sends no event and returns false.
            if(TextUtils.isEmpty(path))
                return false;
            Bundle bundle = new Bundle();
            bundle.putBoolean("animate", animate);
            bundle.putString("path", path);
            return run(SCROLL, bundle);
        }
    }
}
