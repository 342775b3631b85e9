/*
 * Launches the main activity through TestHost and checks that each of the three tabs moves the
 * pager to its own fragment and selects only its own icon. It then exercises the home page: the
 * help dialog, the help and clear buttons that swap as the URL field fills and empties, the
 * overflow menu's items and the two cells of the app grid.
 */
package com.jalriro.tikcap.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.ui.DownloadFragment;
import app.ui.FollowFragment;
import app.ui.HomeFragment;

import com.jalriro.juicer.view.JGridView;
import com.jalriro.juicer.view.JViewPager;
import com.jalriro.tikcap.R;
import com.jalriro.tikcap.TestHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The main screen's tabs and the home tab. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final TestRule host = TestHost.endActivities();

    @Test
    public void tabShowsItsPageAndMarksItsIcon() {
        MainActivity main = TestHost.launch();
        ViewGroup tabs = main.findViewById(R.id.tab);
        JViewPager pager = main.findViewById(R.id.pager);
        Class<?>[] pages = {HomeFragment.class, FollowFragment.class, DownloadFragment.class};
        assertEquals(3, tabs.getChildCount());
        // Clicking in the order 2, 1, 0 makes every click change the tab, so each check follows a
        // real switch.
        for (int i : new int[]{2, 1, 0}) {
            tabs.getChildAt(i).performClick();
            assertEquals(i, pager.getCurrentItem());
            assertTrue(pages[i].isInstance(pager.getAdapter().getItem(i)));
            assertTrue(pager.getAdapter().getItem(i).getView().isShown());
            for (int t = 0; t < 3; t++) {
                // The icon is child 0 of each tab; after clicking tab 1, for example, only t == 1
                // must be selected.
                assertEquals(t == i, ((ViewGroup) tabs.getChildAt(t)).getChildAt(0).isSelected());
            }
        }
    }

    @Test
    public void homeHelpClearMenuAndApps() {
        MainActivity main = TestHost.launch();
        View home = ((JViewPager) main.findViewById(R.id.pager)).getAdapter().getItem(0).getView();
        View help = home.findViewById(R.id.help);
        View clear = home.findViewById(R.id.clear);
        help.performClick();
        // android.R.id.content is the dialog's content frame; its first child holds the help text.
        ViewGroup dialog = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        assertTrue(dialog.isShown());
        assertTrue(((TextView) dialog.getChildAt(0)).getText().toString().contains("live room"));
        EditText url = home.findViewById(R.id.urlEdit);
        // Any text in the field hides help and shows clear; clearing it brings help back.
        url.setText("https://x");
        assertEquals(View.GONE, help.getVisibility());
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        assertEquals("", url.getText().toString());
        assertEquals(View.VISIBLE, help.getVisibility());
        assertEquals(View.GONE, clear.getVisibility());

        home.findViewWithTag("click:more").performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Account", menu.getMenu().getItem(0).getTitle());
        assertEquals("Setting", menu.getMenu().getItem(1).getTitle());
        // The listener is called directly with item 1, the Setting entry checked above; the
        // started activity names its screen in the proxyClass extra.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        assertEquals("settings.SettingsActivity", shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getStringExtra("proxyClass"));

        JGridView grid = home.findViewById(R.id.grid);
        assertEquals(2, grid.getCount());
        for (int i = 0; i < 2; i++) {
            // Each cell is made straight from the adapter; child 1 holds its label, Tiktok first
            // and Bigo second.
            ViewGroup cell = (ViewGroup) grid.getAdapter().getView(i, null, grid);
            assertEquals(i == 0 ? "Tiktok" : "Bigo", ((TextView) cell.getChildAt(1)).getText().toString());
        }
    }
}
