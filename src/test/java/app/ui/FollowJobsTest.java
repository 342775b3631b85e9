/*
 * Drives the Follows tab of a launched main activity against the test live site. Follows are
 * stored before launch. The tests then check the rows' status text, the Refresh button, a row tap
 * and each row's more menu. Helpers open the app on the second tab and take its list, render a row
 * as nickname plus status, wait until no row is Checking, and fire a row's popup item by index.
 */
package app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.jalriro.juicer.view.JListView;
import com.jalriro.juicer.view.JViewPager;
import com.jalriro.tikcap.R;
import com.jalriro.tikcap.TestHost;
import com.jalriro.tikcap.dto.LiveMetaDto;
import com.jalriro.tikcap.entity.Follow;
import com.jalriro.tikcap.main.MainActivity;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Follows tab: live status checks, refresh, row tap and the more menu. */
@RunWith(RobolectricTestRunner.class)
public class FollowJobsTest {
    @Rule
    public final TestRule host = TestHost.endActivities();

    MainActivity activity;
    JListView list;

    /**
     * A path starting /bigo gives a Bigo follow and any other path a Twitch one. The last segment
     * is used as both author id and nickname, so "/nowhere/zed" gives a Twitch follow named zed.
     */
    void launch(String... follows) {
        for (String path : follows) {
            LiveMetaDto m = new LiveMetaDto();
            m.type = path.startsWith("/bigo") ? Follow.Type_Bigo : Follow.Type_Twitch;
            m.authorId = m.nickname = path.substring(path.lastIndexOf('/') + 1);
            m.liveUrl = TestHost.liveSite().url(path);
            Follow.upset(m);
        }
        activity = TestHost.launch();
        ((ViewGroup) activity.findViewById(R.id.tab)).getChildAt(1).performClick();
        JViewPager pager = activity.findViewById(R.id.pager);
        list = FollowFragment.getListView((FollowFragment) pager.getAdapter().getItem(1));
    }

    String status(int row) {
        return list.getAdapter().getItem(row).data.getString("nickname") + " " + list.getAdapter().getItem(row).data.getString("status");
    }

    void checked() {
        // Polls for up to 10 seconds until every row has left the Checking status.
        TestHost.waitUntil(() -> list.getAdapter().getItems().stream().noneMatch(i -> "Checking".equals(i.data.getString("status"))), 10000);
    }

    void menu(int row, int item) {
        list.getAdapter().getView(row, null, list).findViewById(R.id.more).performClick();
        PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the menu listener directly with the item at that index instead of tapping it, so
        // the index must match the menu's item order.
        shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().getItem(item));
    }

    @Test
    public void statusChecksOnlineFirstAndRefresh() {
        TestHost.liveSite().setOnline("bigo", "gina", false);
        launch("/bigo/gina", "/nowhere/zed", "/twitch/hank");
        checked();
        // The expected order is online, then offline, then failed, not the order the follows were
        // stored in.
        assertEquals("hank Online", status(0));
        assertEquals("gina Offline", status(1));
        assertEquals("zed Failed", status(2));
        TestHost.liveSite().setOnline("bigo", "gina", true);
        ArrayList<View> refresh = new ArrayList<>();
        list.getRootView().findViewsWithText(refresh, "Refresh", View.FIND_VIEWS_WITH_TEXT);
        refresh.get(0).performClick();
        // Right after Refresh, before any check answers, gina is at row 0 with Checking.
        assertEquals("gina Checking", status(0));
        checked();
        // Both online rows may come in either order, so the pattern accepts hank and gina in
        // either place while zed stays last.
        assertTrue((status(0) + status(1) + status(2)).matches("(hank|gina) Online(hank|gina) Onlinezed Failed"));
    }

    @Test
    public void rowTapOpensLiveDialog() {
        launch("/twitch/ivan");
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        TestHost.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.list) != null, 10000);
    }

    @Test
    public void moreMenuEditsNicknameOpensProfileUnfollows() {
        launch("/twitch/judy");
        checked();
        // In this menu, item 1 edits the nickname, item 2 opens the profile and item 0 unfollows,
        // as the steps below use them.
        menu(0, 1);
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) input.findViewById(android.R.id.edit)).setText("Jude");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        checked();
        // The new nickname shows once the status check started by the edit has finished.
        assertEquals("Jude Online", status(0));
        menu(0, 2);
        // The profile opens as a started activity whose url extra ends with the follow's live
        // path.
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("url").endsWith("/twitch/judy"));
        menu(0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Unfollowing empties both the shown list and the stored follows.
        TestHost.waitUntil(list.getAdapter()::isEmpty, 5000);
        assertTrue(Follow.getList().isEmpty());
    }
}
