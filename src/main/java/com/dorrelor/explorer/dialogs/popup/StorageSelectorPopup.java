/*
 * Lists storage volumes as menu items in a dropdown popup and passes the chosen volume to the
 * subclass's onClick. The constructor configures the popup, then clears and refills its items from
 * the volumes matching storageFlags. show reloads and displays the popup; hide dismisses it and
 * drops the reference.
 */
package com.dorrelor.explorer.dialogs.popup;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dorrelor.explorer.dialogs.MaterialPopup;
import com.dorrelor.explorer.helper.StorageLoadingHelper;
import com.dorrelor.explorer.holder.StorageHolder;
import com.zenvitec.container.SimpleMenuItem;

import java.util.Iterator;

@SuppressWarnings({"deprecation"})
public abstract class StorageSelectorPopup {
    private MaterialPopup popup;

    private int storageFlags;

    public StorageSelectorPopup(View anchor, int storageFlags) {
        this.popup = new MaterialPopup(anchor);
        try {
            popup.setImageColorFilterEnabled(true);

            popup.setOutsideTouchable(true);
            popup.setFocusable(true);
            popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception ignored) { }

        // Set before addStorages, which uses it to filter volumes and to look up names and icons.
        this.storageFlags = storageFlags;

        clearStorages();

        addStorages();
    }

    @SuppressWarnings("deprecation")
    public void addStorages() {
        // Any exception ends the loop silently, and items added before it stay in the menu.
        try {

            // Initialised with the popup's context before any volume is read.
            StorageHolder.init(popup.getContext());

            Iterator<StorageHolder.Volume> iterator = StorageHolder.getVolumeIterator(storageFlags);
            while (iterator.hasNext()) {
                final StorageHolder.Volume volume = iterator.next();
                if (volume == null)
                    continue;

                String name = StorageLoadingHelper.getStorageName(popup.getContext(), volume.getVolume(), true, storageFlags);
                int imageId = StorageLoadingHelper.getStorageImage(popup.getContext(), volume.getVolume(), storageFlags);

                // A null or empty name from the helper falls back to the volume's own name.
                if (
                        name == null ||
                        (name != null && name.length() <= 0)
                )
                    name = volume.getName();

                addMenuItem(volume, name, imageId);
            }
        } catch (Exception ignored) { }
    }

    // Call addStorages afterwards to refill; reload makes the emptied list take effect.
    public void clearStorages() {
        popup.getMenuItemList().clear();
        popup.reload();
    }

    public void addMenuItem(final StorageHolder.Volume volume, String name, int imageId) {
        addMenuItem(volume, name, ContextCompat.getDrawable(popup.getContext(), imageId));
    }

    public void addMenuItem(final StorageHolder.Volume volume, String name, Drawable image) {
        try {
            SimpleMenuItem menuItem = new SimpleMenuItem(name, image);
            // Each listener captures its own volume, so a click reports that item's volume.
            menuItem.setOnClickListener(new Runnable() {
                @Override
                public void run() {
                    onClick(volume);
                }
            });
            popup.add(menuItem);
        } catch (Exception ignored) { }
    }

    public abstract void onClick(StorageHolder.Volume volume);

    public void show() {
        try {
            // Reloaded first so items added after construction appear.
            popup.reload();

            popup.showAsDropDown();
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void hide() {
        try {
            if (popup != null)
                popup.dismiss();
        } catch (Exception ignored) { }
        // After this the field is null and the instance cannot be shown again; create a new one.
        popup = null;
    }
}
