/*
 * Holds the context, the explorer fragment and an update listener that explorer code can reach,
 * plus overridable hooks that return null, false or nothing by default. getActionFor keeps a
 * one-entry cache keyed by destination path. It calls getAction only when the path differs, as
 * judged by FileTools.compare, from the last one. invalidateAction clears the cache so the next
 * call builds the action again.
 */
package com.dorrelor.explorer.container;

import android.content.Context;
import android.view.View;

import com.dorrelor.explorer.fragments.ExplorerFragment;
import com.dorrelor.explorer.interfaces.Executable;
import com.dorrelor.explorer.tools.FileTools;
import com.dorrelor.utility.interfaces.Applicable;

import java.io.File;

@SuppressWarnings("unused")
public class ExplorerControls implements Applicable {

    private Context context;
    private ExplorerFragment explorer;
    private Runnable updateListener;
    /**
     * These two fields form the cache and are always set or cleared together.
     */
    private String lastActionPath;
    private Executable lastAction;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public ExplorerFragment getExplorer() {
        return explorer;
    }

    public void setExplorer(ExplorerFragment explorer) {
        this.explorer = explorer;
    }

    public void update(){
        if(updateListener != null)
            updateListener.run();
    }

    public void setUpdateListener(Runnable updateListener){
        this.updateListener = updateListener;
    }

    public final void invalidateAction(){
        lastActionPath = null;
        lastAction = null;
    }

    /**
     * A null destination returns null and leaves the cache unchanged.
     */
    public final Executable getActionFor(String dest){
        if(dest == null)
            return null;
        if(lastActionPath != null && FileTools.compare(lastActionPath, dest))
            return lastAction;
        Executable action = null;
        try{
            action = getAction();
        }catch(Exception ignore){}
        // The result is cached even when it is null or getAction threw. A failing getAction is not
        // retried for an equal path until invalidateAction runs or a different destination is
        // asked for.
        lastActionPath = dest;
        lastAction = action;
        return  action;
    }

    @Override
    public void applyTo(Object object) {}

    public boolean onHomeAction(View view, Runnable callback){
        return false;
    }

    /**
     * The destination is not passed in, so an override that depends on the path must read it
     * elsewhere.
     */
    public Executable getAction(){
        return null;
    }

    public String loadHomeText(File file){
        return null;
    }

    public String loadTitle(File file){
        return null;
    }

    @Override
    public Object newInstanceFallback() {
        return new ExplorerControls();
    }

}
