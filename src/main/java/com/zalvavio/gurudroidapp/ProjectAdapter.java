/*
 * Adapts an array of projects to grid cells that show each project's name and client name. Cells
 * are inflated from proj_cell only when the grid has no view to recycle. The client is looked up
 * through GDLogin.rg, not through the rg passed in.
 */
package com.zalvavio.gurudroidapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

class ProjectAdapter extends BaseAdapter {
    private RG.Holder rg;
    private Context context;
    private final RG.Project[] projects;
    LayoutInflater inflater;

    public ProjectAdapter(Context context, RG.Project[] projects, RG.Holder rg) {
        this.rg=rg;
        this.context = context;
        this.projects = projects;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View gridView;
        // A recycled cell is reused as it is; both texts are rewritten below, so no earlier
        // project's values remain.
        if (convertView == null) {
            gridView = inflater.inflate(R.layout.proj_cell, parent, false);
        } else {
            gridView = convertView;
        }
        RG.Project proj = projects[position];

        TextView projView = (TextView)gridView.findViewById(R.id.proj_name);
        TextView clientView = (TextView)gridView.findViewById(R.id.client_text);
        projView.setText(proj.name);
        // The client is looked up in the current account on each bind. If none matches, the client
        // text is cleared.
        RG.Client client = GDLogin.rg.getClient(GDLogin.rg.accountNum,proj.client_id);
        if(client!=null)
            clientView.setText(client.name);
        else
            clientView.setText("");

        return gridView;
    }

    @Override
    public int getCount() {
        // The array is read directly, so it must not be null once the grid asks for a count.
        return projects.length;
    }

    @Override
    public Object getItem(int position) {
        return projects[position];
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, not project ids.
        return position;
    }
}
