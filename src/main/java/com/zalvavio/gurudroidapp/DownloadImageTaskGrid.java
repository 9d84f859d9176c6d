package com.zalvavio.gurudroidapp;

import android.graphics.Bitmap;
import android.widget.GridView;

/**
 * DownloadImageTask for a grid cell: once the picture is in, the grid binds its cells again, so
 * that each cell's GDResource.expand shows it.
 */
class DownloadImageTaskGrid extends DownloadImageTask {
    private final GridView grid;

    DownloadImageTaskGrid(RG.User user, GridView grid) {
        super(user, null);
        this.grid = grid;
    }

    @Override
    protected void show(Bitmap bitmap) {
        grid.invalidateViews();
    }
}
