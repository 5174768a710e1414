/*
 * Checks the launch state: a pager with the two titled tabs and one fragment for each, and an
 * options menu holding a SearchView and a refresh item.
 */
package com.valrano.videosengracados;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ServerTest {

    @Test
    public void startsWithTwoTabsAndTheMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the posted main-thread work finish before the pager and fragments are read.
        ShadowLooper.idleMainLooper();

        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Mais Recentes", pager.getAdapter().getPageTitle(0));
        assertEquals("Mais Compartilhados", pager.getAdapter().getPageTitle(1));
        assertEquals(2, activity.getSupportFragmentManager().getFragments().size());

        MenuBuilder menu = new MenuBuilder(activity);
        // Filling a fresh MenuBuilder lets the test read the items that onCreateOptionsMenu adds.
        activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_searchable_activity).getActionView() instanceof SearchView);
        assertNotNull(menu.findItem(R.id.action_refresh));
    }
}
