/*
 * Main screen with three pages that can't be swiped: home, follow and downloads, driven by a row
 * of tab views. A tab click goes through tab(), which finds the tab's index among its siblings and
 * switches the pager. The page-change listener then marks the matching tab icon selected and calls
 * onResume on that page's fragment. onCreate also starts the service channel and fetches remote
 * config, and no instance state is saved.
 */
package com.jalriro.tikcap.main;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.splashscreen.SplashScreen;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.HomeActivity;
import app.ui.DownloadFragment;
import app.ui.FollowFragment;
import app.ui.HomeFragment;

import com.jalriro.juicer.view.JViewPager;
import com.jalriro.tikcap.R;
import com.jalriro.tikcap.TikcapApplication;

import core.AppInitializer;

import util.ExternalIntents;
import util.KeyboardUtils;
import util.ServiceChannel;

public final class MainActivity extends HomeActivity {
    private JViewPager pager;
    private LinearLayout tabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        TikcapApplication.getInstance(this).prepareActivity();
        super.onCreate(savedInstanceState);

        if(ExternalIntents.getSdkVersion() < Build.VERSION_CODES.S) {
            SplashScreen.installSplashScreen(this);
        }

        setContentView(R.layout.main);

        tabLayout = findView(R.id.tab, LinearLayout.class);
        pager = findView(R.id.pager, JViewPager.class);
        // With swiping disabled, pages change only through the tab row.
        pager.setDisableScroll(true);
        // With exactly three pages, a limit of 3 keeps every fragment alive once it has been
        // created.
        pager.setOffscreenPageLimit(3);

        for (int i = 0; i < 3; i++) {
            pager.addPage(new JViewPager.Page("") {
                @Override
                public Fragment createFragment(int position, String title) {
                    // Any position other than 0 to 2 yields null.
                    switch (position) {
                        case 0 : return HomeFragment.newInstance();
                        case 1 : return FollowFragment.newInstance();
                        case 2 : return DownloadFragment.newInstance();
                    }
                    return null;
                }
            }, false);
        }
        pager.getAdapter().notifyDataSetChanged();

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Expects each tab to be a LinearLayout whose first child is the icon ImageView,
                // and the tab order to match the page order.
                for(int i = 0; i < tabLayout.getChildCount(); i++){
                    LinearLayout tab = (LinearLayout) tabLayout.getChildAt(i);
                    ImageView anchor = (ImageView) tab.getChildAt(0);

                    anchor.setSelected(i == position);
                }

                Fragment fragment = pager.getAdapter().getItem(position);
                // onResume is called by hand on each selection, so the shown fragment can refresh
                // itself.
                fragment.onResume();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The pager already sits on page 0, so this call does not fire onPageSelected; that is why
        // the first icon is selected by hand below.
        tab(tabLayout.getChildAt(0));

        ImageView anchor = (ImageView) (((LinearLayout)tabLayout.getChildAt(0)).getChildAt(0));
        anchor.setSelected(true);

        ServiceChannel.start(this, MainActivity::ignoreResult);

        AppInitializer.fetchConfig(this);
    }

    private static void ignoreResult(Boolean r){
    }

    /**
     * Takes a View so it can serve as a tab click handler. The view's index among its parent's
     * children becomes the page, and a view not found there falls back to page 0.
     */
    public void tab(View view){
        KeyboardUtils.hide(this, null);

        ViewGroup parent = (ViewGroup)view.getParent();
        int position = 0;
        for(int i = 0; i < parent.getChildCount(); i++){
            if(parent.getChildAt(i) == view){
                position = i;
                break;
            }
        }

        pager.setCurrentItem(position, false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // state is intentionally not saved
    }
}
