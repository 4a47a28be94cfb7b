/*
 * Static helpers for view fields: layout inflation from a Context, and forwarders that cast
 * untyped arguments to Context and View before calling a ViewField's typed methods.
 */
package com.dorrelor.explorer.factories;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public final class ViewFieldDefaults {

    public static LayoutInflater getLayoutInflaterFrom(Context context) {
        return LayoutInflater.from(context);
    }

    public static View inflateLayout(Context context, int resource) {
        // A null root with attachToRoot false gives a parentless view, and the adapter supplies
        // its width and height when adding it.
        return getLayoutInflaterFrom(context).inflate(resource, null, false);
    }

    public static View createFieldDefault(ViewFactory.ViewField self, Object context, int type) {
        return self.createField((Context) context, type);
    }

    public static void bindFieldDefault(ViewFactory.ViewField self, Object context, Object field, int type) {
        self.bindField((Context) context, (View) field, type);
    }
}
