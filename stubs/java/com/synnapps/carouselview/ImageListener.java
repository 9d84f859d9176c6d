/*
 * Stand-in for com.synnapps:carouselview, which no registry serves: only what GDLogin calls.
 */
package com.synnapps.carouselview;

import android.widget.ImageView;

public interface ImageListener {
    void setImageForPosition(int position, ImageView imageView);
}
