/*
 * Extends the generic view provider with a setter that passes in the tap target and its listener
 * before provide is called.
 */
package com.dorrelor.showcase.helper.interfaces;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.dorrelor.showcase.interfaces.ShowcaseProvider;

public interface TapShowcaseProvider extends ShowcaseProvider<TapTargetView> {
    void set(TapTarget t, TapTargetView.Listener l);
}
