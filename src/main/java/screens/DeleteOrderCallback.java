/*
 * Handles a successful order-delete request by showing a toast and closing the detail page; the
 * order list reloads when its page resumes.
 */
package screens;

import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;

import http.JsonCallback;

class DeleteOrderCallback extends JsonCallback {
    final OrderDetailActivity orderDetail;

    DeleteOrderCallback(OrderDetailActivity orderDetail){
        this.orderDetail = orderDetail;
    }

    @Override
    public void onResponse(JSONObject response, int statusCode) {
        Toast.makeText(orderDetail.getActivity(), "delete success", Toast.LENGTH_SHORT).show();
        orderDetail.finish();
    }
}
