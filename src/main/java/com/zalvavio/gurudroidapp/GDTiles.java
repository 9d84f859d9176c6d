/*
 * Shows the current account's resources as a grid; tapping one opens the day screen on that
 * resource's default span of months around today.
 */
package com.zalvavio.gurudroidapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import org.joda.time.LocalDate;

public class GDTiles extends GDLoader{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupMenu(R.layout.tiles);
        setupLoader(GDTiles.class);
    }

    @Override
    public void doPartialReload() {
        GDLogin.rg.partialReload=true;
        // Clears the cached resources for the current account and restarts this activity.
        GDLogin.rg.accounts[GDLogin.rg.accountNum].resources= null;
        Intent intent = new Intent(getApplicationContext(), this.getClass());
        startActivity(intent);
    }

    @Override
    protected void loaded() {

        GridView gridview = (GridView) findViewById(R.id.gridview);
        final RG.Resource[] reses = GDLogin.rg.accounts[GDLogin.rg.accountNum].resources;
        ResourceAdapter adapter = new ResourceAdapter(this, reses, GDLogin.rg);
        gridview.setAdapter(adapter);

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                GDLogin.rg.segment=GDSegmented.defaultSegment(reses[position].id);
                // Sets the same shared fields as GDSegmented's goto_today action before starting
                // GDDay.
                GDLogin.rg.toLoad=GDLogin.rg.segment;
                GDLogin.rg.toFind=LocalDate.now();
                Intent intent = new Intent(getApplicationContext(), GDDay.class);
                startActivity(intent);
            }
        });
    }
}
