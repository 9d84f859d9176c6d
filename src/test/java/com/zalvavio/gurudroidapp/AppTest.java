package com.zalvavio.gurudroidapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInApi;

/** Runs the app against a fresh stand-in API, doing the host's part: building started activities. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StandInApi api;

    @Before
    public void startApi() throws Exception {
        api = StandInApi.start();
        RG.Holder.apiUrl = api.url();
        GDLoader.reset();
        GDLoader.error = null;
        GDLoader.drawerOut = false;
        GDLoader.current = null;
        RG.Holder.toLoad = null;
    }

    @After
    public void stopApi() {
        api.stop();
    }

    /** Signs in as the stand-in's user: the redirect reaches GDBounce, which opens the accounts. */
    protected GDLogin signIn() throws Exception {
        open(GDBounce.class, redirect(api.token));
        return (GDLogin) next();
    }

    /** The browser's sign-in redirect back to the app, carrying this token. */
    protected static Intent redirect(String token) {
        return callback("#access_token=" + token);
    }

    /** The sign-in callback URL, ending in this query or fragment. */
    protected static Intent callback(String rest) {
        return new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://oauth-callback.example/code" + rest));
    }

    /** Signs in and picks the first account: GDDay on the user's own resource. */
    protected GDDay openDay() throws Exception {
        GDLogin login = signIn();
        ((android.widget.ListView) login.findViewById(R.id.account_list)).performItemClick(null, 0, 0);
        return (GDDay) follow();
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
        T act = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return act;
    }

    /** Builds the activity that the app asked for last. */
    protected Activity next() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent last = null;
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            last = intent;
        if (last == null)
            return null;
        return open(Class.forName(last.getComponent().getClassName()).asSubclass(Activity.class), last);
    }

    /** Builds each activity the app asks for until one stays: a screen that loads restarts itself. */
    protected Activity follow() throws Exception {
        Activity act = next();
        for (int i = 0; i < 10 && act != null; i++) {
            Activity more = next();
            if (more == null)
                return act;
            act = more;
        }
        return act;
    }

    /** Waits for every live loader thread, named by GDLoader.runner or not, then runs what it handed to the main looper. */
    protected void settle() throws Exception {
        for (boolean waited = true; waited; ) {
            waited = false;
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if (thread instanceof GDLoader.Updater && thread.isAlive()) {
                    thread.join(20000);
                    if (thread.isAlive())
                        throw new AssertionError("loader still running");
                    waited = true;
                }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
