/*
 * ViewPager whose pages are Page objects, each turned into a fragment the first time the adapter
 * asks for it and then kept in a list that runs parallel to the pages. addPage appends to both
 * lists, and the pager sees the change only once notifyDataSetChanged runs, either through notify
 * or through a later call. Touch paging can be switched off so that only code moves between pages.
 */
package com.jalriro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * A ViewPager of fragment pages. Each page's fragment is created once, so getAdapter().getItem(i)
 * always gives the live fragment of page i.
 */
public class JViewPager extends ViewPager {
    private final Adapter adapter;
    private boolean disableScroll;

    public JViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be a FragmentActivity or this cast throws; its fragment manager hosts
        // the page fragments.
        adapter = new Adapter(((FragmentActivity) context).getSupportFragmentManager());
        setAdapter(adapter);
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    public void addPage(Page page, boolean notify) {
        adapter.pages.add(page);
        // The null slot keeps fragments the same length as pages; getItem fills it on first use.
        adapter.fragments.add(null);
        if (notify) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * With true, swiping no longer changes the page; setCurrentItem still does.
     */
    public void setDisableScroll(boolean disableScroll) {
        this.disableScroll = disableScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false here and in onTouchEvent leaves swipes unhandled by the pager, so the
        // page stays put.
        return !disableScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !disableScroll && super.onTouchEvent(ev);
    }

    /**
     * A page with its title; createFragment makes its fragment.
     */
    public abstract static class Page {
        private final String title;

        public Page(String title) {
            this.title = title;
        }

        public abstract Fragment createFragment(int position, String title);
    }

    public static class Adapter extends FragmentPagerAdapter {
        private final List<Page> pages = new ArrayList<>();
        private final List<Fragment> fragments = new ArrayList<>();

        Adapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // A fragment is created only for an empty slot, so repeated calls for one position
            // return the same object.
            if (fragments.get(position) == null) {
                Page page = pages.get(position);
                fragments.set(position, page.createFragment(position, page.title));
            }
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pages.get(position).title;
        }
    }
}
