/*
 * Shows the signed-in user's account page: email, avatar, premium expiry and a list of premium
 * orders, plus sign-out. Each onResume fetches the account info and the first page of orders, so
 * returning from an order detail refreshes both. It reads UserStore.getUserInfo() without a null
 * check, so it expects a signed-in user, as checkLogin ensures before opening it through
 * loginThen. loginThen opens this page for a result and runs its follow-up only on RESULT_OK,
 * which SignoutCallback sets after a sign-out.
 */
package screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.jalriro.common.proxy.ProxyActivity;
import com.jalriro.juicer.view.JListView;

import app.ApiClient;
import app.PremiumHelper;
import app.SplashActivity;
import app.UserStore;
import app.model.FeatureBundle;

import resources.LayoutIds;
import resources.ViewIds;

import base.ActivityResultCallback;
import base.BaseActivity;

import http.JsonCallback;
import http.RequestOptions;

import util.DialogUtils;

import org.apache.commons.lang3.StringUtils;

public final class PremiumOrdersActivity extends SplashActivity {
    private TabLayout tabLayout;
    private JListView orderListView;

    private void onSignoutConfirmed(Boolean confirmed) {
        if (confirmed){
            ApiClient.requestDefault(getActivity(), "https://www.appserver.example/user/v1/account/signout", null, new SignoutCallback(this));
        }
    }

    public static void loginThen(BaseActivity bactivity, Runnable next){
        // The callback carries no result data: parseResult returns null and only the ok flag
        // decides whether next runs.
        ActivityResultCallback<Void> acb = new ActivityResultCallback<Void>() {
            @Override
            public Intent createIntent(Context c) {
                return ProxyActivity.createIntent(c, PremiumOrdersActivity.class);
            }

            @Override
            public Void parseResult(int resultCode, Intent data) {
                return null;
            }

            @Override
            public void onActivityResult(boolean ok, Void result) {
                if (ok) {
                    next.run();
                }
            }
        };
        bactivity.startForResult(acb);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutIds.account);
        this.tabLayout = getView(ViewIds.tabLayout, TabLayout.class);
        this.orderListView = getView(ViewIds.list, JListView.class);
        this.orderListView.setEmptyView(this.getView(ViewIds.empty));
        this.orderListView.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject item, int position) {
                // Row taps open the detail page for that row's orderId.
                OrderDetailActivity.open(PremiumOrdersActivity.this.getActivity(), item.getString("orderId"));
            }
        });

        TabLayout.Tab premiumOrder = tabLayout.newTab();
        premiumOrder.setText("Premium Order");
        this.tabLayout.addTab(premiumOrder);
    }

    protected void onResume() {
        super.onResume();

        RequestOptions ro = new RequestOptions();
        // The account request runs without a loading indicator.
        ro.showLoading = false;
        ApiClient.get(getActivity(), "https://www.appserver.example/tincat/v1/account/info", null, ro, new JsonCallback() {
            @Override
            public void onResponse(JSONObject response, int statusCode) {
                FeatureBundle app = PremiumHelper.getAppInfo(PremiumOrdersActivity.this.getContext());
                // The expiry key is the app heading in lower case plus ExpireDate, so a heading of
                // Abc reads abcExpireDate; an absent or empty value means not premium.
                String expire = response.getString(app.heading.toLowerCase() + "ExpireDate");
                if (StringUtils.isEmpty(expire)) {
                    expire = "Not Premium User";
                } else {
                    expire = "Premium Expired On " + expire;
                }
                PremiumOrdersActivity.this.getView(ViewIds.email, TextView.class).setText(response.getString("email"));
                PremiumOrdersActivity.this.getView(ViewIds.expireDate, TextView.class).setText(expire);
                Glide.with(PremiumOrdersActivity.this.getContext().getApplicationContext()).load(UserStore.getUserInfo().photoUrl).into(PremiumOrdersActivity.this.getView(ViewIds.head, ImageView.class));
            }
        });

        JSONObject params = new JSONObject();
        // The order request asks for page 1 with 10 orders, so only the first ten orders are
        // shown.
        params.put("app", PremiumHelper.getAppInfo(getActivity()).heading);
        params.put("email", UserStore.getUserInfo().account);
        params.put("pageIndex", 1);
        params.put("pageSize", 10);

        ApiClient.requestDefault(getActivity(), "https://www.appserver.example/tincat/v1/order/list", params, new JsonCallback() {
            @Override
            public void onResponse(JSONObject response, int statusCode) {
                // Clearing before adding keeps repeated resumes from stacking duplicate rows.
                orderListView.getAdapter().clear(false);
                JSONArray orders = response.getJSONArray("orderList");
                for (int i = 0; i < orders.size(); ++i) {
                    JSONObject item = orders.getJSONObject(i);
                    // Display fields are written into each order object: an orderId of 42 gives
                    // Order ID: 42, a price of 4.99 gives $4.99 (5 gives $5.0) and days of 30
                    // gives 30days.
                    item.put("orderIdDisplay", "Order ID: " + item.getString("orderId"));
                    item.put("price", "$" + item.getDouble("price"));
                    item.put("days", item.getIntValue("days") + "days");
                    orderListView.addItem(item, LayoutIds.orderItem, true);
                }
                orderListView.getAdapter().notifyDataSetChanged();
            }
        });
    }

    public void signout(View v) {
        // The sign-out request is sent only after the user confirms.
        DialogUtils.confirm(getActivity(), "Sure to sign out?", this::onSignoutConfirmed);

    }
}
