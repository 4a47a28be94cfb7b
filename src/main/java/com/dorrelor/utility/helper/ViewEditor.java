/*
 * Holds one View, inflated from a layout resource or given directly, and answers type checks and
 * child lookups on it. Null views are ignored by setView, so a failed inflate leaves the previous
 * view, or none, in place.
 */
package com.dorrelor.utility.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ViewEditor {

    private View view;

    public ViewEditor(Context context, int resId){

        setView(context, resId);

    }

    public ViewEditor(View view){

        setView(view);

    }

    public void setView(Context context, int resId){
        try {
            // Inflating with no parent means the root's layout parameters from the resource are
            // not applied.
            View v = LayoutInflater.from(context).inflate(resId,null);
            if (v != null) setView(v);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setView(View view){

        if (view != null)
            this.view = view;

    }

    public View getView(){

        return view;

    }

    public boolean hasView(){

        return view != null;

    }

    public boolean isLayout(){

        return hasView() && view instanceof ViewGroup;

    }

    public boolean isInstanceOfType(Class<? extends View> type){

        return type != null && type.isAssignableFrom(view.getClass());

    }


    public View findViewById(int id){
        try {
            return view.findViewById(id);
        } catch (Exception e) {
        }
        // A lookup that throws yields null instead.
        return null;
    }

}
