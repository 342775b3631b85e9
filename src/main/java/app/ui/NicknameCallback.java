/*
 * Input-dialog callback. On OK it saves the new nickname for the follow with data's id, then fully
 * reloads the owning list, which re-resolves every streamer. On cancel it does nothing.
 */
package app.ui;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.tikcap.entity.Follow;

import util.DialogUtils;

class NicknameCallback extends DialogUtils.InputCallback {
    final FollowItemListener listener;
    final JSONObject data;

    NicknameCallback(FollowItemListener listener, JSONObject data) {
        this.listener = listener;
        this.data = data;
    }

    @Override
    public void onResult(boolean isOk, String value) {
        if (isOk) {
            Follow.updateNickname(data.getLongValue("id"), value);
            this.listener.fragment.reload(true, false);
        }
    }
}
