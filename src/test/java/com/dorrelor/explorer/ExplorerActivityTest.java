/*
 * Drives the started explorer through StartedApp's helpers and checks how its pages, tab strip,
 * dot indicator, drawer and back key react. Each test calls start with a folder path or null,
 * which fills activity, pager, pages and drawers. It then acts through views, simulated touches or
 * ExplorerActivity.closePage. Results that arrive after scrolling or posted work are waited for
 * with until. In these tests the navigation page sits at index 0, so explorer pages are reached as
 * page(1) and later.
 */
package com.dorrelor.explorer;

import static com.dorrelor.AppStart.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.TypedArray;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrelor.AppStart;
import com.dorrelor.explorer.fragments.ExplorerFragment;
import com.dorrelor.explorer.fragments.NavigationFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** The start, the pages, the dots and tab strip and the back key; these tests leave no app state behind. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExplorerActivityTest extends StartedApp {

    @Test
    public void startShowsTheNavigationPageWithTheStoragesAndAPageAtTheStartupPath() throws Exception {
        // An absolute path under the working directory, so the folder exists and its string can be
        // compared with what the page reports.
        String path = new File("src").getAbsolutePath();
        start(path);

        // Reading colorPrimary from the activity's theme checks that the theme resolves to the
        // light colour resource; the TypedArray is recycled after use.
        TypedArray theme = activity.getTheme().obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        assertEquals(activity.getColor(R.color.colorPrimary), theme.getColor(0, 0));
        theme.recycle();

        // Two pages, navigation and the startup folder, and the pager opens on the folder at index
        // 1 rather than on navigation.
        assertEquals(2, pages.getPageCount());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(page(0) instanceof NavigationFragment);
        assertEquals(path, ((ExplorerFragment) page(1)).getPath());

        View navigation = page(0).getView();
        RecyclerView storages = navigation.findViewById(R.id.navigation_fragment_storages_list);
        // Rows are read as laid out, so this also checks the shown order: root first, then
        // internal.
        assertEquals(List.of(activity.getString(R.string.storage_root), activity.getString(R.string.storage_internal)),
                texts(storages, R.id.storage_item_title));
        // Only the " / " separator is checked in the internal storage's info text, so the test
        // does not depend on the values around it.
        assertTrue(texts(storages, R.id.storage_item_info).get(1).contains(" / "));

        // tabs() is the strip's inner row with one child per tab, so its count must match the page
        // count.
        ViewGroup tabs = tabs();
        assertEquals(2, tabs.getChildCount());
        assertEquals(activity.getString(R.string.page_navigation), ((TextView) tabs.getChildAt(0)).getText().toString());
    }

    @Test
    public void swipingTheDotsAndTheTabsSwitchPages() throws Exception {
        start(new File("src").getAbsolutePath());
        Toolbar toolbar = activity.findViewById(R.id.explorer_activity_toolbar);
        // While an explorer page is shown, the toolbar subtitle carries its folder path.
        assertEquals(new File("src").getAbsolutePath(), toolbar.getSubtitle().toString());

        // swipe dispatches to the activity in window pixels, so the pager's window position is
        // needed to aim inside it.
        int[] at = new int[2];
        pager.getLocationInWindow(at);
        // Dragging from 20% to 80% of the pager's width at mid-height moves rightwards, which
        // brings the previous page, index 0, into view.
        swipe(at[0] + pager.getWidth() * 0.2f, at[0] + pager.getWidth() * 0.8f, at[1] + pager.getHeight() / 2f);
        String home = activity.getString(R.string.page_navigation);
        // Polled because the pager settles after its scroll; the first tab must be selected and
        // the title must switch to the navigation page's name.
        until(() -> pager.getCurrentItem() == 0 && tabs().getChildAt(0).isSelected()
                && home.contentEquals(toolbar.getTitle()));
        // The navigation page has no path, so the subtitle is cleared rather than left at the
        // folder.
        assertNull(toolbar.getSubtitle());

        // The right one of the two dots.
        View dots = activity.findViewById(R.id.explorer_activity_page_indicator);
        // At xhdpi the density is 2, so the tap lands 7.5 × 2 = 15 px right of the indicator's
        // centre; the coordinates are local to the view because the events go straight to it.
        float x = dots.getWidth() / 2f + 7.5f * activity.getResources().getDisplayMetrics().density, y = dots.getHeight() / 2f;
        // Both events share one down time as a single gesture, and the up follows 50 ms later,
        // which makes it a tap.
        long down = SystemClock.uptimeMillis();
        dots.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        dots.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        until(() -> pager.getCurrentItem() == 1 && tabs().getChildAt(1).isSelected());

        // Clicking a tab selects its page as well.
        tabs().getChildAt(0).performClick();
        until(() -> pager.getCurrentItem() == 0);
    }

    @Test
    public void aStorageOpensAPageAfterTheCurrentOneAndClosingTheLastPageExits() throws Exception {
        // With null, no "path" extra is sent; the default start has two pages, which the count of
        // 3 after one more page confirms.
        start(null);
        // A smooth scroll to the navigation page; idling 500 ms lets it finish and the storage
        // list lay out before its rows are searched.
        pager.setCurrentItem(0, true);
        AppStart.idle(500);
        RecyclerView storages = page(0).getView().findViewById(R.id.navigation_fragment_storages_list);
        row(storages, R.id.storage_item_title, activity.getString(R.string.storage_internal)).performClick();
        // The new page is inserted right after the current one, at index 1, and becomes current,
        // pushing the old folder page to index 2.
        until(() -> pages.getPageCount() == 3 && tabs().getChildCount() == 3);

        assertEquals(1, pager.getCurrentItem());
        assertEquals(Environment.getExternalStorageDirectory().getPath(), ((ExplorerFragment) page(1)).getPath());
        assertTrue(tabs().getChildAt(1).isSelected());

        // Closing index 2 and then index 0 leaves one page; the count is waited for because the
        // removal completes asynchronously.
        ExplorerActivity.closePage(page(2));
        ExplorerActivity.closePage(page(0));
        until(() -> pages.getPageCount() == 1);
        // Closing the last page does not exit at once. The first try only shows the exit question
        // as a toast, and the second finishes the activity.
        ExplorerActivity.closePage(page(0));
        assertEquals(activity.getString(R.string.question_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        ExplorerActivity.closePage(page(0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPageOutOfThePagersRangeShowsAgainAndClosesWhole() throws Exception {
        start(null);
        // Three library pages are opened from the drawer, each after the current one, giving five
        // pages with the pager on the last.
        tapDrawer(R.string.library, R.string.library_images);
        tapDrawer(R.string.library_music);
        tapDrawer(R.string.library_videos);
        until(() -> pages.getPageCount() == 5 && pager.getCurrentItem() == 4);
        Fragment navigation = page(0);
        // With the pager at index 4, the navigation page at index 0 lies outside the range the
        // pager keeps, so its fragment is detached, not removed.
        assertTrue(navigation.isDetached());

        Toolbar toolbar = activity.findViewById(R.id.explorer_activity_toolbar);
        String home = activity.getString(R.string.page_navigation);
        // Returning to tab 0 must reattach that same fragment and lay out its storage list again.
        tabs().getChildAt(0).performClick();
        until(() -> pager.getCurrentItem() == 0 && home.contentEquals(toolbar.getTitle()));
        until(() -> navigation.getView() != null && navigation.getView().isShown()
                && navigation.getView().<RecyclerView>findViewById(R.id.navigation_fragment_storages_list).getChildCount() > 0);

        // Jumping back to 4 without animation detaches it again, so closePage is exercised on a
        // detached page.
        pager.setCurrentItem(4, false);
        until(() -> navigation.isDetached());
        ExplorerActivity.closePage(navigation);
        until(() -> pages.getPageCount() == 4);
        // Removed from the fragment manager, it belongs to no activity any more (a detached one still does).
        assertNull(navigation.getActivity());
    }

    @Test
    public void backClosesTheDrawerThenGoesBackInThePageThenExitsOnASecondPress() throws Exception {
        File folder = new File("src/test").getAbsoluteFile();
        start(folder.getPath());
        drawers.openDrawer(Gravity.START);
        until(() -> drawers.isDrawerOpen(Gravity.START));
        back();
        until(() -> !drawers.isDrawerOpen(Gravity.START));
        assertEquals(folder.getPath(), ((ExplorerFragment) page(1)).getPath());
        back();
        // The second back moves up one folder within the page instead of closing anything.
        until(() -> folder.getParent().equals(((ExplorerFragment) page(1)).getPath()));
        pager.setCurrentItem(0, true);
        AppStart.idle(500);
        // Neither the drawer close nor the folder step showed a toast. On the navigation page, the
        // first back shows the exit question and the second finishes.
        assertEquals(0, ShadowToast.shownToastCount());
        back();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.question_exit), ShadowToast.getTextOfLatestToast());
        back();
        assertTrue(activity.isFinishing());
    }
}
