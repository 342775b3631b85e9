/*
 * Shows one premium order and lets the user pay, cancel or delete it. The order id comes from the
 * intent extra set by open. onResume calls loadOrderInfo, so the page refreshes on first show and
 * after returning from payment. Cancel and delete go through a confirm dialog, then a request
 * whose callback either reloads this page or closes it.
 */
package screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.proxy.ProxyActivity;

import app.ApiClient;
import app.SplashActivity;

import resources.LayoutIds;
import resources.ViewIds;

import base.BaseActivity;

import http.JsonCallback;

import util.DialogUtils;

public final class OrderDetailActivity extends SplashActivity {
    private String orderId;

    // lets the order callbacks refresh this page
    static void reloadOrder(OrderDetailActivity activity) {
        activity.loadOrderInfo();
    }

    private void loadOrderInfo() {
        ApiClient.getDefault(getActivity(), "https://www.appserver.example/tincat/v1/order/info/" + orderId, null, new JsonCallback() {
            @Override
            public void onResponse(JSONObject response, int statusCode) {
                // The whole response is bound to the layout's view model before button visibility
                // is set from its status.
                OrderDetailActivity.this.vm.setData(response);
                String status = response.getString("status");
                // Only a Pending order can be paid or cancelled; any other status, including a
                // missing one, hides both buttons.
                if ("Pending".equals(status)) {
                    OrderDetailActivity.this.getView(ViewIds.pay).setVisibility(View.VISIBLE);
                    OrderDetailActivity.this.getView(ViewIds.cancel).setVisibility(View.VISIBLE);
                } else {
                    OrderDetailActivity.this.getView(ViewIds.pay).setVisibility(View.GONE);
                    OrderDetailActivity.this.getView(ViewIds.cancel).setVisibility(View.GONE);
                }
                // Delete is made visible for Canceled orders and is not hidden here for other
                // statuses.
                if ("Canceled".equals(status)) {
                    OrderDetailActivity.this.getView(ViewIds.delete).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void cancelOrder(Boolean confirmed) {
        // A declined confirmation sends nothing.
        if (confirmed){
            ApiClient.requestDefault(getActivity(), "https://www.appserver.example/tincat/v1/order/cancel/" + orderId, null, new CancelOrderCallback(this));
        }
    }

    private void deleteOrder(Boolean confirmed) {
        if (confirmed){
            ApiClient.postDefault(getActivity(), "https://www.appserver.example/tincat/v1/order/delete/" + orderId, null, new DeleteOrderCallback(this));
        }
    }

    public static void open(BaseActivity bactivity, String orderId) {
        Intent intent = ProxyActivity.createIntent(bactivity, OrderDetailActivity.class);
        intent.putExtra("orderId", orderId);
        bactivity.startActivity(intent);
    }

    public void cancel(View v) {
        DialogUtils.confirm(getActivity(), "Sure to cancel this order?", this::cancelOrder);

    }

    public void delete(View v) {
        DialogUtils.confirm(getActivity(), "Sure to delete this order?", this::deleteOrder);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutIds.orderDetail);
        // orderId is read here, before onResume issues the first load that appends it to the
        // request path.
        this.orderId = this.getIntent().getStringExtra("orderId");
    }

    protected void onResume() {
        super.onResume();
        loadOrderInfo();
    }

    public void pay(View v) {
        OrderPayment.open(getActivity(), orderId);
    }

}
