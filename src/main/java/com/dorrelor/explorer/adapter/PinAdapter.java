/*
 * Shows a PIN as a row of slots, each driven by a PinCharacter that holds one character and the
 * views bound to its slot. setPin hands every slot its character and reveals the newest one for
 * AUTO_HIDE_DELAY milliseconds, after which only the placeholder view stays visible. bindView
 * attaches the recycled views to the bound slot and detaches them from any other slot that still
 * held them.
 */
package com.dorrelor.explorer.adapter;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrelor.explorer.R;
import com.zenvitec.adapter.SimpleRecyclerAdapter;

import java.util.Arrays;
import java.util.List;

public class PinAdapter extends SimpleRecyclerAdapter<PinAdapter.PinCharacter, Void> {

    /**
     * Milliseconds a revealed character stays visible before hide runs.
     */
    private static final int AUTO_HIDE_DELAY = 1500;

    private String pin;

    public PinAdapter() {
        this(0);
    }

    public PinAdapter(int size) {
        setSize(size);
    }

    /**
     * Clamps a negative size to 0, keeps the existing PinCharacter objects for the first slots,
     * adds fresh ones after them and drops any beyond size.
     */
    public void setSize(int size) {
        List<PinCharacter> list = getList();

        if(list == null)
            return;

        synchronized (list) {
            if(size < 0)
                size = 0;

            PinCharacter[] newList = new PinCharacter[size];

            for(int i = 0; i < size; i++) {
                PinCharacter newItem;

                if(i < list.size())
                    newItem = list.get(i);
                else
                    newItem = new PinCharacter();

                newList[i] = newItem;
            }

            list.clear();
            list.addAll(Arrays.asList(newList));
            updatePin();
        }
    }

    public void setPin(String pin) {
        this.pin = pin;

        try {
            List<PinCharacter> list = getList();

            if (list != null)
                for (int i = 0; i < list.size(); i++) {
                    PinCharacter pinCharacter = list.get(i);

                    // Only the slot at pin.length() - 1, the newest character, is revealed, and a
                    // slot whose character did not change is hidden. Slots past the end of pin are
                    // cleared, because that path of setCharacter returns true. Example: going from
                    // 12 to 123 reveals slot 2 and hides slots 0 and 1.
                    if (pinCharacter != null && !pinCharacter.setCharacter(this.pin, i, pin != null && i == pin.length() - 1))
                        pinCharacter.hide();
                }
        }catch (Exception ignore) {}

        updatePin();
    }

    public void updatePin() {
        notifyDataSetChanged();
    }

    @Override
    protected View createView(ViewGroup parent, int viewType) {
        return inflateLayout(parent, R.layout.pin_item);
    }

    @Override
    public void bindView(SimpleRecyclerAdapter.ViewHolder viewHolder, PinAdapter.PinCharacter pinCharacter, Void notUsed, int position) {
        if(pinCharacter == null)
            return;

        pinCharacter.setViews((TextView) viewHolder.findViewById(R.id.pin_item_text), (ImageView) viewHolder.findViewById(R.id.pin_item_placeholder));
        // Passing false keeps the reveal state already set by setPin, and an unchanged character
        // makes this a no-op.
        pinCharacter.setCharacter(pin, viewHolder.getAdapterPosition(), false);

        // Recycled views may still be held by another slot; detaching them there stops that slot's
        // hide timer from changing this slot's views.
        if(getList() != null)
            for(PinCharacter pinCharacter0 : getList()) {
                if(pinCharacter0 != null && pinCharacter != pinCharacter0 && pinCharacter.hasEqualViews(pinCharacter0))
                    pinCharacter0.removeViews();
            }
    }

    public static class PinCharacter {

        private Character character;
        private TextView pinView;
        private View placeholderView;

        /**
         * show marks the reveal window; handler and runnable are created on the first show and
         * reused to restart the hide timer.
         */
        private boolean show;
        private Handler handler;
        private Runnable runnable;

        public PinCharacter() {}

        public PinCharacter(Character character) {
            this.character = character;
            show();
        }

        public boolean setCharacter(Character character, boolean show) {
            if (this.character == character || (this.character != null && character != null && this.character.equals(character)))
                return false;

            this.character = character;

            if (!show)
                updateViews();
            else
                show();

            return true;
        }

        /**
         * An empty string or out-of-range index clears the character and always reports a change;
         * otherwise returns false when the character is unchanged, compared by reference or by
         * equals.
         */
        public boolean setCharacter(String string, int index, boolean show) {
            if(string == null || string.length() <= 0 || index >= string.length() || index < 0) {
                this.character = null;
                updateViews();
                return true;
            }

            Character character = string.charAt(index);

            if (this.character == character || (this.character != null && character != null && this.character.equals(character)))
                return false;

            this.character = character;

            if (!show)
                updateViews();
            else
                show();

            return true;
        }

        public void removeViews() {
            pinView = null;
            placeholderView = null;
        }

        public void setViews(TextView pinView, View placeholderView) {
            if (this.pinView == pinView && this.placeholderView == placeholderView)
                return;

            this.pinView = pinView;
            this.placeholderView = placeholderView;

            updateViews();
        }

        public void updateViews() {
            // A character is revealed in pinView; the placeholder shows when a character exists
            // but is not revealed or there is no pinView, and both are hidden when there is no
            // character.
            boolean show = character != null && this.show && pinView != null;

            try {
                if(placeholderView != null)
                    placeholderView.setVisibility(!show && character != null ? View.VISIBLE : View.GONE);
            }catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (pinView != null) {
                    pinView.setVisibility(!show ? View.GONE : View.VISIBLE);

                    if (show)
                        pinView.setText(Character.toString(character));
                    else
                        pinView.setText("");
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }

        public boolean hasEqualViews(PinCharacter pinCharacter) {
            if(pinCharacter == null)
                return false;

            return pinView == pinCharacter.pinView || placeholderView == pinCharacter.placeholderView;
        }

        public void show() {
            if(!show) {
                show = true;
                updateViews();
            }

            // Handler() binds to the calling thread's Looper, so the first show must run on a
            // Looper thread such as the main thread.
            if(handler == null)
                handler = new Handler();

            // A repeated show removes the pending hide and restarts the full delay.
            if(runnable == null)
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        hide();
                    }
                };
            else
                try {
                    handler.removeCallbacks(runnable);
                }catch (Exception ignore) {}

            handler.postDelayed(runnable, AUTO_HIDE_DELAY);
        }

        public void hide() {
            if(!show)
                return;

            show = false;
            updateViews();

            // Cancels any pending hide so the timer cannot fire after an explicit hide.
            try {
                if(handler != null && runnable != null)
                    handler.removeCallbacks(runnable);
            }catch (Exception ignore) {}
        }
    }
}
