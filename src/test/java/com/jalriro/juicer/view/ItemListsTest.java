/*
 * Creates a finished plan directly through Plan, opens the downloads tab and finds its tile in the
 * grid on the second page. The tile is then long-pressed twice: once answering the confirm dialog
 * with the negative button, once with the positive one. The tile must stay after the first answer
 * and be gone, with its plan deleted, after the second.
 */
package com.jalriro.juicer.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.jalriro.download.api.DownloadInfo;
import com.jalriro.download.core.Plan;
import com.jalriro.tikcap.R;
import com.jalriro.tikcap.TestHost;
import com.jalriro.tikcap.main.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** A finished tile's long press, through its popup and confirm, to the deleted plan. */
@RunWith(RobolectricTestRunner.class)
public class ItemListsTest {
    @Rule
    public final TestRule host = TestHost.endActivities();

    @Test
    public void finishedTileLongPressDeletesOnlyWhenConfirmed() {
        long id = Plan.addPlan(new DownloadInfo("done.mp4", "http://127.0.0.1:1/done.mp4"));
        Plan.updateStatus(id, "Finish");
        MainActivity main = TestHost.launch();
        ((ViewGroup) main.findViewById(R.id.tab)).getChildAt(2).performClick();
        JViewPager pages = main.findViewById(R.id.viewpager);
        // Page 1 of the view pager holds the grid of finished tasks.
        JGridView grid = pages.getAdapter().getItem(1).getView().findViewById(R.id.grid);
        assertEquals(1, grid.getCount());
        View tile = grid.getAdapter().getView(0, null, grid);
        // The tile's second child shows the file name.
        assertEquals("done.mp4", ((TextView) ((ViewGroup) tile).getChildAt(1)).getText().toString());
        // Negative comes first so the tile still exists for the second round; in the reverse
        // order, the count check for 1 would fail.
        for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            grid.getOnItemLongClickListener().onItemLongClick(grid, tile, 0, 0);
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            assertEquals("Delete", menu.getMenu().getItem(0).getTitle());
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            // Runs the pending main-thread work so the grid reflects the dialog's choice before it
            // is counted.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(button == AlertDialog.BUTTON_NEGATIVE ? 1 : 0, grid.getCount());
        }
        assertNull(Plan.getPlan(id));
    }
}
