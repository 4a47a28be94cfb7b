package com.zenvitec;

import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Base activity. Fragments reach it through onReceiveCall (SimpleFragment.callActivity); the
 * toolbar call sets what a visible fragment overrides: title, subtitle, back button.
 */
public class SimpleActivity extends AppCompatActivity {

    /**
     * Params: title, subtitle, back button (Boolean); a null title or back button leaves that
     * setting as it is, a null subtitle clears it.
     */
    static final int CALL_TOOLBAR = -1;

    private boolean sendBackEvent = true;

    /**
     * Whether the toolbar's home (back) button acts as a back press. On by default.
     */
    public void setSendBackEvent(boolean sendBackEvent) {
        this.sendBackEvent = sendBackEvent;
    }

    /**
     * Subclasses handle their own codes after calling super.
     */
    public void onReceiveCall(int code, Object[] params) {
        if (code != CALL_TOOLBAR)
            return;
        ActionBar bar = getSupportActionBar();
        if (params[0] != null) {
            if (bar != null)
                bar.setTitle((CharSequence) params[0]);
            else
                setTitle((CharSequence) params[0]);
        }
        if (bar != null)
            bar.setSubtitle((CharSequence) params[1]);
        if (bar != null && params[2] != null)
            bar.setDisplayHomeAsUpEnabled((Boolean) params[2]);
    }

    /**
     * Back to the activity's own title, without subtitle and back button.
     */
    public void resetToolbar() {
        ActionBar bar = getSupportActionBar();
        if (bar == null)
            return;
        bar.setTitle(getTitle());
        bar.setSubtitle(null);
        bar.setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (sendBackEvent && item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
