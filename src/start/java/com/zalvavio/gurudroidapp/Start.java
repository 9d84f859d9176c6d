package com.zalvavio.gurudroidapp;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import com.synnapps.carouselview.CarouselView;

import org.junit.Test;

/**
 * The start: the host's part only. AppTest starts the stand-in API and points RG.Holder.apiUrl
 * at it; this opens the launcher GDLogin, prints the login screen, delivers the stand-in's token
 * to GDBounce as the sign-in redirect and prints the accounts screen.
 */
public class Start extends AppTest {
    @Test
    public void run() throws Exception {
        GDLogin login = open(GDLogin.class, new Intent(Intent.ACTION_MAIN));
        System.out.println("Login screen: button \"" + ((Button) login.findViewById(R.id.button)).getText()
                + "\", tutorial of " + ((CarouselView) login.findViewById(R.id.carouselView)).getAdapter().getCount() + " pictures");
        GDLogin accounts = signIn();
        ListView list = accounts.findViewById(R.id.account_list);
        System.out.println("Accounts screen (" + accounts.getSupportActionBar().getTitle() + "):");
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            System.out.println("  " + list.getAdapter().getItem(i));
        System.out.println("  [" + ((Button) accounts.findViewById(R.id.logout)).getText() + "]");
    }
}
