/*
 * Receives a redirect that carries an auth token and stores the token in GDLoader.code and in
 * private preferences. It then closes itself and restarts GDLogin as the only task.
 */
package com.zalvavio.gurudroidapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class GDBounce extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String str = intent.getDataString();
        // The token is taken from the text after the first '#'. For example, "...#t=abc&x=1" gives
        // the pair [t, abc], and abc is kept.
        String [] key_vals = str.split("#");
        // The token is the value of the fragment's first parameter; a redirect without one stores nothing.
        String [] pair = key_vals.length > 1 ? key_vals[1].split("&")[0].split("=") : new String[0];
        if (pair.length > 1) {
            GDLoader.code = pair[1];

            SharedPreferences sharedPrefs = this.getSharedPreferences("beard guy", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            prefsEditor.putString("auth_token", GDLoader.code);
            // commit writes synchronously, so the token is saved before GDLogin starts.
            prefsEditor.commit();
        }

        finish();
        Intent i = new Intent(getApplicationContext(), GDLogin.class);
        // Clearing the task drops any earlier screens, so pressing Back from GDLogin does not
        // return to them.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);

    }
}
