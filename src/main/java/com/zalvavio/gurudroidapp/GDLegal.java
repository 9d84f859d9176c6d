package com.zalvavio.gurudroidapp;

import android.os.Bundle;

/**
 * Static legal page. loaded() has nothing to fill.
 */
public class GDLegal extends GDLoader {
    @Override
    protected void loaded() {

    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setupMenu(R.layout.legal);
        setupLoader(GDLegal.class);
    }
}
