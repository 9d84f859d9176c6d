/*
 * Base activity that places each screen inside a navigation drawer layout and sends drawer choices
 * to other screens. setupMenu installs the drawer layout with the screen's own layout inside it.
 * Every goto method sets GDLoader.drawerOut before starting its target activity.
 */
package com.zalvavio.gurudroidapp;

import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

public abstract class GDTitled extends AppCompatActivity {
    /**
     * Used without a null check, so it must be set before the menu button or the home item opens
     * the drawer.
     */
    DrawerLayout mDrawerLayout;

    public void buttonClickFunction(View v) {
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            mDrawerLayout.openDrawer(Gravity.LEFT);
        }
        // Returns true for every item, not only home.
        return true;
    }

    /**
     * Has the public void (MenuItem) form that an android:onClick attribute on a menu item
     * requires.
     */
    public void gotoCalendar(MenuItem v)
    {
        GDLoader.drawerOut=true;
        Intent intent = new Intent(getApplicationContext(), GDCalendar.class);
        startActivity(intent);
    }

    public void gotoTiles(MenuItem v)
    {
        GDLoader.drawerOut=true;
        Intent intent = new Intent(getApplicationContext(), GDTiles.class);
        startActivity(intent);
    }
    public void gotoClients(MenuItem v)
    {
        GDLoader.drawerOut=true;
        Intent intent = new Intent(getApplicationContext(), GDClients.class);
        startActivity(intent);
    }

    public void gotoAccounts(MenuItem v)
    {
        GDLoader.drawerOut=true;
        Intent intent = new Intent(getApplicationContext(), GDLogin.class);
        startActivity(intent);
    }

    public void gotoProjects(MenuItem v)
    {
        GDLoader.drawerOut=true;
        Intent intent = new Intent(getApplicationContext(), GDProjects.class);
        startActivity(intent);
    }
    public void gotoLegal(MenuItem v)
    {
        GDLoader.drawerOut=true;
        Intent intent = new Intent(getApplicationContext(), GDLegal.class);
        startActivity(intent);
    }

    public void gotoDay(MenuItem v)
    {
        GDLoader.drawerOut=true;
        Intent intent = new Intent(getApplicationContext(), GDDay.class);
        startActivity(intent);
    }


    public void setupMenu(int resourceID)
    {
        setContentView(R.layout.drawer);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout content = (FrameLayout) findViewById(R.id.content);
        // Inflating into the content frame places the screen inside the drawer layout that was
        // just set.
        inflater.inflate(resourceID, content, true);
    }
}
