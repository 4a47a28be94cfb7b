/*
 * Shows, on a settings page, each file extension that has a default app assigned, as a closeable
 * chip with the extension, the app name and the app's launcher icon. create sets up the toolbar
 * and a vertical RecyclerView and then calls load, which reads the extension map from
 * DefaultAppManager and gives the adapter one chip per valid entry. A chip's icon is requested
 * only when the adapter calls that chip's load, through loadImage. Closing a chip removes its
 * mapping, first by its data and, if that returns false, by its extension key, and then callUpdate
 * closes the page once the adapter list is empty.
 */
package com.dorrelor.settings.fragments;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.adapter.ChipAdapter;
import com.dorrelor.explorer.container.ChipItem;
import com.dorrelor.explorer.image.AppImageLoader;
import com.dorrelor.explorer.image.requests.AppIconImageRequest;
import com.dorrelor.explorer.manager.DefaultAppManager;
import com.dorrelor.settings.SettingsActivity;
import com.dorrelor.utility.decoration.DividerItemDecoration;
import com.zenvitec.SimpleFragment;
import com.zenvitec.tools.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.adapters.RecyclerViewOverScrollDecorAdapter;

public class DefaultAppsSettingsFragment extends SimpleFragment {
    private RecyclerView appList;
    private RecyclerView.LayoutManager appListManager;
    private RecyclerView.ItemDecoration appListDecoration;
    private ChipAdapter appListAdapter;

    public DefaultAppsSettingsFragment(){
        super(R.layout.preferences_default_apps_fragment);
        overrideActivityDefaults = true;
    }

    @Override
    public void create(View view, Bundle bundle) {
        setBackButtonEnabled(true);
        setTitle(getString(R.string.settings_default_apps_title));
        setSubtitle(getString(R.string.settings_default_apps_subtitle));

        appList = (RecyclerView) findViewById(R.id.preferences_default_apps_list);
        appListManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        appList.setLayoutManager(appListManager);

        appListDecoration = new DividerItemDecoration(getActivity(), 1, false);
        appList.addItemDecoration(appListDecoration);

        appListAdapter = new ChipAdapter(3, false, true);
        appList.setAdapter(appListAdapter);


        // Each try here is separate, so a failure in this step does not stop the overscroll setup
        // or the call to load.
        try{
            appList.setVerticalScrollBarEnabled(false);
            appList.setHorizontalScrollBarEnabled(false);
        }
        catch(Exception ignored){
        }
        try{
            // The decorator is not kept in a field; creating it is enough, because it attaches its
            // own touch handling to the list.
            new VerticalOverScrollBounceEffectDecorator(new RecyclerViewOverScrollDecorAdapter(appList));
        }
        catch(Exception ignored){
        }

        // load must run after setAdapter, because it hands the finished list to appListAdapter.
        load();
    }

    /**
     * Call this method, when a item in app list has been updated.
     */
    private void callUpdate(){
        try{
            // The page closes only when the adapter holds no items; if items remain, nothing
            // happens.
            if(appListAdapter != null && appListAdapter.getList().size() <= 0)
                SettingsActivity.closePage(this);
        }
        catch(Exception ignored){
        }
    }

    /**
     * Load list of apps which are set as default for specific file-types.
     */
    private void load(){
        ArrayList<ChipItem> tempList = new ArrayList<>();

        try{
            HashMap<String, DefaultAppManager.Data> extList = DefaultAppManager.getExtensions(getActivity());

            // This return is inside the try, so setList below is skipped and the adapter keeps
            // whatever list it already had.
            if(extList == null)
                return;

            for(Map.Entry<String, DefaultAppManager.Data> entry : extList.entrySet()) {
                if(entry == null) continue;

                final String id = entry.getKey();
                final DefaultAppManager.Data data = entry.getValue();

                if(id == null || data == null) continue;

                // load is overridden so that the icon is fetched only when the chip asks for it.
                // It reports true even when loadImage returns early, and in that case
                // onFinishLoadingListener is never run.
                ChipItem item = new ChipItem(){
                    @Override
                    public boolean load(Runnable onFinishLoadingListener) {
                        loadImage(data, this, onFinishLoadingListener);

                        return true;
                    }
                };
                item.setCloseable(true);
                // Generic app image shown until loadImage delivers the real icon.
                item.setImageId(R.mipmap.ic_app);
                item.setText(data.getExtension());
                item.setSubText(data.getName());
                item.setChipListener(new ChipItem.ChipListener(){
                    @Override
                    public void onClose(ChipItem item) {
                        // Removal is tried by the Data object first, and by the extension key only
                        // when that returns false.
                        if(!DefaultAppManager.removeExtension(getActivity(), data))
                            DefaultAppManager.removeExtension(getActivity(), id);

                        callUpdate();
                    }
                });

                tempList.add(item);
            }
        }
        catch(Exception ignored){
        }

        try{
            // Because of the catch around the loop, chips built before an exception are still
            // shown here.
            appListAdapter.setList(tempList, true);
        }
        catch(Exception ignored){
        }
    }

    /**
     * Load the app launcher image for specific default app.
     * @param data the data which holds the extension and component name.
     * @param chip the chip to insert the image into.
     * @param onFinishLoadingListener the listener for when the image has been loaded.
     */
    private void loadImage(DefaultAppManager.Data data, final ChipItem chip,
                           final Runnable onFinishLoadingListener){
        // With any early return or caught exception the chip keeps its placeholder image and the
        // finish listener is not called.
        if(data == null) return;
        if(chip == null) return;

        try{
            PackageManager pm = getActivity().getPackageManager();
            if(pm == null) return;

            ComponentName componentName = data.getComponentName();
            if(componentName == null) return;

            // getActivityInfo throws PackageManager.NameNotFoundException when the component is no
            // longer installed; the catch below absorbs it.
            ActivityInfo actInfo = pm.getActivityInfo(componentName, 0);
            if(actInfo == null) return;

            // The icon is requested as a square 90 dp converted to pixels. If the conversion gives
            // zero or less, 100 px is used instead, so the request never asks for an empty size.
            int sizeInPx = Tools.dpToPx(90);
            if(sizeInPx <= 0) sizeInPx = 100;

            AppImageLoader.requestImage(new AppIconImageRequest(getActivity(), actInfo, sizeInPx, sizeInPx){
                @Override
                public void onFinish(Bitmap result) {
                    // The bitmap is set before the listener runs, so the listener sees the chip
                    // with its icon already in place.
                    chip.setBitmap(result);

                    if(onFinishLoadingListener != null)
                        onFinishLoadingListener.run();
                }
            });
        }
        catch(Exception ignored){
        }
    }
}
