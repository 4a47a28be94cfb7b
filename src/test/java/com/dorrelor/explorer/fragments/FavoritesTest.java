/*
 * One test stores a favourite that has no path and then starts the activity. The favourite menu
 * item adds two folders, and a second add of the same folder is refused. The Navigation page's
 * chips list the favourites, opening one in a new page, and a chip's close button removes only its
 * own favourite. favorites() renders the stored list as names ending in |, with ? for a missing
 * path.
 */
package com.dorrelor.explorer.fragments;

import static com.dorrelor.AppStart.find;
import static com.dorrelor.AppStart.idle;
import static com.dorrelor.AppStart.tapText;
import static com.dorrelor.AppStart.texts;
import static com.dorrelor.explorer.fragments.Ui.*;
import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorrelor.explorer.ExplorerActivity;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.container.FavoriteItem;
import com.dorrelor.explorer.storages.FavoritesStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    private static String favorites() {
        StringBuilder names = new StringBuilder();
        for (FavoriteItem item : FavoritesStorage.get().getFavorites())
            names.append(item.getPath() != null ? item.getPath().getName() : "?").append('|');
        return names.toString();
    }

    @Test
    public void theCurrentFolderBecomesAFavouriteThatTheNavigationPageOpensAndRemoves() throws Exception {
        // A stored entry without a path gets no chip on the Navigation page.
        ArrayList<FavoriteItem> stored = new ArrayList<>();
        stored.add(new FavoriteItem(null, "lost"));
        // Seeded before the activity starts, so it reads this list.
        FavoritesStorage.init(RuntimeEnvironment.getApplication()).setFavorites(stored);
        ExplorerActivity activity = start(null);
        File music = folder(storage(1001), "Music", "song.mp3");
        folder(storage(1001), "Work", "plan.txt");
        ExplorerFragment page = explorer(activity);
        // A forced refresh makes the newly created folders appear.
        page.onRefresh(true);

        tap(page, "Music");
        page.onOptionsItemSelected(new RoboMenuItem(R.id.explorer_fragment_menu_favorite));
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
        // A second add of the same folder is refused and leaves the list unchanged.
        page.onOptionsItemSelected(new RoboMenuItem(R.id.explorer_fragment_menu_favorite));
        assertEquals("Already a favourite", ShadowToast.getTextOfLatestToast());
        // Goes back up to the storage so Work can be tapped.
        back(activity);
        tap(page, "Work");
        page.onOptionsItemSelected(new RoboMenuItem(R.id.explorer_fragment_menu_favorite));
        // Entries keep insertion order, with the seeded one first.
        assertEquals("?|Music|Work|", favorites());

        // The Navigation page lists them; a tap opens one in a new page.
        ViewPager pager = activity.findViewById(R.id.explorer_activity_view_pager);
        pager.setCurrentItem(0, false);
        idle(1200);
        RecyclerView chips = laidOut(activity.findViewById(R.id.navigation_fragment_favorites_list));
        // Repeated separators are collapsed and a leading one is removed, so empty texts drop out.
        // Only the chips for Music and Work remain, since the entry without a path gets none.
        assertEquals("Music|Work|", texts(chips).replaceAll("\\|+", "|").replaceAll("^\\|", ""));
        tapText(laidOut(chips), "Music");
        // The chip opened a new explorer page on the Music folder.
        ExplorerFragment opened = explorer(activity);
        showing(opened, "song.mp3");
        assertEquals(music.getPath(), opened.getPath());

        // Its close button removes that favourite, and only that one.
        pager.setCurrentItem(0, false);
        idle(1200);
        View work = find(laidOut(chips), "Work");
        // Climbs from the matched text view up to the chip that holds the close button.
        while (work.findViewById(R.id.chip_close) == null)
            work = (View) work.getParent();
        work.findViewById(R.id.chip_close).performClick();
        idle(1200);
        // Only Work was removed; the seeded entry and Music remain.
        assertEquals("?|Music|", favorites());
    }
}
