/*
 * Static helpers to inflate a layout into a container and to swap two children of one parent.
 */
package com.dorrelor.utility.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ViewHelper {

    public static View inflateView(ViewGroup container, int resId, boolean attachToRoot){

        if (container == null)
            return null;

        Context context = container.getContext();

        if (context == null)
            return null;

        try {
            return LayoutInflater.from(context).inflate(resId, container, attachToRoot);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean replaceView(View view1, View view2){

        ViewGroup parent = (ViewGroup) view1.getParent();

        if (parent == null)
            return false;

        try {

            // Swaps by moving each view to the other's old index: for children A, X, B with A at 0
            // and B at 2, A goes to 2, giving X, B, A, then B goes to 0, giving B, X, A.
            int target1 = parent.indexOfChild(view1);
            int target2 = parent.indexOfChild(view2);

            parent.removeView(view1);
            parent.addView(view1, target2);

            parent.removeView(view2);
            parent.addView(view2, target1);

        } catch (Exception e) {
            return false;
        }
        return true;

    }

}
