/*
 * Handles taps on follow rows. A row tap opens its liveUrl through LiveResolver.openLiveGated. The
 * row's "more" child opens a menu with three actions: a confirmed unfollow, a nickname edit
 * through NicknameCallback, or opening the liveUrl in the web activity.
 */
package app.ui;

import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.activity.CommonWebActivity;
import com.jalriro.juicer.view.JListView;
import com.jalriro.tikcap.R;
import com.jalriro.tikcap.entity.Follow;

import live.LiveResolver;

import util.DialogUtils;

class FollowItemListener extends JListView.OnListClickListener {

    /**
     * The owning fragment, used for its activity, its list and its reload.
     */
    final FollowFragment fragment;

    FollowItemListener(FollowFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Deletes the stored follow by id, then removes the first row with that id. The break stops
     * iteration immediately after the removal, so the loop never continues over the changed list.
     */
    private void unfollowConfirmed(JSONObject data, Boolean result) {
        if (result) {
            long id = data.getLongValue("id");
            Follow.delete(id);
            for (JListView.Item c : FollowFragment.getListView(fragment).getAdapter().getItems()) {
                if (c.data.getLongValue("id") == id) {
                    FollowFragment.getListView(fragment).getAdapter().remove(c, true);
                    break;
                }
            }
            Toast.makeText(this.fragment.getActivity(), "unfollow success", Toast.LENGTH_SHORT).show();
        }
    }

    private void confirmUnfollow(JSONObject data) {
        DialogUtils.confirm(fragment.getActivity(), "Unfollow this streamer?", (result) -> {
            unfollowConfirmed(data, result);
        });
    }

    private void editNickname(JSONObject data) {
        DialogUtils.input(fragment.getActivity(), "Edit Nickname", data.getString("nickname"), new NicknameCallback(this, data));
    }

    private void openProfile(JSONObject data) {
        CommonWebActivity.start(this.fragment.getActivity(), data.getString("liveUrl"), true);
    }

    @Override
    public void onItemClick(View view, JSONObject data, int position) {
        String liveUrl = data.getString("liveUrl");
        LiveResolver.openLiveGated(this.fragment.getActivity(), liveUrl);
    }

    @Override
    public void onItemChildClick(View view, JSONObject data, int position) {
        // Only the "more" child opens the menu; clicks on any other child are ignored.
        if (view.getId() == R.id.more) {
            DialogUtils.PopupMenu popupMenu = DialogUtils.popupMenu(this.fragment.getActivity(), view);
            popupMenu.addItem("UnFollow", () -> {
                confirmUnfollow(data);
            });
            popupMenu.addItem("Edit Nickname", () -> {
                editNickname(data);
            });
            popupMenu.addItem("Open Profile", () -> {
                openProfile(data);
            });
            popupMenu.show();
        }
    }
}
