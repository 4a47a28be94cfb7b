/*
 * Forms a tree of listeners in which each node keeps its child list, its parent and a
 * MusicController shared by the whole tree. Event methods such as onLoading or onMetadataBuild
 * pass the call down to the children depth-first, swallowing each child's exception, so an
 * override that does not call super stops delivery to that node's subtree. Registering a listener
 * moves it away from its old parent, copies the controller down through its subtree with
 * updateSubListeners, and fires the onConnected, onListenerChanged and onSubListenersChanged
 * hooks. The controller constructor attaches a new listener under the controller's own listener.
 */
package com.dorrelor.utility.services.music.interfaces;

import android.support.v4.media.MediaMetadataCompat;

import androidx.core.app.NotificationCompat;

import com.dorrelor.utility.services.music.MusicController;
import com.dorrelor.utility.services.music.container.Music;
import com.dorrelor.utility.services.music.container.Playlist;

import java.util.ArrayList;

public class MusicListener {

    //Listener class
    //Fields
    private ArrayList<MusicListener> listeners;
    /**
     * Copied from the parent when the listener is registered and pushed down to all descendants;
     * null once the listener is detached.
     */
    private MusicController musicController;
    private MusicListener parentListener;

    //Constructor
    public MusicListener(){
        //Creating listeners-array
        listeners = new ArrayList<>();
    }
    /**
     * Attaches this listener as a child of the controller's listener unless that listener is this
     * one or already holds it. Registration then overwrites parentListener, and also
     * musicController with the parent's value. Because this happens inside the constructor, an
     * overridden onConnected runs before the body of a subclass constructor.
     */
    public MusicListener(MusicController controller){
        this();
        musicController = controller;
        parentListener = null;
        //Registering on listener
        MusicListener controllerListener = null;
        if(musicController != null){
            try{
                if(musicController.getMusicListener() != null){
                    controllerListener = musicController.getMusicListener();
                    if(controllerListener != this && !controllerListener.hasMusicListener(this)){
                        controllerListener.registerMusicListener(this);
                    }
                }
            } catch (Exception e){}
        }
    }
    public MusicListener(MusicListener parent){
        this();
        // The controller is copied here, and registration sets it again. If it is non-null,
        // onConnected fires during construction.
        musicController = (parent != null) ? parent.musicController : null;
        parentListener = parent;
        //Registering on listener
        if(parentListener != null){
            parentListener.registerMusicListener(this);
        }
    }

    //Getters
    public final MusicController getMusicController(){
        return musicController;
    }
    public final MusicListener getParentListener(){
        return parentListener;
    }

    //Methods
    //-Handle listeners
    public final void getSubListeners(ArrayList<MusicListener> destWrapper, boolean recursive){
        // Collects in depth-first pre-order and skips entries already in destWrapper. Example: A
        // has children B and C, and B has child D; a recursive call on A gives [B, D, C], and a
        // non-recursive one gives [B, C].
        if(listeners == null)listeners = new ArrayList<>();
        if(destWrapper == null)return;
        for (MusicListener listener :listeners) {
            if(listener == null)continue;
            //Adding to list
            if(!destWrapper.contains(listener)){
                destWrapper.add(listener);
            }
            //Calling method
            if(recursive){
                try{
                    listener.getSubListeners(destWrapper, recursive);
                } catch(Exception e){}
            }
        }
    }
    public final ArrayList<MusicListener> getSubListeners(boolean recursive){
        //Building arrayList
        if(listeners == null)listeners = new ArrayList<>();
        ArrayList<MusicListener> list = new ArrayList<>();
        getSubListeners(list, recursive);
        //Returning
        return list;
    }
    public final void registerMusicListener(MusicListener listener){
        if(listeners == null)listeners = new ArrayList<>();
        // Rejects null, this listener itself, a direct child, and any listener already somewhere
        // in this subtree.
        if(listener == null || listener == this || listeners.contains(listener) || hasMusicListener(listener))return;
        if(listener.parentListener != null && listener.parentListener != this){
            // Detaching from the old parent first fires onDisconnected there and clears the
            // fields.
            listener.parentListener.unregisterMusicListener(listener);
        }
        //Registering
        listener.musicController = musicController;
        listener.parentListener = this;
        listener.updateSubListeners();
        listeners.add(listener);
        //Calling method
        try{
            if(listener.musicController != null){
                listener.onConnected();
            }
        } catch(Exception e){}
        try{
            onSubListenersChanged();
        } catch(Exception e){}
    }
    public final void unregisterMusicListener(MusicListener listener){
        if(listeners == null)listeners = new ArrayList<>();
        // Only direct children can be removed. onDisconnected fires while the controller is still
        // set, and the listener's subtree is then cleared through updateSubListeners.
        if(listener == null || listener == this || !listeners.contains(listener))return;
        //Removing
        try{
            if(listener.musicController != null){
                listener.onDisconnected();
            }
        } catch(Exception e){}
        listener.musicController = null;
        listener.parentListener = null;
        listener.updateSubListeners();
        listeners.remove(listener);
        //Calling method
        try{
            onSubListenersChanged();
        } catch(Exception e){}
    }
    public final void unregisterAllMusicListeners(){
        if(listeners == null)listeners = new ArrayList<>();
        // Each child and its subtree is detached, and the list is cleared afterwards, so this node
        // gets a single onSubListenersChanged.
        for (MusicListener listener:listeners) {
            if(listener == null || listener == this)continue;
            //Removing
            try{
                if(listener.musicController != null){
                    listener.onDisconnected();
                }
            } catch(Exception e){}
            listener.musicController = null;
            listener.parentListener = null;
            listener.updateSubListeners();
        }
        listeners.clear();
        //Calling method
        try{
            onSubListenersChanged();
        } catch(Exception e){}
    }
    public final boolean hasMusicListener(MusicListener listener){
        if(listener == null)return false;
        try{
            // Uses equals as well as identity, so a subclass that overrides equals changes which
            // listeners count as present.
            if(listener.equals(this) || listener == this){
                return true;
            }
        } catch (Exception e){}
        if(listeners == null)listeners = new ArrayList<>();
        // Depth-first search that returns true at the first subtree containing the listener.
        for (MusicListener sub: listeners) {
            if(sub == null)continue;
            try{
                // Every subtree is searched, whether or not a controller is set.
                if(sub.hasMusicListener(listener)){
                    return true;
                }
            } catch (Exception e){}
        }
        return false;
    }
    //--SubUpdaters
    private void updateSubListeners(){
        // Pushes this node's controller, and this node as parent, into every child and recursively
        // into their children. It calls onListenerChanged on each child and finally
        // onSubListenersChanged on this node, so the hook fires at every level of the subtree.
        if(listeners == null)listeners = new ArrayList<>();
        //Updating listener lists
        for (MusicListener listener:listeners) {
            if(listener == null)continue;
            //Updating
            try{
                listener.musicController = musicController;
                listener.parentListener = this;
                listener.updateSubListeners();
            } catch(Exception e){}
            //Calling listener
            try{
                listener.onListenerChanged();
            } catch(Exception e){}
        }
        //Calling method
        try{
            onSubListenersChanged();
        } catch(Exception e){}
    }

