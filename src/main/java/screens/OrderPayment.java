package screens;

import com.jalriro.common.activity.CommonWebActivity;

import app.ApiClient;

import base.BaseActivity;

/**
 * Opens the server's payment page of an order in the app's web screen.
 */
public final class OrderPayment {

    public static void open(BaseActivity bactivity, String orderId) {
        CommonWebActivity.start(bactivity, ApiClient.resolveUrl("https://www.appserver.example/tincat/v1/order/pay/" + orderId), true);
    }
}
