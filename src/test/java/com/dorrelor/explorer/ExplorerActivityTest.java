package com.dorrelor.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorrelor.AppStart;
import com.dorrelor.explorer.fragments.ExplorerFragment;
import com.dorrelor.explorer.fragments.NavigationFragment;
import com.dorrelor.explorer.holder.StorageHolder;
import com.dorrelor.explorer.init.ExplorerPage;
import com.dorrelor.explorer.init.Page;
import com.dorrelor.explorer.storages.StateStorage;
import com.dorrelor.explorer.storages.ext.StartupPageStorage;
import com.dorrelor.general.storages.GlobalStorage;
import com.dorrelor.settings.SettingsActivity;
import com.zenvitec.pager.FragmentPagerAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExplorerActivityTest {

    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private DrawerLayout drawers;
    private ViewPager pager;
    private FragmentPagerAdapter pages;

    /** The app's singletons outlive a test in this JVM: put back what a test saved. */
    @After
    public void restoreSettings() throws Exception {
        if (StartupPageStorage.hasStorage())
            StartupPageStorage.get(null).setValueAndWait(new ArrayList<>());
        for (String key : new String[]{"use_quick_drawer", "startup_root", "show_hidden"})
            GlobalStorage.init(RuntimeEnvironment.getApplication()).setBoolean(key, false);
    }

    private void start(String path) throws Exception {
        Bundle extras = new Bundle();
        if (path != null)
            extras.putString("path", path);
        startWith(extras);
    }

    private void startWith(Bundle extras) throws Exception {
        controller = AppStart.startWith(extras);
        activity = controller.get();
        drawers = activity.findViewById(R.id.explorer_activity_drawer_layout);
        pager = activity.findViewById(R.id.explorer_activity_view_pager);
        pages = (FragmentPagerAdapter) pager.getAdapter();
    }

    private ViewGroup tabs() {
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.toolbar_tab_layout)).getChildAt(0);
    }

    private Fragment page(int index) {
        return pages.getPageAtOrThrow(index).getFragment();
    }

    /** Texts of the given view id in the list's rows, as shown. */
    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            texts.add(text != null ? text.getText().toString() : null);
        }
        return texts;
    }

    private static View row(RecyclerView list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(id);
            if (view != null && text.contentEquals(view.getText()))
                return list.getChildAt(i);
        }
        throw new AssertionError(text + " not in " + texts(list, id));
    }

    /** Opens the main drawer and taps the items named by the string ids, scrolling its list to each. */
    private void tapDrawer(int... names) throws Exception {
        drawers.openDrawer(Gravity.START);
        AppStart.idle(500);
        RecyclerView list = activity.findViewById(R.id.material_drawer_recycler_view);
        for (int name : names) {
            View text = null;
            for (int i = 0; i < 10 && (text = find(activity.findViewById(R.id.material_drawer_slider_layout), activity.getString(name))) == null; i++) {
                list.scrollBy(0, list.getHeight() / 2);
                AppStart.idle(100);
            }
            ((View) text.getParent()).performClick();
            AppStart.idle(700);
        }
    }

    private static View find(View view, String text) {
        if (view.getId() == R.id.material_drawer_name && text.contentEquals(((TextView) view).getText()))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    private void back() throws Exception {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppStart.idle(100);
    }

    /** Delivers a system broadcast to the receivers the manifest declares for it. */
    private static void broadcast(Intent intent) throws Exception {
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryBroadcastReceivers(intent, 0))
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(RuntimeEnvironment.getApplication(), intent);
    }

    @Test
    public void startShowsTheNavigationPageWithTheStoragesAndAPageAtTheStartupPath() throws Exception {
        String path = new File("src").getAbsolutePath();
        start(path);

        assertEquals(2, pages.getPageCount());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(page(0) instanceof NavigationFragment);
        assertEquals(path, ((ExplorerFragment) page(1)).getPath());

        View navigation = page(0).getView();
        RecyclerView storages = navigation.findViewById(R.id.navigation_fragment_storages_list);
        assertEquals(List.of(activity.getString(R.string.storage_root), activity.getString(R.string.storage_internal)),
                texts(storages, R.id.storage_item_title));
        assertTrue(texts(storages, R.id.storage_item_info).get(1).contains(" / "));

        ViewGroup tabs = tabs();
        assertEquals(2, tabs.getChildCount());
        assertEquals(activity.getString(R.string.page_navigation), ((TextView) tabs.getChildAt(0)).getText().toString());
    }

    @Test
    public void theSavedStartupPagesOpenThroughTheirCreatorsAtTheHomePage() throws Exception {
        String path = new File("src").getAbsolutePath();
        StartupPageStorage.get(RuntimeEnvironment.getApplication()).setValueAndWait(new ArrayList<>(List.of(
                new Page(ExplorerPage.NAVIGATION_PAGE, null, true),
                new Page(ExplorerPage.DIRECTORY_PAGE, "{\"field_directory\":\"" + path + "\"}", true),
                new Page(ExplorerPage.STORAGE_INTERNAL_PAGE, null, true, true),
                new Page(ExplorerPage.MEDIA_IMAGE_PAGE, null, true))));
        start(null);

        assertEquals(4, pages.getPageCount());
        assertTrue(page(0) instanceof NavigationFragment);
        assertEquals(path, ((ExplorerFragment) page(1)).getPath());
        assertEquals(Environment.getExternalStorageDirectory().getPath(), ((ExplorerFragment) page(2)).getPath());
        assertTrue(page(3) instanceof ExplorerFragment);
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void theHistoryShortcutStartsInTheLastFolder() throws Exception {
        String path = new File("src").getAbsolutePath();
        StateStorage.init(RuntimeEnvironment.getApplication()).put("last", path);
        Bundle extras = new Bundle();
        extras.putString("shortcut", "history");
        startWith(extras);
        assertEquals(path, ((ExplorerFragment) page(1)).getPath());
    }

    @Test
    public void aStorageOpensAPageAfterTheCurrentOneAndClosingTheLastPageExits() throws Exception {
        start(null);
        pager.setCurrentItem(0, true);
        AppStart.idle(500);
        RecyclerView storages = page(0).getView().findViewById(R.id.navigation_fragment_storages_list);
        row(storages, R.id.storage_item_title, activity.getString(R.string.storage_internal)).performClick();
        AppStart.idle(1000);

        assertEquals(3, pages.getPageCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(Environment.getExternalStorageDirectory().getPath(), ((ExplorerFragment) page(1)).getPath());
        assertEquals(3, tabs().getChildCount());
        assertTrue(tabs().getChildAt(1).isSelected());

        ExplorerActivity.closePage(page(2));
        ExplorerActivity.closePage(page(0));
        AppStart.idle(500);
        assertEquals(1, pages.getPageCount());
        ExplorerActivity.closePage(page(0));
        assertEquals(activity.getString(R.string.question_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        ExplorerActivity.closePage(page(0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesTheDrawerThenExitsOnASecondPress() throws Exception {
        start(null);
        pager.setCurrentItem(0, true);
        drawers.openDrawer(Gravity.START);
        AppStart.idle(500);
        back();
        AppStart.idle(500);
        assertFalse(drawers.isDrawerOpen(Gravity.START));
        assertEquals(0, ShadowToast.shownToastCount());
        back();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.question_exit), ShadowToast.getTextOfLatestToast());
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void drawerItemsOpenWhatTheyName() throws Exception {
        start(null);
        tapDrawer(R.string.page_navigation);
        assertEquals(3, pages.getPageCount());
        assertTrue(page(2) instanceof NavigationFragment);
        assertEquals(2, pager.getCurrentItem());

        tapDrawer(R.string.storages, R.string.storage_internal);
        assertEquals(Environment.getExternalStorageDirectory().getPath(), ((ExplorerFragment) page(3)).getPath());
        tapDrawer(R.string.storage_private);
        assertEquals(StorageHolder.get().getPrivateStorage().getPath(), ((ExplorerFragment) page(4)).getPath());
        tapDrawer(R.string.library, R.string.library_images);
        assertTrue(page(5) instanceof ExplorerFragment);
        assertEquals(6, pages.getPageCount());

        tapDrawer(R.string.quick_settings, R.string.settings_startup_as_root, R.string.settings_show_hidden_files);
        assertTrue(GlobalStorage.get().getBoolean("startup_root", false));
        assertTrue(GlobalStorage.get().getBoolean("show_hidden", false));
        for (int[] item : new int[][]{{R.string.settings_view_selector, R.string.choose_view}, {R.string.settings_sorting_selector, R.string.choose_sorting}}) {
            tapDrawer(item[0]);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(item[1]), ((Toolbar) dialog.findViewById(R.id.dialog_toolbar_bar)).getTitle().toString());
            dialog.dismiss();
        }
        tapDrawer(R.string.settings_color_selector);
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        ShadowDialog.getLatestDialog().dismiss();

        tapDrawer(R.string.settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theQuickDrawerListsTheOpenPagesAndSwitchesOrClosesThem() throws Exception {
        GlobalStorage.init(RuntimeEnvironment.getApplication()).setBoolean("use_quick_drawer", true);
        start(null);
        drawers.openDrawer(Gravity.END);
        AppStart.idle(500);
        RecyclerView list = activity.findViewById(R.id.quick_drawer_list);
        assertEquals(2, list.getChildCount());
        row(list, R.id.check_text, activity.getString(R.string.page_navigation)).performClick();
        AppStart.idle(500);
        assertEquals(0, pager.getCurrentItem());
        assertFalse(drawers.isDrawerOpen(Gravity.END));

        drawers.openDrawer(Gravity.END);
        AppStart.idle(500);
        list.getChildAt(1).performLongClick();
        AppStart.idle(500);
        assertEquals(1, pages.getPageCount());
        assertTrue(page(0) instanceof NavigationFragment);
    }

    @Test
    public void mountedAndRemovedVolumesReachTheStorages() throws Exception {
        start(null);
        File card = new File(RuntimeEnvironment.getApplication().getCacheDir(), "card");
        card.mkdirs();
        broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card)));
        AppStart.idle(1000);
        RecyclerView storages = page(0).getView().findViewById(R.id.navigation_fragment_storages_list);
        assertEquals(3, storages.getChildCount());
        broadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(card)));
        AppStart.idle(1000);
        assertEquals(2, storages.getChildCount());

        // Without the activity the receiver still refreshes the storages, with its own context.
        controller.pause().stop().destroy();
        broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card)));
        AppStart.idle(1000);
        assertEquals(card.getPath(), StorageHolder.get().getVolumeByPath(card.getPath(), 0).getPath());
    }
}
