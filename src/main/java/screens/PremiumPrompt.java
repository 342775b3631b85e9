/*
 * Fills a dialog with the heading, summary and feature list of the FeatureBundle from
 * PremiumHelper, and its buy button starts a purchase. Without a stored user the dialog closes and
 * the login check runs instead; with one, an order is created on the server for the bundle's
 * heading and the user's account, and its payment page opens when the answer arrives.
 */
package screens;

import android.app.Dialog;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.base.core.dto.FeatureItem;
import com.jalriro.base.core.dto.UserInfo;
import com.jalriro.tikcap.R;

import app.ApiClient;
import app.PremiumHelper;
import app.UserStore;
import app.model.FeatureBundle;

import base.BaseActivity;

import core.AppInitializer;

import http.JsonCallback;

import util.DialogUtils;

/**
 * Shows the premium offer of the config's app info; purchase needs a signed-in user, creates an
 * order and opens its payment page.
 */
public final class PremiumPrompt {

    public static void show(FragmentActivity activity) {
        // The cast throws unless the activity is a BaseActivity, which the dialog and request
        // helpers take.
        BaseActivity bactivity = (BaseActivity) activity;
        FeatureBundle info = PremiumHelper.getAppInfo(activity);
        Dialog dialog = DialogUtils.createDialog(bactivity, R.layout.premium_prompt);
        ((TextView) dialog.findViewById(R.id.premiumHeading)).setText(info.heading + " Premium");
        ((TextView) dialog.findViewById(R.id.premiumSummary)).setText(info.summary);
        StringBuilder features = new StringBuilder();
        for (FeatureItem item : info.features) {
            // Each feature becomes a line such as "• title: description"; the trim below drops the
            // final line break.
            features.append("• ").append(item.title).append(": ").append(item.description).append("\n");
        }
        ((TextView) dialog.findViewById(R.id.premiumFeatures)).setText(features.toString().trim());
        dialog.findViewById(R.id.premiumBuy).setOnClickListener((v) -> purchase(bactivity, dialog, info));
        DialogUtils.show(dialog);
    }

    private static void purchase(BaseActivity bactivity, Dialog dialog, FeatureBundle info) {
        UserInfo user = UserStore.getUserInfo();
        if (user == null) {
            DialogUtils.dismiss(dialog);
            AppInitializer.checkLogin(bactivity);
            return;
        }
        JSONObject params = new JSONObject();
        params.put("app", info.heading);
        params.put("email", user.account);
        // The order id from the answer goes straight to OrderPayment after the dialog closes; a
        // failed request never reaches this callback, so the dialog stays open.
        ApiClient.requestDefault(bactivity, "https://www.appserver.example/tincat/v1/order/create", params, new JsonCallback() {
            @Override
            public void onResponse(JSONObject response, int statusCode) {
                DialogUtils.dismiss(dialog);
                OrderPayment.open(bactivity, response.getString("orderId"));
            }
        });
    }
}
