/*
 * Lists storage roots as rows with an icon, a name and, for drives, a usage text with an animated
 * progress bar. bindView gets the icon and name from StorageLoadingHelper and StorageHolder and
 * reads sizes through StorageStats. It also registers a ColorManager listener that recolours the
 * bar and the info text. update rebinds every row currently on screen after the base update.
 * Clicks go to the subclass's onSelect, and long clicks show the file path.
 */
package com.dorrelor.explorer.adapter;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.helper.StorageLoadingHelper;
import com.dorrelor.explorer.holder.StorageHolder;
import com.dorrelor.explorer.manager.ColorManager;
import com.dorrelor.explorer.tools.StorageStats;
import com.zenvitec.adapter.SimpleRecyclerAdapter;
import com.zenvitec.adapter.SimpleRecyclerFilterAdapter;
import com.zenvitec.animator.SimpleValueAnimator;
import com.zenvitec.tools.ColorTools;

import java.io.File;
import java.util.List;

public abstract class StorageAdapter extends SimpleRecyclerFilterAdapter<File, Void> {

    /**
     * Scales each progress value before it reaches the bar; for example, 0.5 turns 40 into 20.
     */
    private float progressMultiplier = 1f;
    /**
     * Flag bits passed unchanged to the StorageLoadingHelper and StorageHolder lookups; 0 by
     * default.
     */
    private int storageFlags = 0;

    public StorageAdapter() {
    }

    public StorageAdapter(int storageFlags) {
        this.storageFlags = storageFlags;
    }

    public StorageAdapter(List<File> files) {
        super(files);
    }

    public StorageAdapter(List<File> files, int storageFlags) {
        super(files);
        this.storageFlags = storageFlags;
    }

    public void setProgressMultiplier(float progressMultiplier) {
        this.progressMultiplier = progressMultiplier;
    }

    public void setStorageFlags(int storageFlags) {
        this.storageFlags = storageFlags;
    }

    /**
     * Synchronized so that concurrent reload calls run one at a time.
     */
    @Override
    public synchronized void reload() {
        super.reload();
    }

    @Override
    public void update() {
        super.update();

        // Rebinds each position that has an on-screen holder, so visible rows refresh their icon,
        // name and stats. Positions without a holder get null from
        // findViewHolderForAdapterPosition, fail the instanceof check and are skipped.
        try{
            if(getRecyclerView() != null) {
                for(int pos=0; pos<getItemCount(); pos++) {
                    File file = getAtAdapterPos(pos);
                    RecyclerView.ViewHolder holder = getRecyclerView().findViewHolderForAdapterPosition(pos);
                    if(holder instanceof SimpleRecyclerAdapter.ViewHolder) bindView((SimpleRecyclerAdapter.ViewHolder)holder, file, (Void)null , pos);
                }
            }
        }catch (Exception e) {}
    }

    @Override
    protected View createView(ViewGroup parent, int viewType) {
        return inflateLayout(parent, R.layout.storage_item);
    }

    @Override
    public void bindView(SimpleRecyclerAdapter.ViewHolder holder, final File file, Void extra, int position) {
        final ImageView imageView = holder.findViewById(R.id.storage_item_image);
        TextView titleView = holder.findViewById(R.id.storage_item_title);
        final TextView infoView = holder.findViewById(R.id.storage_item_info);
        final NumberProgressBar progressView = holder.findViewById(R.id.storage_item_progress);

        try{
            Drawable image = StorageLoadingHelper.getStorageIcon(getContext(), file, storageFlags);
            imageView.setImageDrawable(ColorManager.apply(image));
        }catch (Exception e) {}

        try{
            String title = StorageLoadingHelper.getStorageName(getContext(), file, true, storageFlags);
            // The name comes from the helper first, then the matching volume's name, then the file
            // name. An exception anywhere in this block also falls back to the file name.
            if(title == null || (title != null && title.length() <= 0)) {
                StorageHolder.Volume volume = StorageHolder.get().getVolumeByFile(file, storageFlags);
                if(volume != null) {
                    title = volume.getName();
                } else {
                    title = file.getName();
                }
            }
            titleView.setText(title);
        }catch (Exception e) {
            titleView.setText(file.getName());
        }

        try {
            boolean visible = false;

            // Usage is shown only when the total size is positive and the volume is unknown or a
            // drive. A known volume that is not a drive hides it even when it has a size.
            final StorageStats stats = new StorageStats(file);
            if(stats.getTotalSize() > 0) visible = true;

            try{
                StorageHolder.Volume volume = StorageHolder.get().getVolumeByFile(file, storageFlags);
                boolean isDrive = (volume == null) || (volume != null && volume.isDrive());

                if(!isDrive) visible = false;
            }catch (Exception e) {}

            if(visible) {
                infoView.setText(stats.asString());

                // The fraction is truncated to an int. The animator passes intermediate values to
                // update and the target to finish, and each is scaled by progressMultiplier before
                // it reaches the bar.
                final int progress = (int) stats.getSizeAsFraction();
                SimpleValueAnimator valueAnimator = new SimpleValueAnimator(500);
                valueAnimator.setListener(new SimpleValueAnimator.Listener() {
                    @Override
                    public void update(int val) {
                        try{
                            progressView.setProgress((int) (val * progressMultiplier));
                        }catch (Exception e) {}
                    }

                    @Override
                    public void finish() {
                        try{
                            progressView.setProgress((int) (progress * progressMultiplier));
                        }catch (Exception e) {}
                    }
                });
                valueAnimator.animateTo(progress);
            }

            infoView.setVisibility(visible ? View.VISIBLE:View.GONE);
            progressView.setVisibility(visible ? View.VISIBLE:View.GONE);
        }catch (Exception e) {}

        try{
            // When ColorManager reports a colour, it is applied to the progress text and the info
            // text. The bar's reached colour gets the same colour passed through
            // ColorTools.manipulateColor with 0.9.
            ColorManager.get().addOnUpdateListener(new ColorManager.OnUpdateColors() {
                @Override
                public void onUpdateColor(int color) {
                    progressView.setProgressTextColor(color);
                    progressView.setReachedBarColor(ColorTools.manipulateColor(color, 0.9f));
                    infoView.setTextColor(color);
                }
            });
        }catch (Exception e) {}

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelect(file);
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    String path = file.getPath();
                    // The path is trimmed before it is shown. Returning true consumes the long
                    // press, so no click follows it.
                    if(path != null) path = path.trim();

                    Toast.makeText(getContext(), path, Toast.LENGTH_SHORT).show();
                }catch (Exception e) {}
                return true;
            }
        });
    }

    public abstract void onSelect(File file);
}
