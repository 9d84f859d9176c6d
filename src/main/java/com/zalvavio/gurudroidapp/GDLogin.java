/*
 * Entry and account-picking screen. getToken takes the saved auth token, or, when the activity is
 * opened through a redirect URL, the token in that URL's fragment, which it then saves. Without a
 * token, it shows a login button that opens the authorization page in a browser, plus a tutorial
 * carousel. With a token, setupLoader loads the accounts and loaded() lists them; picking one sets
 * the account number and opens the day screen.
 */
package com.zalvavio.gurudroidapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ImageListener;

public class GDLogin extends GDLoader {

    /**
     * Set in loaded() to the most recent instance.
     */
    static GDLogin act;
    /**
     * Holder shared by all screens; replaced by the loader thread and cleared on reset.
     */
    static RG.Holder rg;
    static final String TAG = "BeardGuy";

    public void getToken() {
        SharedPreferences sharedPrefs = this.getSharedPreferences("beard guy", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

        Intent intent = getIntent();

        // The stored token is read first; a token in the opening URL overrides and replaces it.
        code = sharedPrefs.getString("auth_token", null);

        if (code != null) {
            Log.i(TAG, "code is not null!");
        } else {
            Log.i(TAG, "code is null!");
        }


        if (intent != null) {
            Log.i(TAG, "intent: " + getIntent().getAction());
        }
        if (intent != null) {
            String url = intent.getDataString();
            if (url != null && url.split("#").length > 1) {
                // The token is the value of the URL fragment's first parameter
                String query = url.split("#")[1].split("&")[0];

                String[] vals = query.split("=");

                if (vals.length > 1)
                    code = vals[1];

                prefsEditor.putString("auth_token", code);
                prefsEditor.commit();
            }
        }
        if (code != null) {
            // Dude, we are logged in!
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The token must be read before choosing between the login layout and the account list.
        getToken();


        // Both branches call setupLoader; only the layout differs. Without a token, setupLoader
        // goes straight to doLoad.
        if (code == null) {
            setupMenu(R.layout.login);
            setupLoader(GDLogin.class);
        } else {
            setupMenu(R.layout.activity_main);
            setupLoader(GDLogin.class);
        }
    }

    protected void loaded() {
        Log.i(TAG, "calling login loaded code");
        // Read again because code may have changed since onCreate, for example after reset.
        getToken();

        act = this;

        if (code == null) {
            Button loginButton = (Button) findViewById(R.id.button);
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri webpage = Uri.parse("https://api.resourceguruapp.com/oauth/authorize?client_id=YOUR_CLIENT_ID&redirect_uri=https://oauth-callback.example/code&response_type=code");
                    Intent i = new Intent(Intent.ACTION_VIEW, webpage);
                    startActivity(i);
                }
            });


            CarouselView carouselView = (CarouselView) findViewById(R.id.carouselView);

            // One carousel page per image, shown in array order.
            final int[] sampleImages = {R.drawable.tut_account, R.drawable.tut_menu, R.drawable.tut_bookings, R.drawable.tut_cal_today, R.drawable.tut_today, R.drawable.tut_resources, R.drawable.tut_project_client, R.drawable.tut_end};
            carouselView.setPageCount(sampleImages.length);

            carouselView.setImageListener(new ImageListener() {
                @Override
                public void setImageForPosition(final int position, final ImageView imageView) {
                    imageView.setImageResource(sampleImages[position]);
                }
            });


        } else {

            Button logout = (Button) findViewById(R.id.logout);

            final GDLogin login = this;

            logout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    login.logout();
                }
            });

            ListView listView = (ListView) findViewById(R.id.account_list);

            // Relies on rg holding its account list, which the loader thread sets before calling
            // doLoad.
            String[] accounts = new String[rg.accounts.length];

            for (int i = 0; i < rg.accounts.length; i++) {
                accounts[i] = rg.accounts[i].name;
            }

            ArrayAdapter<String> itemsAdapter =
                    new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, accounts);
            listView.setAdapter(itemsAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parentView, View childView, int position, long id) {
                    // The list was built in the same order as rg.accounts, so the position is the
                    // account index. The segment chosen for the previous account is cleared.
                    rg.accountNum = position;
                    Log.i(TAG, "Loading account: " + rg.accountNum);
                    rg.segment = null;

                    Intent mainIntent = new Intent(getApplicationContext(), GDDay.class);
                    startActivity(mainIntent);
                }
            });
        }
    }
}
