/*
 * Stand-in for com.synnapps:carouselview, which no registry serves: only what GDLogin calls.
 * A ViewPager whose pages are ImageViews that the ImageListener fills.
 */
package com.synnapps.carouselview;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Unlike the library's CarouselView, a FrameLayout holding its own pager and page indicator, this
 * stub is the ViewPager itself and draws no indicator.
 */
public class CarouselView extends ViewPager {
    private int pageCount;
    private ImageListener imageListener;

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        showPages();
    }

    public void setImageListener(ImageListener imageListener) {
        this.imageListener = imageListener;
        showPages();
    }

    private void showPages() {
        if (imageListener == null) return;
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pageCount;
            }

            @Override
            public boolean isViewFromObject(View view, Object page) {
                return view == page;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView page = new ImageView(getContext());
                imageListener.setImageForPosition(position, page);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object page) {
                container.removeView((View) page);
            }
        });
    }
}
