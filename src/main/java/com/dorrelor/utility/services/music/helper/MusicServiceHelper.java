/*
 * Connects an Activity to the MusicController media browser service and passes connection,
 * playback-state and metadata events on to the registered Callback objects. connect() starts the
 * service, creates a MediaBrowserCompat if there is none, and connects it. The inner connection
 * callback then builds a MediaControllerCompat from the session token and pushes the stored
 * playlist and media state into the MusicController. Playlist and state set before the connection
 * are kept in fields and applied in onConnected; set afterwards, they go to the controller at
 * once. disconnect() drops the controller and the browser, and stop() also stops the service.
 */
package com.dorrelor.utility.services.music.helper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.dorrelor.utility.services.music.MusicController;
import com.dorrelor.utility.services.music.container.Playlist;
import com.dorrelor.utility.services.music.interfaces.MusicListener;

import java.util.ArrayList;
import java.util.List;

public class MusicServiceHelper {

    //Fields
    private Activity activity;
    /**
     * Registered callbacks; while one is in this list, its helper field points back to this
     * helper, and addCallback keeps out duplicates.
     */
    private ArrayList<Callback> callbacks;
    private Intent serviceIntent;
    private MediaBrowserCompat mediaBrowser;
    private MediaControllerCompat mediaController;
    private MediaBrowserCompat.ConnectionCallback mediaBrowserConnectionCallback;
    private MediaBrowserCompat.SubscriptionCallback mediaBrowserSubscriptionCallback;
    private MediaControllerCompat.Callback mediaControllerCallback;
    /**
     * True from a successful connection until disconnect, suspension, failure or session
     * destruction; addCallback reads it to choose which notification to send.
     */
    private boolean serviceBound;
    /**
     * Cached controller; every connection change resets it to null, so getService rebuilds it from
     * the current session token.
     */
    private MusicController musicController;
    /**
     * Remembered so it can be replayed onto a controller that only appears once the browser
     * connects.
     */
    private MusicController.MediaState mediaState;
    private Playlist playlist;

    //Constructor
    public MusicServiceHelper(Activity activity){
        this.activity = activity;
        mediaBrowserConnectionCallback = new MediaBrowserConnectionCallback();
        mediaBrowserSubscriptionCallback = new MediaBrowserSubscriptionCallback();
        mediaControllerCallback = new MediaControllerCallback();
        callbacks = new ArrayList<>();
    }

    //Getters
    public Activity getActivity(){
        return activity;
    }
    public boolean isServiceBound(){
        return serviceBound;
    }
    /**
     * Lazily obtains the controller: it returns the cached one, or builds one from the browser's
     * session token when the browser is connected and the token is non-null, and otherwise returns
     * null.
     */
    public MusicController getService(){
        if(musicController != null){
            //Controller is already present
            return musicController;
        } else if(mediaBrowser != null && mediaBrowser.isConnected()){
            //Attempt to create a new controller
            MediaSessionCompat.Token sessionToken = mediaBrowser.getSessionToken();
            if(sessionToken != null)musicController = MusicController.getMusicController(sessionToken);
        }
        //Return controller
        return musicController;
    }

    //Setters
    public void setMediaState(MusicController.MediaState mediaState){
        // The state is stored even when not connected, so onConnected can apply it later.
        this.mediaState = mediaState;
        if(getService() != null){
            getService().setState(mediaState);
        }
    }
    public void setPlaylist(Playlist playlist) {
        // Stored first, so a later connection can replay it; when already connected, the playlist
        // is set and loaded right away.
        this.playlist = playlist;
        if(getService() != null){
            getService().setPlaylist(playlist);
            getService().loadPlaylist();
        }
    }
    //Updaters
    public void updatePlaylist(){
        // Only reloads the playlist the controller already holds, and does nothing while
        // disconnected.
        if(getService() != null){
            getService().loadPlaylist();
        }
    }

