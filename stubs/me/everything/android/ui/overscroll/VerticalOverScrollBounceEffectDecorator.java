// Stands in for overscroll-decor's VerticalOverScrollBounceEffectDecorator (me.everything:overscroll-decor-android).
package me.everything.android.ui.overscroll;

import me.everything.android.ui.overscroll.adapters.OverScrollDecorAdapter;

public class VerticalOverScrollBounceEffectDecorator extends OverScrollBounceEffectDecorator {
    public VerticalOverScrollBounceEffectDecorator(OverScrollDecorAdapter adapter) {
        super(adapter, false);
    }
}
