/*
 * Adapts an array of resources to grid tiles, recycling cells when it can and leaving the label,
 * thumbnail and photo downloads to GDResource.expand.
 */
package com.zalvavio.gurudroidapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

class ResourceAdapter extends BaseAdapter {
    private RG.Holder rg;
    private Context context;
    private final RG.Resource[] resources;
    LayoutInflater inflater;

    public ResourceAdapter(Context context, RG.Resource[] resources, RG.Holder rg) {
        this.rg=rg;
        this.context = context;
        this.resources = resources;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View gridView;
        if (convertView == null) {
            gridView = inflater.inflate(R.layout.tile_cell, parent, false);
        } else {
            gridView = convertView;
        }

        // Passing the parent as a GridView makes downloads use the grid task; the parent must be a
        // GridView or the cast fails.
        GDResource.expand(resources[position],gridView,(GridView)parent);

        return gridView;
    }

    @Override
    public int getCount() {
        // The array must be non-null, and positions serve as item ids below.
        return resources.length;
    }

    @Override
    public Object getItem(int position) {
        return resources[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
