/*
 * Robolectric tests of signing in and out. They cover the login button's browser intent to the
 * OAuth authorize path and the eight-page tutorial carousel. They check that a token arriving in a
 * redirect fragment, through GDLogin or GDBounce, is saved as auth_token in the "beard guy"
 * preferences and that the accounts are loaded into GDLogin.rg. Redirects carrying an error or a
 * code instead leave the login screen up with nothing stored. Further cases cover a segment left
 * in RG.Holder.toLoad, the logout button, and a token the api refuses, which ends on the login
 * screen with a toast and rg null.
 */
package com.zalvavio.gurudroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import com.synnapps.carouselview.CarouselView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {
    /** The token in the app's preferences. */
    static String storedToken() {
        // Null when no token is saved, which the logout and redirect tests assert on.
        return RuntimeEnvironment.getApplication().getSharedPreferences("beard guy", Context.MODE_PRIVATE).getString("auth_token", null);
    }

    @Test
    public void loginScreenOpensSignInAndPagesThroughTheTutorial() throws Exception {
        // An intent with no data, so the screen has no redirect to read.
        GDLogin login = open(GDLogin.class, new Intent());
        login.findViewById(R.id.button).performClick();
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Only the path is checked, so host and query parameters may change without failing this
        // test.
        assertEquals("/oauth/authorize", browser.getData().getPath());

        CarouselView carousel = login.findViewById(R.id.carouselView);
        assertEquals(8, carousel.getAdapter().getCount());
        // Jumps to the last of the eight pages (index 7) without smooth scrolling, then idles so
        // the pager builds the pages around it and removes those left behind.
        carousel.setCurrentItem(7, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        java.util.Set<Integer> shown = new java.util.HashSet<>();
        for (int i = 0; i < carousel.getChildCount(); i++)
            shown.add(shadowOf(((ImageView) carousel.getChildAt(i)).getDrawable()).getCreatedFromResId());
        assertTrue(shown.contains(R.drawable.tut_end));
        // tut_account is not among the pages kept around the last one, which shows the earlier
        // pages were destroyed.
        assertFalse(shown.contains(R.drawable.tut_account));
    }

    @Test
    public void signInStoresTheTokenAndListsTheAccounts() throws Exception {
        GDLogin login = signIn();
        assertEquals(api.token, storedToken());
        // The latest toast must be the loading message, so any later toast during sign-in would
        // fail this test.
        assertEquals("Loading your data...", ShadowToast.getTextOfLatestToast());
        ListView accounts = login.findViewById(R.id.account_list);
        assertEquals(2, accounts.getAdapter().getCount());
        // These names and their order come from the accounts the api returns.
        assertEquals("Northside Studio", accounts.getAdapter().getItem(0));
        assertEquals("Side Projects", accounts.getAdapter().getItem(1));
    }

    @Test
    public void theRedirectOpenedInGDLoginSignsInToo() throws Exception {
        // The redirect may arrive at GDLogin itself rather than at GDBounce, and it must still
        // store the token and load rg.accounts.
        open(GDLogin.class, redirect(api.token));
        assertEquals(api.token, storedToken());
        assertNotNull(GDLogin.rg.accounts);
    }

    @Test
    public void redirectsWithoutAFragmentOrWithMoreParameters() throws Exception {
        open(GDBounce.class, callback("?error=access_denied"));
        assertNotNull(((GDLogin) next()).findViewById(R.id.carouselView));
        // A ?code= query is not read as a token, so nothing is stored.
        GDLogin login = open(GDLogin.class, callback("?code=abc"));
        assertNotNull(login.findViewById(R.id.carouselView));
        assertNull(storedToken());

        // A token in the fragment is still taken when other parameters, here token_type, follow
        // it.
        open(GDLogin.class, callback("#access_token=" + api.token + "&token_type=bearer"));
        assertEquals(api.token, storedToken());
        assertNotNull(GDLogin.rg.accounts);
    }

    @Test
    public void aSegmentLeftPendingDoesNotStopTheNextSignIn() throws Exception {
        // Leaves a default segment for resource 101 queued before signing in. The test passes only
        // if sign-in still lists both accounts and saves the token.
        RG.Holder.toLoad = GDSegmented.defaultSegment(101);
        GDLogin login = signIn();
        assertEquals(2, ((ListView) login.findViewById(R.id.account_list)).getAdapter().getCount());
        assertEquals(api.token, storedToken());
    }

    @Test
    public void logoutClearsTheTokenAndShowsTheLoginScreen() throws Exception {
        GDLogin login = signIn();
        login.findViewById(R.id.logout).performClick();
        GDLogin after = (GDLogin) next();
        assertNull(storedToken());
        assertNotNull(after.findViewById(R.id.carouselView));
    }

    @Test
    public void aRefusedTokenEndsOnTheLoginScreen() throws Exception {
        // The api answers 401 invalid_token to any bearer token but its own, so every data request
        // made with "wrong" fails.
        open(GDBounce.class, redirect("wrong"));
        next();
        // Only one login start may be queued after the failure. The null on the next read shows
        // that failed requests do not each log out.
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNull("logged out once", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Opens the queued intent to check the toast it leads to and that GDLogin.rg is gone.
        GDLogin after = open(GDLogin.class, login);
        assertEquals("Authentication error, please log in again", ShadowToast.getTextOfLatestToast());
        assertNotNull(after.findViewById(R.id.carouselView));
        assertNull(GDLogin.rg);
    }
}