    //-Handle playlist
    public void onSetPlaylist(Playlist playlist){
        // Each child passes the playlist on to its own children, so every node in the subtree
        // receives it.
        for(MusicListener l : listeners){
            if(l == null)continue;
            try{
                l.onSetPlaylist(playlist);
            } catch(Exception e){}
        }
    }
    //-Handle loading and unloading
    public void onLoading(Music music){
        for(MusicListener l : listeners){
            if(l == null)continue;
            try{
                l.onLoading(music);
            } catch(Exception e){}
        }
    }
    public void onLoaded(Music music, boolean success){
        for(MusicListener l : listeners){
            if(l == null)continue;
            try{
                l.onLoaded(music, success);
            } catch(Exception e){}
        }
    }
    public void onCompletion(Music music, Music nextMusic, boolean finished){
        for(MusicListener l : listeners){
            if(l == null)continue;
            try{
                l.onCompletion(music, nextMusic, finished);
            } catch(Exception e){}
        }
    }
    //-Handle player state change
    public void onStateChanged(MusicController.MediaState newState){
        for(MusicListener l : listeners){
            if(l == null)continue;
            try{
                l.onStateChanged(newState);
            } catch(Exception e){}
        }
    }
    public boolean onSkipToNext(){
        // Every child is asked even after one has consumed the event. Example: if two children
        // return false and true, both run and the result is true.
        boolean consume = false;
        for(MusicListener l : listeners){
            if(l == null)continue;
            try{
                if(l.onSkipToNext()){
                    consume = true;
                }
            } catch(Exception e){}
        }
        return consume;
    }
    public boolean onSkipToPrevious(){
        boolean consume = false;
        for(MusicListener l : listeners){
            if(l == null)continue;
            try{
                if(l.onSkipToPrevious()){
                    consume = true;
                }
            } catch(Exception e){}
        }
        return consume;
    }
    //-Handle metadata and notification building
    public void onMetadataBuild(MediaMetadataCompat.Builder metadataBuilder){
        // Every listener receives the same builder in depth-first order, so a later listener can
        // overwrite values set by an earlier one.
        for(MusicListener l : listeners){
            if(l == null)continue;
            try{
                l.onMetadataBuild(metadataBuilder);
            } catch(Exception e){}
        }
    }
    public void onNotificationBuild(NotificationCompat.Builder notificationBuilder){
        for(MusicListener l : listeners){
            if(l == null)continue;
            try{
                l.onNotificationBuild(notificationBuilder);
            } catch(Exception e){}
        }
    }
    //-Linking and Misc
    public void onConnected(){

    }
    /**
     * Hook called while the listener's controller is still set, just before it is cleared.
     */
    public void onDisconnected(){

    }
    /**
     * Hook called on a child each time its parent pushes the controller and parent link down.
     */
    public void onListenerChanged(){

    }
    public void onSubListenersChanged(){

    }
    public void onChanged(){
        for(MusicListener l : listeners){
            if(l == null)continue;
            try{
                l.onChanged();
            } catch(Exception e){}
        }
    }
    /**
     * Passes the call on to the whole subtree; this method does not unregister anything itself.
     */
    public void onDestroyed(){
        for(MusicListener l : listeners){
            if(l == null)continue;
            try{
                l.onDestroyed();
            } catch(Exception e){}
        }
    }

}
