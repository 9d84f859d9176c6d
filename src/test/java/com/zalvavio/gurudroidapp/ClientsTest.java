/*
 * Tests the clients and projects screens end to end. Items are created from the menu, edited by
 * tapping a grid cell, and deleted through the dialog and a confirmation. After each step the test
 * follows the restarted screen and reads both the grid text and the "northside" JSON. Blank names
 * and refused requests must end up as text in an error alert or GDLogin.error, not as exceptions.
 * The helpers are static so that BookingTest can reuse them.
 */
package com.zalvavio.gurudroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ClientsTest extends AppTest {
    /**
     * Returns the first item in the collection with that name, or null once it is deleted.
     */
    JsonObject item(String collection, String name) {
        for (JsonElement e : api.account("northside").getAsJsonArray(collection))
            if (e.getAsJsonObject().get("name").getAsString().equals(name))
                return e.getAsJsonObject();
        return null;
    }

    /**
     * Renders the cell fresh with no recycled view and flattens it. Each TextView adds its text
     * plus "\n".
     */
    static String cell(GDLoader screen, int position) {
        GridView grid = screen.findViewById(R.id.gridview);
        return DayTest.text(grid.getAdapter().getView(position, null, grid));
    }

    /** Sets one text field of the open dialog and presses one of its buttons. */
    static void fill(int name, String value, int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(name)).setText(value);
        // The click only starts the request; the caller must follow() to reach the restarted
        // screen.
        dialog.findViewById(button).performClick();
    }

    static void tap(GDLoader screen, int position) {
        ((GridView) screen.findViewById(R.id.gridview)).performItemClick(null, position, position);
    }

    static void confirmDelete() {
        // The confirmation alert exists only after the delete button is clicked, so the two clicks
        // must run in this order.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void clientsAreCreatedEditedAndDeleted() throws Exception {
        openDay().gotoClients(null);
        GDClients clients = (GDClients) follow();
        assertEquals("Harbor Foods\n", cell(clients, 0));
        shadowOf(clients).clickMenuItem(R.id.create_new);
        fill(R.id.client_name, "Acme Garden", R.id.create_button);
        clients = (GDClients) follow();
        // The new client lands after the two existing ones, and the API stores the colour
        // "#ff00ff".
        assertEquals("Acme Garden\n", cell(clients, 2));
        assertEquals("#ff00ff", item("clients", "Acme Garden").get("color").getAsString());

        tap(clients, 2);
        assertEquals("Acme Garden", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.client_name)).getText().toString());
        fill(R.id.client_name, "Acme Gardens", R.id.create_button);
        clients = (GDClients) follow();
        assertEquals("Acme Gardens\n", cell(clients, 2));

        tap(clients, 2);
        confirmDelete();
        clients = (GDClients) follow();
        assertNull(item("clients", "Acme Gardens"));
        // Two clients are left once the one created here is deleted.
        assertEquals(2, ((GridView) clients.findViewById(R.id.gridview)).getAdapter().getCount());
    }

    @Test
    public void aBlankNameIsRefusedInTheErrorDialog() throws Exception {
        openDay().gotoClients(null);
        GDClients clients = (GDClients) follow();
        shadowOf(clients).clickMenuItem(R.id.create_new);
        fill(R.id.client_name, "", R.id.create_button);
        follow();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(error).getTitle().toString());
        assertEquals("name: can't be blank\n", shadowOf(error).getMessage().toString());
    }

    @Test
    public void projectsShowTheirClientAndAreCreatedEditedAndDeleted() throws Exception {
        openDay().gotoProjects(null);
        GDProjects projects = (GDProjects) follow();
        assertEquals("Website\nHarbor Foods\n", cell(projects, 0));
        GridView grid = projects.findViewById(R.id.gridview);
        View recycled = grid.getAdapter().getView(0, null, grid);
        // Rebinding a recycled cell for a project with no client must blank the client line.
        // "Internal\n\n" shows an empty second TextView, not the "Harbor Foods" left from position
        // 0.
        assertEquals("Internal\n\n", DayTest.text(grid.getAdapter().getView(1, recycled, grid)));
        shadowOf(projects).clickMenuItem(R.id.create_new);
        Spinner client = ShadowDialog.getLatestDialog().findViewById(R.id.spinner1);
        assertEquals("None", client.getItemAtPosition(0));
        // Client position 2 is the second client, stored below as client_id 202.
        client.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        fill(R.id.project_name, "Catalogue", R.id.create_button);
        projects = (GDProjects) follow();
        assertEquals(202, item("projects", "Catalogue").get("client_id").getAsInt());
        assertEquals("Catalogue\nBlue Lake Books\n", cell(projects, 2));

        tap(projects, 2);
        client = ShadowDialog.getLatestDialog().findViewById(R.id.spinner1);
        // When editing, the project's current client comes first and "None" second, unlike the
        // new-project order.
        assertEquals("Blue Lake Books", client.getItemAtPosition(0));
        assertEquals("None", client.getItemAtPosition(1));
        fill(R.id.project_name, "Catalogue 2027", R.id.create_button);
        projects = (GDProjects) follow();
        // The client is unchanged, so it is kept on save.
        assertEquals(202, item("projects", "Catalogue 2027").get("client_id").getAsInt());

        tap(projects, 2);
        confirmDelete();
        follow();
        assertNull(item("projects", "Catalogue 2027"));
    }

    @Test
    public void refusalsBecomeMessagesNotCrashes() {
        RG.Holder holder = new RG.Holder(api.token);
        Map<String, String> form = new HashMap<>();
        form.put("name", " ");
        // A blank name makes post return false and puts the API's message in GDLogin.error. The
        // test also expects the form map to be emptied.
        assertFalse(holder.post("northside/clients", form));
        assertEquals("name: can't be blank\n", GDLogin.error);
        assertEquals(0, form.size());
        form.put("name", "Gone");
        // An unknown id and another account's path each give their own readable message.
        assertFalse(holder.put("northside/clients/999", form));
        assertEquals("That item doesn't exist", GDLogin.error);
        form.put("name", "Elsewhere");
        assertFalse(holder.post("elsewhere/clients", form));
        assertEquals("You don't have permission to do that", GDLogin.error);

        RG.Holder refused = new RG.Holder("wrong");
        form.put("name", "Elsewhere");
        assertFalse(refused.post("northside/clients", form));
        // With a bad token, the raw response body becomes the error. get still returns an RG.Me,
        // just with a null first_name.
        assertEquals("{\"error\":\"invalid_token\"}", GDLogin.error);
        assertNull(((RG.Me) refused.get("me", RG.Me.class)).first_name);
    }
}