    //Methods
    public MediaControllerCompat.TransportControls getTransportControls(){
        // Null until onConnected has created the media controller, and again after disconnect.
        if(mediaController != null){
            return mediaController.getTransportControls();
        }
        return null;
    }
    //-Callback handling
    public void addCallback(Callback callback) {
        addCallback(callback, false);
    }
    /**
     * Null and already-registered callbacks are ignored. With notifyOnConnect the new callback
     * immediately receives onConnected or onDisconnected, chosen by the current serviceBound
     * value, and any exception from it is swallowed.
     */
    public void addCallback(Callback callback, boolean notifyOnConnect) {
        if(callback != null && callbacks != null && !callbacks.contains(callback)){
            callback.helper = this;
            callbacks.add(callback);
            if(notifyOnConnect){
                try{
                    if(serviceBound){
                        callback.onConnected();
                    } else {
                        callback.onDisconnected();
                    }
                } catch (Exception e){}
            }
        }
    }
    public void removeCallback(Callback callback) {
        if(callback != null && callbacks != null && callbacks.contains(callback)){
            // Clearing the back-reference makes the callback's getters return null from now on.
            callback.helper = null;
            callbacks.remove(callback);
        }
    }
    public void clearCallbacks() {
        if(callbacks != null){
            for (Callback callback: callbacks) {
                callback.helper = null;
            }
            callbacks.clear();
        }
    }
    //-MusicListener
    public MusicListener getMusicListener() {
        MusicController controller = getService();
        return (controller != null) ? controller.getMusicListener() : null;
    }
    //-Connection handling
    public void connect(){
        //Start MusicService
        try{
            // Kept so that stop() can stop the same service. On Android O and later the service is
            // started with startForegroundService, and each step has its own try, so a failure
            // here does not prevent the browser from being created.
            serviceIntent = new Intent(activity, MusicController.class);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                activity.startForegroundService(serviceIntent);
            } else {
                activity.startService(serviceIntent);
            }
        } catch (Exception e){}
        //Create MediaBrowser
        try{
            // The browser is created only once and reused by later connect calls, until disconnect
            // sets it to null.
            if(activity != null && mediaBrowser == null){
                mediaBrowser = new MediaBrowserCompat(activity, new ComponentName(activity, MusicController.class), mediaBrowserConnectionCallback, null);
            }
        } catch (Exception e){}
        //Connect to MediaBrowser
        try{
            // The guard avoids calling connect on a browser that is already connected.
            if(mediaBrowser != null && !mediaBrowser.isConnected()){
                mediaBrowser.connect();
            }
        } catch (Exception e){}
    }
    /**
     * Tears down without notifying any callback. The controller callback is unregistered before
     * the browser disconnects, so no further controller events arrive afterwards.
     */
    public void disconnect(){
        try {
            musicController = null;
            serviceBound = false;
            //MediaController
            if(mediaController != null){
                mediaController.unregisterCallback(mediaControllerCallback);
                mediaController = null;
            }
            //MediaBrowser
            if(mediaBrowser != null){
                mediaBrowser.disconnect();
                mediaBrowser = null;
            }
        } catch(Exception e){}
    }
    public void stop(){
        //Disconnect MediaBrowser and MediaSession
        disconnect();
        //Stop MusicService
        try {
            // serviceIntent is only set by connect, so stop does not stop the service if connect
            // was never called.
            if(serviceIntent != null){
                activity.stopService(serviceIntent);
            }
        } catch (Exception e){}
    }

    //Callback-classes
    public static class Callback {

        //Fields
        private MusicServiceHelper helper;

        //Getters
        public MusicServiceHelper getHelper(){
            // These getters delegate to the owning helper and return null while the callback is
            // not registered.
            return helper;
        }
        public Activity getActivity(){
            return (helper != null) ? helper.getActivity() : null;
        }
        public MusicController getService(){
            return (helper != null) ? helper.getService() : null;
        }
        public MusicListener getMusicListener(){
            return (helper != null) ? helper.getMusicListener() : null;
        }

        //Listeners
        //-Service lifecycle
        public void onConnected(){}
        /**
         * Fired on connection suspension, and by addCallback with notifyOnConnect when the service
         * is not bound.
         */
        public void onDisconnected(){}
        public void onConnectionFailed(){}
        /**
         * Fired after a null playback state has already been delivered through
         * onPlaybackStateChanged.
         */
        public void onSessionDestroyed(){}
        //-MediaController methods
        public void onPlaybackStateChanged(PlaybackStateCompat state){}
        /**
         * Also fired once right after connecting, with the controller's current metadata.
         */
        public void onMetadataChanged(MediaMetadataCompat metadata){}

    }

    //Listener classes
    //-MediaBrowserConnectionCallback: Used to handle the connection state of the MediaBrowser
    private class MediaBrowserConnectionCallback extends MediaBrowserCompat.ConnectionCallback {

        /**
         * Runs the setup in a fixed order: mark as bound, create and register the media
         * controller, replay the current metadata and playback state, apply the stored playlist
         * and state, subscribe to the browser root, and only then notify the callbacks. Each step
         * has its own try, so a failure in one does not skip the later ones.
         */
        @Override
        public void onConnected() {
            super.onConnected();
            serviceBound = true;
            //Creating the MediaController
            try{
                // The controller is built from the browser's session token, and setMediaController
                // attaches it to the activity.
                mediaController = new MediaControllerCompat(activity, mediaBrowser.getSessionToken());
                mediaController.registerCallback(mediaControllerCallback);
                MediaControllerCompat.setMediaController(activity, mediaController);
            } catch (Exception e){}
            //Fetching initial metadata/playbackState
            try{
                // The current values are replayed so that callbacks see the present state without
                // waiting for the next change.
                mediaControllerCallback.onMetadataChanged(mediaController.getMetadata());
                mediaControllerCallback.onPlaybackStateChanged(mediaController.getPlaybackState());
            } catch (Exception e){}
            //Setting playlist if available
            try{
                // Reset so that getService builds a controller from this connection's token rather
                // than returning one from a previous session.
                musicController = null;
                getService();
                if(musicController != null){
                    //Playlist
                    if(playlist != null){
                        musicController.setPlaylist(playlist);
                        // The playlist is loaded right after it is set, which mirrors setPlaylist.
                        musicController.loadPlaylist();
                    }
                    //MediaState
                    if(mediaState != null){
                        musicController.setState(mediaState);
                    }
                }
            } catch (Exception e){}
            //Subscribing to mediaBrowser
            mediaBrowser.subscribe(mediaBrowser.getRoot(), mediaBrowserSubscriptionCallback);
            //Calling listener
            try{
                if(callbacks != null){
                    // A single try wraps the loop, so an exception from one callback ends delivery
                    // to the callbacks after it.
                    for (Callback callback: callbacks) {
                        callback.onConnected();
                    }
                }
            } catch (Exception e){}
        }

        @Override
        public void onConnectionSuspended() {
            super.onConnectionSuspended();
            serviceBound = false;
            musicController = null;
            //Calling listener
            try{
                if(callbacks != null){
                    for (Callback callback: callbacks) {
                        callback.onDisconnected();
                    }
                }
            } catch (Exception e){}
            musicController = null;
        }

        @Override
        public void onConnectionFailed() {
            super.onConnectionFailed();
            serviceBound = false;
            musicController = null;
            //Calling listener
            try{
                if(callbacks != null){
                    for (Callback callback: callbacks) {
                        callback.onConnectionFailed();
                    }
                }
            } catch (Exception e){}
        }
    }
    //-MediaControllerCallback: Used to handle the metadata and playbackstate changes
    private class MediaControllerCallback extends MediaControllerCompat.Callback {

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            try{
                //Calling listeners
                if(callbacks != null){
                    for (Callback callback: callbacks) {
                        callback.onPlaybackStateChanged(state);
                    }
                }
            } catch (Exception e){}
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            super.onMetadataChanged(metadata);
            try{
                //Calling listeners
                if(callbacks != null){
                    for (Callback callback: callbacks) {
                        callback.onMetadataChanged(metadata);
                    }
                }
            } catch (Exception e){}
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            serviceBound = false;
            musicController = null;
            onPlaybackStateChanged(null);
            //Calling listeners
            try{
                if(callbacks != null){
                    for (Callback callback: callbacks) {
                        callback.onSessionDestroyed();
                    }
                }
            } catch (Exception e){}
        }
    }

    //-MediaBrowserSubscriptionCallback
    private class MediaBrowserSubscriptionCallback extends MediaBrowserCompat.SubscriptionCallback {

        @Override
        public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
            super.onChildrenLoaded(parentId, children);
        }

    }

}
