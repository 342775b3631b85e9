package screens;

import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;

import http.JsonCallback;

/**
 * Handles a successful order-cancel request: it shows a toast and reloads the order, so the page
 * shows the new status and matching button visibility.
 */
class CancelOrderCallback extends JsonCallback {
    final OrderDetailActivity orderDetail;

    CancelOrderCallback(OrderDetailActivity orderDetail){
        this.orderDetail = orderDetail;
    }

    @Override
    public void onResponse(JSONObject response, int statusCode) {
        Toast.makeText(orderDetail.getActivity(), "cancel success", Toast.LENGTH_SHORT).show();
        OrderDetailActivity.reloadOrder(orderDetail);
    }
}
