/*
 * Drives MainActivity and SearchableActivity against the stubbed API and checks what the lists
 * hold. It covers the first page of five posts in each tab, the next page after scrolling to the
 * end, and the category filter with its title. It also covers refresh online and offline, and
 * search with its empty-result toast. Each waitFor runs the main looper, so Volley responses are
 * delivered while the test polls.
 */
package com.valrano.videosengracados;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Window;

import com.android.volley.NetworkDispatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListsTest extends ServerTest {
    private MainActivity activity;
    private RecentesFragment recentes;
    private MaisCompartilhadosFragment maisCompartilhados;

    /**
     * setup() creates both tab fragments; any fragment that is not RecentesFragment is taken as
     * the most-shared tab.
     */
    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RecentesFragment) {
                recentes = (RecentesFragment) fragment;
            } else {
                maisCompartilhados = (MaisCompartilhadosFragment) fragment;
            }
        }
    }

    private static List<Integer> ids(ArrayList<Posts> posts) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Posts post : posts) {
            ids.add(post.getId());
        }
        return ids;
    }

    /**
     * Bringing the last row into view is what makes the tab ask for its next page in the tests
     * below.
     */
    private static void scrollToEnd(Fragment fragment, int count) {
        RecyclerView list = fragment.getView().findViewById(R.id.recycler_view);
        list.scrollToPosition(count - 1);
    }

    /**
     * Each Volley RequestQueue runs its own NetworkDispatcher threads, so a count that grows means
     * a new queue was started.
     */
    private static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    /**
     * Built fresh on each call, so it reflects the categories loaded so far.
     */
    private MenuBuilder menu() {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void recentTabShowsNewestFirstAndLoadsPageTwoAtItsEnd() throws Exception {
        waitFor(() -> recentes.postsList != null && recentes.postsList.size() == 5);
        // Newest first by id: page 1 holds 12 down to 8, and page 2 continues from 7 to 3.
        assertEquals(Arrays.asList(12, 11, 10, 9, 8), ids(recentes.postsList));

        scrollToEnd(recentes, 5);
        waitFor(() -> recentes.postsList.size() == 10);
        assertEquals(Arrays.asList(12, 11, 10, 9, 8, 7, 6, 5, 4, 3), ids(recentes.postsList));
    }

    @Test
    public void mostSharedTabIsOrderedBySharesAndPages() throws Exception {
        waitFor(() -> maisCompartilhados.postsList != null && maisCompartilhados.postsList.size() == 5);
        assertEquals(Arrays.asList(7, 4, 2, 10, 6), ids(maisCompartilhados.postsList));

        scrollToEnd(maisCompartilhados, 5);
        waitFor(() -> maisCompartilhados.postsList.size() == 10);
        // Only page 2's five ids are compared here; page 1 was checked above.
        assertEquals(Arrays.asList(1, 11, 3, 8, 12), ids(maisCompartilhados.postsList).subList(5, 10));
    }

    @Test
    public void categoryFiltersBothTabsAndSetsTitle() throws Exception {
        // Item 2 exists only once loadCategorias has added the submenu, so this waits for the
        // categories to load.
        waitFor(() -> menu().findItem(2) != null);
        activity.onOptionsItemSelected(menu().findItem(2));

        // Four posts match category 2, fewer than a page, and each tab keeps its own order.
        waitFor(() -> ids(recentes.postsList).equals(Arrays.asList(11, 8, 5, 2)));
        waitFor(() -> ids(maisCompartilhados.postsList).equals(Arrays.asList(2, 11, 8, 5)));
        assertEquals("Pegadinhas", activity.getTitle().toString());
    }

    @Test
    public void refreshOfTheShownTabRebuildsItFromPageOne() throws Exception {
        waitFor(() -> recentes.postsList != null && recentes.postsList.size() == 5);
        scrollToEnd(recentes, 5);
        waitFor(() -> recentes.postsList.size() == 10);
        // Kept to tell the rebuilt list from the old one, since both reach five and then ten
        // posts.
        ArrayList<Posts> shown = recentes.postsList;
        long volleyThreads = volleyThreads();

        // Goes through the options-panel path so the fragments' own menu handling sees refresh;
        // MainActivity's handler matches only category ids.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu().findItem(R.id.action_refresh));

        waitFor(() -> recentes.postsList != shown && recentes.postsList.size() == 5);
        assertEquals(Arrays.asList(12, 11, 10, 9, 8), ids(recentes.postsList));
        scrollToEnd(recentes, 5);
        waitFor(() -> recentes.postsList.size() == 10);
        assertEquals(Arrays.asList(12, 11, 10, 9, 8, 7, 6, 5, 4, 3), ids(recentes.postsList));
        // the refresh's requests start no new request queue
        assertEquals(volleyThreads, volleyThreads());
    }

    @Test
    public void refreshOfflineShowsToastAndKeepsTheList() throws Exception {
        waitFor(() -> recentes.postsList != null && recentes.postsList.size() == 5);
        ArrayList<Posts> shown = recentes.postsList;
        // With no active network, the refresh's connectivity check sees the device as offline.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        recentes.onRefresh();

        assertEquals("Precisa estar conectado a internet para carregar o conteúdo", ShadowToast.getTextOfLatestToast());
        assertEquals(shown, recentes.postsList);
    }

    @Test
    public void searchListsMatchingPostsOrSaysNoneWasFound() throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "PEGADINHA");
        SearchableActivity search = Robolectric.buildActivity(SearchableActivity.class, intent).setup().get();
        RecyclerView list = search.findViewById(R.id.recycler_view);
        // One post matches the query, and the title shows the query as typed.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertEquals("PEGADINHA", search.getTitle().toString());
        // the page after the last is empty
        waitFor(() -> "Nenhum conteúdo foi encontrado".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        // a new search while the refresh's page 1 is still loading
        search.onRefresh();
        SwipeRefreshLayout loading = search.findViewById(R.id.swiperefresh_search);
        // Runs queued main-thread tasks one at a time, at most 100, and stops as soon as the
        // refresh indicator shows. That way the new search below starts while the refresh's first
        // page is still in flight.
        for (int task = 0; task < 100 && !loading.isRefreshing(); task++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }

        search.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "nada disso"));
        waitFor(() -> "Nenhum conteúdo foi encontrado".equals(ShadowToast.getTextOfLatestToast()));
        // Nothing from the earlier query's pages may remain in the list.
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
