/*
 * Keeps an ordered list of Music items, a current index, and a back stack of items already played
 * in the current round. next picks the next unplayed item, in list order or at random, and pushes
 * the current one onto the back stack; when nothing is left it starts a new round. previous pops
 * the back stack, or rebuilds it from the unplayed items when it is empty. The copy constructor
 * and applyTo create a copy that keeps only valid items and remaps the index and back stack onto
 * the new objects.
 */
package com.dorrelor.utility.services.music.container;

import java.util.ArrayList;
import java.util.Random;

public class Playlist {

    /**
     * Defaults to true, which makes hasNext always true so playback loops over the list.
     */
    private boolean repeatAll;
    /**
     * Makes playNext return the current item again.
     */
    private boolean repeat;
    private boolean random;


    /**
     * Membership checks use Music.equals, which compares URI paths.
     */
    private ArrayList<Music> list;
    /**
     * Holds items from list in play order; an item here is not offered by getAllAvailableMusic
     * until the round ends.
     */
    private ArrayList<Music> backStack;

    public Playlist() {
        repeatAll = true;
        repeat = false;
        random = false;

        list = new ArrayList<>();
        backStack = new ArrayList<>();
    }

    /**
     * A null source copies the defaults of a fresh Playlist.
     */
    public Playlist(Playlist playlist) {
        list = new ArrayList<>();
        backStack = new ArrayList<>();

        if (playlist != null)
            playlist.applyTo(this);
        else
            new Playlist().applyTo(this);
    }

    /**
     * Copies only non-null, valid items, each through the Music copy constructor, so the target
     * gets new objects without loaded tags.
     */
    public void applyTo(Playlist playlist) {
        if (playlist != null) {
            try {
                if (playlist.list == null)
                    playlist.list = new ArrayList<>();
                playlist.list.clear();
                for (Music m : list) {
                    if (m != null && m.isValid())
                        playlist.list.add(new Music(m));
                }

                // The index moves down by the number of dropped items before it.
                playlist.currentPos = copiedIndex(currentPos);

                applyOptions(playlist);

                if (playlist.backStack == null)
                    playlist.backStack = new ArrayList<>();
                playlist.backStack.clear();

                // Map the back stack onto the copied entries
                if (backStack != null) {
                    for (Music m : backStack) {
                        // Back stack entries are mapped by their index in the source list, less the
                        // entries dropped before it.
                        if (m != null && list.contains(m) && m.isValid()) {
                            int index = copiedIndex(list.indexOf(m));

                            // Guards against an index that falls outside the copied list.
                            if (index >= 0 && index < playlist.list.size()) {
                                Music found = playlist.list.get(index);

                                if (found != null)
                                    playlist.backStack.add(found);
                            }
                        }
                    }
                }
            } catch (Exception e) { }
        }
    }

    /**
     * Counts the null or invalid items before index and subtracts them. For example, with [A,
     * null, B, C] and index 3, one item is dropped before it, giving 2.
     */
    private int copiedIndex(int index) {
        int copied = index;
        for (int i = 0; i < index && i < list.size(); i++) {
            Music m = list.get(i);
            if (m == null || !m.isValid())
                copied--;
        }
        return copied;
    }

    public void applyOptions(Playlist playlist) {
        if (playlist != null) {
            try {
                playlist.repeatAll = repeatAll;
                playlist.repeat = repeat;
                playlist.random = random;
            } catch (Exception e) { }
        }
    }

    public ArrayList<Music> getList() {
        return list;
    }

    public int size() {
        return list.size();
    }

    public boolean isEmpty() {
        return size() <= 0;
    }

    public boolean contains(Music song) {
        return list.contains(song);
    }

    public int indexOf(Music song) {
        return list.indexOf(song);
    }

    /**
     * Rejects invalid items and any item whose URI path is already in the list.
     */
    public void add(Music song) {
        if (song != null && song.isValid()) {
            if (!list.contains(song))
                list.add(song);
        }
    }

    public void remove(Music song) {
        if (song != null) {
            if (list.contains(song))
                list.remove(song);
        }
    }

    /**
     * Returns null instead of throwing for an index out of range.
     */
    public Music remove(int index) {
        if (index >= 0 && index < list.size())
            return list.remove(index);

        return null;
    }

    public void clear() {
        list.clear();
        backStack.clear();
    }

    public Music getCurrentMusic() {
        int pos = getCurrentPos();

        try {
            if (list.size() > 0)
                return list.get(pos);
        } catch (Exception e) { }

        return null;
    }

    private int currentPos;
    /**
     * Wraps a stale index: a negative value becomes the last index, and a value at or past the end
     * becomes 0.
     */
    public int getCurrentPos() {
        if (currentPos < 0)
            currentPos = size()-1;
        if (currentPos >= size())
            currentPos = 0;

        return currentPos;
    }

    public void setCurrentPos(int pos) {
        setCurrentPos(pos, true);
    }

    /**
     * For two or more items it clamps pos, then walks with next or previous until currentPos
     * equals pos, so the back stack records the skipped items. With random on, each step goes to a
     * random unplayed item.
     */
    public void setCurrentPos(int pos, boolean reset) {
        int numElems = list.size();

        if (numElems <= 1) {
            backStack.clear();
            currentPos = 0;
            return;
        }

        if (pos >= numElems)
            pos = numElems-1;
        if (pos < 0)
            pos = 0;

        while(pos > currentPos)
            next(reset);

        while(pos < currentPos)
            previous(reset);
    }

