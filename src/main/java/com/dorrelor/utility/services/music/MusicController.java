/*
 * Runs as a media browser service that owns one MediaPlayer and plays the current item of a
 * Playlist, steering playback through a single MediaState field. Callers request a state with
 * setState, and updateState turns it into releasing, stopping, pausing or starting the player.
 * Loading runs loadPlaylist, then load, then loadMedia, which issues prepareAsync; onPrepared then
 * marks the player prepared and re-applies the state, so a pending PLAYING starts only at that
 * point. Player callbacks, audio focus changes and the becoming-noisy broadcast feed back into
 * setState or the playlist, and each step is reported to the MusicListener and through
 * MediaEvents.run. A static map keyed by session token lets other code find the running instance,
 * and destroyService tears all of this down.
 */
package com.dorrelor.utility.services.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.dorrelor.utility.interfaces.Execution;
import com.dorrelor.utility.services.music.container.Music;
import com.dorrelor.utility.services.music.container.Playlist;
import com.dorrelor.utility.services.music.interfaces.MusicListener;
import com.dorrelor.utility.services.music.media.MusicMediaSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MusicController extends MediaBrowserServiceCompat implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * Lookup from session token to running service, created lazily by getMusicControllerMap,
     * filled in onCreate and cleared of this instance in destroyService.
     */
    private static HashMap<MediaSessionCompat.Token, MusicController> controllers;
    /**
     * Root id handed to clients of this app's own package by onGetRoot.
     */
    private static final String MEDIA_ROOT_ID = "media";
    /**
     * Parent id for which onLoadChildren sends a null result instead of a list.
     */
    private static final String EMPTY_MEDIA_ROOT_ID = "no_media";

    private Playlist playlist;
    private Music currentMusic;
    /**
     * Requested playback state; updateState maps it onto player actions, and setState is the only
     * place that changes it besides the constructor.
     */
    private MediaState mediaState;

    private MediaPlayer mediaPlayer;
    private MusicEvents events;
    private MusicMediaSession musicMediaSession;
    private AudioManager audioManager;

    private MusicListener musicListener;

    /**
     * Milliseconds where playback resumes; playMedia seeks here before start, and load seeds it
     * from the incoming item's stored position.
     */
    private int resumePosition;
    /**
     * True only after onPrepared has finished loading the current item; releasePlayer and
     * stopMedia clear it, so stop/pause/play reload media while it is false.
     */
    private boolean prepared;
    /**
     * Set while prepareAsync is pending and cleared in onPrepared or releasePlayer.
     */
    private boolean preparing;

    /**
     * The field is created on first call, so getMusicController can read it directly once this has
     * run.
     */
    public static HashMap<MediaSessionCompat.Token, MusicController> getMusicControllerMap(){
        if(controllers == null){
            controllers = new HashMap<MediaSessionCompat.Token, MusicController>();
        }
        return controllers;
    }
    /**
     * Gives null for any token not registered, including one whose instance already ran
     * destroyService.
     */
    public static MusicController getMusicController(MediaSessionCompat.Token token){
        if(getMusicControllerMap().containsKey(token)){
            return controllers.get(token);
        }
        else{
            return null;
        }
    }

    /**
     * Runs before onCreate, so the listener and events exist while musicMediaSession is still null
     * until onCreate builds it.
     */
    public MusicController(){
        this.musicListener = new MusicListener(this);
        this.mediaState = MediaState.UNLOADED;
        this.events = new MusicEvents(this);
        this.events.registerEvents();
    }

    public MusicListener getMusicListener() {
        return musicListener;
    }

    public Playlist getPlaylist(){
        return this.playlist;
    }
    /**
     * Compared by identity: setting the same instance again does nothing and does not reload,
     * while a new playlist, or null, is announced and then loaded; null makes loadPlaylist set the
     * state to UNLOADED.
     */
    public void setPlaylist(Playlist playlist){
        if(this.playlist != playlist) {
            this.playlist = playlist;
            // Listener failures are swallowed here and throughout so they cannot stop loading or
            // playback steps.
            try{ if(this.musicListener != null) this.musicListener.onSetPlaylist(playlist);
            }catch (Exception e){}
            this.loadPlaylist();
        }
    }
    public boolean hasPlaylist(){
        return this.playlist != null;
    }

    public Music getCurrentMusic(){
        return this.currentMusic;
    }
    public MediaState getMediaState(){
        return this.mediaState;
    }
    public int getResumePosition(){
        return this.resumePosition;
    }

    public MediaSessionCompat getMediaSession(){
        if(musicMediaSession != null){
            return musicMediaSession.getMediaSession();
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.musicMediaSession = new MusicMediaSession(this);
        this.musicMediaSession.setupMediaSession();
        this.registerBecomingNoisyReceiver();

        // The instance is registered only when the session produced a token, so getMusicController
        // cannot find it otherwise.
        MediaSessionCompat.Token token = this.musicMediaSession.getMediaSession().getSessionToken();
        if(token != null){
            this.getMusicControllerMap().put(token, this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // A media-button intent carrying the key code that matches ACTION_STOP shuts the whole
        // service down instead of being passed to the session.
        KeyEvent keyEvent = this.getKeyEvent(intent);
        long stopServiceEvent = PlaybackStateCompat.toKeyCode(PlaybackStateCompat.ACTION_STOP);
        if(keyEvent != null && keyEvent.getKeyCode() == stopServiceEvent){
            try{ this.destroyService();
            }catch (Exception e){}
            return START_STICKY;
        }

        // Every other start command first refreshes the notification, then hands the intent to
        // MediaButtonReceiver, which dispatches any media-button key event to the session's
        // callback.
        try{ if(this.musicMediaSession != null) this.musicMediaSession.showNotification();
        }catch (Exception e){}

        if(this.musicMediaSession != null && this.musicMediaSession.hasMediaSession()) {
            MediaButtonReceiver.handleIntent(musicMediaSession.getMediaSession(), intent);
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // destroyService may already have run from a STOP key; a second run finds the state
        // already UNLOADED, so setState does nothing, and the failing receiver unregister is
        // caught.
        try{ this.destroyService();
        }catch (Exception e){}
    }

    /**
     * Returns the KeyEvent extra, or null when the intent, its extras or the extra is missing, is
     * not a KeyEvent, or reading throws.
     */
    private KeyEvent getKeyEvent(Intent intent){
        try{
            if(intent != null && intent.getExtras() != null && intent.hasExtra(Intent.EXTRA_KEY_EVENT)) {
                Object object = intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
                if(object != null && object instanceof KeyEvent){
                    return (KeyEvent) object;
                }
            }
        }catch (Exception e){}
        return null;
    }

    public void destroyService(){
        if(this.events != null) this.events.unregisterEvents();

        // Order matters: currentMusic is cleared before the state becomes UNLOADED, so
        // releaseMedia releases the player and focus but does not call unload on the track.
        this.onChanged();

        this.currentMusic = null;
        this.playlist = null;
        this.setState(MediaState.UNLOADED);

        this.unregisterBecomingNoisyReceiver();

        if(this.musicMediaSession != null && this.musicMediaSession.hasMediaSession()){
            this.musicMediaSession.getMediaSession().release();
        }

        if(this.musicMediaSession != null && this.musicMediaSession.hasNotification()){
            this.musicMediaSession.getNotification().hideNotification(this);
        }

        try{ if(this.musicListener != null) this.musicListener.unregisterAllMusicListeners();
        }catch (Exception e){}
        try {
            HashMap<MediaSessionCompat.Token, MusicController> controllerMap = this.getMusicControllerMap();
            // Removes every entry whose value is this instance, compared by identity, through the
            // iterator so removal during the loop does not throw ConcurrentModificationException.
            if (controllerMap.containsValue(this)) {
                Iterator<Map.Entry<MediaSessionCompat.Token, MusicController>> iterator
                        = controllerMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().getValue() == this) {
                        iterator.remove();
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        try{ if(this.musicListener != null) this.musicListener.onDestroyed();
        }catch (Exception e){}

        try{ this.stopSelf();
        }catch (Exception e){}
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Only clients from this app's own package get a root; a null root refuses the connection
        // for all others.
        if (TextUtils.equals(clientPackageName, getPackageName())) {
            return new BrowserRoot(MEDIA_ROOT_ID, null);
        }

        return null;
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        if (TextUtils.equals(EMPTY_MEDIA_ROOT_ID, parentId)) {
            result.sendResult(null);
            return;
        }

        // Every parent id other than the empty root receives an empty list, so nothing is
        // browsable.
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        result.sendResult(mediaItems);
    }

    /**
     * Creates the player only when none exists; after releasePlayer sets the field to null, the
     * next call builds a fresh one with all listeners pointing back at this service.
     */
    private void setupMedia(){
        if(this.mediaPlayer == null){
            this.mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.mediaPlayer.setOnCompletionListener(this);
            this.mediaPlayer.setOnPreparedListener(this);
            this.mediaPlayer.setOnErrorListener(this);
            this.mediaPlayer.setOnBufferingUpdateListener(this);
            this.mediaPlayer.setOnSeekCompleteListener(this);
            this.mediaPlayer.setOnInfoListener(this);
        }
    }

    /**
     * Keeps the AudioManager for removeAudioFocus and returns true only when focus is granted; any
     * exception yields false, and then playMedia does not start the player.
     */
    private boolean requestAudioFocus(){
        try {
            this.audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            int result = this.audioManager.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                return true;
        }catch (Exception e){}
        return false;
    }
    /**
     * If focus was never requested the manager is null, the call throws and the result is false.
     */
    private boolean removeAudioFocus(){
        try {
            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                    this.audioManager.abandonAudioFocus(this);
        }catch (Exception e){
            return false;
        }
    }

    private void registerBecomingNoisyReceiver(){
        try {
            IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            registerReceiver(becomingNoisyReceiver, intentFilter);
        }catch (Exception e){}
    }
    private void unregisterBecomingNoisyReceiver(){
        try {
            unregisterReceiver(this.becomingNoisyReceiver);
        }catch (Exception e){}
    }
    /**
     * When audio output is about to become noisy, for example headphones unplugged, a playing
     * player is moved to PAUSED.
     */
    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(mediaPlayer != null && mediaPlayer.isPlaying()){
                setState(MediaState.PAUSED);
            }
        }
    };

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The finished item's stored position is reset so it starts from zero next time.
        this.resumePosition = 0;
        if(this.currentMusic != null) this.currentMusic.setCurrentPos(0);
        Music complete = this.currentMusic;

        if(this.playlist != null) {
            // With no next item the state becomes STOPPED first, yet the playlist still advances
            // and loads in both cases.
            if(!this.playlist.hasNext()){
                this.setState(MediaState.STOPPED);
            }

            this.playlist.next();
            this.loadPlaylist();
        }

        // Reports the finished item alongside whatever loadPlaylist made current; skipped when
        // nothing is current.
        try{ if(this.musicListener != null && this.currentMusic != null) { this.musicListener.onCompletion(
                complete,
                this.currentMusic,
                this.currentMusic != null);
        }}catch (Exception e){}

        MediaEvents.run("callback__on_complete");
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The body checks only that an item is current, not the success flag; it marks the player
        // prepared, then updateState re-applies the state, so a pending PLAYING now reaches
        // mediaPlayer.start in playMedia.
        Execution execution = new Execution() {
            @Override
            public void onFinish(boolean success, Object[] result) {
                super.onFinish(success, result);
                if(currentMusic != null){

                    prepared = true;
                    preparing = false;
                    updateState();

                    try{ if(musicListener != null) musicListener.onLoaded(currentMusic, true);
                    }catch (Exception e){}

                    MediaEvents.run("callback__on_prepared");
                }
            }
        };
        // With no current item the execution is finished with false directly instead of loading.
        if(this.currentMusic != null)
            this.currentMusic.load(this, execution);
        else execution.finish(false);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // The broken item is dropped from the playlist, then playback moves on much as in
        // onCompletion; with no next item focus is also abandoned, the item unloaded and the
        // session set to STATE_NONE.
        this.releasePlayer();
        try {
            if (this.playlist != null && this.currentMusic != null && this.playlist.contains(this.currentMusic)) {
                this.playlist.remove(this.currentMusic);
            }
        }catch (Exception e){}

        this.resumePosition = 0;

        if(this.playlist != null) {
            if(!this.playlist.hasNext()){
                this.removeAudioFocus();
                try{ if(this.currentMusic != null) this.currentMusic.unload();
                }catch (Exception e){}
                if(this.musicMediaSession != null) {
                    this.musicMediaSession.setPlaybackState(
                            PlaybackStateCompat.STATE_NONE);
                }
            }

            this.playlist.next();
            this.loadPlaylist();
        }

        Bundle bundle = new Bundle();
        bundle.putInt("what", what);
        bundle.putInt("extra", extra);
        MediaEvents.run("callback__on_error", bundle);
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        Bundle bundle = new Bundle();
        // Buffered percentage of the stream, 0 to 100, forwarded as an event bundle.
        bundle.putInt("percent", percent);
        MediaEvents.run("callback__on_buffering_update", bundle);
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        this.onChanged();

        try{
            if(this.currentMusic != null && mediaPlayer != null) {
                // Stores the position reached so a later load of this item resumes there.
                this.currentMusic.setCurrentPos(mediaPlayer.getCurrentPosition());
            }
        }catch (Exception e){}

        MediaEvents.run("callback__on_seek_complete");
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        Bundle bundle = new Bundle();
        bundle.putInt("what", what);
        bundle.putInt("extra", extra);
        MediaEvents.run("callback__on_info", bundle);
        // Returning true marks the info event as handled.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange){
            // Regaining focus resumes through setState only when the player exists and is idle,
            // then restores full volume after any ducking.
            case AudioManager.AUDIOFOCUS_GAIN:
                if(mediaPlayer != null && !mediaPlayer.isPlaying()){
                    setState(MediaState.PLAYING);
                }
                if(mediaPlayer != null) mediaPlayer.setVolume(1.0f, 1.0f);
                break;

            // Permanent and transient loss both just pause; the state stays PAUSED until focus is
            // regained.
            case AudioManager.AUDIOFOCUS_LOSS:
                if(mediaPlayer != null && mediaPlayer.isPlaying()){
                    setState(MediaState.PAUSED);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if(mediaPlayer != null && mediaPlayer.isPlaying()){
                    setState(MediaState.PAUSED);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // keep playing, but lower the volume while ducked
                if(mediaPlayer != null && mediaPlayer.isPlaying()){
                    mediaPlayer.setVolume(0.1f, 0.1f);
                }
                break;
        }
    }

    public MediaPlayer getMediaPlayer(){
        return this.mediaPlayer;
    }
    public boolean isPrepared(){
        return this.prepared;
    }
    public boolean isPreparing(){
        return this.preparing;
    }
    public MediaState getState(){
        return this.mediaState;
    }
    /**
     * Does nothing when the state is unchanged, so listeners and the state callback fire only on
     * real transitions; a null callback name skips the event.
     */
    public void setState(MediaState mediaState){
        if(this.mediaState != mediaState){
            this.mediaState = mediaState;
            this.updateState();
            try{ if(this.musicListener != null) this.musicListener.onStateChanged(this.mediaState);
            }catch (Exception e){}

            String function = MediaEvents.Callbacks.State.getByMediaState(mediaState);
            if(function != null){
                MediaEvents.run(function);
            }
        }
    }
    /**
     * A null state is replaced by UNLOADED through setState, which calls back in here with a
     * non-null value.
     */
    private void updateState(){
        if(this.mediaState == null){
            this.setState(MediaState.UNLOADED);
            return;
        }

        switch (this.mediaState){
            case UNLOADED:
                this.releaseMedia();
                break;
            case STOPPED:
                this.stopMedia();
                break;
            case PAUSED:
                this.pauseMedia();
                break;
            case PLAYING:
                this.playMedia();
                break;
        }
    }

    /**
     * If loading the current item fails and a next one exists, the playlist advances and this
     * recurses; for items A, B, C where A and B fail, it ends loading C. It returns true once an
     * item was found, even when that load failed with no item after it.
     */
    public boolean loadPlaylist(){
        if(this.playlist != null){
            Music music = this.playlist.getCurrentMusic();
            if(music != null){

                if(!this.load(music)) {
                    if(this.playlist.hasNext() && !this.playlist.isEnd()){
                        this.playlist.playNext();
                        return this.loadPlaylist();
                    }
                }

                return true;
            }
            else{
                // No current item empties the player and clears currentMusic, returning false.
                this.setState(MediaState.UNLOADED);
                this.currentMusic = null;
                return false;
            }
        }
        else{
            this.setState(MediaState.UNLOADED);
        }

        return false;
    }

    /**
     * Resets the current item, then loads the same instance, so load skips unload and resumes from
     * the item's position after reset.
     */
    public boolean reloadMusic(){
        try{ if(this.currentMusic != null) this.currentMusic.reset();
        }catch(Exception e){}

        return this.load(this.currentMusic);
    }

    /**
     * Saves the outgoing item's playing position first: if track A plays at 42000 ms and B is
     * loaded, A keeps 42000, and loading A later sets resumePosition to 42000.
     */
    public boolean load(Music music){
        try{ if(this.mediaPlayer != null && this.currentMusic != null && this.mediaPlayer.isPlaying()){
            if(this.currentMusic != music) {
                this.currentMusic.setCurrentPos(this.mediaPlayer.getCurrentPosition());
            }
        }}catch (Exception e){}

        this.resumePosition = 0;
        if(music != null){
            this.resumePosition = music.getCurrentPos();
        }

        // The old item is unloaded only when a different item replaces it.
        try{ if(this.currentMusic != null && this.currentMusic != music) {
            this.currentMusic.unload();
        }}catch (Exception e){}

        this.currentMusic = music;

        return this.loadMedia();
    }
    /**
     * Releases and rebuilds the player on each call; true means prepareAsync was issued, not that
     * playback began, while a null item or an exception releases media and reports onLoaded with
     * false.
     */
    private boolean loadMedia(){
        try{ if(this.musicListener != null) this.musicListener.onLoading(this.currentMusic);
        }catch(Exception e){}

        try {
            if (this.currentMusic != null) {

                this.releasePlayer();

                this.setupMedia();
                this.prepared = false;
                this.mediaPlayer.setDataSource(this, this.currentMusic.getUri());
                this.mediaPlayer.prepareAsync();
                this.preparing = true;
                return true;
            }
        }catch (Exception e){}

        this.releaseMedia();
        try{ if(this.musicListener != null) this.musicListener.onLoaded(this.currentMusic, false);
        }catch (Exception e){}
        return false;
    }

    public boolean skipToNext(){
        return this.skipToNext(true);
    }
    /**
     * The listener is always asked; when runListeners is true and it answers true, the skip is
     * treated as handled and returns false without advancing.
     */
    public boolean skipToNext(boolean runListeners){
        boolean result = false;
        try{ if(this.musicListener != null) result = this.musicListener.onSkipToNext();
        }catch(Exception e){}

        if(runListeners && result){
            return false;
        }

        try{
            if(this.hasPlaylist()){
                this.getPlaylist().next();
                this.loadPlaylist();
            }
            else{
                // Without a playlist a skip restarts the current item.
                this.reloadMusic();
            }
        }catch(Exception e){
            return false;
        }

        return true;
    }
    public boolean skipToPrevious(){
        return this.skipToPrevious(true);
    }
    /**
     * Mirrors skipToNext but moves the playlist backwards.
     */
    public boolean skipToPrevious(boolean runListeners){
        boolean result = false;
        try{ if(this.musicListener != null) result = this.musicListener.onSkipToPrevious();
        }catch(Exception e){}

        if(runListeners && result){
            return false;
        }

        try{
            if(this.hasPlaylist()){
                this.getPlaylist().previous();
                this.loadPlaylist();
            }
            else{
                this.reloadMusic();
            }
        }catch(Exception e){
            return false;
        }

        return true;
    }

    /**
     * Reads the live player position only while playing; otherwise returns resumePosition, and a
     * negative value gives 0.
     */
    public int getCurrentPos(){
        try {
            if(this.mediaPlayer != null && this.mediaPlayer.isPlaying()){
                return this.mediaPlayer.getCurrentPosition();
            }
        }catch (Exception e){}

        if(this.resumePosition >= 0){
            return this.resumePosition;
        }
        return 0;
    }
    public void seekTo(int pos){
        try {
            // Seeking while UNLOADED first moves to STOPPED, which through stopMedia loads media
            // when not prepared.
            if(this.mediaState == MediaState.UNLOADED){
                this.setState(MediaState.STOPPED);
            }

            // The player seek is skipped when already at pos and is also forwarded to the
            // session's transport controls; resumePosition and the item position update even
            // without a player.
            if(this.mediaPlayer != null && this.mediaPlayer.getCurrentPosition() != pos){
                this.mediaPlayer.seekTo(pos);
                if(this.musicMediaSession != null && this.musicMediaSession.hasTransportControls()){
                    this.musicMediaSession.getTransportControls().seekTo(pos);
                }
            }
            this.resumePosition = pos;

            if(this.currentMusic != null){
                this.currentMusic.setCurrentPos(pos);
            }
        }catch(Exception e){}
    }

    /**
     * When not prepared this only starts loading and returns; onPrepared later calls updateState,
     * which re-enters here to start, and without focus the state stays PLAYING while the player
     * stays idle.
     */
    private void playMedia(){
        if(this.mediaPlayer == null){
            this.setupMedia();
        }

        if(this.mediaPlayer == null){
            return;
        }

        if(!this.prepared){
            this.loadMedia();
            return;
        }

        else if(!this.mediaPlayer.isPlaying()) {
            if(this.requestAudioFocus()){
                this.seekTo(this.resumePosition);
                this.mediaPlayer.start();

                if (this.musicMediaSession != null) {
                    this.musicMediaSession.setPlaybackState(
                            PlaybackStateCompat.STATE_PLAYING);
                }
            }
        }

        this.onChanged();
    }
    private void stopMedia(){
        if(this.mediaPlayer == null){
            this.setupMedia();
        }

        if(this.mediaPlayer == null){
            return;
        }

        if(!this.prepared){
            this.loadMedia();
            return;
        }

        if(this.mediaPlayer != null) {
            if(this.mediaPlayer.isPlaying()){
                // A stopped MediaPlayer must be prepared again before it can start, so prepared is
                // cleared and the next play reloads media.
                this.mediaPlayer.stop();
                this.prepared = false;
            }
            this.resumePosition = 0;
            if(this.currentMusic != null){
                this.currentMusic.setCurrentPos(0);
            }
            this.removeAudioFocus();

            if(this.musicMediaSession != null) {
                // The session is told PAUSED, not stopped, after a stop.
                this.musicMediaSession.setPlaybackState(
                        PlaybackStateCompat.STATE_PAUSED);
            }
        }

        this.onChanged();
    }
    private void pauseMedia(){
        if(this.mediaPlayer == null){
            this.setupMedia();
        }

        if(this.mediaPlayer == null){
            return;
        }

        if(!this.prepared){
            this.loadMedia();
            return;
        }

        if(this.mediaPlayer != null) {
            if(this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.pause();
                // Keeps the paused position so playMedia can seek back to it on resume.
                this.resumePosition = this.mediaPlayer.getCurrentPosition();
                if(this.currentMusic != null){
                    this.currentMusic.setCurrentPos(this.resumePosition);
                }
            }
            this.removeAudioFocus();

            if(this.musicMediaSession != null) {
                this.musicMediaSession.setPlaybackState(
                        PlaybackStateCompat.STATE_PAUSED);
            }
        }

        this.onChanged();
    }
    /**
     * Acts only when a player exists; the player is released first, which clears both prepare
     * flags, then focus, the item's resources and the session state follow.
     */
    private void releaseMedia(){
        if(this.mediaPlayer != null) {
            this.releasePlayer();
            this.removeAudioFocus();
            try{ if(this.currentMusic != null) this.currentMusic.unload();
            }catch (Exception e){}

            if(this.musicMediaSession != null) {
                this.musicMediaSession.setPlaybackState(
                        PlaybackStateCompat.STATE_NONE);
            }
        }
    }
    private void releasePlayer(){
        if(this.mediaPlayer != null){
            this.prepared = false;
            this.preparing = false;
            this.mediaPlayer.release();
            // Clearing the field makes setupMedia build a new player, since a released MediaPlayer
            // cannot be reused.
            this.mediaPlayer = null;
        }
    }

    private void onChanged(){
        try{ if(this.musicListener != null) this.musicListener.onChanged();
        }catch (Exception e){}
    }


    /**
     * updateState maps UNLOADED to release, STOPPED to stop, PAUSED to pause and PLAYING to play.
     */
    public enum MediaState{
        UNLOADED,
        STOPPED,
        PAUSED,
        PLAYING
    }
}
