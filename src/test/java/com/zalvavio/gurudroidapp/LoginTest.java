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
    @Test
    public void loginScreenOpensSignInAndPagesThroughTheTutorial() throws Exception {
        GDLogin login = open(GDLogin.class, new Intent());
        login.findViewById(R.id.button).performClick();
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("/oauth/authorize", browser.getData().getPath());

        CarouselView carousel = login.findViewById(R.id.carouselView);
        assertEquals(8, carousel.getAdapter().getCount());
        carousel.setCurrentItem(7, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        java.util.Set<Integer> shown = new java.util.HashSet<>();
        for (int i = 0; i < carousel.getChildCount(); i++)
            shown.add(shadowOf(((ImageView) carousel.getChildAt(i)).getDrawable()).getCreatedFromResId());
        assertTrue(shown.contains(R.drawable.tut_end));
        assertFalse(shown.contains(R.drawable.tut_account));
    }

    @Test
    public void signInStoresTheTokenAndListsTheAccounts() throws Exception {
        GDLogin login = signIn();
        assertEquals(api.token, login.getSharedPreferences("beard guy", Context.MODE_PRIVATE).getString("auth_token", null));
        assertEquals("Loading your data...", ShadowToast.getTextOfLatestToast());
        ListView accounts = login.findViewById(R.id.account_list);
        assertEquals(2, accounts.getAdapter().getCount());
        assertEquals("Northside Studio", accounts.getAdapter().getItem(0));
        assertEquals("Side Projects", accounts.getAdapter().getItem(1));
    }

    @Test
    public void theRedirectOpenedInGDLoginSignsInToo() throws Exception {
        open(GDLogin.class, redirect(api.token));
        assertEquals(api.token, RuntimeEnvironment.getApplication().getSharedPreferences("beard guy", Context.MODE_PRIVATE)
                .getString("auth_token", null));
        assertNotNull(GDLogin.rg.accounts);
    }

    @Test
    public void redirectsWithoutAFragmentOrWithMoreParameters() throws Exception {
        open(GDBounce.class, new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://oauth-callback.example/code?error=access_denied")));
        assertNotNull(((GDLogin) next()).findViewById(R.id.carouselView));
        GDLogin login = open(GDLogin.class, new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://oauth-callback.example/code?code=abc")));
        assertNotNull(login.findViewById(R.id.carouselView));
        assertNull(login.getSharedPreferences("beard guy", Context.MODE_PRIVATE).getString("auth_token", null));

        open(GDLogin.class, new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://oauth-callback.example/code#access_token=" + api.token + "&token_type=bearer")));
        assertEquals(api.token, login.getSharedPreferences("beard guy", Context.MODE_PRIVATE).getString("auth_token", null));
        assertNotNull(GDLogin.rg.accounts);
    }

    @Test
    public void aSegmentLeftPendingDoesNotStopTheNextSignIn() throws Exception {
        RG.Holder.toLoad = GDSegmented.defaultSegment(101);
        GDLogin login = signIn();
        assertEquals(2, ((ListView) login.findViewById(R.id.account_list)).getAdapter().getCount());
        assertEquals(api.token, login.getSharedPreferences("beard guy", Context.MODE_PRIVATE).getString("auth_token", null));
    }

    @Test
    public void logoutClearsTheTokenAndShowsTheLoginScreen() throws Exception {
        GDLogin login = signIn();
        login.findViewById(R.id.logout).performClick();
        GDLogin after = (GDLogin) next();
        assertNull(after.getSharedPreferences("beard guy", Context.MODE_PRIVATE).getString("auth_token", null));
        assertNotNull(after.findViewById(R.id.carouselView));
    }

    @Test
    public void aRefusedTokenEndsOnTheLoginScreen() throws Exception {
        open(GDBounce.class, redirect("wrong"));
        next();
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNull("logged out once", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        GDLogin after = open(GDLogin.class, login);
        assertEquals("Authentication error, please log in again", ShadowToast.getTextOfLatestToast());
        assertNotNull(after.findViewById(R.id.carouselView));
        assertNull(GDLogin.rg);
    }
}
