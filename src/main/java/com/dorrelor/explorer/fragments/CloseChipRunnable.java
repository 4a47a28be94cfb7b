/*
 * Defers closing one chip: it keeps an adapter, an anchor view and a chip, and when run it hands
 * the view and chip to the adapter's closeChip, so the close can run later as a Runnable.
 */
package com.dorrelor.explorer.fragments;

import android.view.View;

import com.dorrelor.explorer.adapter.ChipAdapter;
import com.dorrelor.explorer.container.ChipItem;

class CloseChipRunnable implements Runnable {

    final ChipAdapter adapter;
    final View anchorView;
    final ChipItem chip;

    CloseChipRunnable(ChipAdapter adapter, View anchorView, ChipItem chip) {
        this.adapter = adapter;
        this.anchorView = anchorView;
        this.chip = chip;
    }

    @Override
    public void run() {
        adapter.closeChip(anchorView, chip);
    }

}
