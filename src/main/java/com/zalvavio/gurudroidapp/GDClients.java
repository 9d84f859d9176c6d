/*
 * Shows the current account's clients as a grid of tiles and lets the user create or edit one
 * through a popup dialog. loaded() reads GDLogin.rg.accounts[accountNum].clients and wires tile
 * clicks to a MODIFY dialog, while the plus menu item opens a CREATE dialog. Both dialogs use
 * ClientListener to turn the form into a field map. Setting the cached clients array to null, in
 * the listener and in doPartialReload, drops the list held for the account.
 */
package com.zalvavio.gurudroidapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class GDClients extends GDLoader {
    @Override
    public void doPartialReload() {
        // Drops the current account's cached clients, then starts this same activity class again
        // with the partial-reload flag set.
        GDLogin.rg.partialReload = true;
        GDLogin.rg.accounts[GDLogin.rg.accountNum].clients = null;
        Intent intent = new Intent(getApplicationContext(), getClass());
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!isLoading() && item.getItemId() == R.id.create_new)
            createDialog(R.layout.client_popup, "Create new client", "", CreateItem.CREATE, "clients", -1, new ClientListener());
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The plus item is only added when canLoad() holds, and selecting it is ignored while
        // loading.
        if (canLoad())
            getMenuInflater().inflate(R.menu.plus, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setupMenu(R.layout.tiles);
        setupLoader(GDClients.class);
    }

    /**
     * Turns the popup form into the field map for the clients request, with the colour always the
     * fixed value below, and nulls the account's cached clients.
     */
    class ClientListener extends GDLoader.GDDialogListener {
        @Override
        public Map<String, String> onSelect(int type, View v) {
            TextView nametxt = v.findViewById(R.id.client_name);
            String name = nametxt.getText().toString();
            TextView notestxt = v.findViewById(R.id.client_notes);
            String notes = notestxt.getText().toString();

            Map<String,String> vals = new HashMap<>();
            vals.put("color", "#ff00ff");
            vals.put("name", name);
            vals.put("notes", notes);
            GDLogin.rg.accounts[GDLogin.rg.accountNum].clients=null;
            return vals;
        }
    }

    @Override
    protected void loaded() {
        GridView gridview = findViewById(R.id.gridview);
        final RG.Client[] clients = GDLogin.rg.accounts[GDLogin.rg.accountNum].clients;
        final ClientAdapter rga = new ClientAdapter(this, clients, GDLogin.rg);
        gridview.setAdapter(rga);

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
                // The tile position indexes the clients array directly, so the adapter must show
                // the clients in array order with no extra tiles. The MODIFY dialog carries the
                // client's id and is prefilled with its name and notes.
                RG.Client client = clients[position];
                View content = createDialog(R.layout.client_popup, "Editing client: ", client.name, CreateItem.MODIFY, "clients", client.id, new ClientListener());

                TextView txt = content.findViewById(R.id.client_name);
                txt.setText(client.name);

                txt = content.findViewById(R.id.client_notes);
                txt.setText(client.notes);
            }
        });
    }
}
