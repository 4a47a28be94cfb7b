/*
 * Stores ViewState objects through the generic Storage base under the name "view", with getType
 * giving the base the concrete ViewState type. init makes one shared instance from a non-null
 * Context, and get returns null until then.
 */
package com.dorrelor.explorer.storages;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.dorrelor.explorer.states.ViewState;

import java.lang.reflect.Type;

public class ViewStateStorage extends com.dorrelor.utility.storages.Storage<ViewState> {
    private static ViewStateStorage storage;

    public static ViewStateStorage init(Context context)
    {
        if(storage == null && context != null)
            storage = new ViewStateStorage(context);
        return storage;
    }

    public static ViewStateStorage get()
    {
        return storage;
    }

    public ViewStateStorage(Context context) {
        super(context, "view");
    }

    @Override
    public Type getType() {
        return new TypeToken<ViewState>(){}.getType();
    }
}
