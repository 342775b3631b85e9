package com.jalriro.juicer.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.download.api.DownloadInfo;
import com.jalriro.download.core.Plan;
import com.jalriro.tikcap.R;
import com.jalriro.tikcap.TestHost;
import com.jalriro.tikcap.main.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Rows drawn from data, redrawn after a change, and taps reaching the listener with the row's data. */
@RunWith(RobolectricTestRunner.class)
public class ItemListsTest {

    @Test
    public void rowsFollowDataAndReportTapsWithTheirData() {
        JListView list = new JListView(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme), null);
        List<Object> taps = new ArrayList<>();
        list.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject data, int position) {
                taps.add(List.of("row", data, position));
            }

            @Override
            public void onItemChildClick(View view, JSONObject data, int position) {
                taps.add(List.of(view.getId(), data, position));
            }
        });
        list.addItems(JSONArray.of(JSONObject.of("name", "a"), JSONObject.of("name", "b")), R.layout.social_item, true);
        JSONObject b = list.getAdapter().getItem(1).data;
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("b", ((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString());
        row.findViewById(R.id.browser).performClick();
        list.performItemClick(row, 1, 1);
        assertEquals(List.of(List.of(R.id.browser, b, 1), List.of("row", b, 1)), taps);

        b.put("name", "c");
        list.getAdapter().notifyDataSetChanged();
        row = list.getAdapter().getView(1, null, list);
        assertEquals("c", ((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString());
    }

    @Test
    public void finishedTileLongPressDeletesOnlyWhenConfirmed() {
        long id = Plan.addPlan(new DownloadInfo("done.mp4", "http://127.0.0.1:1/done.mp4"));
        Plan.updateStatus(id, "Finish");
        MainActivity main = TestHost.launch();
        ((ViewGroup) main.findViewById(R.id.tab)).getChildAt(2).performClick();
        JViewPager pages = main.findViewById(R.id.viewpager);
        JGridView grid = pages.getAdapter().getItem(1).getView().findViewById(R.id.grid);
        assertEquals(1, grid.getCount());
        View tile = grid.getAdapter().getView(0, null, grid);
        assertEquals("done.mp4", ((TextView) ((ViewGroup) tile).getChildAt(1)).getText().toString());
        for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            grid.getOnItemLongClickListener().onItemLongClick(grid, tile, 0, 0);
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            assertEquals("Delete", menu.getMenu().getItem(0).getTitle());
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(button == AlertDialog.BUTTON_NEGATIVE ? 1 : 0, grid.getCount());
        }
        assertNull(Plan.getPlan(id));
    }
}
