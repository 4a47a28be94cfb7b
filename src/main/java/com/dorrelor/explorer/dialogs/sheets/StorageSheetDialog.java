/*
 * Lets the user pick a storage root from a bottom sheet. init turns each volume that StorageHolder
 * reports for the given flags into a Box chip carrying its absolute path, except the
 * private-storage volume, which is kept aside for its own button. Picking a chip or that button
 * hands a File and an isPrivate flag to the OnSelectPathListener, then dismisses the sheet. After
 * binding, a showcase hint for the private-storage button is posted to a looper.
 */
package com.dorrelor.explorer.dialogs.sheets;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.adapter.BoxAdapter;
import com.dorrelor.explorer.container.Box;
import com.dorrelor.explorer.dialogs.SheetDialogFragment;
import com.dorrelor.explorer.helper.StorageLoadingHelper;
import com.dorrelor.explorer.holder.StorageHolder;
import com.dorrelor.showcase.Showcase;
import com.dorrelor.showcase.Tutorial;
import com.dorrelor.showcase.helper.provider.TapDialogShowcaseProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StorageSheetDialog extends SheetDialogFragment {
    private RecyclerView.LayoutManager storageLayoutManager;
    private RecyclerView storageList;
    private BoxAdapter storageAdapter;

    private RecyclerView.LayoutManager historyLayoutManager;
    private RecyclerView historyList;

    private List<Box> storages;
    /**
     * Filter flags passed unchanged to StorageHolder and StorageLoadingHelper; the no-argument
     * constructor sets 0.
     */
    private int storageFlags;
    /**
     * Null until a PRIVATE_STORAGE volume is seen; while null, the private-storage button is
     * hidden.
     */
    private File privateStorage;

    private ImageButton privateStorageButton;

    private OnSelectPathListener onSelectPathListener;

    public StorageSheetDialog() {
        super();
        storageFlags = 0;
    }

    public StorageSheetDialog(int flags) {
        super();
        storageFlags = flags;
    }

    private void init()
    {
        // Clearing first keeps a repeated bindView from listing each volume twice.
        if (storages == null) storages = new ArrayList<>();

        storages.clear();

        // Any exception ends the scan silently and leaves the boxes already added in the list.
        try
        {
            StorageHolder.init(getContext());
            Iterator<StorageHolder.Volume> iter = StorageHolder.getVolumeIterator(storageFlags);
            while (iter.hasNext())
            {
                StorageHolder.Volume volume = iter.next();

                if (volume == null) continue;

                // private storage gets its own button instead of a list entry
                if (volume.getType() == StorageHolder.Volume.PRIVATE_STORAGE)
                {
                    privateStorage = volume.getVolume();
                    continue;
                }

                // load name
                String name = StorageLoadingHelper.getStorageName(getContext(), volume.getVolume(), false, storageFlags);

                // load icon
                int icon = StorageLoadingHelper.getStorageImage(getContext(), volume.getVolume(), storageFlags);

                // An empty or null name falls back to the storage_undefined string, so every chip
                // has a label.
                if (name == null || (name != null && name.length() <= 0)) name = getContext().getString(R.string.storage_undefined);

                Box box = new Box(name, icon);
                // The volume's own name goes into the subtext, and the "path" key is what onSelect
                // reads back.
                box.setSubtext(volume.getName());
                box.setColorable(true);
                box.put("path", volume.getAbsolutePath());

                storages.add(box);
            }
        }
        catch (Exception ignored) {}
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        return inflateLayout(R.layout.storage_sheet_dialog);
    }

    @Override
    public void bindView(View view) {
        // init must run before the adapter is built, because the storages list it fills is handed
        // to BoxAdapter here.
        init();

        storageList = findViewById(R.id.storage_sheet_dialog_storage_list);
        storageLayoutManager = ChipsLayoutManager.newBuilder(getContext())
                .setChildGravity(Gravity.CENTER_HORIZONTAL)
                .setScrollingEnabled(true)
                .setOrientation(RecyclerView.VERTICAL)
                .setRowStrategy(6)
                .withLastRow(true)
                .build();
        storageList.setLayoutManager(storageLayoutManager);
        storageAdapter = new BoxAdapter(storages){
            @Override
            public void onSelect(Box element) {
                // A Box without a path, or with a null path, still dismisses the sheet, but the
                // listener is not called. List entries always report isPrivate false.
                if (element != null && element.containsKey("path"))
                {
                    String path = element.get("path");
                    if (path != null)
                    {
                        File f = new File(path);

                        if (onSelectPathListener != null) onSelectPathListener.onSelect(f, false);
                    }
                }
                dismiss();
            }
        };
        storageList.setAdapter(storageAdapter);

        historyList = findViewById(R.id.storage_sheet_dialog_history_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        historyLayoutManager = linearLayoutManager;
        historyList.setLayoutManager(linearLayoutManager);

        privateStorageButton = findViewById(R.id.storage_sheet_dialog_private_storage);

        privateStorageButton.setVisibility(privateStorage != null ? View.VISIBLE : View.GONE);
        privateStorageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    // The private volume reports isPrivate true. Listener errors are printed, and
                    // the sheet still dismisses.
                    if (onSelectPathListener != null) onSelectPathListener.onSelect(privateStorage, true);
                }
                catch (Exception e) {e.printStackTrace();}

                dismiss();
            }
        });

        // Uses the main looper first and the current thread's looper as a fallback; if neither
        // exists, the showcase is skipped.
        Looper looper = null;
        try
        {
            looper = Looper.getMainLooper();

            if (looper == null) looper = Looper.myLooper();
        }
        catch (Throwable t) {t.printStackTrace();}

        try
        {
            if (looper != null)
            {
                Handler handler = new Handler(looper);
                // Posting runs the showcase in a later message on that looper rather than inside
                // bindView. A failure is ignored and only costs the hint.
                handler.post(() -> {
                    try
                    {
                        if (privateStorageButton != null) Showcase.with(getContext(), Tutorial.PRIVATE_STORAGE, privateStorageButton).setProvider(new TapDialogShowcaseProvider(this)).show();
                    }
                    catch (Exception ignored) {}
                });
            }
        }
        catch (Exception ignored) {}
    }

    public void setOnSelectPathListener(OnSelectPathListener listener)
    {
        this.onSelectPathListener = listener;
    }

    /**
     * Receives the chosen root; isPrivate is true only when the private-storage button was used.
     */
    public interface OnSelectPathListener
    {
        void onSelect(File path, boolean isPrivate);
    }
}
