/*
 * Base for screens that share one static data holder, GDLogin.rg, and fill it on a background
 * Updater thread. A subclass calls setupMenu and then setupLoader, which decides whether data must
 * be fetched. If so, it hides the content and starts a single runner. The runner sends any pending
 * create, update or delete, fetches account data and segments, then hands the holder over and
 * calls doLoad on the UI thread. doLoad runs the subclass's loaded() on the screen in current and
 * fades the content in. Dialogs and reloads only set flags or a pending item and restart the
 * activity, so setupLoader runs again.
 */
package com.zalvavio.gurudroidapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public abstract class GDLoader extends GDTitled {

    /**
     * Screen that last ran setupLoader. The loader thread delivers its result here rather than to
     * the screen that started it, so a screen opened during a load still receives the data.
     */
    public static GDLoader current;

    protected abstract void loaded();


    /**
     * Auth token set by GDLogin.getToken; null when logged out. setupLoader builds a fresh Holder
     * from it when the base data is not loaded.
     */
    static String code = null;
    /**
     * When non-null at the end of a load, it is shown in an alert before doLoad runs, then
     * cleared.
     */
    public static String error = null;


    public static boolean isLoading() {
        // True from the moment setupLoader creates a runner until that thread finishes or fails,
        // or reset clears it.
        return runner != null;
    }

    public boolean canLoad() {
        // There is something to load from: a holder, a load in progress or a stored token.
        // setupHamburgerMenu uses this to choose between the full navigation menu and the login
        // menu.
        return GDLogin.rg != null || runner != null || code != null;
    }

    public boolean accountSelected() {
        // An accountNum of -1 or below means no account has been picked from the list in GDLogin.
        return canLoad() && GDLogin.rg != null && GDLogin.rg.accountNum > -1;
    }

    /**
     * A thread still running after reset finds runner no longer equal to itself, so it does not
     * hand over its holder.
     */
    public static void reset() {
        Log.i(GDLogin.TAG, "Resetting...");
        RG.Holder.citem = null;
        code = null;
        GDLogin.rg = null;
        runner = null;
    }
    public void logout(MenuItem item) {
        logout();
    }
    public void logout() {
        Log.i(GDLogin.TAG, "Logging out...");
        reset();
        // With the stored token cleared, GDLogin.getToken cannot restore the session when the
        // login screen starts.
        SharedPreferences sharedPrefs = this.getSharedPreferences("beard guy", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.putString("auth_token", null);
        prefsEditor.commit();

        Intent mainIntent = new Intent(getApplicationContext(), GDLogin.class);
        startActivity(mainIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {



        // The new_game item starts a partial reload, restarting this screen so setupLoader runs
        // again.
        if (item.getItemId() == R.id.new_game) {
            doPartialReload();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The game menu is only inflated once an account is chosen; otherwise the menu holds only
        // what the superclass adds.
        if (accountSelected()) {
            getMenuInflater().inflate(R.menu.game_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }


    public void reload(MenuItem item) {
        // drawerOut makes the restarted screen open its drawer in setupHamburgerMenu. The first
        // window focus then closes it again and clears the flag.
        drawerOut = true;
        reloadData(null);
    }

    public void doPartialReload() {
        reloadData(null);
    }

    // type: 1 = create, 2 = edit (with delete option), 3 = delete
    public View createDialog(int popup, String post, String eid, int type, String endpoint, int item_id, final GDDialogListener listener) {
        final Dialog dialog = new Dialog(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View v = getLayoutInflater().inflate(R.layout.popup, null);
        final FrameLayout contentLayout = (FrameLayout) v.findViewById(R.id.popup_content);
        inflater.inflate(popup, contentLayout, true );
        dialog.setContentView(v);
        dialog.show();



        final GDLoader loader = this;

        TextView title = (TextView) dialog.findViewById(R.id.popup_title);
        // Edits append the entity id to the title; for example, post "Edit " with eid "42" gives
        // "Edit 42", while creates show post alone.
        title.setText(post + (type == CreateItem.MODIFY ? eid : ""));
        Button cancel = (Button) dialog.findViewById(R.id.close);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button delete = (Button) dialog.findViewById(R.id.delete_button);
        Button create = (Button) dialog.findViewById(R.id.create_button);

        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Map<String, String> vals = listener.onSelect(type, contentLayout);
                // Requires GDLogin.rg to be non-null. The item stays on the holder until
                // setupLoader sees it and a runner sends it.
                GDLogin.rg.citem = new CreateItem(GDLogin.rg.accountNum, endpoint, vals, type, item_id);
                loader.doPartialReload();
            }
        });


        if (type == CreateItem.CREATE) {
            delete.setVisibility(View.GONE);
        } else if (type == CreateItem.MODIFY) {
            create.setText("Update");
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(loader)
                            .setMessage("Are you sure you want to delete : " + eid + "?")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog1, int which) {
                                    dialog1.dismiss();
                                    Map<String, String> vals = listener.onSelect(type, contentLayout);
                                    // Reuses the form values but forces the DELETE type, so the
                                    // runner issues a delete request to the item's URL.
                                    GDLogin.rg.citem = new CreateItem(GDLogin.rg.accountNum, endpoint, vals, CreateItem.DELETE, item_id);
                                    loader.doPartialReload();
                                }

                            }).setNegativeButton(android.R.string.no, null).show();
                }
            });
        }

        return contentLayout;
    }

    /**
     * Implementations read the dialog's fields into a name-to-value map, which becomes the data
     * sent with the request.
     */
    public abstract static class GDDialogListener {
        public Map<String, String> vals = new HashMap<>();
        public abstract Map<String, String> onSelect(int type, View contentLayout);
    }


    public void reloadData(View view) {
        // Reloads everything but the chosen account, which the new holder takes on.
        if (GDLogin.rg != null) {
            // With baseLoaded false, setupLoader builds a fresh holder from the token rather than
            // from this one. partialReload is what makes setupLoader decide to load at all.
            GDLogin.rg.baseLoaded = false;
            GDLogin.rg.partialReload = true;
        }
        // Starting the same activity class runs its onCreate, and with it setupLoader, again.
        Intent mainIntent = new Intent(getApplicationContext(), this.getClass());
        startActivity(mainIntent);
    }

    /**
     * The single background load. setupLoader starts a new one only while this is null, and the
     * thread compares itself with it to know whether its result is still wanted.
     */
    public static Updater runner;

    public static boolean drawerOut = false;

    @Override
    public void setupMenu(int layout) {
        super.setupMenu(layout);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        // The title shows the selected account's name only when the account list exists and an
        // account is chosen.
        if (GDLogin.rg != null && GDLogin.rg.accounts != null && GDLogin.rg.accountNum >= 0) {
            myToolbar.setTitle(GDLogin.rg.accounts[GDLogin.rg.accountNum].name);
        }

        setSupportActionBar(myToolbar);
        setupHamburgerMenu();
    }

    /**
     * Each thread works on its own holder. GDLogin.rg is replaced only when the thread finishes
     * while still being the runner.
     */
    public static abstract class Updater extends Thread {
        protected RG.Holder rg;
        public Updater(RG.Holder rg) {
            this.rg = rg;
        }
    }

    public void setupHamburgerMenu() {
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        myToolbar.setNavigationIcon(R.drawable.hamburger);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView mNavigationView = (NavigationView) findViewById(R.id.nav_view);

        // Screens with data or a token get the full navigation menu; others get the login menu.
        // The legal menu is always appended.
        if (canLoad()) {
            mNavigationView.inflateMenu(R.menu.nav_menu);
        } else {
            mNavigationView.inflateMenu(R.menu.login_menu);
        }

        mNavigationView.inflateMenu(R.menu.legal);

        if (drawerOut) {
            mDrawerLayout.openDrawer(Gravity.LEFT);
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Closes the drawer that a reload opened, once this window gains focus.
        if (hasFocus && drawerOut) {
            drawerOut = false;
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    protected void setupLoader(Class dclass) {
        // Set first so that a runner, whether already running or started below, delivers its
        // result to this screen.
        current = this;

        Log.i(GDLogin.TAG, "Do we need to grab the data?");


        // Load when there is a token but no data, a missing segment, a pending reload or item change, or an unloaded selected account
        if ((GDLogin.rg == null && code != null) || (RG.Holder.toLoad != null && GDLogin.rg != null && GDLogin.rg.getSegmentSync(GDLogin.rg.accountNum, RG.Holder.toLoad) == null) || (GDLogin.rg != null && GDLogin.rg.partialReload) || (GDLogin.rg != null && RG.Holder.citem != null) || (GDLogin.rg != null && GDLogin.rg.accountNum > -1 && GDLogin.rg.accounts != null && !GDLogin.rg.accounts[GDLogin.rg.accountNum].loaded)) {
            Log.i(GDLogin.TAG, "We need to grab the data");
            View view = findViewById(R.id.content);
            // Content stays hidden until doLoad fades it back in.
            view.setVisibility(View.GONE);
            // If a runner already exists, this screen just waits; that thread will call doLoad on
            // current, which is now this screen.
            if (runner == null) {
                CharSequence text = "Loading your data...";
                int duration = Toast.LENGTH_SHORT;
                Toast toast = Toast.makeText(getApplicationContext(), text, duration);

                toast.show();

                // A fresh holder keeps the chosen account number. When the base data is already
                // loaded, the holder is built from the existing one instead, so only the missing
                // parts are fetched.
                RG.Holder holder = new RG.Holder(code);
                if (GDLogin.rg != null) {
                    Log.i(GDLogin.TAG, "rg existed");
                    holder.accountNum = GDLogin.rg.accountNum;
                }
                if (GDLogin.rg != null && GDLogin.rg.baseLoaded) {
                    Log.i(GDLogin.TAG, "rg existed, we got it");
                    holder = new RG.Holder(GDLogin.rg);
                }


                runner = new Updater(holder) {
                    public void run() {
                        try {

                            Log.i(GDLogin.TAG, "Thread started...");
                            // A pending change is sent before any data is read, so the fetched
                            // data includes it. The URL is the account's subdomain, then endpoint,
                            // then the item id for updates and deletes; for example, endpoint
                            // "projects" with itemId 7 gives subdomain + "/projects/7".
                            if (rg.citem != null && rg.citem.type == CreateItem.CREATE) {
                                rg.post(rg.getSubdomain(rg.citem.accNum) + "/" + rg.citem.endpoint, rg.citem.data);
                            }
                            if (rg.citem != null && rg.citem.type == CreateItem.MODIFY) {
                                String toGet = rg.getSubdomain(rg.citem.accNum) + "/" + rg.citem.endpoint + "/" + rg.citem.itemId;
                                Log.i(GDLogin.TAG, "getting: " + toGet);
                                rg.put(toGet, rg.citem.data);
                            }
                            if (rg.citem != null && rg.citem.type == CreateItem.DELETE) {
                                rg.delete(rg.getSubdomain(rg.citem.accNum) + "/" + rg.citem.endpoint + "/" + rg.citem.itemId, rg.citem.data);
                            }
                            if (rg.citem != null) {
                                // Clearing the item stops it from being sent again by a later
                                // load. The one-second pause comes before any data is read back.
                                rg.citem = null;

                                Thread.sleep(1000);
                            }

                            // Profile and account list are fetched when the base is missing or the
                            // selected account is not loaded. Only the selected account's
                            // resources, time-off types, users, clients and projects are fetched,
                            // and it is then marked loaded so later loads skip it.
                            if (!rg.baseLoaded || !rg.accounts[GDLogin.rg.accountNum].loaded) {
                                RG.Me me = rg.getMe();

                                Log.i(GDLogin.TAG, "my name: " + me.first_name + " " + me.last_name);

                                RG.Account[] accs = rg.getAccounts();
                                if (rg.accountNum > -1) {
                                    int i = rg.accountNum;
                                    String d = accs[i].subdomain;
                                    Log.i(GDLogin.TAG, "subdomain: " + d);

                                    rg.getResources(i);
                                    rg.getTimeOffTypes(i);
                                    rg.getUsers(i);
                                    rg.getClients(i);
                                    rg.getProjects(i);

                                    accs[i].loaded = true;
                                }

                            } else {
                                Log.i(GDLogin.TAG, "base was already loaded");
                            }

                            // A partial reload fills every account's lists that are still null,
                            // fetching the account list first if it is missing.
                            if (rg.partialReload) {
                                Log.i(GDLogin.TAG, "doing a partial reload");
                                if (rg.accounts == null) {
                                    rg.getAccounts();
                                }

                                for (int i = 0; i < rg.accounts.length; i++) {
                                    RG.Account acc = rg.accounts[i];
                                    if (acc.resources == null) {
                                        rg.getResources(i);
                                    }
                                    if (acc.downtime_types == null) {
                                        rg.getTimeOffTypes(i);
                                    }
                                    if (acc.users == null) {
                                        rg.getUsers(i);
                                    }
                                    if (acc.clients == null) {
                                        rg.getClients(i);
                                    }
                                    if (acc.projects == null) {
                                        rg.getProjects(i);
                                    }
                                }
                                rg.partialReload = false;
                            }

                            rg.baseLoaded = true;

                            // toLoad names a pending segment for the selected account. Without a
                            // selected account, the segment cannot be loaded and the login screen
                            // is opened instead. In both cases the request is cleared.
                            if (rg.toLoad != null) {
                                if (rg.accountNum > -1) {
                                    rg.loadSegment(rg.accountNum, rg.toLoad);
                                } else {
                                    Log.i(GDLogin.TAG, "Couldn't do a segment load");
                                    Intent mainIntent = new Intent(getApplicationContext(), GDLogin.class);
                                    startActivity(mainIntent);
                                }

                                rg.toLoad = null;
                            }

                            // Only the thread still registered as runner hands over its holder and
                            // updates the UI. A thread that reset or a newer load replaced logs
                            // the current screen out instead.
                            if (runner == this) {
                                runner = null;
                                GDLogin.rg = rg;
                                if (current == null) {
                                    Log.i(GDLogin.TAG, "current was null, are we at home?");
                                }
                                if (current != null) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            // An error message delays doLoad until the user
                                            // acknowledges the alert.
                                            if (error != null) {
                                                new AlertDialog.Builder(current)
                                                        .setTitle("Error")
                                                        .setMessage(error)
                                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                                                        {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                                doLoad();
                                                            }

                                                        })
                                                        .show();
                                                error = null;
                                            } else {
                                                doLoad();
                                            }
                                        }
                                    });
                                }
                            } else {
                                current.logout();
                            }
                        } catch (Exception e) {
                            // Any failure drops both the runner and the holder, then logs out on
                            // the UI thread so the next start asks for a new token.
                            runner = null;
                            GDLogin.rg = null;

                            Log.i(GDLogin.TAG, "error, probs an old token", e);

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    logout();
                                    CharSequence text = "Authentication error, please log in again";
                                    int duration = Toast.LENGTH_SHORT;

                                    Toast toast = Toast.makeText(getApplicationContext(), text, duration);
                                    toast.show();
                                }
                            });
                        }
                    }
                };


                // The thread runs apart from the UI thread; everything it touches on screen goes
                // through runOnUiThread.
                runner.start();
            }

        } else if (GDLogin.rg != null || current instanceof GDLogin || current instanceof GDLegal) {
            doLoad();
        } else {
            logout();
        }
    }


    public void doLoad() {
        // Uses current rather than this, since the call can come from a thread started by an
        // earlier screen. The content fades from alpha 0 to 1 over 300 ms, while the spinner fades
        // out and is then removed from layout.
        current.loaded();

        int mShortAnimationDuration = 300;


        final View mContentView = current.findViewById(R.id.content);
        mContentView.setAlpha(0f);
        mContentView.setVisibility(View.VISIBLE);
        mContentView.animate()
                .alpha(1f)
                .setDuration(mShortAnimationDuration)
                .setListener(null);


        final View mLoadingView = current.findViewById(R.id.loading_spinner);
        mLoadingView.animate()
                .alpha(0f)
                .setDuration(mShortAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mLoadingView.setVisibility(View.GONE);
                    }
                });

    }

}
