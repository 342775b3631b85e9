/*
 * After the server confirms sign-out, clears the stored user and premium flag, then closes the
 * account page with RESULT_OK, so the opener's loginThen follow-up runs and rebuilds the download
 * engine.
 */
package screens;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.KeyValueUtil;

import app.UserStore;

import http.JsonCallback;

class SignoutCallback extends JsonCallback {
    final PremiumOrdersActivity activity;

    SignoutCallback(PremiumOrdersActivity activity){
        this.activity = activity;
    }

    @Override
    public void onResponse(JSONObject response, int statusCode) {
        UserStore.setUserInfo(null);
        KeyValueUtil.remove("isPremium");
        Toast.makeText(activity.getContext(), "signout success", Toast.LENGTH_SHORT).show();
        Intent data = new Intent();
        activity.getActivity().setResult(Activity.RESULT_OK, data);
        activity.finish();
    }
}
