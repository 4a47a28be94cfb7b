// Stands in for overscroll-decor's HorizontalOverScrollBounceEffectDecorator (me.everything:overscroll-decor-android).
package me.everything.android.ui.overscroll;

import me.everything.android.ui.overscroll.adapters.OverScrollDecorAdapter;

public class HorizontalOverScrollBounceEffectDecorator extends OverScrollBounceEffectDecorator {
    public HorizontalOverScrollBounceEffectDecorator(OverScrollDecorAdapter adapter) {
        super(adapter, true);
    }
}
