package com.valrano.videosengracados;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, as the host does it: the API stand-in, then MainActivity under Robolectric; it waits
 * for the first page of both tabs and prints what each lists. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends ServerTest {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            int tab = fragment instanceof RecentesFragment ? 0 : 1;
            waitFor(() -> posts(fragment) != null && !posts(fragment).isEmpty());
            System.out.println("== " + pager.getAdapter().getPageTitle(tab));
            for (Posts post : posts(fragment)) {
                System.out.println(post.getDescricao() + " | " + post.getArquivoDuracao() + " | "
                        + post.getArquivoTamanho() + " | " + post.getCompartilhamentos() + " compartilhamentos");
            }
        }
    }

    private static ArrayList<Posts> posts(Fragment fragment) {
        return fragment instanceof RecentesFragment ? ((RecentesFragment) fragment).postsList : ((MaisCompartilhadosFragment) fragment).postsList;
    }
}
