/*
 * Fills a grid cell's label and thumbnail for a resource, using the GDLogin.rg user whose name
 * matches. The first two overloads find the views and pass them to the third, which does the work.
 */
package com.zalvavio.gurudroidapp;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

public class GDResource {

    public static void expand(RG.Resource res, Activity cellView, GridView gv)
    {
        TextView textView = (TextView) cellView.findViewById(R.id.grid_item_label);
        ImageView imageV = (ImageView) cellView.findViewById(R.id.grid_item_image);
        expand(res, textView, imageV, gv);
    }

    public static void expand(RG.Resource res, View cellView, GridView gv)
    {
        TextView textView = (TextView) cellView.findViewById(R.id.grid_item_label);
        ImageView imageV = (ImageView) cellView.findViewById(R.id.grid_item_image);
        expand(res, textView, imageV, gv);
    }

    public static void expand(RG.Resource res, TextView textView, ImageView imageV, GridView gv)
    {
        String name = res.name;
        // Each run of whitespace becomes a line break, so "Front Desk" shows on two lines.
        textView.setText(name.replaceAll("\\s+", "\n"));
        RG.User user = GDLogin.rg.getUser(GDLogin.rg.accountNum, name);
        // The default thumbnail is set first, so a recycled view never keeps a previous user's
        // picture.
        imageV.setImageResource(R.drawable.thumb_default);
        if(user==null)
            Log.i("BeardGuy",""+name);
        else if(user.image!=null)
        {
            if(user.imageFile==null)
            {
                // This allows at most one download per user at a time. With a grid, the grid task
                // is used; otherwise the task fills this ImageView directly.
                if(!user.downloading)
                {
                    if(gv!=null)
                        new DownloadImageTaskGrid(user,gv).execute(user.image);
                    else
                        new DownloadImageTask(user,imageV).execute(user.image);
                }
            }
            else
            {
                imageV.setImageBitmap(user.imageFile);
            }
        }
    }
}
