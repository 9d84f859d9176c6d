/*
 * Robolectric tests of the navigation drawer and of reloading a screen's list. The first test
 * opens the drawer from the toolbar and checks that each drawer item starts its screen. It then
 * checks that reload builds a new GDLogin.rg, that logout clears GDLoader.code and swaps in the
 * logged-out menu, and that the legal item still works there. The second test changes an account's
 * clients on the server side and checks that the clients screen's new_game menu item fetches them
 * again.
 */
package com.zalvavio.gurudroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.widget.GridView;
import android.widget.ImageButton;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DrawerTest extends AppTest {
    /**
     * Fires drawer items through the NavigationView's menu without the drawer being open. On the
     * login screen this is the logged-out menu, which has no nav_day.
     */
    static Menu drawer(GDLoader screen) {
        return ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu();
    }

    @Test
    public void hamburgerOpensTheDrawerWhoseItemsOpenEachScreen() throws Exception {
        GDDay day = openDay();
        Toolbar toolbar = day.findViewById(R.id.my_toolbar);
        // Clicks every ImageButton child of the toolbar, the kind of view the toolbar's navigation
        // (hamburger) button is.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        // The drawer slides in as it is drawn: let the time pass and draw.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        DrawerLayout drawerLayout = day.findViewById(R.id.drawer_layout);
        // Steps the drawer's slide to where the idled clock puts it. isDrawerVisible is true as
        // soon as any part of the drawer is on screen.
        drawerLayout.computeScroll();
        assertTrue(drawerLayout.isDrawerVisible(Gravity.LEFT));

        // Parallel to screens: item i must start screens[i], so reordering one array needs the
        // same change in the other. nav_accounts leads to GDLogin, the screen that holds
        // account_list.
        int[] items = {R.id.nav_day, R.id.nav_calendar, R.id.nav_tiles, R.id.nav_clients, R.id.nav_projects,
                R.id.nav_accounts, R.id.nav_legal};
        Class<?>[] screens = {GDDay.class, GDCalendar.class, GDTiles.class, GDClients.class, GDProjects.class,
                GDLogin.class, GDLegal.class};
        for (int i = 0; i < items.length; i++) {
            drawer(day).performIdentifierAction(items[i], 0);
            // getNextStartedActivity takes the intent off the queue, so each pass reads only the
            // start its own item caused. A null here would throw on getComponent.
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
        }

        // Kept so the next assertion can show that reload replaces the RG.Holder rather than
        // refreshing it in place.
        RG.Holder before = GDLogin.rg;
        drawer(day).performIdentifierAction(R.id.nav_reload, 0);
        GDDay reloaded = (GDDay) follow();
        assertNotSame(before, GDLogin.rg);
        assertNotNull(reloaded.dayAdapter);

        drawer(reloaded).performIdentifierAction(R.id.nav_logout, 0);
        GDLogin login = (GDLogin) follow();
        assertNull(GDLoader.code);
        assertNotNull(login.findViewById(R.id.carouselView));
        assertNull(drawer(login).findItem(R.id.nav_day));
        assertNotNull(drawer(login).findItem(R.id.nav_login_accounts));

        drawer(login).performIdentifierAction(R.id.nav_legal, 0);
        GDLegal legal = (GDLegal) follow();
        assertTrue(DayTest.text(legal.findViewById(R.id.content)).contains("without warranty"));
    }

    @Test
    public void refreshReloadsTheScreensOwnList() throws Exception {
        openDay().gotoClients(null);
        GDClients clients = (GDClients) follow();
        JsonObject added = new JsonObject();
        added.addProperty("id", 299);
        added.addProperty("name", "Added Elsewhere");
        // Adds client 299 only on the server side, so the open screen can show it only by
        // requesting the list again.
        api.account("northside").getAsJsonArray("clients").add(added);
        shadowOf(clients).clickMenuItem(R.id.new_game);
        clients = (GDClients) follow();
        // The new name in cell 2, the last of three, shows the refresh fetched the list anew. The
        // trailing newline is part of what ClientsTest.cell gives.
        assertEquals("Added Elsewhere\n", ClientsTest.cell(clients, 2));
        assertEquals(3, ((GridView) clients.findViewById(R.id.gridview)).getAdapter().getCount());
    }
}
