/*
 * Starts a TargetSequence supplied by a TargetAdapter and records that it was shown. Static
 * helpers read the global use_showcase switch and map ids to storage entries of the form sc_<id>
 * in ShowcaseStorage. An instance pairs an adapter with an optional request object and provider;
 * start checks the switch and the stored seen flag, obtains the sequence, attaches a private
 * SequenceListener and launches it. running and sequence are shared with that listener, and
 * finishing, cancelling and a failed launch each call clean, so an ended sequence stops reaching
 * this instance.
 */
package com.dorrelor.showcase;

import android.content.Context;

import com.dorrelor.general.storages.GlobalStorage;
import com.dorrelor.general.storages.ObjStorage;
import com.dorrelor.showcase.interfaces.ShowcaseProvider;
import com.dorrelor.showcase.interfaces.TargetAdapter;
import com.dorrelor.showcase.interfaces.TargetSequence;
import com.dorrelor.showcase.storages.ShowcaseStorage;

@SuppressWarnings("WeakerAccess")
public class Showcase {

    /**
     * When no value is stored, showcases count as enabled.
     */
    private final static boolean DEFAULT_ENABLED = true;

    /**
     * With the empty suffix, entries are the id prefixed by sc_; the emptiness check in getId
     * skips the suffix step.
     */
    private final static String
            ENTRY_PREFIX = "sc_",
            ENTRY_SUFFIX = "";


    public static boolean isEnabled(Context context){
        return isEnabled(context, DEFAULT_ENABLED);
    }
    /**
     * Throws NullPointerException on a null context; returns defValue when GlobalStorage cannot be
     * obtained.
     */
    public static boolean isEnabled(Context context, boolean defValue){
        if(context == null)
            throw new NullPointerException("No context attached");

        GlobalStorage globalStorage = GlobalStorage.init(context);
        if(globalStorage == null)
            return defValue;

        return globalStorage.getBoolean("use_showcase", defValue);
    }

    public static void setEnabled(Context context, boolean b){
        if(context == null)
            throw new NullPointerException("No context attached");

        GlobalStorage globalStorage = GlobalStorage.init(context);
        if(globalStorage == null)
            return;

        globalStorage.setBoolean("use_showcase", b);
    }


    public static ObjStorage getStorage(Context context){
        if(context == null)
            throw new NullPointerException("No context attached");

        return ShowcaseStorage.init(context);
    }

