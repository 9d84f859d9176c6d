/*
 * Shows the current account's projects as a grid and opens a project dialog, either from the
 * create menu item or by tapping a project to edit it. Both paths make a ProjectListener, get the
 * dialog view from createDialog, and fill its client spinner from the account's clients, with a
 * null entry meaning no client. The listener gathers everything into its vals map: the spinner
 * writes client_id as the selection changes, and onSelect adds name, notes and a fixed color.
 */
package com.zalvavio.gurudroidapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class GDProjects extends GDLoader{

    /**
     * Fills vals in two stages, client_id from spinner events and the text fields in onSelect, so
     * one map carries the whole project.
     */
    class ProjectListener extends GDDialogListener{
        @Override
        public Map<String, String> onSelect(int type, View v) {
            TextView nametxt = (TextView) v.findViewById(R.id.project_name);
            String name = nametxt.getText().toString();
            TextView notestxt = (TextView) v.findViewById(R.id.project_notes);
            String notes = notestxt.getText().toString();

            // The color is the same fixed string for every project, whether it is created or
            // modified.
            vals.put("color","#ff00ff");
            vals.put("name",name);
            vals.put("notes",notes);
            return vals;
        }

        /**
         * Builds the spinner labels in the same order as clients, so a spinner position indexes
         * straight back into the list; a null client is shown as None.
         */
        public void setupInterface(Context act, View content, List<RG.Client> clients) {
            Spinner dropdown = (Spinner)content.findViewById(R.id.spinner1);
            String[] items = new String[clients.size()];
            for (int i = 0; i < clients.size(); i++) {
                RG.Client client = clients.get(i);
                if(client==null) {
                    items[i] = "None";
                    continue;
                }
                items[i] = client.name;
            }

            ArrayAdapter<String> adapter= new ArrayAdapter<String> (act,android.R.layout.simple_spinner_dropdown_item,items);
            dropdown.setAdapter(adapter);
            ProjectListener listener = this;
            dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    RG.Client client = clients.get(position);
                    if(client==null)
                    {
                        // Choosing None removes the key, so a client id chosen earlier is not
                        // carried into the result.
                        listener.vals.remove("client_id");
                    }
                    else
                    {
                        listener.vals.put("client_id",""+client.id);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupMenu(R.layout.tiles);

        setupLoader(GDProjects.class);
    }

    @Override
    public void doPartialReload() {
        GDLogin.rg.partialReload=true;
        GDLogin.rg.accounts[GDLogin.rg.accountNum].projects= null;
        Intent intent = new Intent(getApplicationContext(), this.getClass());
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The dialog opens only when no load is running and the item is the create entry; every
        // item still goes on to the superclass handler.
        if (!isLoading() && item.getItemId() == R.id.create_new) {
            final ProjectListener pl = new ProjectListener();
            View content = createDialog(R.layout.project_popup,"Create new project","", CreateItem.CREATE,
                    "projects",-1,pl);

            // first entry stands for "no client"
            List<RG.Client> clients = new ArrayList<RG.Client>(Arrays.asList(GDLogin.rg.accounts[GDLogin.rg.accountNum].clients));
            // Arrays.asList gives a fixed-size list, so the copy into an ArrayList is what lets
            // this insert at index 0 work.
            clients.add(0,null);
            pl.setupInterface(this,content,clients);
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // The plus menu is added only when canLoad() allows it.
        if(!canLoad()) {
            return super.onCreateOptionsMenu(menu);
        }
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.plus, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void loaded() {

        GridView gridview = (GridView) findViewById(R.id.gridview);
        RG.Project[] projects = GDLogin.rg.accounts[GDLogin.rg.accountNum].projects;
        // The adapter and the click handler use the same array, so grid position n is projects[n].
        ProjectAdapter adapter = new ProjectAdapter(this, projects,GDLogin.rg);
        gridview.setAdapter(adapter);

        final GDProjects act = this;
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parentView, View childView, int position, long id) {
                RG.Project project = projects[position];
                
                final ProjectListener pl = new ProjectListener();
                View content = createDialog(R.layout.project_popup,"Editing project: ",project.name, CreateItem.MODIFY,
                        "projects",project.id,pl);
                // Seeds client_id with the project's current client, so the key is set even before
                // the spinner reports a selection.
                pl.vals.put("client_id",""+project.client_id);

                // move the project's current client to the top so the spinner preselects it
                List<RG.Client> clients = new ArrayList<RG.Client>(Arrays.asList(GDLogin.rg.accounts[GDLogin.rg.accountNum].clients));
                clients.add(0,null);
                // Example: with clients [null, A id 3, B id 7] and client_id 7 the list becomes
                // [B, null, A]. With no match, null stays first and the spinner starts on None.
                for (int i = 0; i < clients.size(); i++) {
                    RG.Client tmp = clients.get(i);
                    if(tmp!=null&&tmp.id==project.client_id) {
                        clients.remove(i);
                        clients.add(0, tmp);
                        break;
                    }
                }
                pl.setupInterface(act, content, clients);

                ((TextView)content.findViewById(R.id.project_name)).setText(project.name);
                ((TextView)content.findViewById(R.id.project_notes)).setText(project.notes);
            }
        });
    }
}