    /**
     * Returns a new list of valid items not in the back stack, in list order; changing it does not
     * touch the playlist.
     */
    public ArrayList<Music> getAllAvailableMusic() {
        ArrayList<Music> availableMusic = new ArrayList<>();

        try {
            for (Music m : list) {
                if (m != null && m.isValid() && !backStack.contains(m))
                    availableMusic.add(m);
            }
        } catch (Exception e) { }

        return availableMusic;
    }

    public void setRepeatAll(boolean value) {
        this.repeatAll = value;
    }

    public void setRepeat(boolean value) {
        this.repeat = value;
    }

    public void setRandom(boolean value) {
        this.random = value;
    }

    /**
     * Without repeat flags, more than one unplayed item is needed, because the current item is
     * usually one of them.
     */
    public boolean hasNext() {
        return repeat || repeatAll || getAllAvailableMusic().size() > 1;
    }

    public boolean isEnd() {
        return getAllAvailableMusic().size() <= 1;
    }

    /**
     * Repeat returns the current item without resetting its position.
     */
    public Music playNext() {
        if (repeat)
            return getCurrentMusic();

        if (hasNext())
            return next();

        return null;
    }

    public Music next() {
        return next(true);
    }
    /**
     * For [A, B, C] with A current and an empty stack: B is chosen, stack [A]; then C, stack [A,
     * B]; then nothing remains, so the stack is cleared and the recursive call picks A with stack
     * [C], which is then cleared.
     */
    public Music next(boolean reset) {
        if (list.size() <= 1) {
            backStack.clear();

            Music next = getCurrentMusic();
            if (reset && next != null)
                next.reset();

            return next;
        }

        try {
            Music currentSong = getCurrentMusic();

            ArrayList<Music> currentPlaylist = getAllAvailableMusic();
            if (currentPlaylist.contains(currentSong))
                currentPlaylist.remove(currentSong);

            if (currentPlaylist.size() > 0) {
                // Without random, the next item is the earliest unplayed one in list order, not
                // the one after the current index.
                Music next = currentPlaylist.get(0);
                if (random) {
                    int rand = new Random().nextInt(currentPlaylist.size());
                    if (rand >= 0 && rand < currentPlaylist.size())
                        next = currentPlaylist.get(rand);
                }

                if (next != null && next.isValid()) {
                    if (list.contains(next)) {
                        if (!backStack.contains(next)) {
                            backStack.add(currentSong);
                            currentPos = list.indexOf(next);
                        }
                    }
                }
            } else {
                // Everything has been played, start a new round
                backStack.clear();
                // After clearing, every item is available again; the second clear stops the item
                // just left from being counted as played in the new round.
                next(reset);
                backStack.clear();
            }
        } catch (Exception e) { }

        Music next = getCurrentMusic();
        if (reset)
            next.reset();

        return next;
    }

    public Music previous() {
        return previous(true);
    }
    /**
     * Back stack entries that are invalid or no longer in the list are discarded by recursing
     * until a usable one is found or the stack is empty.
     */
    public Music previous(boolean reset) {
        if (list.size() <= 1) {
            backStack.clear();

            Music next = getCurrentMusic();
            if (reset && next != null)
                next.reset();

            return next;
        }

        try {
            Music previous = null;

            if (backStack.size() > 0) {
                previous = backStack.get(backStack.size()-1);
                backStack.remove(backStack.size()-1);

                if (previous != null && previous.isValid()) {
                    if (list.contains(previous))
                        currentPos = list.indexOf(previous);
                    else
                        return previous(reset);
                } else {
                    return previous(reset);
                }
            } else {
                // No history left: rebuild the back stack from the available songs
                backStack.clear();
                // Rebuilds history from unplayed items, in list order or random order, so later
                // pops walk backward through them.
                ArrayList<Music> currentPlaylist = getAllAvailableMusic();

                while (!currentPlaylist.isEmpty()) {
                    int rand = 0;
                    if (random)
                        rand = new Random().nextInt(currentPlaylist.size());

                    if (rand >= 0 && rand < currentPlaylist.size()) {
                        Music m = currentPlaylist.get(rand);
                        currentPlaylist.remove(rand);

                        if (m != null && m.isValid() && !backStack.contains(m)) {
                            boolean atEnd = currentPlaylist.isEmpty();

                            // This holds only for the last item picked when it is the current one;
                            // that item goes to the bottom so it is not popped first. With [A, B,
                            // C] and C current the stack becomes [C, A, B] and B is popped; with A
                            // current it becomes [A, B, C] and C is popped, wrapping to the end.
                            if (backStack.size() > 0 && atEnd && (!atEnd || list.indexOf(m) == currentPos)) {
                                backStack.add(0, m);
                            } else {
                                backStack.add(m);
                            }
                        }
                    }
                }

                // Recurses to pop from the rebuilt stack; if nothing was available the current
                // item is returned unchanged.
                if (backStack.size() > 0) {
                    return previous(reset);
                }
            }
        } catch (Exception e) { }

        Music current = getCurrentMusic();
        if (reset)
            current.reset();

        return current;
    }
}