    public static void clearStorage(Context context){
        if(context == null)
            throw new NullPointerException("No context attached");

        ObjStorage storage = getStorage(context);
        if(storage == null)
            return;

        try {
            storage.clear();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Strips one leading sc_ and then trims, e.g. "sc_intro " gives "intro" and "intro" stays
     * "intro"; a null entry gives null.
     */
    public static String getId(String entry){
        if(entry == null)
            return null;

        if(!ENTRY_PREFIX.isEmpty() && entry.startsWith(ENTRY_PREFIX))
            entry = entry.substring(ENTRY_PREFIX.length());
        if(!ENTRY_SUFFIX.isEmpty() && entry.endsWith(ENTRY_SUFFIX))
            entry = entry.substring(0, entry.length() - ENTRY_SUFFIX.length());
        String e = entry;
        if(e == null)
            e = "";
        e = e.trim();
        if(e == null)
            e = "";

        return e;
    }
    /**
     * Normalizes through getId first, so "intro" and "sc_intro" both give "sc_intro"; an id that
     * is empty after trimming gives "" rather than a bare prefix.
     */
    public static String getEntry(String id){
        if(id == null)
            return null;

        String e = getId(id);
        if(e == null)
            e = "";

        if(e.length() > 0)
            return ENTRY_PREFIX + e + ENTRY_SUFFIX;
        else
            return e;
    }






    public static Showcase with(Context context){
        return new Showcase(context);
    }

    public static Showcase with(Context context, TargetAdapter target){
        return new Showcase(context, target);
    }

    public static Showcase with(Context context, TargetAdapter target, Object showcaseRequest){
        return new Showcase(context, target, showcaseRequest);
    }

    public static Showcase with(Context context, TargetAdapter target, Object showcaseRequest, ShowcaseProvider provider){
        return new Showcase(context, target, showcaseRequest, provider);
    }



    private Context context;
    private TargetAdapter adapter;
    private Object arg;

    private ShowcaseProvider provider;

    private ShowcaseListener showcaseListener;

    private TargetSequence sequence;
    private SequenceListener sequenceListener;
    private boolean running;

    private boolean used;

    public Showcase(Context context){
        this(context, null);
    }
    public Showcase(Context context, TargetAdapter target){
        this(context, target, null);
    }
    public Showcase(Context context, TargetAdapter target, Object showcaseRequest){
        this(context, target, showcaseRequest, null);
    }
    /**
     * Only the context is required here; a missing adapter is reported later, by start.
     */
    public Showcase(Context context, TargetAdapter target, Object showcaseRequest, ShowcaseProvider provider){
        if(context == null)
            throw new NullPointerException("Context cannot be null");
        this.context = context;
        adapter = target;
        arg = showcaseRequest;
        this.provider = provider;
    }



    public final synchronized Showcase setContext(Context context){
        if(context == null)
            throw new NullPointerException("Context cannot be null");
        this.context = context;
        return this;
    }

    public final synchronized Showcase setAdapter(TargetAdapter target){
        return setAdapter(target, null);
    }

    public final synchronized Showcase setAdapter(TargetAdapter target, Object showcaseRequest){
        return setAdapter(target, showcaseRequest, null);
    }

    /**
     * used is kept only when the same adapter instance is set again; a different one, or null,
     * resets it so start can run again.
     */
    public final synchronized Showcase setAdapter(TargetAdapter target, Object showcaseRequest, ShowcaseProvider provider){
        boolean differentTarget = adapter != target;
        adapter = target;
        arg = showcaseRequest;
        used = used && !differentTarget;
        this.provider = provider;
        return this;
    }

    public final synchronized boolean isUsed(){
        return used;
    }

    public final synchronized Showcase setProvider(ShowcaseProvider provider){
        this.provider = provider;
        return this;
    }


    public final synchronized Showcase setShowcaseListener(ShowcaseListener listener){
        showcaseListener = listener;
        return this;
    }

    public final synchronized boolean isRunning(){
        return running;
    }

    /**
     * The show variants differ only in start's flags: showAlways ignores both the global switch
     * and the seen flag, showUnchecked respects only the switch, and show respects both; only the
     * no-argument show saves the seen flag by default.
     */
    public final synchronized boolean showAlways(){
        return start(true, false,false);
    }

    public final synchronized boolean showUnchecked(){
        return start(false, false,false);
    }

    public final synchronized boolean show(){
        return start(false, true, true);
    }

    public final synchronized boolean showAlways(boolean save){
        return start(true, false,save);
    }

    public final synchronized boolean showUnchecked(boolean save){
        return start(false, false,save);
    }

    public final synchronized boolean show(boolean save){
        return start(false, true, save);
    }



    /**
     * Order matters: usage errors throw first, then the switch, the seen flag, sequence creation
     * and the listener's veto can each return false before anything runs.
     */
    protected final synchronized boolean start(boolean forced, boolean checkUseShowcase, boolean saveUsed){
        if(adapter == null)
            throw new IllegalArgumentException("Target adapter is required");
        if(used)
            throw new IllegalStateException("Target adapter is already used");
        if(running)
            throw new IllegalStateException("Already running | Call 'cancel' first");

        if(forced)
            checkUseShowcase = false;
        if(!forced && !isEnabled(context))
            return false;



        String id;
        try {
            id = adapter.getId();
        }catch (Exception e){
            e.printStackTrace();
            id = null;
        }

        // A null or failed id gives a null entry, which skips both the seen check and the save
        // below.
        String entry = getEntry(id);

        if(!forced && checkUseShowcase && id != null && entry != null){
            try{
                ObjStorage storage = getStorage(context);
                if(storage != null){
                    // A stored true means this entry was already shown; a storage error is treated
                    // the same way and also returns false.
                    if(storage.getBoolean(entry, false))
                        return false;
                }
            }catch (Exception e){
                e.printStackTrace();
                return false;
            }
        }



        TargetSequence sequence;
        SequenceListener sequenceListener;

        try{
            sequence = adapter.getSequence(context, arg);
            // Each start gets a new listener because a listener accepts only one finish or cancel
            // callback.
            sequenceListener = new SequenceListener();
        }catch (Exception e){
            e.printStackTrace();

            sequence = null;
            sequenceListener = null;
        }

        if(sequence == null || sequenceListener == null)
            return false;

        boolean startable = true;
        if(showcaseListener != null){
            // onStart can veto the run; returning false here leaves no state changed.
            startable = showcaseListener.onStart(this, adapter);
        }
        if(!startable)
            return false;

        try{
            sequence.setListener(sequenceListener);
            sequence.setProvider(context, provider);
            // Marked running before startSequence, so callbacks made while it runs are handled.
            running = true;
            this.sequence = sequence;
            this.sequenceListener = sequenceListener;
            sequence.startSequence(arg);
            try{
                // A reusable adapter leaves used false so the same Showcase can be started again
                // after it ends; if isReusable throws, the instance is treated as spent.
                used = !adapter.isReusable();
            }catch (Exception e){
                e.printStackTrace();

                used = true;
            }

        }catch (Exception e){
            e.printStackTrace();

            // Detaches so a failed sequence cannot call back into this instance. running is reset
            // to false.
            if(this.sequence == sequence)
                clean();
            try{
                sequence.setListener(null);
                sequence.setProvider(null, null);
            }catch (Exception e2){
                e2.printStackTrace();
            }

            if(showcaseListener != null)
                showcaseListener.onError(this, sequence);

            return false;
        }

        // The seen flag is written only after startSequence succeeded, so a failed start can be
        // tried again by show.
        if(saveUsed
                && id != null
                && entry != null
                && !entry.isEmpty()){
            try{
                ObjStorage storage = getStorage(context);
                if(storage != null){
                    storage.setBoolean(entry, true);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // onStarted is called while the lock is held, like every listener callback in this class.
        if(showcaseListener != null){
            showcaseListener.onStarted(this, adapter);
        }

        return true;
    }

    /**
     * Throws when nothing runs. State is cleared before the sequence is detached and cancelled, so
     * any callback it makes during cancelSequence finds running false and is ignored; onCanceled
     * is then reported with the old sequence.
     */
    public final synchronized void cancel(){
        if(!running || sequence == null)
            throw new IllegalStateException("Not running");

        TargetSequence seq = sequence;
        clean();

        if(seq != null){
            try{
                seq.setListener(null);
                seq.setProvider(null, null);
                seq.cancelSequence();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        try{
            onCanceled(seq);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only resets fields; detaching the listener and provider is left to each caller.
     */
    private synchronized void clean(){
        running = false;
        sequence = null;
        sequenceListener = null;
    }


    /**
     * Hooks run under the Showcase lock from SequenceListener or cancel; subclasses can override
     * them, and the defaults forward to showcaseListener.
     */
    protected void onStep(TargetSequence sequence, Object previousArg, boolean nextAvailable){
        if(showcaseListener != null)
            showcaseListener.onStep(this, sequence, previousArg, nextAvailable);
    }

    protected void onFinished(TargetSequence sequence){
        if(showcaseListener != null)
            showcaseListener.onFinish(this, sequence);
    }

    protected void onCanceled(TargetSequence sequence){
        if(showcaseListener != null)
            showcaseListener.onCanceled(this, sequence);
    }





    /**
     * Only onFinish must be implemented; onStart defaults to allowing the run.
     */
    public interface ShowcaseListener{
        default boolean onStart(Showcase showcase, TargetAdapter adapter){
            return true;
        }

        default void onStarted(Showcase showcase, TargetAdapter adapter){

        }

        default void onStep(Showcase showcase, TargetSequence sequence, Object previousArg, boolean nextAvailable){

        }

        void onFinish(Showcase showcase, TargetSequence sequence);

        default void onCanceled(Showcase showcase, TargetSequence sequence){

        }

        default void onError(Showcase showcase, TargetSequence sequence){

        }
    }

    /**
     * Bridges TargetSequence callbacks into this Showcase. Finish and cancel are accepted once per
     * listener in total: the first sets the used flag and a second throws IllegalStateException,
     * even before the Showcase lock is taken.
     */
    private final class SequenceListener implements TargetSequence.Listener{

        private boolean used = false;

        @Override
        public void onSequenceStep(Object previousArg, boolean nextAvailable) {
            synchronized (Showcase.this){
                // Steps are forwarded only while a run is active, so steps arriving after cancel
                // or finish are dropped.
                if(running && sequence != null){
                    try{
                        Showcase.this.onStep(sequence, previousArg, nextAvailable);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onSequenceFinished() {
            checkAndThrow();
            synchronized (Showcase.this){
                if(running && sequence != null){
                    TargetSequence seq = sequence;
                    // Cleared before onFinished so a listener calling start from onFinish is not
                    // rejected as already running.
                    clean();

                    try{
                        seq.setListener(null);
                        seq.setProvider(null, null);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    try{
                        Showcase.this.onFinished(seq);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onSequenceCanceled() {
            checkAndThrow();
            synchronized (Showcase.this){
                if(running && sequence != null){
                    TargetSequence seq = sequence;
                    // cancel clears the state, detaches this listener, calls cancelSequence on the
                    // sequence and reports onCanceled; the clean and detach that follow act on
                    // already-cleared state.
                    cancel();

                    clean();

                    try{
                        seq.setListener(null);
                        seq.setProvider(null, null);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }


        /**
         * The flag is per listener, not per Showcase, and is checked outside the lock.
         */
        private void checkAndThrow(){
            if(used)
                throw new IllegalStateException("Listener has already been used");
            else
                used = true;
        }
    }
}
